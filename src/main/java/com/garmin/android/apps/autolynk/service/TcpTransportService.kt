/*
 * Runs a session with a head unit over a data transport, plus an optional video transport for
 * frames. The constructor starts the data transport and a one-second keep-alive timer.
 * onMessageReceived dispatches incoming message codes: video-ready data is parsed and posted to
 * the Handler, a not-ready message tears down the sink, and a platform request is answered on a
 * new thread. Frames flow through usbLinkListener, which also sends screen state until a send
 * succeeds. Send failures are reported as onError(1). setHandler and setListeners should be called
 * before traffic arrives, since results are dropped while they are null.
 */
package com.garmin.android.apps.autolynk.service

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.garmin.android.apps.autolynk.AutoLynkApplication
import com.garmin.android.apps.autolynk.R
import com.garmin.android.apps.autolynk.UsbLinkProtocol
import com.garmin.android.apps.autolynk.Utils
import com.garmin.android.apps.autolynk.listener.AccessoryListener
import com.garmin.android.apps.autolynk.listener.DisplaySink
import com.garmin.android.apps.autolynk.listener.FrameListener
import com.garmin.android.apps.autolynk.model.ConnectionConfig
import com.garmin.android.apps.autolynk.transport.BaseTransportService
import com.garmin.android.apps.autolynk.transport.Transport
import com.garmin.android.apps.autolynk.logging.LogHelper
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Timer
import java.util.TimerTask

