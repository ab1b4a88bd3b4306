/*
 * Kotlin property reference to LegalLocale.countryName. get casts its argument to LegalLocale and
 * returns getCountryName(), so an argument of any other type throws ClassCastException.
 */
package com.garmin.android.lib.legal;

final class CountryNameReference extends kotlin.jvm.internal.PropertyReference1Impl {
    public static final kotlin.reflect.KProperty1 countryNameReference = new CountryNameReference();

    CountryNameReference() {
        super(LegalLocale.class, "countryName", "getCountryName()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((LegalLocale) obj).getCountryName();
    }
}
