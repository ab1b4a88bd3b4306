/*
 * Plain JUnit tests covering three things: how LegalLocale is chosen from a java.util.Locale, how
 * all() orders the picker, and when getLocalizedUrl falls back to US.
 */
package com.garmin.android.lib.legal

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class LegalLocaleTest {
    @Test
    fun fromLocaleMatchesCountryThenLanguageElseUs() {
        assertEquals(LegalLocale.CA_fr, LegalLocale.fromLocale(Locale.CANADA_FRENCH))
        assertEquals(LegalLocale.ID_id, LegalLocale.fromLocale(Locale("in", "ID")))
        // No constant for Belgium, so the language fr alone selects FR.
        assertEquals(LegalLocale.FR, LegalLocale.fromLocale(Locale("fr", "BE")))
        assertEquals(LegalLocale.US, LegalLocale.fromLocale(Locale("pt", "BR")))
    }

    @Test
    fun pickerListIsOrderedByCountryNameThenConstantName() {
        val all = LegalLocale.all()
        assertEquals(all.map { it.countryName }.sorted(), all.map { it.countryName })
        // Both Indonesia entries share a country name, so the constant name breaks the tie, ID_en
        // first.
        assertEquals(listOf(LegalLocale.ID_en, LegalLocale.ID_id), all.filter { it.countryName == "Indonesia" })
    }

    @Test
    fun missingSegmentFallsBackToUsOnlyWhereTheTypeAllowsIt() {
        assertEquals("https://www.maker.example/en-US/privacy/connect/",
            LegalDocumentType.GARMIN_CONNECT_PRIVACY_POLICY.getLocalizedUrl(LegalLocale.ID_id, false))
        assertEquals("https://static.maker-cn.example/livetrack/en_US/LiveTrack_tou.htm",
            LegalDocumentType.LIVETRACK_EULA.getLocalizedUrl(LegalLocale.ID_en, true))
        assertEquals("file:///android_asset/eula/eula-id.html", LegalDocumentType.APP_EULA.getLocalizedUrl(LegalLocale.ID_id, false))
    }
}
