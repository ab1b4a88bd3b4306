/*
 * Pairs one title with the resolutions shown under it when expanded.
 */
package com.garmin.android.apps.autolynk.troubleshoot

import androidx.annotation.Keep

@Keep
data class Trouble (
    val title: TitleStruct,
    val resolutions: Array<ResolutionStruct>
)
