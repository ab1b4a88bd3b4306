/*
 * Runs a two-step connection check: a worker thread opens a TCP socket to the head unit over
 * Wi-Fi, and then the service is asked for a Bluetooth link, with one status row for each step.
 * The worker thread reports its result through callbackHandler as a ConnectionEvent ordinal. On
 * success the socket is wrapped in a TcpTransportService and handed to usbLinkService, and
 * Bluetooth starts under an 11-second countdown. The Bluetooth outcome arrives through
 * onUsbBtConnected, onUsbBtDisconnected or the countdown's timeout, and each of these clears the
 * countdown. The view fields are bound in onCreate, so every show and reset helper needs onCreate
 * to have run first.
 */
package com.garmin.android.apps.autolynk.page

import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmin.android.apps.autolynk.R
import com.garmin.android.apps.autolynk.Utils
import com.garmin.android.apps.autolynk.logging.LogHelper
import com.garmin.android.apps.autolynk.model.ConnectionConfig
import com.garmin.android.apps.autolynk.model.ServiceState
import com.garmin.android.apps.autolynk.UsbLinkProtocol
import com.garmin.android.apps.autolynk.service.GarminUsbLinkCoreService
import com.garmin.android.apps.autolynk.service.TcpTransportService
import com.garmin.android.apps.autolynk.transport.Transport
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

class PageConnectionVerification(pageManager: PageManager) : BasePage(pageManager) {
    companion object {
        private val TAG = PageConnectionVerification::class.java.simpleName
    }

    /**
     * Written by the verification worker thread and read by the handler callback once
     * CONNECTION_CREATED arrives. Each verification run replaces it with a new Socket.
     */
    private var dataSocket: Socket? = null
    /**
     * The Wi-Fi and Bluetooth row views are bound only in onCreate. Touching them earlier, or when
     * onCreate found no activity, throws UninitializedPropertyAccessException.
     */
    lateinit var wifiStateLayout : ConstraintLayout
    lateinit var wifiStateProgress : ProgressBar
    lateinit var wifiState : ImageView
    lateinit var wifiStateTitle : TextView
    lateinit var wifiStateDescriptor : TextView
    lateinit var wifiStateSeparator : View
    lateinit var wifiStateErrorMessage : TextView

    lateinit var btStateLayout : ConstraintLayout
    lateinit var btStateProgress : ProgressBar
    lateinit var btState : ImageView
    lateinit var btStateTitle : TextView
    lateinit var btStateDescriptor : TextView
    lateinit var btStateSeparator : View
    lateinit var btStateErrorMessage : TextView

    lateinit var startButton : Button
    lateinit var cancelButton : Button
    /**
     * Holds the pending Bluetooth timeout. While it is non-null it also marks a Bluetooth attempt
     * as running, and startBluetoothConnection checks it for that reason.
     */
    private var countdownRunnable : Runnable? = null
    /**
     * This Handler takes the looper of the thread that builds the page, so the timeout runnable
     * runs there even when startBluetoothConnection posts it from a worker thread.
     */
    private val countdownHandler = Handler()

    /**
     * Each value's ordinal is used as Message.what, so the handler callback and the worker thread
     * must agree on this order.
     */
    enum class ConnectionEvent {
        CONNECTION_CREATED, CONNECTION_FAILED
    }

    /**
     * Brings the worker thread's result onto the looper of the thread that built the page. The
     * callback returns true, so each message counts as handled whichever branch runs.
     */
    private val callbackHandler = Handler(Handler.Callback { message ->
        if (message.what == ConnectionEvent.CONNECTION_CREATED.ordinal) {
            LogHelper.logger.logDebug(TAG, "CONNECTION_CREATED")
            // Transport creation, service setup and transport start all happen before any UI
            // change, so the Bluetooth step below always starts with the TCP transport already
            // running.
            val transport: Transport = Transport.create(dataSocket)
            val config = buildConnectionConfig()
            val tcpTransportService = TcpTransportService(transport, config)
            usbLinkService?.setTransportService(tcpTransportService)
            usbLinkService?.startTransport()
            // The service receives the ordinal of SetupNotComplete, not the enum value itself.
            usbLinkService?.setTransportMode(ServiceState.SetupNotComplete.ordinal)
            showWifiVerified()
            showBtVerifying()
            // This runs after showWifiVerified, so the Wi-Fi row keeps the verified text but its
            // background, icon and text colours switch to the disabled look.
            showWifiDisabled()
            // startBluetoothConnection runs on a new thread. Its countdown still fires on
            // countdownHandler's looper.
            Thread(object : Runnable {
                override fun run() {
                    startBluetoothConnection()
                }
            }).start()
        } else if (message.what == ConnectionEvent.CONNECTION_FAILED.ordinal) {
            LogHelper.logger.logDebug(TAG, "CONNECTION_FAILED")
            // A failure leaves the Bluetooth row as it was and only turns the start button into
            // the retry control.
            showWifiNotConnected()
            showStartRetry()
        }
        true
    })

