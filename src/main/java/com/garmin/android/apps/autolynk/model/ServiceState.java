/*
 * Two setup states of the link, reported by ordinal as 0 or 1.
 */
package com.garmin.android.apps.autolynk.model;

/**
 * Setup state of the link, sent to the head unit as its ordinal: the order is part of the protocol.
 */
public enum ServiceState {
    SetupNotComplete,
    SetupComplete
}
