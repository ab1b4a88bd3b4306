/*
 * A bound foreground Android service that connects a transport service, an optional Bluetooth link
 * and an H.264 screen-capture thread to a sink display. Clients bind through LocalBinder, hand
 * over a transport with setTransportService, register listeners with setCallbacks, and then call
 * startTransport. The transport posts sink messages to the shared handler, which stores the sink's
 * width, height, dpi and encoding, and can resume an existing capture thread. setupMediaProjection
 * then starts capture with those stored values; for a TCP transport it first opens a video socket
 * bound to Wi-Fi. stopCaptureScreen reverses this by stopping the projection, the thread and the
 * TCP video transport.
 */
package com.garmin.android.apps.autolynk.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.media.projection.MediaProjection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.app.NotificationCompat
import com.garmin.android.apps.autolynk.LandingActivity
import com.garmin.android.apps.autolynk.R
import com.garmin.android.apps.autolynk.listener.AccessoryListener
import com.garmin.android.apps.autolynk.listener.DisplaySink
import com.garmin.android.apps.autolynk.transport.BaseTransportService
import com.garmin.android.apps.autolynk.transport.Transport
import com.garmin.android.apps.autolynk.logging.LogHelper
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

class GarminUsbLinkCoreService : Service() {
    /**
     * Set by setTransportService and cleared by stopTransport. Most callers use safe calls, so
     * they do nothing while this is null, but startBluetoothTransport dereferences it with !!.
     */
    private var transportService: BaseTransportService? = null

    /**
     * Created by startBluetoothTransport and cleared by stopBluetoothTransport.
     * getBluetoothTransport throws while this is null.
     */
    private var bluetoothTransport: BluetoothConnectService? = null

    /**
     * Held weakly, so the mediaProjection getter returns null once the projection has been
     * collected.
     */
    private var mediaProjectionRef: WeakReference<MediaProjection>? = null
    private var screenCaptureThread: ScreenCaptureH264Thread? = null

    /**
     * These sink values are filled by the SINK_AVAILABLE message and read when startCaptureScreen
     * builds the thread. They stay 0 until the first such message arrives, so a capture started
     * earlier is built with zeros.
     */
    private var sinkWidth = 0
    private var sinkHeight = 0
    private var sinkDpi = 0
    private var videoEncoding = 0
    private var sinkListenerRef: WeakReference<DisplaySink>? = null
    private var pairingListenerRef: WeakReference<AccessoryListener>? = null
    /**
     * Set only when the sink parameters pass the range check in the handler, and cleared by
     * stopCaptureScreen.
     */
    private var capturing = false
    private var windowManager: WindowManager? = null
    private var overlayView: ImageView? = null