    private fun showWifiDisabled() {
        wifiStateLayout.background = Utils.getDrawableResource(R.drawable.connection_checkbox)
        wifiState.setImageDrawable(Utils.getDrawableResource(R.drawable.garmin_2autolynk_icon_checkbox_connect_dsbl))
        wifiStateTitle.setTextColor( getColor(R.color.colorButtonDisable))
        wifiStateDescriptor.setTextColor(getColor(R.color.colorButtonDisable))
    }

    /**
     * Shows the verifying state first and then leaves the network work to a background thread, so
     * the connect call with its 10-second timeout never blocks the caller. Every outcome comes
     * back as a single message to callbackHandler.
     */
    private fun startSocketVerification() {
        showWifiVerifying()
        showStartVerifying()
        Thread(object : Runnable {
            override fun run() {
                try {
                    dataSocket = Socket()
                    // If there is no activity, the cast of null throws. The catch below turns that
                    // into CONNECTION_FAILED like any other error.
                    val connectivityManager = landingActivity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val allNetworks = connectivityManager.allNetworks
                    // Bind the data socket to each Wi-Fi network
                    for (network : Network in allNetworks) {
                        val networkInfo = connectivityManager.getNetworkCapabilities(network)
                        // A network that reports no capabilities makes the !! throw, and the whole
                        // attempt ends as CONNECTION_FAILED instead of skipping that network.
                        if (networkInfo!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            network.bindSocket(dataSocket)
                        }
                    }
                    // The head unit's address is resolved by name and the socket connects to port
                    // 60318. The timeout is in milliseconds, so the connect waits at most 10
                    // seconds.
                    dataSocket?.connect(InetSocketAddress(InetAddress.getByName(TcpTransportService.getHeadUnitAddress()), 60318), 10000)
                    var msg = Message.obtain(callbackHandler, ConnectionEvent.CONNECTION_CREATED.ordinal)
                    msg.sendToTarget()
                } catch (e:Exception) {
                    LogHelper.logger.logDebug(TAG, e.toString())
                    var msg = Message.obtain(callbackHandler, ConnectionEvent.CONNECTION_FAILED.ordinal)
                    msg.sendToTarget()
                }
            }
        }).start()
    }

    /**
     * Takes a fresh reading of screen size, density and build values from Utils each time, and the
     * new transport service is given it.
     */
    private fun buildConnectionConfig() : ConnectionConfig {
        var config = ConnectionConfig()
        config.screenWidth = Utils.getScreenWidth()
        config.screenHeight = Utils.getScreenHeight()
        config.densityDpi = Utils.getDensityDpi()
        config.buildTier = Utils.getBuildTier()
        config.versionMinor = Utils.getVersionMinor()
        return config
    }

    /**
     * Puts the Bluetooth row back to idle: no icon, text or error, and a greyed title. Example:
     * with a density of 2.0, 20 × 2.0 gives a 40 px top and bottom title margin.
     */
    private fun resetBtState() {
        btStateLayout.background = Utils.getDrawableResource(R.drawable.connection_checkbox)
        btStateProgress.visibility = View.GONE
        btState.visibility = View.INVISIBLE
        btStateDescriptor.visibility = View.GONE
        btStateSeparator.visibility = View.GONE
        btStateErrorMessage.visibility = View.GONE
        btStateTitle.setTextColor(getColor(R.color.colorButtonDisable))
        var layoutParams = btStateTitle.layoutParams as ViewGroup.MarginLayoutParams
        // Resources.getSystem() gives the system display density, so the margin is 20 dp turned
        // into whole pixels by truncation. For example, 20 × 2.625 = 52.5 becomes 52.
        var marginTop = (20 * Resources.getSystem().displayMetrics.density).toInt()
        layoutParams.setMargins(layoutParams.leftMargin, marginTop, layoutParams.rightMargin, marginTop)
    }

