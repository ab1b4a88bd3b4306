/*
 * Gives each legal document a global URL template and a China-server URL template. Every template
 * has at most one %1$s slot. getLocalizedUrl picks a locale segment from the given LegalLocale
 * according to the document kind. For five kinds it falls back to the US value when the locale has
 * none. It then formats the template chosen by urlFor with that segment.
 */
package com.garmin.android.lib.legal;

import kotlin.NoWhenBranchMatchedException;

import java.util.Objects;

public enum LegalDocumentType {
    ACTIVITY_TRACKING_ACCURACY_DISCLAIMER("https://www.maker.example/%1$s/legal/atdisclaimer", "https://wwwus.maker-cn.example/%1$s/legal/atdisclaimer"),
    /**
     * The three asset-backed kinds use the same template for both environments, so the China flag
     * changes nothing for them.
     */
    APP_COPYRIGHT("file:///android_asset/copyrights.html", "file:///android_asset/copyrights.html"),
    APP_EULA("file:///android_asset/eula/eula-%1$s.html", "file:///android_asset/eula/eula-%1$s.html"),
    BETA_TERMS("file:///android_asset/beta/beta-terms-%1$s.html", "file:///android_asset/beta/beta-terms-%1$s.html"),
    GARMIN_CONNECT_PRIVACY_POLICY("https://www.maker.example/%1$s/privacy/connect/", "https://wwwus.maker-cn.example/%1$s/privacy/connect/"),
    GARMIN_DIVE_PRIVACY_POLICY("https://www.maker.example/%1$s/privacy/dive", "https://wwwus.maker-cn.example/%1$s/privacy/dive"),
    /**
     * Both templates are identical, so for this kind the result does not depend on
     * isChinaServerEnv.
     */
    GARMIN_GOLF_GDPR_PRIVACY_POLICY("https://www.maker.example/%1$s/privacy/golf", "https://www.maker.example/%1$s/privacy/golf"),
    GARMIN_GOLF_PRIVACY_POLICY("https://www.maker.example/%1$s/embed/legal/golf-privacy-statement", "https://wwwus.maker-cn.example/%1$s/embed/legal/golf-privacy-statement"),
    GARMIN_PRIVACY_POLICY("https://www.maker.example/%1$s/privacy/global/policy/", "https://wwwus.maker-cn.example/%1$s/privacy/global/policy/"),
    GARMIN_PRIVACY_POLICY_GLOBAL("https://www.maker.example/%1$s/privacy/global/", "https://wwwus.maker-cn.example/%1$s/privacy/global/"),
    GARMIN_SECURITY_POLICY("https://www.maker.example/%1$s/embed/legal/security", "https://wwwus.maker-cn.example/%1$s/embed/legal/security"),
    GARMIN_TACX_PRIVACY_POLICY("https://www.maker.example/%1$s/privacy/tacx", "https://wwwus.maker-cn.example/%1$s/privacy/tacx"),
    LIVETRACK_EULA("https://static.makercdn.example/livetrack/%1$s/LiveTrack_tou.htm", "https://static.maker-cn.example/livetrack/%1$s/LiveTrack_tou.htm"),
    LIVETRACK_PRIVACY_POLICY("https://static.makercdn.example/livetrack/%1$s/LiveTrack_privacy.htm", "https://static.maker-cn.example/livetrack/%1$s/LiveTrack_privacy.htm");
    
    /**
     * Template used when the China server environment is requested; url serves every other case.
     */
    private final String chinaUrl;
    private final String url;

    LegalDocumentType(String url, String chinaUrl) {
        this.url = url;
        this.chinaUrl = chinaUrl;
    }

    /**
     * Only the boolean chooses between the two templates; the locale plays no part in this choice.
     */
    private final String urlFor(boolean isChinaServerEnv) {
        return isChinaServerEnv ? this.chinaUrl : this.url;
    }

    public final String getLocalizedUrl(LegalLocale legalLocale, boolean isChinaServerEnv) {
        String localeSegment;
        Objects.requireNonNull(legalLocale, "localeEnum");
        // Each document kind reads its own locale getter, because different documents are
        // published under different sets of locale codes.
        switch (this) {
            case APP_COPYRIGHT:
                localeSegment = "";
                break;
            case APP_EULA:
                localeSegment = legalLocale.getEulaLocale();
                break;
            case BETA_TERMS:
                String betaTermsLocale = legalLocale.getBetaTermsLocale();
                // When this locale has no beta-terms code, the US code is used instead. The same
                // pattern repeats for connect privacy, security policy and both LiveTrack
                // documents.
                if (betaTermsLocale != null) {
                    localeSegment = betaTermsLocale;
                    break;
                } else {
                    localeSegment = LegalLocale.US.getBetaTermsLocale();
                    // Assumes US always defines this code. A null here throws NullPointerException
                    // instead of producing a URL with an empty or missing segment.
                    Objects.requireNonNull(localeSegment);
                    break;
                }
            case ACTIVITY_TRACKING_ACCURACY_DISCLAIMER:
                localeSegment = legalLocale.getActivityTrackingDisclaimerLocale();
                break;
            case GARMIN_CONNECT_PRIVACY_POLICY:
                String connectPrivacyLocale = legalLocale.getConnectPrivacyLocale();
                if (connectPrivacyLocale != null) {
                    localeSegment = connectPrivacyLocale;
                    break;
                } else {
                    localeSegment = LegalLocale.US.getConnectPrivacyLocale();
                    Objects.requireNonNull(localeSegment);
                    break;
                }
            case GARMIN_SECURITY_POLICY:
                String securityPolicyLocale = legalLocale.getSecurityPolicyLocale();
                if (securityPolicyLocale != null) {
                    localeSegment = securityPolicyLocale;
                    break;
                } else {
                    localeSegment = LegalLocale.US.getSecurityPolicyLocale();
                    Objects.requireNonNull(localeSegment);
                    break;
                }
            case LIVETRACK_EULA:
                String liveTrackEulaLocale = legalLocale.getLiveTrackEulaLocale();
                if (liveTrackEulaLocale != null) {
                    localeSegment = liveTrackEulaLocale;
                    break;
                } else {
                    localeSegment = LegalLocale.US.getLiveTrackEulaLocale();
                    Objects.requireNonNull(localeSegment);
                    break;
                }
            case LIVETRACK_PRIVACY_POLICY:
                String liveTrackPrivacyLocale = legalLocale.getLiveTrackPrivacyLocale();
                if (liveTrackPrivacyLocale != null) {
                    localeSegment = liveTrackPrivacyLocale;
                    break;
                } else {
                    localeSegment = LegalLocale.US.getLiveTrackPrivacyLocale();
                    Objects.requireNonNull(localeSegment);
                    break;
                }
            case GARMIN_PRIVACY_POLICY:
            case GARMIN_PRIVACY_POLICY_GLOBAL:
            case GARMIN_GOLF_PRIVACY_POLICY:
            case GARMIN_GOLF_GDPR_PRIVACY_POLICY:
            case GARMIN_TACX_PRIVACY_POLICY:
            case GARMIN_DIVE_PRIVACY_POLICY:
                // Six privacy documents share the single privacy-policy locale code.
                localeSegment = legalLocale.getPrivacyPolicyLocale();
                break;
            default:
                // Every constant has a case, so this line runs only if a new constant is added
                // without a branch.
                throw new NoWhenBranchMatchedException();
        }
        // Example: a segment of "de" formatted into a template ending in "eula-%1$s.html" gives
        // "eula-de.html".
        return String.format(urlFor(isChinaServerEnv), localeSegment);
    }
}
