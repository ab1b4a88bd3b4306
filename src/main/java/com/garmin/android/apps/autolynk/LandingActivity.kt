/*
 * Hosts the app's entry screen and hands page logic to a PageManager created in onCreate, which
 * also starts the core service. Resume, activity results and destroy are forwarded to that
 * presenter. onNewIntent passes each new intent to the presenter's client session to try opening a
 * USB accessory, and records success in a process-wide flag. A screen-state receiver is registered
 * in onCreate and unregistered in onDestroy. Its handler forwards either the display rotation or a
 * screen state code to the core service. Destroying the activity finishes its child activities and
 * then kills the process, unless Espresso is on the classpath.
 */
package com.garmin.android.apps.autolynk

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Process
import androidx.appcompat.app.AppCompatActivity
import com.garmin.android.apps.autolynk.logging.LogHelper
import com.garmin.android.apps.autolynk.page.PageManager
import com.garmin.android.apps.autolynk.receiver.ScreenStateReceiver
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LandingActivity : AppCompatActivity() {
    private var presenter: PageManager? = null
    private val tag = LandingActivity::class.java.simpleName
    private var screenStateReceiver: ScreenStateReceiver? = null

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance for the life of the process;
         * this class only ever sets it to true, in onNewIntent.
         */
        private var usbAccessoryInitialized = false
        fun isUsbAccessoryInitialized(): Boolean = usbAccessoryInitialized
    }

    // this variable is used to pass activity request code
    enum class RequestCode {
        REQUEST_CODE_MEDIA_PROJECTION,
        REQUEST_CODE_LEGAL,
        REQUEST_CODE_SCAN_CODE,
        REQUEST_CODE_TUTORIAL,
        REQUEST_CODE_SIDE_SHEET
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogHelper.logger.logDebug(tag, "onCreate")
        setContentView(R.layout.activity_splash)
        presenter = PageManager(this)
        // The core service is started before the receiver is registered, so the handler can reach
        // it through the presenter once screen events arrive.
        presenter?.startCoreService()
        registerScreenReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        LogHelper.logger.logDebug(tag, "onDestroy")
        presenter?.destroyPage()
        unregisterScreenReceiver()
        // finishActivity uses the enum ordinal as the request code, so LEGAL is 1, TUTORIAL is 3
        // and SIDE_SHEET is 4; reordering RequestCode changes these numbers.
        finishActivity(RequestCode.REQUEST_CODE_LEGAL.ordinal)
        finishActivity(RequestCode.REQUEST_CODE_TUTORIAL.ordinal)
        finishActivity(RequestCode.REQUEST_CODE_SIDE_SHEET.ordinal)
        // Runs last because it may kill the process, after the presenter is torn down and the
        // receiver is unregistered.
        startCleanTask()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see this one and not the launch
        // intent.
        setIntent(intent)

        LogHelper.logger.logDisabled("New Intent:$intent")

        // attempt to open it as as USB accessory
        LogHelper.logger.logDisabled("*InitUsbAccessory!() $usbAccessoryInitialized")

        if (presenter != null) {
            val clientSession = presenter!!.getClientSession()
            // The flag is set only when a session exists and initAccessory accepts the intent;
            // every other case falls through to the log line.
            if (clientSession != null && clientSession.initAccessory(intent)) {
                usbAccessoryInitialized = true
                return
            }
        }
        LogHelper.logger.logDisabled("USB accesory not found!")
    }

    override fun onResume() {
        super.onResume()
        LogHelper.logger.logDebug(tag, "LandingActivity onResume")
        presenter?.resumePage()
    }

    override fun onBackPressed() {
        // While capture runs, Back sends the task to the background instead of finishing, since
        // finishing would reach onDestroy and kill the process.
        if (presenter?.isScreenCaptureRunning() == true) {
            moveTaskToBack(true)
            return
        }
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogHelper.logger.logDebug(tag, "onActivityResult requestCode: $requestCode, resultCode: $resultCode, data: $data")
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    private fun startCleanTask() {
        GlobalScope.launch(Dispatchers.Main) {
            // The Espresso check and the kill run on the IO dispatcher rather than the main
            // thread.
            withContext(Dispatchers.IO) {
                LogHelper.logger.logDebug(tag, "startCleanTask")
                try {
                    // If this class loads, the app is running under Espresso tests and the process
                    // is left alive; only ClassNotFoundException leads to the kill.
                    Class.forName("androidx.test.espresso.Espresso")
                } catch (espressoException: ClassNotFoundException) {
                    try {
                        LogHelper.logger.logDebug(tag, "Before killProcess")
                        Process.killProcess(Process.myPid())
                    } catch (killException: InterruptedException) {
                        killException.printStackTrace()
                    }
                }
            }
        }
    }

    private fun registerScreenReceiver() {
        IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_CONFIGURATION_CHANGED)
            // Reuses an existing receiver if there is one; the handler holds the activity only
            // through a weak reference.
            screenStateReceiver = screenStateReceiver ?: ScreenStateReceiver(ScreenStateHandler(this@LandingActivity))
            // Here this is the IntentFilter built by apply.
            registerReceiver(screenStateReceiver, this)
        }
    }

    private fun unregisterScreenReceiver() {
        screenStateReceiver?.let { unregisterReceiver(it) }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it, which is the main
     * thread during onCreate.
     */
    private inner class ScreenStateHandler(activity: LandingActivity) : Handler() {
        private val activityRef = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            LogHelper.logger.logDebug(tag, "ScreenStateHandler msg: $msg")
            // If the activity has been collected, each following step yields null and the message
            // is dropped.
            val activity = activityRef.get()
            val presenter = activity?.presenter
            val coreService = presenter?.getCoreServiceInstance()
            when (msg.what) {
                // message 2 forwards the current display rotation
                2 -> coreService?.sendDeviceCommand(windowManager.defaultDisplay.rotation)
                else -> coreService?.sendScreenState(msg.what)
            }
        }
    }
}
