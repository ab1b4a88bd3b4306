/*
 * Checks that while LogHelper reports debug enabled, as it does with log saving on, a debug line
 * is written to files/logs/app.log in the form "tag - message".
 */
package com.garmin.android.apps.autolynk.logging

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogHelperTest {
    @Test
    fun withLogSavingOnDebugLinesLandInAppLog() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(LogHelper.isDebugEnabled())

        LogHelper.logger.logDebug("Landing", "page opened")

        assertTrue(File(app.filesDir, "logs/app.log").readText().contains("Landing - page opened"))
    }
}
