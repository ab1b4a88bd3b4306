package com.garmin.android.apps.autolynk.qrcode;

/**
 * The QR code format.
 */
public enum QrCodeFormat {

    TXTW22("TXTW22"),

    LIIN22("LIIN22");

    /**
     * The string is discarded; only the constant names carry the format.
     */
    QrCodeFormat(String format) {}
}