    /**
     * Success state: the connect icon and the verified text are shown, and the title moves to a 10
     * dp top margin with no bottom margin.
     */
    private fun showBtVerified() {
        btStateLayout.background = Utils.getDrawableResource(R.drawable.connection_checkbox)
        btStateProgress.visibility = View.GONE
        btState.visibility = View.VISIBLE
        btStateDescriptor.visibility = View.VISIBLE
        btStateSeparator.visibility = View.GONE
        btStateErrorMessage.visibility = View.GONE
        btState.setImageDrawable(Utils.getDrawableResource(R.drawable.garmin_2autolynk_icon_checkbox_connect_nrml))
        btStateDescriptor.text = getString(R.string.verified)
        btStateTitle.setTextColor(getColor(R.color.colorWhite))
        var layoutParams = btStateTitle.layoutParams as ViewGroup.MarginLayoutParams
        var margin = (10 * Resources.getSystem().displayMetrics.density).toInt()
        layoutParams.setMargins(layoutParams.leftMargin, margin, layoutParams.rightMargin, 0)
    }

    /**
     * Failure state: the highlighted background, separator and error message are shown together
     * with the disconnect icon.
     */
    private fun showBtNotConnected() {
        btStateLayout.background = Utils.getDrawableResource(R.drawable.connection_checkbox_selected)
        btStateProgress.visibility = View.GONE
        btState.visibility = View.VISIBLE
        btStateDescriptor.visibility = View.VISIBLE
        btStateSeparator.visibility = View.VISIBLE
        btStateErrorMessage.visibility = View.VISIBLE
        btState.setImageDrawable(Utils.getDrawableResource(R.drawable.garmin_2autolynk_icon_checkbox_disconnect_nrml))
        btStateDescriptor.text = getString(R.string.not_connected)
        btStateTitle.setTextColor(getColor(R.color.colorWhite))
        var layoutParams = btStateTitle.layoutParams as ViewGroup.MarginLayoutParams
        var margin = (10 * Resources.getSystem().displayMetrics.density).toInt()
        layoutParams.setMargins(layoutParams.leftMargin, margin, layoutParams.rightMargin, 0)
    }

    /**
     * In-progress state: the spinner takes the icon's place, and INVISIBLE keeps the icon's space
     * in the layout so the row does not shift.
     */
    private fun showBtVerifying() {
        btStateLayout.background = Utils.getDrawableResource(R.drawable.connection_checkbox_selected)
        btStateProgress.visibility = View.VISIBLE
        btState.visibility = View.INVISIBLE
        btStateDescriptor.visibility = View.VISIBLE
        btStateSeparator.visibility = View.GONE
        btStateErrorMessage.visibility = View.GONE
        btStateDescriptor.text = getString(R.string.bt_connection_verify)
        btStateTitle.setTextColor(getColor(R.color.colorWhite))
        var layoutParams = btStateTitle.layoutParams as ViewGroup.MarginLayoutParams
        var margin = (10 * Resources.getSystem().displayMetrics.density).toInt()
        layoutParams.setMargins(layoutParams.leftMargin, margin, layoutParams.rightMargin,0)
    }

    /**
     * The retry text is what retryConnection checks, so this call is the only thing here that lets
     * a click on the start button start a new attempt.
     */
    private fun showStartRetry() {
        startButton.text = getString(R.string.app_retry)
        startButton.isEnabled = true
    }

    /**
     * Disables the button and changes its text away from retry, so clicks do nothing while an
     * attempt is running.
     */
    private fun showStartVerifying() {
        startButton.text = getString(R.string.app_verifying)
        startButton.isEnabled = false
    }

    /**
     * Unlike the Bluetooth reset, this keeps the Wi-Fi title white and also restores the
     * descriptor colour that showWifiDisabled greyed out.
     */
    private fun resetWifiState() {
        wifiStateLayout.background = Utils.getDrawableResource(R.drawable.connection_checkbox)
        wifiStateProgress.visibility = View.GONE
        wifiState.visibility = View.INVISIBLE
        wifiStateDescriptor.visibility = View.GONE
        wifiStateSeparator.visibility = View.GONE
        wifiStateErrorMessage.visibility = View.GONE
        wifiStateTitle.setTextColor(getColor(R.color.colorWhite))
        wifiStateDescriptor.setTextColor(getColor(R.color.colorWhite))
        var layoutParams =  wifiStateTitle.layoutParams as ViewGroup.MarginLayoutParams
        var marginTop = (20 * Resources.getSystem().displayMetrics.density).toInt()
        layoutParams.setMargins(layoutParams.leftMargin, marginTop, layoutParams.rightMargin, marginTop)
    }

