/*
 * Holds a single boolean resource id as a compile-time int constant.
 */
package com.garmin.android.lib.legal;

public final class LegalBoolResources {
    public static final int value = 2131034222;
}
