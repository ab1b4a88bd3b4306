/*
 * Holds one trouble title per language; the adapter uses en when id is null.
 */
package com.garmin.android.apps.autolynk.troubleshoot

import androidx.annotation.Keep

@Keep
data class TitleStruct (
    val en: String,
    val tw: String,
    val id: String?
)
