/*
 * Shows one legal document in a fragment container, next to a locale summary row that opens a
 * locale list. onCreate reads the document type and the server-environment flag from the launching
 * intent and restores the last chosen locale from shared preferences. It then calls showDocument,
 * which swaps in the document fragment or shows an error dialog. Picking a locale in the list
 * comes back through onLocaleSelected, which saves the choice and shows the document again. A
 * connectivity receiver, registered between onStart and onStop, keeps the no-network banner up to
 * date. Every exit path finishes with RESULT_OK.
 */
package com.garmin.android.lib.legal

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.logging.Logger
import support.legal.LegalResources
import java.util.Locale

/**
 * Displays a legal document described by the LegalDocumentType enum, with a locale picker.
 */
class LegalGatewayActivity : FragmentActivity(), LegalLocalesFragment.LocaleSelectionListener {
    companion object {
        /**
         * onCreate requires the extras under this key and ARG_IS_CHINA_ENV, and finishes right
         * away if either is missing. ARG_EXTRA_STRING is optional and may be null.
         */
        private const val ARG_DOCUMENT = "a"
        private const val ARG_IS_CHINA_ENV = "b"
        private const val ARG_EXTRA_STRING = "c"
        /**
         * Holds the LegalLocale enum name in the app's default shared preferences, so the choice
         * survives across launches.
         */
        private const val PREF_LOCALE_ENUM_NAME = "legal.lib.locale.enum.name"
    }

    private val logger: Logger by lazy { Logger.forTag("LegalGatewayActivity") }
    private lateinit var documentEnum: LegalDocumentType
    private var isChinaServerEnvironment = false
    private var extraString: String? = null
    private lateinit var localeEnum: LegalLocale
    private lateinit var legalNoNetworkBanner: View
    private lateinit var legalLocaleContainer: View
    private lateinit var legalLocaleSummaryView: TextView
    /**
     * Guards against registering twice in onStart, and against unregistering a receiver that was
     * never registered in onStop.
     */
    private var receiverRegistered = false
    private var currentFragmentTag: String? = null // Used to determine which fragment to navigate to when user pushes the app's 'Back' button from legal doc fragment.

    /**
     * Needs legalNoNetworkBanner, so it must not run before onCreate has assigned the views.
     */
    private fun updateNetworkBanner() {
        val connected = isNetworkConnected()

        legalNoNetworkBanner.visibility = if (connected) View.GONE else View.VISIBLE
    }

