package com.garmin.android.lib.legal;

public final class LegalIds {
    /**
     * The TextView of a locale row (LegalLayoutResources.second) that shows the locale's name.
     */
    public static final int countryName = R.id.legal_country_name;
}
