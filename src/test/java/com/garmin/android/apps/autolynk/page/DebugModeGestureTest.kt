/*
 * Tests the hidden gesture on the side sheet's version row. Ten quick taps, or one press held for
 * five seconds, start DebugModeActivity; nine taps or a four-second press start nothing. Setup
 * stores an agreed EULA and a head unit, binds the core service, builds the landing activity from
 * the launch intent and opens the side sheet. Touches are sent as raw events, with the paused main
 * looper's clock advanced between them instead of waiting in real time.
 */
package com.garmin.android.apps.autolynk.page

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.garmin.android.apps.autolynk.CoreServiceBinding
import com.garmin.android.apps.autolynk.LandingActivity
import com.garmin.android.apps.autolynk.R
import com.garmin.android.apps.autolynk.Utils
import com.garmin.android.apps.autolynk.debugmode.DebugModeActivity
import com.garmin.android.apps.autolynk.debugmode.DebugModeFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The side sheet's version row opens debug mode on the page LandingActivity shows. */
@RunWith(RobolectricTestRunner::class)
class DebugModeGestureTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var landing: LandingActivity
    private lateinit var row: View

    @Before
    fun openTheSideSheet() {
        // Stored before the landing activity is built, so it starts as for a user who has agreed
        // and chosen a head unit.
        Utils.setPreference(R.string.key_eula_agree, "true")
        Utils.setPreference(R.string.key_head_unit, "TXTW22")
        CoreServiceBinding.bind(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        landing = Robolectric.buildActivity(LandingActivity::class.java, launch).setup().get()
        // Half a second after setup and again after the menu click lets delayed UI work, such as
        // the sheet opening, run before the row is looked up.
        pass(500)
        landing.findViewById<View>(R.id.landing_menu_btn).performClick()
        pass(500)
        row = landing.findViewById(R.id.side_sheet_app_version_layout)
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs every delayed runnable due
     * within that span.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun touch(action: Int) {
        val now = SystemClock.uptimeMillis()
        // Position 0,0 and metaState 0. Down and time are the same timestamp, so only the looper
        // time between calls measures the gesture.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0f, 0f, 0))
    }

    private fun tap(times: Int) = repeat(times) {
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        // 100 ms between taps, so ten taps span about one second of looper time.
        pass(100)
    }

    private fun startedScreen(): Intent? = shadowOf(landing).nextStartedActivity

    @Test
    fun tenTapsWithinTheWindowOpenDebugMode() {
        tap(10)
        // The extra time lets anything the gesture posted with a delay run before the check.
        pass(600)

        val intent = startedScreen()!!
        assertEquals(DebugModeActivity::class.java.name, intent.component!!.className)
        val debug = Robolectric.buildActivity(DebugModeActivity::class.java, intent).setup().get()
        assertNotNull(debug.supportFragmentManager.findFragmentById(R.id.debug_mode_container) as? DebugModeFragment)
    }

    @Test
    fun nineTapsDoNot() {
        tap(9)
        // Five more seconds show that nine taps never trigger, not merely that they have not
        // triggered yet.
        pass(5000)

        assertNull(startedScreen())
    }

    @Test
    fun aFiveSecondPressOpensDebugModeAndAShorterOneDoesNot() {
        touch(MotionEvent.ACTION_DOWN)
        pass(4000)
        touch(MotionEvent.ACTION_UP)
        // The 2000 ms after release also show that the four-second press does not trigger later.
        pass(2000)
        assertNull(startedScreen())

        // No ACTION_UP follows, so the start must happen while the press is still held, once 5000
        // ms have passed.
        touch(MotionEvent.ACTION_DOWN)
        pass(5000)
        assertEquals(DebugModeActivity::class.java.name, startedScreen()!!.component!!.className)
    }
}