    /**
     * Built with no explicit Looper, so it runs on the thread that constructed the service. The
     * transport receives it through setHandler and posts the sink messages it handles. Returning
     * true marks every message as consumed.
     */
    private val handler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            // SINK_AVAILABLE
            1 -> {
                // here are the current parameters of the connected sink device.
                val bundle = msg.data
                sinkWidth = bundle.getInt("sinkwidth")
                sinkHeight = bundle.getInt("sinkheight")
                sinkDpi = bundle.getInt("sinkdpi")
                videoEncoding = bundle.getInt("sinkvideoencoding")
                // For example, 1280x720 at 160 dpi sets capturing. A dpi of 40 leaves capturing
                // unchanged, but the values are still stored and onVideoReady still fires.
                if (sinkWidth in 0..4096 && sinkHeight in 0..4096 && sinkDpi in 60..640) {
                    capturing = true
                }
                // Runs whether or not the range check passed, and does nothing if the listener has
                // been collected.
                sinkListenerRef?.get()?.onVideoReady()

                // Bundle.getInt returns 0 for a missing key, so a message without sinkresume is
                // treated as a new connection.
                val resume = bundle.getInt("sinkresume")

                if (resume == 1) {
                    // Without a capture thread there is nothing to resume.
                    resumeCaptureThread()
                }
            }
            // SINK_NOTAVAILABLE
            2 -> {
                LogHelper.logger.logDebug(TAG, "sinkParameterHandler, SINK_NOTAVAILABLE")
                // Losing the sink also stops the media projection, so capture needs a new
                // setupMediaProjection call afterwards.
                stopCaptureScreen()
            }
            else -> {
            }
        }
        true
    })

    /**
     * Uses the package name as both channel id and channel name at low importance. Tapping the
     * notification opens LandingActivity.
     */
    private fun showForegroundNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(packageName, packageName, NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)
        val notificationIntent = Intent(this, LandingActivity::class.java)
        val builder = NotificationCompat.Builder(this, channel.id)
        builder.setLargeIcon(BitmapFactory.decodeResource(this.resources,
                R.mipmap.ic_launcher))
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setContentTitle(this.getString(R.string.app_name) + " is running......")
        builder.setWhen(System.currentTimeMillis())
        builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
        val notification = builder.build()
        // The service becomes a foreground service under notification id 110. This runs again on
        // every onStartCommand.
        startForeground(110, notification)
    }

    // resume is 1 when this is called due to resuming from a pause, rather than a new connection.
    private fun resumeCaptureThread() {
        // Both calls use safe calls, so nothing happens when no thread exists.
        screenCaptureThread?.resendConfig()
        screenCaptureThread?.requestSyncFrame()
    }

    /**
     * Update callbacks.
     * - DisplaySink is informed when the sink becomes available
     * - AccessoryListener is handed to the transport service
     *
     * @param sinkListener
     * @param pairingListener
     */
    fun setCallbacks(sinkListener: DisplaySink?, pairingListener: AccessoryListener?) {
        // Even null listeners are wrapped, so both refs are non-null after the first call. The
        // same ref objects go to the transport and to Bluetooth, and setTransportService passes
        // them on to a transport set later.
        pairingListenerRef = WeakReference(pairingListener)
        sinkListenerRef = WeakReference(sinkListener)
        transportService?.setListeners(sinkListenerRef, pairingListenerRef)
        // Bluetooth gets only the sink ref. If it has not started yet, startBluetoothTransport
        // picks up sinkListenerRef when it does.
        bluetoothTransport?.setServerCallback(sinkListenerRef)
    }

    /**
     * Call this after SINK_AVAILABLE, because startCaptureScreen builds the thread from the stored
     * sink values.
     */
    fun setupMediaProjection(mMediaProjection: MediaProjection?) {
        LogHelper.logger.logDebug(TAG, "setupMediaProjectionObj")
        mediaProjectionRef = WeakReference(mMediaProjection)
        startCaptureScreen()
    }

    private fun startCaptureScreen() {
        LogHelper.logger.logDebug(TAG, "startCaptureScreen()")
        // The TCP connect runs off the calling thread, because network access on the main thread
        // throws NetworkOnMainThreadException. After installing the transport, the thread prepares
        // a Looper and loops, so it stays alive until that looper quits.
        if (transportService is TcpTransportService) {
            val connectTcpThread = Thread {
                try {
                    // force using WIFI
                    val videoSocket = Socket()
                    val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networks = connectivityManager.allNetworks
                    // Binds the socket to any network with Wi-Fi transport and skips the others. A
                    // null capabilities result throws; the catch below logs it and the thread ends
                    // without a video transport.
                    for (network in networks) {
                        if (connectivityManager.getNetworkCapabilities(network)!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            network.bindSocket(videoSocket)
                        }
                    }
                    // Connects to the address reported by TcpTransportService on port 60319 with a
                    // 10-second timeout. A failure is only logged.
                    val inetSocketAddress=InetSocketAddress(InetAddress.getByName(TcpTransportService.getHeadUnitAddress()), 60319)
                    videoSocket.connect(inetSocketAddress, 10000)

                    val tcpService = transportService as TcpTransportService
                    Looper.prepare()
                    val transport = Transport.create(videoSocket)
                    tcpService.setVideoTransport(transport)
                    Looper.loop()
                } catch (e: Exception) {
                    LogHelper.logger.logDebug(TAG,e.toString() )

                }
            }
            connectTcpThread.start()
        }
        // At most one capture thread exists. It starts without waiting for the TCP connect thread,
        // so it can begin before setVideoTransport has run.
        if (screenCaptureThread == null) {
            // The listener is read from the transport once, at construction; it is null if no
            // transport is set.
            screenCaptureThread = ScreenCaptureH264Thread(
                    sinkWidth, sinkHeight, sinkDpi,
                    videoEncoding,
                    mediaProjectionRef,
                    transportService?.getUsbLinkListener())
            screenCaptureThread!!.start()
        }
    }

    /**
     * Starts the transport service.
     *
     * @return 0 on success, -1 if no transport service has been set
     */
    fun startTransport(): Int {
        // Precondition: setTransportService must have been called first.
        if (transportService == null) {
            LogHelper.logger.logDisabled("you didn't call setTransportService first!")
            return -1
        }
        // The success log and the return value of 0 follow whether or not start did anything.
        transportService?.start()
        LogHelper.logger.logDisabled("TransportService already running")
        return 0
    }

    /**
     * Starts the Bluetooth transport thread if it is not already running.
     */
    fun startBluetoothTransport() {
        val message: String
        if (bluetoothTransport == null) {
            // Requires both setTransportService and setCallbacks to have run before this,
            // otherwise the !! calls throw.
            val transport = transportService!!.videoTransport
            bluetoothTransport = BluetoothConnectService(WeakReference(transport), sinkListenerRef!!)
            bluetoothTransport!!.onStart()
            message = "startBluetoothTransport!"
        } else {
            message = "startBluetoothTransport already running"
        }
        LogHelper.logger.logDebug(TAG, message)
    }

    /**
     * After this, startTransport returns -1 until setTransportService is called again.
     */
    fun stopTransport() {
        transportService?.stop()
        transportService = null
    }

    fun pauseBluetoothTransport() {
        // Only the profile-check thread stops. The object is kept, so startBluetoothTransport
        // still reports it as running.
        bluetoothTransport?.stopCheckProfileThread()
    }

    fun stopBluetoothTransport() {
        if (bluetoothTransport != null) {
            bluetoothTransport!!.release()
            bluetoothTransport = null
            LogHelper.logger.logDisabled("stopBluetoothTransport!")
        }
    }

    fun stopCaptureScreen() {
        // The early return needs both to be null. A ref whose projection has been collected still
        // counts as non-null here.
        if (screenCaptureThread == null && mediaProjectionRef == null) {
            LogHelper.logger.logDebug(TAG, "stopCaptureScreen already stopped")
            return
        }
        LogHelper.logger.logDebug(TAG, "stopCaptureScreen()")
        capturing = false

        // The projection is stopped and its ref cleared only while the referent exists. A
        // collected ref stays non-null.
        if (mediaProjectionRef != null && mediaProjectionRef!!.get() != null) {
            mediaProjectionRef!!.get()!!.stop()
            mediaProjectionRef = null
        }

        if (screenCaptureThread != null) {
            screenCaptureThread!!.stopCapture()
            screenCaptureThread = null
        }

        // Releases the video socket's transport that startCaptureScreen set for TCP.
        if (transportService is TcpTransportService) {
            (transportService as TcpTransportService).releaseVideoTransport()
        }
    }

    // Local Binding Code
    inner class LocalBinder : Binder() {
        /**
         * Same-process clients cast the IBinder from onBind to LocalBinder and call this to reach
         * the service instance directly.
         */
        fun getService(): GarminUsbLinkCoreService {
            return this@GarminUsbLinkCoreService
        }
    }

    private val binder: IBinder = LocalBinder()

    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        return super.bindService(service, conn, flags)
    }

    /**
     * Throws NullPointerException before startBluetoothTransport or after stopBluetoothTransport.
     */
    fun getBluetoothTransport(): BluetoothConnectService {
        return bluetoothTransport!!
    }

    override fun onBind(intent: Intent): IBinder? {
        LogHelper.logger.logDebug(TAG, "onBind()")
        return binder
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LogHelper.logger.logDebug(TAG, "device rotation changed:" + newConfig.orientation)
    }

    // region Service Life Cycle Management

    override fun onDestroy() {
        if (windowManager != null) {
            windowManager!!.removeView(overlayView)
        }
        LogHelper.logger.logDisabled("onDestroy")
        LogHelper.logger.logDebug(TAG, "onDestroy")
        // Cleanup runs only when a capture thread exists; a projection without a thread is left
        // running here.
        if (screenCaptureThread != null) {
            LogHelper.logger.logDebug(TAG, "mScreenCaptureThread != null")
            stopCaptureScreen()
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // create the foreground service to ensure the session is alive
        // note that if your application is not running in foreground mode,
        // it will be destroyed by android system
        LogHelper.logger.logDebug(TAG, "Garmin Usb Core service is started!")

        showForegroundNotification()

        // START_STICKY asks the system to recreate the service after killing it, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    val mediaProjection: MediaProjection?
        get() = mediaProjectionRef?.get()

    /**
     * Returns false when no thread exists.
     */
    fun isCaptureThreadAlive(): Boolean {
        return screenCaptureThread?.isAlive ?: false
    }

    // endregion
    fun getTransportService(): BaseTransportService? {
        return transportService
    }

    /**
     * Returns the link's current connection state, or false when Bluetooth has not been started.
     */
    fun requestBluetoothPair(): Boolean {
        if (bluetoothTransport == null) {
            LogHelper.logger.logDebug(TAG, "requestBluetoothPairDevice(): null mBluetoothTransportThread.")
            return false
        }
        return bluetoothTransport!!.isBluetoothConnected
    }

    fun connectDevice(address: String) {
        transportService?.sendBtConnectedAddress(address)
    }

    fun setTransportFlag(requestFlag: Boolean){
        transportService?.requestQrCodePage(requestFlag)
    }

    fun sendDeviceCommand(commandId: Int){
        // Each call starts its own thread, so the caller never blocks, and the order of
        // back-to-back calls is not guaranteed. The id is sent through sendScreenState.
        Thread {
            transportService?.sendScreenState(commandId)
        }.start()
    }

    fun sendScreenState(on: Int) {
        LogHelper.logger.logDebug(TAG, "service sendScreenState $transportService")
        Thread {
            transportService?.sendScreenStateChange(on)
        }.start()
    }

    fun setTransportMode(mode: Int){
        transportService?.sendSessionRequest(mode)
    }

    fun setTransportService(transportService: BaseTransportService){
        // Registers the shared handler so this transport's sink messages reach it, and passes
        // whatever listener refs exist at this point, which may still be null.
        this.transportService = transportService
        transportService.setHandler(handler)
        transportService.setListeners(sinkListenerRef, pairingListenerRef)
    }

    companion object {
        private val TAG = GarminUsbLinkCoreService::class.java.simpleName
    }
}
