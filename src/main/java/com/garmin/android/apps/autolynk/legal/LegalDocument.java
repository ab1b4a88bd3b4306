package com.garmin.android.apps.autolynk.legal;

/**
 * The legal document type: EULA or Privacy
 */
public enum LegalDocument {
    /**
     * Ordinals serve as request codes and names as intent extras; reordering or renaming changes
     * both.
     */
    EULA, PRIVACY
}
