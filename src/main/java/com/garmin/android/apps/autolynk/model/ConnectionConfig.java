/*
 * Plain mutable holder for the integers that describe the phone to the head unit; nothing is
 * computed or checked, so each value reads back exactly as it was set.
 */
package com.garmin.android.apps.autolynk.model;

/**
 * The phone's side of a link as sent to the head unit: screen size and density, the app's
 * version (build tier = major, version minor = minor) and the video codec.
 */
public final class ConnectionConfig {
    /**
     * Each field starts at Java's default of 0 until its setter runs; zero or negative sizes are
     * stored as given.
     */
    private int screenWidth;
    private int screenHeight;
    private int densityDpi;
    /**
     * Together with versionMinor this forms the version pair; each is an independent int with no
     * range limit.
     */
    private int buildTier;
    private int versionMinor;
    private int serverRevision;
    private int videoCodec;

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    public int getBuildTier() {
        return buildTier;
    }

    public void setBuildTier(int buildTier) {
        this.buildTier = buildTier;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public void setVersionMinor(int versionMinor) {
        this.versionMinor = versionMinor;
    }

    /** Revision of the app's version; 0 unless set. */
    public int getServerRevision() {
        return serverRevision;
    }

    /** Video codec the phone offers; 0 (H.264) unless set. */
    public int getVideoCodec() {
        return videoCodec;
    }
}