    /**
     * Sends RESULT_OK on every path, including missing extras and the error dialog, so the caller
     * cannot tell these cases apart by result code.
     */
    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Every connectivity broadcast simply re-checks the current state rather than reading the
     * intent's extras.
     */
    private val connectivityReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                updateNetworkBanner()
            }
        }

    /**
     * With no active network, activeNetworkInfo is null and the result is false, which shows the
     * banner.
     */
    private fun isNetworkConnected(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = manager.activeNetworkInfo

        return networkInfo?.isConnected ?: false
    }

    /**
     * Needs localeEnum, documentEnum and the views to be set first. If LegalResources finds no
     * device document URI, no fragment is shown and the only way out is the dialog.
     */
    private fun showDocument() {
        if (LegalResources.getDeviceLegalDocumentUri(this) != null) {
            legalLocaleContainer.visibility = View.VISIBLE
            legalLocaleSummaryView.text = localeEnum.displayText()

            supportFragmentManager.beginTransaction().apply {
                val tag = "LegalDocumentFragment"

                // replace removes whatever fragment is in the container, including the locale
                // list, and the tag is recorded so onBackPressed knows which screen is showing.
                replace(R.id.legal_fragment_container, LegalDocumentFragment.Factory.newInstance(documentEnum, localeEnum, isChinaServerEnvironment, extraString), tag)
                commit()

                currentFragmentTag = tag
            }
        } else {
            // Not cancelable, so back and outside taps do nothing. OK is the only way to close it,
            // and it finishes the activity.
            AlertDialog
                .Builder(this)
                .setCancelable(false)
                .setTitle(R.string.legal_error_title)
                .setMessage(R.string.legal_error_message)
                .setPositiveButton(R.string.legal_ok) { dialog, which ->
                    finishWithResult()
                }.show()
        }
    }

    /**
     * Hides the locale row while the list is shown. showDocument makes it visible again.
     */
    private fun showLocaleList() {
        legalLocaleContainer.visibility = View.GONE

        supportFragmentManager.beginTransaction().apply {
            val tag = "LegalLocalesFragment"

            replace(R.id.legal_fragment_container, LegalLocalesFragment.Companion.newInstance(), tag)
            commit()

            currentFragmentTag = tag
        }
    }

    /**
     * Writes the preference only when the locale changed, but always rebuilds the document
     * fragment, even for the same locale.
     */
    override fun onLocaleSelected(item: LegalLocale) {
        if (item != localeEnum) {
            preferences.edit().putString(PREF_LOCALE_ENUM_NAME, item.name).apply()
        }

        localeEnum = item
        showDocument()
    }

    private val preferences: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * From the document screen, or before any fragment was shown, back closes the activity with
     * RESULT_OK. From the locale list, it returns to the document without changing the locale.
     */
    override fun onBackPressed() {
        when (currentFragmentTag) {
            "LegalDocumentFragment",
            null,
            -> finishWithResult()

            else -> showDocument()
        }
    }

    /**
     * Android runs onDestroy right after onCreate when finish() is called here, so the early
     * returns never reach onStart with its view fields still unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.apply {
            if (!hasExtra(ARG_DOCUMENT)) {
                logger.error("Document missing. You should be calling static 'LegalGatewayActivity.startForResult(...)'. See KDoc.")
                finishWithResult()
                return
            } else if (!hasExtra(ARG_IS_CHINA_ENV)) {
                logger.error("'isChinaServerEnvironment' missing. You should be calling static 'LegalGatewayActivity.startForResult(...)'. See KDoc.")
                finishWithResult()
                return
            } else {
                extraString = getStringExtra(ARG_EXTRA_STRING)
            }

            // valueOf throws if the extra is not the exact name of a LegalDocumentType constant.
            documentEnum = LegalDocumentType.valueOf(getStringExtra(ARG_DOCUMENT))
            isChinaServerEnvironment = getBooleanExtra(ARG_IS_CHINA_ENV, false)
            // A saved name must still match a LegalLocale constant, or valueOf throws. Without a
            // saved name, the locale is derived from the device default.
            localeEnum =
                preferences.run {
                    if (contains(PREF_LOCALE_ENUM_NAME)) {
                        LegalLocale.valueOf(
                            getString(PREF_LOCALE_ENUM_NAME, LegalLocale.fromLocale(Locale.getDefault()).name)!!,
                        )
                    } else {
                        LegalLocale.fromLocale(Locale.getDefault())
                    }
                }
        }

        setContentView(R.layout.legal_activity_gateway)

        window.decorView.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.legal_background,
            ),
        )

        findViewById<TextView>(R.id.legal_tv_app_name).apply {
            text = getText(R.string.legal_app_name)
        }

        legalNoNetworkBanner = findViewById(R.id.legal_no_network_banner)
        legalLocaleContainer = findViewById<View>(R.id.legal_locale_container).apply {
            setOnClickListener {
                showLocaleList()
            }
        }
        legalLocaleSummaryView = findViewById(R.id.legal_locale_summary_view)

        // Called last, because it reads the views assigned just above.
        showDocument()
    }

    /**
     * Refreshes the banner right away, because broadcasts sent while the activity was stopped were
     * missed.
     */
    override fun onStart() {
        super.onStart()
        updateNetworkBanner()

        if (!receiverRegistered) {
            registerReceiver(
                connectivityReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            )

            receiverRegistered = true
        }
    }

    /**
     * Unregistering here pairs with the registration in onStart, so the receiver is active only
     * while the activity is started.
     */
    override fun onStop() {
        super.onStop()

        if (receiverRegistered) {
            unregisterReceiver(connectivityReceiver)
            receiverRegistered = false
        }
    }
}
