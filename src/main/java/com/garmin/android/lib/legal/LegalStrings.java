package com.garmin.android.lib.legal;

/**
 * The strings of the dialog that offers a WebView update.
 */
public final class LegalStrings {
    public static final int title = R.string.legal_webview_update_title;
    public static final int message = R.string.legal_webview_update_message;
    public static final int negative = R.string.legal_webview_update_negative;
    public static final int positive = R.string.legal_webview_update_positive;
    public static final int neutral = R.string.legal_webview_update_neutral;
}