class TcpTransportService(dataTransport: Transport, private val usbLinkServerInfo: ConnectionConfig) :
    BaseTransportService() {
    companion object {
        private val TAG = TcpTransportService::class.java.simpleName

        /** Java system property that overrides the head unit's address (runs and tests: 127.0.0.1). */
        const val HEAD_UNIT_ADDRESS_PROPERTY = "autolynk.headunit.address"

        /** The head unit's address on its Wi-Fi network, for the data and video sockets. */
        @JvmStatic
        fun getHeadUnitAddress(): String = System.getProperty(HEAD_UNIT_ADDRESS_PROPERTY, "192.168.0.1")
    }

    /**
     * Stays null until setVideoTransport is called, and goes back to null after
     * releaseVideoTransport; onVideoData counts null as a failed send.
     */
    private var videoTransport: Transport? = null
    /**
     * Both listeners are weak references, so each use goes through get() and does nothing once the
     * target has been collected.
     */
    private var sinkListener: WeakReference<DisplaySink>? = null
    private var accessoryListener: WeakReference<AccessoryListener>? = null
    /**
     * Stays false until a sendScreenState call made from onVideoData succeeds; while it is false,
     * every frame retries the report.
     */
    private var screenStateReported = false
    private var handler: Handler? = null
    /**
     * Starts at -1 so that the first state read from the sink always counts as a change.
     */
    private var lastScreenState = -1
    /**
     * Cleared after the first onScreenDisplayShown call and never set again, so that callback
     * fires at most once per instance.
     */
    private var pendingSinkUpdate = true

    private val usbLinkListener = object : FrameListener {
        override fun onVideoOrientationChange(width: Int, height: Int, isLandscape: Boolean) {
            LogHelper.logger.logDebug(TAG, "onUsbVideoOrientationChange,isLandscape$isLandscape")
        }

        override fun onVideoData(buffer: ByteBuffer?) {
            // A missing video transport counts as a failed send
            if (videoTransport?.sendMessage(1, 2, buffer) != true) {
                accessoryListener?.get()?.onError(1)
            }
            sinkListener?.get()?.let {
                // The sink is queried on every frame, so an orientation change (say state 0 then
                // 1) triggers a fresh report on the next frame.
                val state = it.onDeviceOrientationChanged()
                if (lastScreenState != state || !screenStateReported) {
                    lastScreenState = state
                    screenStateReported = reportScreenState()
                    // A failed report returns early, which holds back onScreenDisplayShown until a
                    // frame whose screen state is sent successfully.
                    if (!screenStateReported)
                        return
                }
            }
            if (pendingSinkUpdate) {
                sinkListener?.get()?.let {
                    it.onScreenDisplayShown()
                    pendingSinkUpdate = false
                }
            }
        }
    }

    private var aliveTimer: Timer? = null
    private var aliveTask: SessionAliveTask? = null

    init {
        initTransport(2, dataTransport)
        // This is the base-class transport, started only after initTransport(2, ...) has been
        // given the constructor's transport.
        this.dataTransport.start()

        // Send a session alive message every second
        if (aliveTimer == null) {
            aliveTimer = Timer()
        }
        if (aliveTask == null) {
            aliveTask = SessionAliveTask()
            // With a delay of 0, the first keep-alive runs at once on the Timer's own thread and
            // may run before the constructor returns.
            aliveTimer!!.schedule(aliveTask!!, 0, 1000)
        }
    }

    private fun closeAccessory() {
        LogHelper.logger.logDebug(TAG, "closeAccessory")
        // The terminate message must go out before the transports are closed. A failure is
        // reported, but closing still goes ahead.
        if (!sendSessionTerminate()) {
            accessoryListener?.get()?.onError(1)
        }
        dataTransport.close()
        videoTransport?.close()
    }

    override fun getVideoTransport(): Transport? {
        return videoTransport
    }

    fun quit() {
        LogHelper.logger.logDebug(TAG, "quit")
        // The timer is stopped first so that no keep-alive is sent on a closed transport.
        stopAliveTimer()
        closeAccessory()
    }

    fun releaseVideoTransport() {
        // After this, each frame reported to onVideoData raises onError(1) until setVideoTransport
        // supplies a new transport.
        videoTransport?.close()
        videoTransport = null
    }

    fun setVideoTransport(videoTransport: Transport) {
        this.videoTransport = videoTransport
    }

    private fun handleVideoReady(content: ByteBuffer) {
        // A short buffer is logged and dropped, and no sink info is posted.
        if (content.remaining() < UsbLinkProtocol.getMessageSize()) {
            LogHelper.logger.logDebug(TAG,
                "Receive invalid USBLINK_SESSION_VIDEO_READY message: left:"
                        + content.remaining() + " vs "
                        + UsbLinkProtocol.getMessageSize()
            )
            return
        }
        // Six ints are read in a fixed order, then three byte blocks: model, unique ID and
        // Bluetooth address, with sizes set by UsbLinkProtocol.
        val width = content.int
        val height = content.int
        val dpi = content.int
        val videoEncoding = content.int
        val serverMajorVersion = content.int
        val serverMinorVersion = content.int

        val sessionMessageFormat = UsbLinkProtocol.SessionMessageFormat
        val modelBytes = ByteArray(sessionMessageFormat.getHeaderSize())
        val uniqueIdBytes = ByteArray(sessionMessageFormat.getPayloadSize())
        val bluetoothAddress = ByteArray(UsbLinkProtocol.Analytics.getDataSize())
        for (n in 0..< sessionMessageFormat.getHeaderSize()) {
            modelBytes[n] = content.get()
        }
        for (n in 0..< sessionMessageFormat.getPayloadSize()) {
            uniqueIdBytes[n] = content.get()
        }
        for (n in 0..< UsbLinkProtocol.Analytics.getDataSize()) {
            bluetoothAddress[n] = content.get()
        }
        // The Bluetooth address is passed before the model and unique ID, although it is the last
        // block read.
        sinkListener?.get()
            ?.onClientInfo(
                width, height, dpi, videoEncoding, serverMajorVersion, serverMinorVersion, bluetoothAddress,
                modelBytes, uniqueIdBytes
            )
        // The server version values go only to onClientInfo. The posted sink info carries this
        // app's build tier and minor version in their place, with resume 0.
        sendSinkInfo(
            width, height, dpi, videoEncoding, Utils.getBuildTier(),
            Utils.getVersionMinor(), 0
        )
    }

    private fun handleVideoNotReady() {
        LogHelper.logger.logDebug(TAG, "Accessory display sink not available.")
        val intent = Intent("action.finish.launcher")
        AutoLynkApplication.getInstance().sendBroadcast(intent)
        // All zeros make sendSinkInfo post message 2 instead of sink details.
        sendSinkInfo(0, 0, 0, 0, Utils.getBuildTier(), Utils.getVersionMinor(), 0)
        sinkListener?.get()?.onTerminate()
    }

    private fun handleRequestMobilePlatform() {
        // Runs on a new thread so the receive path is not blocked. It replies with code 21 and a
        // single int 0.
        Thread {
            LogHelper.logger.logDebug(TAG, "TcpTransportService::handleRequestMobilePlatform")
            val buffer = ByteBuffer.allocate(Int.SIZE_BYTES)
            buffer.clear()
            buffer.putInt(0)
            // flip sets the limit to 4, so exactly the one int is sent.
            buffer.flip()
            if (!dataTransport.sendMessage(
                    1,
                    21, buffer
                )
            ) {
                LogHelper.logger.logDebug(
                    TAG,
                    "TcpTransportService::sendSessionRequest, sendMessage failed"
                )
                accessoryListener?.get()?.onError(1)
            }
        }.start()
    }

    override fun setHandler(handler: Handler) {
        this.handler = handler
    }

    override fun setListeners(sinkListener: WeakReference<DisplaySink>?, accessoryListener: WeakReference<AccessoryListener>?) {
        this.sinkListener = sinkListener
        this.accessoryListener = accessoryListener
    }

    fun sendSessionAlive() {
        val buffer = ByteBuffer.allocate(UsbLinkProtocol.getMessageSize())
        buffer.clear()
        // Nothing is written before flip, so the limit is 0 and the keep-alive (code 5) has an
        // empty payload.
        buffer.flip()
        if (!dataTransport.sendMessage(1, 5, buffer)) {
            LogHelper.logger.logDebug(
                TAG,
                "TcpTransportService::sendSessionAlive, sendMessage failed"
            )
            // A failed keep-alive stops the timer, so there are no retries, and the error is
            // reported once.
            stopAliveTimer()
            accessoryListener?.get()?.onError(1)
        }
    }

    private fun reportScreenState(): Boolean {
        // Falls back to state 2 when no sink is set. The sink is queried again here, after
        // onVideoData's own query.
        val state: Int = sinkListener?.get()?.onDeviceOrientationChanged() ?: 2
        return sendScreenState(state)
    }

    private fun sendSinkInfo(width: Int, height: Int, dpi: Int, encoding: Int,
                             buildTier: Int, buildMinor: Int, resume: Int) {
        // An all-zero size means the display sink is unavailable
        if (width == 0 && height == 0 && dpi == 0) {
            handler?.sendEmptyMessage(2)
            return
        }
        val msg: Message? = handler?.obtainMessage()
        msg?.what = 1
        val bundle = Bundle()
        bundle.putInt("sinkwidth", width)
        bundle.putInt("sinkheight", height)
        bundle.putInt("sinkdpi", dpi)
        bundle.putInt("sinkvideoencoding", encoding)
        // The build tier and minor values are stored under the server version keys.
        bundle.putInt("sinkservermajorver", buildTier)
        bundle.putInt("sinkserverminorver", buildMinor)
        bundle.putInt("sinkresume", resume)
        msg?.data = bundle
        // With no handler set, neither message is obtained nor sent.
        msg?.let { handler?.sendMessage(it) }
    }

    private fun sendSessionTerminate(): Boolean {
        val buffer = ByteBuffer.allocate(UsbLinkProtocol.getMessageSize())
        // Unlike the other senders this buffer is not flipped, so its remaining bytes are the
        // whole zero-filled buffer of getMessageSize() bytes.
        buffer.clear()
        LogHelper.logger.logDebug(TAG, "Sending USBLINK_SESSION_TERMINATE.")
        return dataTransport.sendMessage(1, 4, buffer)
    }

    override fun onMessageReceived(accessoryType: Int, what: Int, content: ByteBuffer?) {
        LogHelper.logger.logDebug(TAG, "TcpTransportService::onMessageReceived," +
                    " service: $accessoryType, what: $what, content: $content")
        // Only codes 1, 2, 6 and 21 are handled, and others are ignored. Code 6 is logged only,
        // and code 1 throws if content is null.
        when (what) {
            1 -> {
                LogHelper.logger.logDebug(TAG, "TcpTransportService::onMessageReceived, USBLINK_SESSION_VIDEO_READY")
                handleVideoReady(content!!)
            }
            6 -> {
                LogHelper.logger.logDebug(TAG, "TcpTransportService::onMessageReceived, USBLINK_SESSION_ALIVE_UPDATE_RESPONSE")
            }
            2 -> {
                LogHelper.logger.logDebug(TAG, "TcpTransportService::onMessageReceived, USBLINK_SESSION_VIDEO_NOT_READY")
                handleVideoNotReady()
            }
            21 -> {
                LogHelper.logger.logDebug(TAG, "TcpTransportService::onMessageReceived, USBLINK_SESSION_REQUEST_MOBILE_PLATFORM")
                handleRequestMobilePlatform()
            }
        }
    }

    override fun getUsbLinkListener(): FrameListener {
        return usbLinkListener
    }

    override fun start() {
        super.start()
    }

    override fun stop() {
        LogHelper.logger.logDebug(TAG, "stop")
        super.stop()
        // After the base stop, the not-ready teardown runs (broadcast, what 2, onTerminate), and
        // then quit stops the timer and closes the transports.
        handleVideoNotReady()
        quit()
    }

    /**
     * An inner class, so each tick calls this service's sendSessionAlive on the Timer thread.
     */
    private inner class SessionAliveTask : TimerTask() {
        override fun run() {
            sendSessionAlive()
        }
    }

    private fun stopAliveTimer() {
        aliveTask?.cancel()
        if (aliveTimer != null) {
            aliveTimer?.cancel()
            // purge drops the cancelled tasks. Nulling both fields makes a second call do nothing.
            aliveTimer?.purge()
            aliveTask = null
            aliveTimer = null
        }
    }

    override fun sendScreenState(state: Int): Boolean {
        val buffer = ByteBuffer.allocate(UsbLinkProtocol.getMessageSize())
        buffer.clear()
        // Tier, minor and state take 12 bytes, so getMessageSize() must be at least 12 or putInt
        // overflows.
        buffer.putInt(usbLinkServerInfo.getBuildTier())
        buffer.putInt(usbLinkServerInfo.getVersionMinor())
        buffer.putInt(state)
        buffer.flip()
        LogHelper.logger.logDebug(TAG, "reportMobileScreenState")
        return dataTransport.sendMessage(1, 3, buffer)
    }

    override fun sendScreenStateChange(state: Int): Boolean {
        val buffer = ByteBuffer.allocate(UsbLinkProtocol.getMessageSize())
        buffer.clear()
        // Sends the state alone as one int under code 16, unlike the three-int code 3 report.
        buffer.putInt(state)
        buffer.flip()
        LogHelper.logger.logDebug(TAG, "reportMobileScreenState, state: $state")
        return dataTransport.sendMessage(
            1, 16,
            buffer
        )
    }

    override fun sendBtConnectedAddress(address: String?) {
        Thread {
            LogHelper.logger.logDebug(TAG, "TcpTransportService::sendBtConnectedAddress")
            val buffer = ByteBuffer.allocate(UsbLinkProtocol.Analytics.getDataSize())
            buffer.clear()
            // A null address throws here, on the worker thread. Each character becomes one byte
            // and must fit within getDataSize().
            buffer.put(address!!.toByteArray(Charset.forName("ISO-8859-1")))
            buffer.flip()
            // Unlike the other senders, this one uses service 5 instead of 1.
            if (!dataTransport.sendMessage(
                    5,
                    6, buffer
                )
            ) {
                LogHelper.logger.logDebug(
                    TAG,
                    "TcpTransportService::sendBtConnectedAddress, sendMessage failed"
                )
                accessoryListener?.get()?.onError(1)
            }
        }.start()
    }

    override fun sendSessionRequest(mode: Int) {
        Thread {
            LogHelper.logger.logDebug(TAG, "TcpTransportService::sendSessionRequest")
            var headUnitID: String? = Utils.getPreference(R.string.key_head_unit)
            // A missing preference falls back to the literal "UNKNOW".
            headUnitID = headUnitID ?: "UNKNOW"
            val buffer = ByteBuffer.allocate(UsbLinkProtocol.getMessageSize())
            buffer.clear()
            buffer.putInt(usbLinkServerInfo.getBuildTier())
            buffer.putInt(usbLinkServerInfo.getVersionMinor())
            buffer.putInt(usbLinkServerInfo.getServerRevision())
            buffer.putInt(mode)
            // Four ints (16 bytes) come before the ID bytes. An 8-character ID gives a 24-byte
            // payload after flip, and the total must fit getMessageSize().
            buffer.put(headUnitID.toByteArray(Charset.forName("ISO-8859-1")))
            buffer.flip()
            if (!dataTransport.sendMessage(1, 1, buffer)) {
                LogHelper.logger.logDebug(
                    TAG,
                    "TcpTransportService::sendSessionRequest, sendMessage failed"
                )
                accessoryListener?.get()?.onError(1)
            }
        }.start()
    }
}