    private fun showWifiVerified() {
        wifiStateLayout.background = Utils.getDrawableResource(R.drawable.connection_checkbox)
        wifiStateProgress.visibility = View.GONE
        wifiState.visibility = View.VISIBLE
        wifiStateDescriptor.visibility = View.VISIBLE
        wifiStateSeparator.visibility = View.GONE
        wifiStateErrorMessage.visibility = View.GONE
        wifiState.setImageDrawable(Utils.getDrawableResource(R.drawable.garmin_2autolynk_icon_checkbox_connect_nrml))
        // The tag records which drawable id is showing, since an ImageView does not expose that
        // itself. Only the verified and not-connected states set it.
        wifiState.tag = R.drawable.garmin_2autolynk_icon_checkbox_connect_nrml
        wifiStateDescriptor.text = getString(R.string.verified)
        var layoutParams = wifiStateTitle.layoutParams as ViewGroup.MarginLayoutParams
        var margin = (10 * Resources.getSystem().displayMetrics.density).toInt()
        layoutParams.setMargins(layoutParams.leftMargin, margin, layoutParams.rightMargin, 0)
    }

    private fun showWifiNotConnected() {
        wifiStateLayout.background = Utils.getDrawableResource(R.drawable.connection_checkbox_selected)
        wifiStateProgress.visibility = View.GONE
        wifiState.visibility = View.VISIBLE
        wifiStateDescriptor.visibility = View.VISIBLE
        wifiStateSeparator.visibility = View.VISIBLE
        wifiStateErrorMessage.visibility = View.VISIBLE
        wifiState.setImageDrawable(Utils.getDrawableResource(R.drawable.garmin_2autolynk_icon_checkbox_disconnect_nrml))
        wifiState.tag = R.drawable.garmin_2autolynk_icon_checkbox_disconnect_nrml
        wifiStateDescriptor.text = getString(R.string.not_connected)
        var layoutParams = wifiStateTitle.layoutParams as ViewGroup.MarginLayoutParams
        var margin = (10 * Resources.getSystem().displayMetrics.density).toInt()
        layoutParams.setMargins(layoutParams.leftMargin, margin, layoutParams.rightMargin, 0)
    }

    /**
     * Leaves the tag and text colours unchanged, so after a retry they keep whatever the last run
     * set.
     */
    private fun showWifiVerifying() {
        wifiStateLayout.background = Utils.getDrawableResource(R.drawable.connection_checkbox_selected)
        wifiStateProgress.visibility = View.VISIBLE
        wifiState.visibility = View.INVISIBLE
        wifiStateDescriptor.visibility = View.VISIBLE
        wifiStateSeparator.visibility = View.GONE
        wifiStateErrorMessage.visibility = View.GONE
        wifiStateDescriptor.text = getString(R.string.wifi_connection_verify)
        var layoutParams = wifiStateTitle.layoutParams as ViewGroup.MarginLayoutParams
        var margin = (10 * Resources.getSystem().displayMetrics.density).toInt()
        layoutParams.setMargins(layoutParams.leftMargin, margin, layoutParams.rightMargin, 0)
    }

    /**
     * The guard stops a second start while a countdown is pending. After a timeout or a connect or
     * disconnect callback the field is null again, so a later call can proceed.
     */
    private fun startBluetoothConnection() {
        LogHelper.logger.logDebug(TAG, "startBluetoothConnection mCountDownRunnable: $countdownRunnable")
        if (countdownRunnable != null) {
            return
        }
        // The countdown is set first, so a connect reported while the transport starts cancels it.
        startBluetoothCountdown()
        usbLinkService?.startBluetoothTransport()
    }

    /**
     * Acts only when the button shows the retry text. A click in any other state does nothing, and
     * it resets both rows before opening a new socket.
     */
    private fun retryConnection() {
        if (startButton.text == getString(R.string.app_retry)) {
            showWifiVerifying()
            resetBtState()
            showStartVerifying()
            startSocketVerification()
        }
    }

    /**
     * Cancelling first means at most one timeout is ever posted. If it fires, the runnable pauses
     * and then stops the Bluetooth transport, clears itself and offers a retry.
     */
    private fun startBluetoothCountdown() {
        LogHelper.logger.logDebug(TAG, "start Bluetooth connect countdown")
        stopBluetoothCountdown()
        countdownRunnable = Runnable {
            LogHelper.logger.logDebug(TAG, "Bluetooth connection timeout")
            usbLinkService?.pauseBluetoothTransport()
            // Clearing the field inside the timeout lets a later startBluetoothConnection pass its
            // guard.
            stopBluetoothCountdown()
            showBtNotConnected()
            showStartRetry()
            stopBluetoothService()
        }
        // Give up on the Bluetooth connection after 11 seconds
        countdownHandler.postDelayed(countdownRunnable!!, 11000)
    }

