/*
 * Shows one legal document in a WebView that fills the fragment. The companion factory stores the
 * arguments, and onCreate reads them to build a localized URL and a US-locale fallback URL.
 * onCreateView creates the WebView and attaches the inner client, onViewCreated loads the URL, and
 * onDestroyView tears the view down. The client injects optional CSS after each page finishes, and
 * switches once to the fallback when the main frame fails. It hands mailto links to a mail app and
 * keeps every other link inside the WebView. An SSL error on some installed WebView versions opens
 * a dialog, and each of its buttons finishes the host activity with RESULT_OK.
 */
package com.garmin.android.lib.legal

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * newInstance writes these Bundle keys and onCreate reads them back, so both sides must use the
 * same constants.
 */
private const val EXTRA_DOC_ENUM_NAME = "doc.enum.name"
private const val EXTRA_LOC_ENUM_NAME = "loc.enum.name"
private const val EXTRA_IS_CHINA_SERVER_ENV = "is.china.server.env"
private const val EXTRA_CUSTOM_CSS = "custom.css"
private const val TAG = "LegalDocumentFragment"

class LegalDocumentFragment : Fragment() {

    /**
     * Set in onCreate before any view exists. onReceivedError may replace it with fallbackUrl, so
     * it always holds the URL last requested for the main document.
     */
    private lateinit var url: String
    /**
     * The same document in LegalLocale.US; when the requested locale gives the same address it
     * equals url, and then no fallback ever happens.
     */
    private lateinit var fallbackUrl: String
    /**
     * Base64 (NO_WRAP) form of the caller's CSS, or null when none was given. It is placed inside
     * a single-quoted JavaScript string, and Base64 output contains no quotes or line breaks that
     * could end that string.
     */
    private var customCss: String? = null

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var webView: WebView? = null

    /**
     * One client per fragment instance, reused by each WebView that onCreateView builds; being
     * inner, it reads and changes the fragment's url and customCss.
     */
    private val webViewClient = LegalWebViewClient()

    private inner class LegalWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {

            // Injects the Base64-encoded custom CSS as a style element into the page head
            if (customCss != null && view != null) {

                // window.atob turns the Base64 back into CSS text inside the page, and the
                // javascript: URL runs the function in the current document rather than navigating
                // away.
                val js = "javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var style = document.createElement('style');" +
                        "style.type = 'text/css';" +
                        "style.innerHTML = window.atob('$customCss');" +
                        "parent.appendChild(style)" +
                        "})()"
                view.loadUrl(js)
            }

            super.onPageFinished(view, url)
        }

