/*
 * Drives the page shown while the phone link to the head unit is being set up, and moves on to the
 * projection or established page when ready. onCreate chooses the layout by head unit name: TXTW22
 * gets a status view with retry, and LIIN22 gets a prepare view whose button opens the
 * verification page. updateState decides what to do next and runs on page visible, Bluetooth
 * connected, client video ready and retry. When Bluetooth is down it may start a connect attempt
 * guarded by an 11 second timeout. countdownRunnable and handler hold that timeout; at most one is
 * pending, and it is cancelled on connect, before leaving for the established page, and on
 * destroy.
 */
package com.garmin.android.apps.autolynk.page

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.garmin.android.apps.autolynk.R
import com.garmin.android.apps.autolynk.UsbLinkProtocol.Analytics
import com.garmin.android.apps.autolynk.Utils
import com.garmin.android.apps.autolynk.model.ServiceState
import com.garmin.android.apps.autolynk.logging.LogHelper
import com.garmin.android.apps.autolynk.qrcode.QrCodeFormat
import com.garmin.android.apps.autolynk.service.TcpTransportService

class ConnectionPreparePage @JvmOverloads constructor(pageManager: PageManager, private val showFailure: Boolean = false) :
    BasePage(pageManager) {
    companion object {
        private val TAG: String = ConnectionPreparePage::class.java.simpleName
    }

    // View
    private var imageView: ImageView? = null
    /**
     * Stays null unless setupLandingView assigned it, so status updates change nothing in the
     * LIIN22 prepare layout.
     */
    private var animationView: LottieAnimationView? = null
    private var textView: TextView? = null
    private var retryButton: Button? = null

    /**
     * Non-null exactly while a timeout is pending; startBluetoothConnection uses it as a guard
     * against a second attempt.
     */
    private var countdownRunnable: Runnable? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the page, and the
     * timeout runs there.
     */
    private val handler = Handler()

    private fun showEstablishing() {
        showLoading(
            R.string.landing_connection_establish_description,
            false,
            "loading.json",
            "images_loading"
        )
    }

    private fun showConnectionFailed() {
        showStatus(
            R.string.landing_connection_fail_description,
            true,
            R.drawable.garmin_2autolynk_image_illustration_loadingfailed
        )
    }

    private fun showPreparing() {
        showStatus(
            R.string.landing_connection_prepare_description,
            false,
            R.drawable.garmin_2autolynk_image_illustration_landingpage
        )
    }

    private fun updateState() {
        // Each pass starts from the preparing status and then overrides it where a later branch
        // applies.
        showPreparing()
        // The comparison with false means a null pageManager skips this branch and goes on to the
        // service checks.
        if (pageManager?.isBtConnected() == false) {
            LogHelper.logger.logDebug(TAG, "BT_ADDRESS_HOST: ${Analytics.btAddressHost}")
            // Starts a connect attempt only when the two addresses differ; when they match, the
            // page just stays on the preparing status.
            if (Analytics.btAddressHost != Analytics.btAddress) {
                showEstablishing()
                startBluetoothConnection()
            }
            return
        }

        // A null service is not true, so it falls through to the else branch.
        if (usbLinkService?.isCaptureThreadAlive() == true) {
            navigateTo(PageManager.PageType.PAGE_PROJECTION)
        } else {
            // For LIIN22 the page waits until a transport exists and has a video transport;
            // onUsbClientVideoReady runs this check again.
            if (pageManager?.headUnitName == QrCodeFormat.LIIN22.name &&
                (usbLinkService?.getTransportService() == null || (usbLinkService?.getTransportService() as TcpTransportService).getVideoTransport() == null)
            ) {
                return
            }
            // Cancels a pending timeout so it cannot report failure after the page has moved on.
            stopCountdown()
            navigateTo(PageManager.PageType.PAGE_CONNECTION_ESTABLISHED)
        }
    }

    private fun setupLandingView() {
        landingActivity?.apply {
            setContentView(R.layout.activity_landing)

            imageView = findViewById(R.id.landing_imageview)
            animationView = findViewById(R.id.landing_animation_view)
            textView = findViewById(R.id.landing_textview)

            retryButton = findViewById(R.id.landing_start_btn)
            // Qualified so the page's getString is used instead of the activity's, which is the
            // receiver inside apply.
            retryButton?.text = this@ConnectionPreparePage.getString(R.string.app_retry)
            // Retry runs the whole decision again rather than only reconnecting.
            retryButton?.setOnClickListener {
                updateState()
            }

            if (showFailure) {
                showConnectionFailed()
            } else {
                showPreparing()
            }
        }
    }

    private fun setupPrepareView() {
        landingActivity?.apply {
            setContentView(R.layout.page_connection_prepare)
            // The safe call skips the listener if the layout lacks this button; none of this
            // layout's views are kept in fields.
            findViewById<Button>(R.id.landing_start_btn)?.apply {
                setOnClickListener {
                    pageManager?.openPage(PageManager.PageType.PAGE_CONNECTION_VERIFICATION)
                }
            }
        }
    }

    private fun showStatus(messageResId: Int, showRetry: Boolean, imageResId: Int) {
        // Posts to the UI thread, so callers such as the timeout and service callbacks need not be
        // on the main thread.
        landingActivity?.runOnUiThread {
            textView?.text = getString(messageResId)
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
            retryButton?.visibility = if (showRetry) View.VISIBLE else View.INVISIBLE
            imageView?.setImageDrawable(Utils.getDrawableResource(imageResId))
            imageView?.visibility = View.VISIBLE
            animationView?.visibility = View.INVISIBLE

        }
    }

    private fun showLoading(
        messageResId: Int,
        showRetry: Boolean,
        animationFile: String,
        imageFolder: String
    ) {
        landingActivity?.runOnUiThread {
            textView?.text = getString(messageResId)

            retryButton?.visibility = if (showRetry) View.VISIBLE else View.INVISIBLE

            imageView?.visibility = View.INVISIBLE

            animationView?.visibility = View.VISIBLE
            animationView?.setAnimation(animationFile)
            animationView?.setImageAssetsFolder(imageFolder)
            // The loading animation repeats without end until another status hides its view.
            animationView?.repeatCount = LottieDrawable.INFINITE
            animationView?.playAnimation()
        }
    }

    private fun startBluetoothConnection() {
        // Make sure the bluetooth connection is not initiated more than once during connection timeout
        LogHelper.logger.logDebug(TAG, "startBluetoothConnection mCountDownRunnable: $countdownRunnable")
        // A pending timeout means an attempt is already running, so a second call returns here.
        if (countdownRunnable != null) {
            return
        }

        usbLinkService?.setTransportMode(ServiceState.SetupNotComplete.ordinal)
        usbLinkService?.getBluetoothTransport()?.connectBt(false)
        startCountdown()

    }

    private fun startCountdown() {
        LogHelper.logger.logDebug(TAG, "start Bluetooth connect countdown")
        // Remove any earlier timeout so only one is ever pending on handler.
        stopCountdown()
        countdownRunnable = Runnable {
            LogHelper.logger.logDebug(TAG, "Bluetooth connection timeout")
            showConnectionFailed()

            usbLinkService?.pauseBluetoothTransport()
            // Clears the field after firing so a later retry can start a new attempt.
            stopCountdown()
        }
        // Bluetooth connect timer, set to 11 seconds
        handler.postDelayed(countdownRunnable!!, 11000)
    }

    private fun stopCountdown() {
        LogHelper.logger.logDebug(TAG, "stop Bluetooth connect countdown")
        // Does nothing when no timeout is pending.
        countdownRunnable?.let {
            handler.removeCallbacks(it)
            countdownRunnable = null
        }
    }

    override fun onCreate() {
        super.onCreate()
        LogHelper.logger.logDebug(TAG, "PageConnectionPrepare::create")
        // Any other head unit name sets no layout here.
        when (pageManager?.headUnitName) {
            QrCodeFormat.TXTW22.name -> setupLandingView()
            QrCodeFormat.LIIN22.name -> setupPrepareView()
        }
        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        LogHelper.logger.logDebug(TAG, "PageConnectionPrepare::destroy")
        // Cancels the timeout so it cannot touch a destroyed page.
        stopCountdown()
    }

    override fun onUsbBtConnected() {
        super.onUsbBtConnected()
        // Cancelled before updateState so a link that is now up is not later shown as failed.
        stopCountdown()
        updateState()
    }

    override fun onUsbBtDisconnected() {
        super.onUsbBtDisconnected()
        // Only changes the status; a pending timeout stays scheduled.
        showConnectionFailed()
    }

    override fun onUsbClientVideoReady() {
        super.onUsbClientVideoReady()
        updateState()
    }

    override fun onPageVisible() {
        super.onPageVisible()
        LogHelper.logger.logDebug(TAG, "PageConnectionPrepare::onResume")
        // Re-evaluates each time the page is shown, which may navigate away at once.
        updateState()
    }
}
