/*
 * Holds one resolution's text per language; the adapter uses en when id is null.
 */
package com.garmin.android.apps.autolynk.troubleshoot

import androidx.annotation.Keep

@Keep
data class ResolutionStruct (
    val en: String,
    val tw: String,
    val id: String?
)
