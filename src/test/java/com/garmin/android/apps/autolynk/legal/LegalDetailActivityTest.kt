/*
 * Builds LegalDetailActivity with no intent under three default locales. For each, it checks that
 * the web view loads the privacy policy page whose path segment joins the locale's language and
 * country. For example, Locale.TAIWAN gives "zh-TW", and language "in" with country ID gives
 * "id-ID".
 */
package com.garmin.android.apps.autolynk.legal

import android.webkit.WebView
import com.garmin.android.apps.autolynk.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LegalDetailActivityTest {
    @Test
    fun privacyPageLoadsUrlForRegionOfDeviceLanguage() {
        for ((locale, segment) in listOf(Locale.US to "en-US", Locale.TAIWAN to "zh-TW", Locale("in", "ID") to "id-ID")) {
            Locale.setDefault(locale)
            val activity = Robolectric.buildActivity(LegalDetailActivity::class.java).setup().get()
            val web = activity.findViewById<WebView>(R.id.content_webview)
            assertEquals("https://www.maker.example/$segment/privacy/global/policy/", shadowOf(web).lastLoadedUrl)
        }
    }
}
