/*
 * Kotlin property reference to the name of a LegalLocale; get casts its argument and returns
 * name().
 */
package com.garmin.android.lib.legal;

final class NameReference extends kotlin.jvm.internal.PropertyReference1Impl {
    public static final kotlin.reflect.KProperty1 nameReference = new NameReference();

    NameReference() {
        super(LegalLocale.class, "name", "name()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((LegalLocale) obj).name();
    }
}
