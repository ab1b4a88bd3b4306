/*
 * Hosts the debug-mode screen by placing a DebugModeFragment in the activity's container.
 */
package com.garmin.android.apps.autolynk.debugmode

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garmin.android.apps.autolynk.R

/**
 * Shows [DebugModeFragment]; opened from the side sheet's version row.
 */
class DebugModeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_mode)
        // Only on a fresh start: after a recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.debug_mode_container, DebugModeFragment())
                .commit()
        }
    }
}