        override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // Logs the fragment's current url, not the address of the request that failed.
            Log.e(TAG, "failed to load: $url")
            // This falls back at most once: after url becomes fallbackUrl, later errors are only
            // logged. This prevents a reload loop when the fallback also fails. A failed image,
            // font or script of the page is not a failed document.
            if (request?.isForMainFrame == true && !TextUtils.equals(fallbackUrl, url)) {
                // Replacing url first makes the equality check true on the next error, so a failed
                // localized page loads the US page once and a failure of that page is only logged.
                url = fallbackUrl
                Log.d(TAG, "falling back to: $url")
                webView?.loadUrl(url)
            }
        }

        override fun onReceivedSslError(
                view: WebView, handler: SslErrorHandler, error: SslError
        ) {
            // The default handler cancels the request; the version check below only decides
            // whether to also offer a WebView update.
            super.onReceivedSslError(view, handler, error)

            val context = activity
            if (context != null) {
                // Both package names are tried in turn. A missing package throws
                // NameNotFoundException, which leaves info null and moves on to the next name.
                var info: PackageInfo? = null
                try {
                    info = context.packageManager.getPackageInfo("com.android.webview", 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    // ignored
                }

                if (info == null) {
                    try {
                        info = context.packageManager.getPackageInfo("com.google.android.webview", 0)
                    } catch (e: PackageManager.NameNotFoundException) {
                        // ignored
                    }
                }

                // Offers a WebView update when the installed WebView is version 53 or 54
                if (info != null) {
                    // This is a prefix match on the version name, so for example "53.0.2785.124"
                    // shows the dialog while "55.0" does not.
                    val version = info.versionName
                    if (version.startsWith("53") || version.startsWith("54")) {
                        showWebViewUpdateDialog()
                    }
                }
            }
        }

        // Returning true in both branches means the WebView never follows a link by itself; each
        // non-mail link is loaded explicitly in the same view, so external sites also open inside
        // the fragment.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("mailto:")) {
                // MailTo splits out the address, subject, body and cc, which go into an
                // ACTION_SEND intent with type message/rfc822 so that mail apps are the likely
                // handlers.
                val mailTo = MailTo.parse(url)
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
                intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
                intent.putExtra(Intent.EXTRA_TEXT, mailTo.body)
                intent.putExtra(Intent.EXTRA_CC, mailTo.cc)
                intent.type = "message/rfc822"
                val activity = activity
                // Skips the launch when the fragment is detached (activity is null) or the
                // activity is closing.
                if (activity?.isFinishing == false) {
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Log.w(TAG, "no app sends mail: $e")
                    }
                }
                // The mailto URL is consumed even when no mail app exists, so the WebView never
                // tries to load it.
                return true
            }
            Log.d(TAG, url)
            view.loadUrl(url)
            return true
        }
    }

    /**
     * Dismisses the dialog and starts the optional intent. The finally block sets RESULT_OK and
     * finishes the activity even when startActivity throws, and the exception still reaches the
     * caller.
     */
    private fun launchAndFinish(activity: FragmentActivity, di: DialogInterface, intent: Intent?) {

        try {
            di.dismiss()
            if (intent != null) {
                activity.startActivity(intent)
            }

        } finally {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    private fun showWebViewUpdateDialog() {
        val activity = activity
        if (activity != null) {
            val dialog = AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(getString(R.string.legal_webview_update_title))
                    .setMessage(getString(R.string.legal_webview_update_message))
                    .setNegativeButton(getString(R.string.legal_webview_update_negative)) { di, _ ->
                        launchAndFinish(activity, di, null)
                    }
                    .setPositiveButton(getString(R.string.legal_webview_update_positive)) { di, _ ->

                        try {
                            // If no app handles the market: scheme, startActivity throws
                            // ActivityNotFoundException after finally has already finished the
                            // activity. The catch then tries the web store page, which calls
                            // finish a second time.
                            launchAndFinish(
                                    activity,
                                    di,
                                    Intent(
                                            Intent.ACTION_VIEW, Uri
                                            .parse("market://details?id=com.google.android.webview")
                                    )
                            )

                        } catch (e: ActivityNotFoundException) {
                            launchAndFinish(
                                    activity,
                                    di,
                                    Intent(
                                            Intent.ACTION_VIEW, Uri
                                            .parse("https://play.google.com/store/apps/details?id=com.google.android.webview")
                                    )
                            )
                        }
                    }
                    .setNeutralButton(getString(R.string.legal_webview_update_neutral)) { di, _ ->
                        launchAndFinish(
                                activity,
                                di,
                                Intent(
                                        Intent.ACTION_VIEW, Uri
                                        .parse("https://support.vendor.example/faqSearch/en-US/faq/content/2HwRXCH45F4GaGVmIkXRY5")
                                )
                        )
                    }
                    .create()

            // Together with setCancelable(false), this leaves the three buttons as the only way to
            // close the dialog, and each of them ends the activity.
            dialog.setCanceledOnTouchOutside(false)

            dialog.show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // url was set in onCreate, and webView is non-null here because onCreateView has just
        // returned it.
        webView?.loadUrl(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws when the fragment has no arguments; the !! and valueOf calls
        // also throw on a missing or unknown enum name.
        val args = requireArguments()

        val documentType = LegalDocumentType.valueOf(args.getString(EXTRA_DOC_ENUM_NAME)!!)
        val locale = LegalLocale.valueOf(args.getString(EXTRA_LOC_ENUM_NAME)!!)
        val isChinaServerEnv = args.getBoolean(EXTRA_IS_CHINA_SERVER_ENV)
        val customCss = args.getString(EXTRA_CUSTOM_CSS, null)

        if (customCss != null) {
            // The CSS is encoded from its UTF-8 bytes; for example, "body{}" becomes "Ym9keXt9",
            // which onPageFinished decodes again in the page.
            this.customCss = Base64.encodeToString(customCss.toByteArray(), Base64.NO_WRAP)
        }

        url = documentType.getLocalizedUrl(locale, isChinaServerEnv)
        // Computed even when the locale is already US; url and fallbackUrl are then equal and
        // onReceivedError does no retry.
        fallbackUrl = documentType.getLocalizedUrl(LegalLocale.US, isChinaServerEnv)

        Log.d(
                TAG, "url: $url\n" + "fallbackUrl: $fallbackUrl\n" +
                "customCSS: ${if (this.customCss.isNullOrEmpty()) "no" else "yes"}"
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // JavaScript must be enabled for the CSS script in onPageFinished, and enabling it also
        // lets the page's own scripts run.
        val webView = WebView(context)
        webView.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView.webViewClient = webViewClient
        webView.settings.javaScriptEnabled = true

        this.webView = webView

        return webView
    }

    override fun onDestroyView() {
        webView?.let { webView ->
            webView.loadUrl("about:blank")
            webView.onPause()
            webView.removeAllViews()
            webView.destroy()
        }

        webView = null

        super.onDestroyView()
    }

    companion object Factory {

        fun newInstance(
                documentEnum: LegalDocumentType,
                localeEnum: LegalLocale,
                isChinaServerEnv: Boolean,
                customCss: String?
        ): LegalDocumentFragment {

            val fragment = LegalDocumentFragment()
            // The capacity of 4 matches the four keys. A null customCss is stored as null, and
            // onCreate reads that back as no custom style.
            fragment.arguments = Bundle(4).apply {
                putString(EXTRA_DOC_ENUM_NAME, documentEnum.name)
                putString(EXTRA_LOC_ENUM_NAME, localeEnum.name)
                putBoolean(EXTRA_IS_CHINA_SERVER_ENV, isChinaServerEnv)
                putString(EXTRA_CUSTOM_CSS, customCss)
            }
            return fragment
        }
    }
}
