/*
 * Robolectric tests that launch LegalGatewayActivity through its intent and check which page its
 * document fragment asks the WebView to load, how the locale picker replaces and restores that
 * fragment, and how the activity finishes. The helpers build on each other: intent makes the
 * launch intent, start drives a new activity through setup, and webView and openPicker idle the
 * main looper before finding a fragment by tag, because fragment changes are only visible after
 * queued work runs. Tests that check URLs set the default Locale first, because the starting
 * locale comes from it.
 */
package com.garmin.android.lib.legal

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LegalGatewayActivityTest {
    /**
     * The %s takes a language-country tag such as de-DE; the China host is checked with a literal
     * string instead.
     */
    private val privacy = "https://www.maker.example/%s/privacy/global/policy/"

    /**
     * Passing null for a parameter leaves that extra out entirely, which the missing-extra test
     * needs. The document name goes under extra a and the server flag under b.
     */
    private fun intent(doc: String? = "GARMIN_PRIVACY_POLICY", china: Boolean? = false) =
        Intent(RuntimeEnvironment.getApplication(), LegalGatewayActivity::class.java).apply {
            doc?.let { putExtra("a", it) }
            china?.let { putExtra("b", it) }
        }

    /**
     * setup() runs create through resume and visible, so the fragments exist before lookup; each
     * call makes a fresh activity.
     */
    private fun start(china: Boolean = false): LegalGatewayActivity =
        Robolectric.buildActivity(LegalGatewayActivity::class.java, intent(china = china)).setup().get()

    /**
     * Runs the work queued on the main looper, such as fragment transactions and broadcast
     * deliveries, so later checks see their effect.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun LegalGatewayActivity.webView(): WebView {
        idle()
        // The document fragment's root view is the WebView itself, so this cast fails if that
        // layout changes.
        return supportFragmentManager.findFragmentByTag("LegalDocumentFragment")!!.requireView() as WebView
    }

    /**
     * The shadow records the latest loadUrl call, so this shows what the activity asked for, not a
     * finished page.
     */
    private fun LegalGatewayActivity.loadedUrl() = shadowOf(webView()).lastLoadedUrl

    private fun LegalGatewayActivity.openPicker(): RecyclerView {
        findViewById<View>(R.id.legal_locale_container).performClick()
        idle()
        return supportFragmentManager.findFragmentByTag("LegalLocalesFragment")!!.requireView() as RecyclerView
    }

    @Test
    fun privacyPolicyLoadsUrlForDeviceLocaleAndChinaServer() {
        Locale.setDefault(Locale.GERMANY)
        // A German default locale maps to de-DE; with the flag set, the same tag goes to the China
        // host.
        assertEquals(privacy.format("de-DE"), start().loadedUrl())
        assertEquals("https://wwwus.maker-cn.example/de-DE/privacy/global/policy/", start(china = true).loadedUrl())
    }

    @Test
    fun chosenLocaleIsStoredReloadedAndUsedByNextStart() {
        Locale.setDefault(Locale.US)
        val activity = start()
        val list = activity.openPicker()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.legal_locale_container).visibility)
        // The list shows every LegalLocale value, and its rows follow the order of
        // LegalLocale.all().
        assertEquals(LegalLocale.values().size, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(LegalLocale.all().indexOf(LegalLocale.ID_id))!!.itemView
        assertEquals(LegalLocale.ID_id.displayName(), row.findViewById<TextView>(R.id.legal_country_name).text.toString())

        // A click reloads the page in id-ID, updates the summary and stores the constant's name
        // under the preference key; the final start() is a new activity that must read that
        // preference instead of the US default locale.
        row.performClick()
        assertEquals(privacy.format("id-ID"), activity.loadedUrl())
        assertEquals(LegalLocale.ID_id.displayText(), activity.findViewById<TextView>(R.id.legal_locale_summary_view).text.toString())
        assertEquals("ID_id", PreferenceManager.getDefaultSharedPreferences(activity).getString("legal.lib.locale.enum.name", null))
        assertEquals(privacy.format("id-ID"), start().loadedUrl())
    }

    @Test
    fun backFromPickerReturnsToDocumentAndBackFromDocumentFinishesOk() {
        val activity = start()
        activity.openPicker()
        // The first back pops the picker; webView() then finds the document fragment again, and
        // the locale row is shown again.
        activity.onBackPressed()
        activity.webView()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.legal_locale_container).visibility)
        assertTrue(!activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun missingDocumentOrChinaFlagFinishesAtOnce() {
        for (intent in listOf(intent(doc = null), intent(china = null))) {
            // Only create() runs, so onCreate alone must finish with RESULT_OK when either extra
            // is absent.
            val activity = Robolectric.buildActivity(LegalGatewayActivity::class.java, intent).create().get()
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        }
    }

    @Test
    fun bannerFollowsNetworkState() {
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With no active network at start, the banner must already be visible.
        manager.setActiveNetworkInfo(null)
        val banner = start().findViewById<View>(R.id.legal_no_network_banner)
        assertEquals(View.VISIBLE, banner.visibility)

        manager.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Changing the shadow fires nothing by itself; the broadcast makes the activity check
        // again, and idle delivers it.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun failedLoadFallsBackToUsUrlOnce() {
        Locale.setDefault(Locale.TAIWAN)
        val web = start().webView()
        val client = shadowOf(web).webViewClient
        fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val request = request(privacy.format("zh-TW"), true)
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        assertEquals(privacy.format("zh-TW"), shadowOf(web).lastLoadedUrl)
        // An image of the page that fails to load leaves the page as it is.
        client.onReceivedError(web, request(privacy.format("zh-TW") + "logo.png", false), error)
        assertEquals(privacy.format("zh-TW"), shadowOf(web).lastLoadedUrl)
        // A main-frame failure on the zh-TW page loads the same path with en-US.
        client.onReceivedError(web, request, error)
        assertEquals(privacy.format("en-US"), shadowOf(web).lastLoadedUrl)

        web.loadUrl("https://www.maker.example/en-US/legal/")
        // The same error after a page loaded by hand changes nothing; the test takes this as the
        // fallback running only once.
        client.onReceivedError(web, request, error)
        assertEquals("https://www.maker.example/en-US/legal/", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun mailtoLinkStartsSendIntentInsteadOfLoading() {
        val activity = start()
        val web = activity.webView()
        val before = shadowOf(web).lastLoadedUrl
        // True means the client handled the link, so the WebView loads nothing; the address and
        // the subject query parameter go into an ACTION_SEND intent.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mailto:privacy@maker.example?subject=Data"))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("privacy@maker.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals("Data", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(before, shadowOf(web).lastLoadedUrl)

        // No app sends mail: the link is still taken, and nothing fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so this
        // call passing shows that the failure is caught.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mailto:privacy@maker.example"))
        assertEquals(before, shadowOf(web).lastLoadedUrl)
    }
}
