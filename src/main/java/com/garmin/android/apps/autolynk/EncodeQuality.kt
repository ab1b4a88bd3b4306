/*
 * Names the two motion levels that an encoder's quality can be set to.
 */
package com.garmin.android.apps.autolynk

/**
 * Encoder quality levels. ScreenCaptureH264Thread multiplies the bitrate by the ordinal, so
 * HIGH_MOTION must not be the first entry.
 */
enum class EncodeQuality {
    LOW_MOTION,
    HIGH_MOTION
}
