package com.garmin.android.lib.legal;

/**
 * Property reference that reads getCountryName from a LegalLocale passed as Object.
 */
final class CountryNameReference extends i.y.c.k_2 {
    public static final i.b0.d_2 countryNameReference = new CountryNameReference();

    CountryNameReference() {
        super(LegalLocale.class, "countryName", "getCountryName()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((LegalLocale) obj).getCountryName();
    }
}
