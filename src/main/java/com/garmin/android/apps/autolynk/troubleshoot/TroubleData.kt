/*
 * Wraps the whole array of troubles under a questions field.
 */
package com.garmin.android.apps.autolynk.troubleshoot

import androidx.annotation.Keep

@Keep
data class TroubleData (
    val questions: Array<Trouble>
)
