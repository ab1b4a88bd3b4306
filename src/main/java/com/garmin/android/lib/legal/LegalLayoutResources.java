/*
 * Three layout resource ids as int constants; LegalLocalesFragment inflates localesList.
 */
package com.garmin.android.lib.legal;

public final class LegalLayoutResources {
    public static final int first = 2131427386;
    public static final int localeRow = 2131427387;
    public static final int localesList = 2131427388;
}