    /**
     * Safe to call repeatedly: when nothing is pending it only logs.
     */
    private fun stopBluetoothCountdown() {
        LogHelper.logger.logDebug(TAG, "stop Bluetooth connect countdown")
        if (countdownRunnable != null) {
            countdownHandler.removeCallbacks(countdownRunnable!!)
            countdownRunnable = null
        }
    }

    /**
     * stopTransport is called whenever Bluetooth ends in failure, by timeout or by disconnect. The
     * success path only pauses Bluetooth.
     */
    private fun stopBluetoothService() {
        usbLinkService?.stopTransport()
    }

    /**
     * Everything depends on landingActivity. If it is null, no layout or listener is set and
     * verification never starts.
     */
    override fun onCreate() {
        super.onCreate()
        LogHelper.logger.logDebug(TAG, "PageConnectionVerification::create")
        val activity = landingActivity
        if (activity != null) {
            activity.setContentView(R.layout.page_connection_verification)
            wifiStateLayout = activity.findViewById(R.id.wifiConnectionStateLayout)
            wifiStateProgress = activity.findViewById(R.id.wifiConnectionStateProgress)
            wifiState = activity.findViewById(R.id.wifiConnectionState)
            wifiStateTitle = activity.findViewById(R.id.wifiConnectionStateTitle)
            wifiStateDescriptor = activity.findViewById(R.id.wifiConnectionStateDescriptor)
            wifiStateSeparator = activity.findViewById(R.id.wifiConnectionStateSeparator)
            wifiStateErrorMessage = activity.findViewById(R.id.wifiConnectionStateErrorMessage)
            btStateLayout = activity.findViewById(R.id.btConnectionStateLayout)
            btStateProgress = activity.findViewById(R.id.btConnectionStateProgress)
            btState = activity.findViewById(R.id.btConnectionState)
            btStateTitle = activity.findViewById(R.id.btConnectionStateTitle)
            btStateDescriptor = activity.findViewById(R.id.btConnectionStateDescriptor)
            btStateSeparator = activity.findViewById(R.id.btConnectionStateSeparator)
            btStateErrorMessage = activity.findViewById(R.id.btConnectionStateErrorMessage)
            startButton = activity.findViewById(R.id.connection_start_btn)
            cancelButton = activity.findViewById(R.id.connection_cancel_btn)

            // Every click goes through retryConnection, which ignores clicks unless the button is
            // in the retry state.
            startButton.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    retryConnection()
                }
            })
            cancelButton.setOnClickListener(object : View.OnClickListener {
                override
                fun onClick(view: View) {
                    LogHelper.logger.logDebug(TAG,"cancel button click")
                    navigateTo(PageManager.PageType.PAGE_CONNECTION_PREPARE);
                }
            })

            // Both rows are reset before the first attempt, so the page always opens in a known
            // state whatever the layout's defaults are.
            resetWifiState()
            resetBtState()
            startSocketVerification()
        }
    }

    /**
     * Removing the pending timeout keeps its runnable from updating views or stopping the
     * transport after the page is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        LogHelper.logger.logDebug(TAG, "PageConnectionVerification::destroy")
        stopBluetoothCountdown()
    }

    /**
     * Pausing Bluetooth and cancelling the timeout come first, so the 11-second runnable cannot
     * report a failure after this success. The view change goes through runOnUiThread because this
     * callback's thread is not assumed.
     */
    override fun onUsbBtConnected() {
        super.onUsbBtConnected()
        usbLinkService?.pauseBluetoothTransport()
        stopBluetoothCountdown()
        landingActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                showBtVerified()
            }
        })
        // After the verified state is queued, the host's Bluetooth address is passed to
        // connectDevice before the page moves on.
        usbLinkService?.connectDevice(UsbLinkProtocol.Analytics.btAddressHost)
        navigateTo(PageManager.PageType.PAGE_CONNECTION_ESTABLISHED);
    }

    /**
     * Failure mirrors the timeout path: the countdown is cancelled, the row shows not connected
     * with a retry, and the transport is stopped.
     */
    override fun onUsbBtDisconnected() {
        super.onUsbBtDisconnected()
        usbLinkService?.pauseBluetoothTransport()
        stopBluetoothCountdown()
        landingActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                showBtNotConnected()
                showStartRetry()
            }
        })
        stopBluetoothService()
    }

}
