package com.garmin.android.lib.legal;

/**
 * Property reference that reads a LegalLocale constant's name().
 */
final class NameReference extends i.y.c.k_2 {
    public static final i.b0.d_2 nameReference = new NameReference();

    NameReference() {
        super(LegalLocale.class, "name", "name()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((LegalLocale) obj).name();
    }
}
