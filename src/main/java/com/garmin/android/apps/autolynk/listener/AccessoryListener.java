/*
 * Callback for transport errors, given as a numeric code.
 */
package com.garmin.android.apps.autolynk.listener;

/**
 * Receives errors of the transport (1: a message could not be sent).
 */
public interface AccessoryListener {
    void onError(int error);
}
