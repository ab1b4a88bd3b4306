/*
 * Maps a Java Locale to one of the supported legal-document locales and gives each document's
 * locale segment for it. Each constant's arguments are, in order: country name, language, country,
 * then eulaLocale, betaTermsLocale, activityTrackingDisclaimerLocale, connectPrivacyLocale,
 * securityPolicyLocale, liveTrackEulaLocale, liveTrackPrivacyLocale and privacyPolicyLocale.
 * fromLocale relies on declaration order to pick each language's default, and all() gives a list
 * sorted for display.
 */
package com.garmin.android.lib.legal;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.collections.ArraysKt;
import kotlin.comparisons.ComparisonsKt;

/**
 * The locales a legal document can be shown in. Each constant holds its country name, the Java
 * locale it stands for and the URL locale segments LegalDocumentType reads; a null segment means
 * the document has no page in this locale, and LegalDocumentType then uses the US one. Each
 * language's main country is declared first.
 */
public enum LegalLocale {
    /**
     * US is the only constant with a betaTermsLocale, so every other locale falls back to it for
     * that document.
     */
    US("United States", "en", "US", "en-US", "en-US", "en-US", "en-US", "en-US", "en_US", "en_US", "en-US"),
    /**
     * Segment forms differ by document: most use a hyphen, the two liveTrack segments use an
     * underscore, and eulaLocale is en-US everywhere except TW and ID_id.
     */
    FR("France", "fr", "FR", "en-US", null, "fr-FR", "fr-FR", "fr-FR", "fr_FR", "fr_FR", "fr-FR"),
    DE("Germany", "de", "DE", "en-US", null, "de-DE", "de-DE", "de-DE", "de_DE", "de_DE", "de-DE"),
    JP("Japan", "ja", "JP", "en-US", null, "ja-JP", "ja-JP", "ja-JP", "ja_JP", "ja_JP", "ja-JP"),
    TW("Taiwan", "zh", "TW", "zh-hant", null, "zh-TW", "zh-TW", "zh-TW", "zh_TW", "zh_TW", "zh-TW"),
    /**
     * Besides its EULA, it has segments only for the activity tracking disclaimer and the privacy
     * policy; every other document falls back to US.
     */
    ID_id("Indonesia", "in", "ID", "id", null, "id-ID", null, null, null, null, "id-ID"),
    GB("United Kingdom", "en", "GB", "en-US", null, "en-GB", "en-GB", "en-GB", "en_GB", "en_GB", "en-GB"),
    AU("Australia", "en", "AU", "en-US", null, "en-AU", null, "en-AU", null, null, "en-AU"),
    /**
     * The two Canada constants share a country name and differ only in language; fromLocale picks
     * between them by the input's language.
     */
    CA_en("Canada", "en", "CA", "en-US", null, "en-CA", null, "en-CA", "en_CA", "en_CA", "en-CA"),
    CA_fr("Canada", "fr", "CA", "en-US", null, "fr-CA", null, "fr-CA", "fr_CA", "fr_CA", "fr-CA"),
    ID_en("Indonesia", "en", "ID", "en-US", null, "en-ID", null, null, null, null, "en-ID");

    private final String countryName;
    private final Locale locale;
    private final String eulaLocale;
    private final String betaTermsLocale;
    private final String activityTrackingDisclaimerLocale;
    private final String connectPrivacyLocale;
    private final String securityPolicyLocale;
    private final String liveTrackEulaLocale;
    private final String liveTrackPrivacyLocale;
    private final String privacyPolicyLocale;

    LegalLocale(String countryName, String language, String country, String eulaLocale,
                String betaTermsLocale, String activityTrackingDisclaimerLocale,
                String connectPrivacyLocale, String securityPolicyLocale, String liveTrackEulaLocale,
                String liveTrackPrivacyLocale, String privacyPolicyLocale) {
        this.countryName = countryName;
        // Locale lower-cases the language and upper-cases the country, and fromLocale's exact
        // string comparisons depend on that.
        this.locale = new Locale(language, country);
        this.eulaLocale = eulaLocale;
        this.betaTermsLocale = betaTermsLocale;
        this.activityTrackingDisclaimerLocale = activityTrackingDisclaimerLocale;
        this.connectPrivacyLocale = connectPrivacyLocale;
        this.securityPolicyLocale = securityPolicyLocale;
        this.liveTrackEulaLocale = liveTrackEulaLocale;
        this.liveTrackPrivacyLocale = liveTrackPrivacyLocale;
        this.privacyPolicyLocale = privacyPolicyLocale;
    }

    public final String getCountryName() {
        return this.countryName;
    }

    public final String getEulaLocale() {
        return this.eulaLocale;
    }

    public final String getBetaTermsLocale() {
        return this.betaTermsLocale;
    }

    public final String getActivityTrackingDisclaimerLocale() {
        return this.activityTrackingDisclaimerLocale;
    }

    public final String getConnectPrivacyLocale() {
        return this.connectPrivacyLocale;
    }

    public final String getSecurityPolicyLocale() {
        return this.securityPolicyLocale;
    }

    public final String getLiveTrackEulaLocale() {
        return this.liveTrackEulaLocale;
    }

    public final String getLiveTrackPrivacyLocale() {
        return this.liveTrackPrivacyLocale;
    }

    public final String getPrivacyPolicyLocale() {
        return this.privacyPolicyLocale;
    }

    /**
     * A row of the locale list: the country with its language named in that language.
     */
    public final String displayName() {
        // For example, FR gives "France (français)" and CA_en gives "Canada (English)"; the
        // language names come from the platform's locale data.
        return this.countryName + " (" + this.locale.getDisplayLanguage(this.locale) + ")";
    }

    /**
     * The locale bar's summary: language and country, both named in that language.
     */
    public final String displayText() {
        // For DE this gives "Deutsch (Deutschland)".
        return this.locale.getDisplayName(this.locale);
    }

    /**
     * The constant for both language and country, else the first declared for the language (its
     * main country), else US.
     */
    public static final LegalLocale fromLocale(Locale locale) {
        // A null locale throws NullPointerException with the message "locale".
        Objects.requireNonNull(locale, "locale");
        LegalLocale sameLanguage = null;
        for (LegalLocale legalLocale : values()) {
            // Traced: fr-CA matches CA_fr exactly; fr-BE passes FR first and returns it; en-NZ
            // returns US, the first English entry; en-GB returns GB even though US matched the
            // language earlier; es-ES matches nothing and falls back to US.
            if (legalLocale.locale.getLanguage().equals(locale.getLanguage())) {
                if (legalLocale.locale.getCountry().equals(locale.getCountry())) {
                    return legalLocale;
                }
                if (sameLanguage == null) {
                    sameLanguage = legalLocale;
                }
            }
        }
        return sameLanguage != null ? sameLanguage : US;
    }

    /**
     * Every constant, ordered by country name and then by constant name.
     */
    public static final List<LegalLocale> all() {
        // Builds a new list on each call, in the order Australia, Canada (CA_en, CA_fr), France,
        // Germany, Indonesia (ID_en, ID_id), Japan, Taiwan, United Kingdom, United States.
        return ArraysKt.sortedWith(values(), ComparisonsKt.compareBy(CountryNameReference.countryNameReference, NameReference.nameReference));
    }
}
