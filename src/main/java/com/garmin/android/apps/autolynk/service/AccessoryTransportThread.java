/*
 * Runs one accessory video session over a Transport. The constructor writes a four-byte handshake,
 * starts the transport and schedules a keep-alive every second. Frames handed to the FrameListener
 * are each sent as message type 2, followed by an orientation report when the orientation changed
 * or the last report failed. onMessageReceived dispatches on message type: video-ready is parsed
 * and passed to the display sink and the handler, and video-not-ready clears the launcher and
 * terminates the sink. The sink and accessory listener come from setListeners as weak references,
 * so every use calls get() and checks for null; shutdown stops the timer, sends a session
 * terminate and closes the transport.
 */
package com.garmin.android.apps.autolynk.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garmin.android.apps.autolynk.AutoLynkApplication;
import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.UsbLinkProtocol;
import com.garmin.android.apps.autolynk.Utils;
import com.garmin.android.apps.autolynk.listener.AccessoryListener;
import com.garmin.android.apps.autolynk.listener.DisplaySink;
import com.garmin.android.apps.autolynk.listener.FrameListener;
import com.garmin.android.apps.autolynk.model.ConnectionConfig;
import com.garmin.android.apps.autolynk.logging.LogHelper;
import com.garmin.android.apps.autolynk.transport.BaseTransportService;
import com.garmin.android.apps.autolynk.transport.Transport;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

public final class AccessoryTransportThread extends BaseTransportService {
    private static final String TAG = AccessoryTransportThread.class.getSimpleName();
    /**
     * Null until setHandler is called; while it is null, sendSinkInfo returns without posting
     * anything.
     */
    private Handler handler;
    private FrameListener listener;
    private boolean orientationPending;
    /**
     * True only after a device report succeeds. A failed report clears it, so the next frame
     * reports again even if the orientation has not changed.
     */
    private boolean orientationSent;
    private WeakReference<AccessoryListener> accessoryListenerRef;
    private Timer timer;
    private AliveTask task;
    private WeakReference<DisplaySink> videoSinkRef;
    /**
     * Supplies the build tier, minor version, screen size, dpi and codec written into outgoing
     * session, report and screen-state messages.
     */
    private final ConnectionConfig serverInfo;
    /**
     * Holds the orientation read from the sink on the last frame that attempted a report. It is
     * updated before the send, so after a failure only orientationSent forces the retry.
     */
    private int lastOrientation;

    /**
     * java.util.Timer runs this on its own background thread, not on the thread that delivers
     * video frames.
     */
    private final class AliveTask extends TimerTask {
        @Override
        public void run() {
            AccessoryTransportThread.this.sendAlive();
        }
    }

    public AccessoryTransportThread(Transport transport, ConnectionConfig usbLinkServerInfo) {
        this.serverInfo = usbLinkServerInfo;
        // With orientationSent still false, the first frame always sends a report, whatever
        // onDeviceOrientationChanged returns.
        this.lastOrientation = -1;
        this.orientationPending = true;
        this.listener = new FrameListener() {
            @Override
            public void onVideoOrientationChange(int width, int height, boolean isLandscape) {
                LogHelper.logger.logDisabled("onUsbVideoOrientationChange,isLandscape" + isLandscape);
            }

            @Override
            public void onVideoData(ByteBuffer data) {
                // Frames are sent as category 1, type 2. A failed send reports error code 1 to the
                // accessory listener, but the orientation and pending-display steps below still
                // run for this frame.
                if (!getDataTransport().sendMessage(1, 2, data)) {
                    AccessoryListener accessoryListener = accessoryListenerRef == null ? null : accessoryListenerRef.get();
                    if (accessoryListener != null) {
                        accessoryListener.onError(1);
                    }
                }
                DisplaySink displaySink = videoSinkRef == null ? null : videoSinkRef.get();
                if (displaySink != null) {
                    // Worked case: on the first frame lastOrientation is -1. If the sink returns
                    // 0, the values differ, a report is sent, and lastOrientation becomes 0. A
                    // later frame that also reads 0 with orientationSent true skips the report.
                    int orientation = displaySink.onDeviceOrientationChanged();
                    if (AccessoryTransportThread.this.lastOrientation != orientation || !AccessoryTransportThread.this.orientationSent) {
                        AccessoryTransportThread.this.lastOrientation = orientation;
                        // Retry the report once before giving up
                        if (!AccessoryTransportThread.this.sendDeviceReport(data, orientation)
                                && !AccessoryTransportThread.this.sendDeviceReport(data, orientation)) {
                            LogHelper.logger.logAlways(AccessoryTransportThread.TAG, "Sent Report Device Orientation Failed: " + orientation);
                            AccessoryTransportThread.this.orientationSent = false;
                            // Returning here also skips the orientationPending step below, so
                            // onScreenDisplayShown waits for a frame whose report succeeds.
                            return;
                        }
                        AccessoryTransportThread.this.orientationSent = true;
                        LogHelper.logger.logAlways(AccessoryTransportThread.TAG, "Report Device Orientation: " + orientation);
                    }
                }
                // orientationPending is set by the constructor and by onResume.
                // onScreenDisplayShown fires once for the first frame after either, and only when a
                // sink is present. Without a sink the flag stays set for later frames.
                if (!AccessoryTransportThread.this.orientationPending) {
                    return;
                }
                DisplaySink pendingSink = videoSinkRef == null ? null : videoSinkRef.get();
                if (pendingSink != null) {
                    pendingSink.onScreenDisplayShown();
                    AccessoryTransportThread.this.orientationPending = false;
                }
            }
        };
        initTransport(2, transport);
        LogHelper.logger.logDisabled("TAG-## send Garmin Shaking Header!");
        // A nonzero result means the handshake write threw. Only the sink is told; construction
        // continues and the transport is still started.
        if (sendHandshakeHeader() != 0) {
            LogHelper.logger.logAlways(TAG, "send Garmin Shaking Header failed, error, notify user to replug USB!");
            DisplaySink displaySink = videoSinkRef == null ? null : videoSinkRef.get();
            if (displaySink != null) {
                displaySink.onSendHeaderError();
            }
        }
        getDataTransport().start();
        if (this.timer == null) {
            this.timer = new Timer();
        }
        // Sends a keep-alive message every second
        if (this.task == null) {
            this.task = new AliveTask();
            // The initial delay of 0 sends the first keep-alive at once, before any session
            // request.
            this.timer.schedule(this.task, 0L, 1000L);
        }
    }

    /**
     * Cancels the task and then the timer, and purge drops the cancelled task from the queue. Both
     * fields are then nulled, so a second call finds nothing to cancel and does nothing.
     */
    private final void cancelTimer() {
        if (this.task != null) {
            this.task.cancel();
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
            this.task = null;
        }
    }

    private final void endSession() {
        // The terminate is attempted before close so that it goes out while the transport is open.
        // A failed send reports error 1, but the transport is closed either way.
        if (!sendSessionTerminate()) {
            AccessoryListener accessoryListener = accessoryListenerRef == null ? null : accessoryListenerRef.get();
            if (accessoryListener != null) {
                accessoryListener.onError(1);
            }
        }
        getDataTransport().close();
    }

    private final void handleVideoReady(ByteBuffer data) {
        // A body shorter than a full protocol message is logged and dropped, and no client info
        // reaches the sink or handler.
        if (data.remaining() < UsbLinkProtocol.INSTANCE.getMessageSize()) {
            LogHelper.logger.logDisabled("Receive invalid USBLINK_SESSION_VIDEO_READY message: left:" + data.remaining() + " vs " + UsbLinkProtocol.INSTANCE.getMessageSize());
            return;
        }
        // Relative gets consume the buffer in order, so the read order defines the wire layout:
        // six ints, then header, payload and analytics byte blocks sized by the protocol
        // constants, then a resume int.
        int width = data.getInt();
        int height = data.getInt();
        int dpi = data.getInt();
        int videoEncoding = data.getInt();
        int serverMajorVersion = data.getInt();
        int serverMinorVersion = data.getInt();
        byte[] headerBytes = new byte[UsbLinkProtocol.SessionMessageFormat.INSTANCE.getHeaderSize()];
        byte[] payloadBytes = new byte[UsbLinkProtocol.SessionMessageFormat.INSTANCE.getPayloadSize()];
        byte[] analyticsBytes = new byte[UsbLinkProtocol.Analytics.INSTANCE.getDataSize()];
        int headerSize = UsbLinkProtocol.SessionMessageFormat.INSTANCE.getHeaderSize();
        for (int i = 0; i < headerSize; i++) {
            headerBytes[i] = data.get();
        }
        int payloadSize = UsbLinkProtocol.SessionMessageFormat.INSTANCE.getPayloadSize();
        for (int i = 0; i < payloadSize; i++) {
            payloadBytes[i] = data.get();
        }
        int analyticsSize = UsbLinkProtocol.Analytics.INSTANCE.getDataSize();
        for (int i = 0; i < analyticsSize; i++) {
            analyticsBytes[i] = data.get();
        }
        int resume = data.getInt();
        DisplaySink displaySink = videoSinkRef == null ? null : videoSinkRef.get();
        if (displaySink != null) {
            displaySink.onClientInfo(width, height, dpi, videoEncoding, serverMajorVersion, serverMinorVersion, analyticsBytes, headerBytes, payloadBytes);
        }
        // Posts to the handler rather than to the transport. It carries the head unit's display
        // values with this app's own build tier and minor version in place of the server version
        // fields.
        sendSinkInfo(width, height, dpi, videoEncoding, Utils.INSTANCE.getBuildTier(), Utils.INSTANCE.getVersionMinor(), resume);
    }

    /**
     * Broadcasts the finish-launcher action, posts the empty what=2 message through sendSinkInfo,
     * then tells the sink to terminate.
     */
    private final void onSinkUnavailable() {
        LogHelper.logger.logDisabled("Accessory display sink not available.");
        Intent intent = new Intent("action.finish.launcher");
        AutoLynkApplication.Companion.getInstance().sendBroadcast(intent);
        // All-zero width, height and dpi select the empty-message branch of sendSinkInfo, so no
        // bundle is built.
        sendSinkInfo(0, 0, 0, 0, Utils.INSTANCE.getBuildTier(), Utils.INSTANCE.getVersionMinor(), 0);
        DisplaySink displaySink = videoSinkRef == null ? null : videoSinkRef.get();
        if (displaySink != null) {
            displaySink.onTerminate();
        }
    }

    /**
     * Body is three ints: major version, minor version, orientation. flip() limits it to those 12
     * bytes of the full-size buffer. Message type 3 is the same type sendScreenState uses.
     */
    private final boolean sendDeviceReport(ByteBuffer data, int orientation) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(UsbLinkProtocol.INSTANCE.getMessageSize());
        byteBuffer.clear();
        byteBuffer.putInt(this.serverInfo.getBuildTier());
        byteBuffer.putInt(this.serverInfo.getVersionMinor());
        DisplaySink displaySink = videoSinkRef == null ? null : videoSinkRef.get();
        // The value sent comes from a fresh query of the sink at send time. When the sink has been
        // collected, 2 is sent instead.
        int reportedOrientation = 2;
        if (displaySink != null) {
            reportedOrientation = displaySink.onDeviceOrientationChanged();
        }
        byteBuffer.putInt(reportedOrientation);
        byteBuffer.flip();
        LogHelper.logger.logDebug(TAG, "Sending USBLINK_DEVICE_REPORT.");
        return getDataTransport().sendMessage(1, 3, byteBuffer);
    }

    /**
     * Chooses between two handler messages. Zero width, height and dpi together post an empty
     * what=2. Any other combination, for example 1280, 720 and 160, posts what=1 with a bundle of
     * seven ints. A width of 0 with a nonzero dpi still takes the bundle path.
     */
    private final void sendSinkInfo(int displayWidth, int displayHeight, int densityDpi, int videoEncoding, int apkBuildTier, int apkVersionMinor, int resume) {
        Message message = null;
        if (displayWidth == 0 && displayHeight == 0 && densityDpi == 0) {
            if (this.handler == null) {
                return;
            }
            this.handler.sendEmptyMessage(2);
            return;
        }
        if (this.handler != null) {
            message = this.handler.obtainMessage();
        }
        if (message != null) {
            message.what = 1;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("sinkwidth", displayWidth);
        bundle.putInt("sinkheight", displayHeight);
        bundle.putInt("sinkdpi", densityDpi);
        bundle.putInt("sinkvideoencoding", videoEncoding);
        bundle.putInt("sinkservermajorver", apkBuildTier);
        bundle.putInt("sinkserverminorver", apkVersionMinor);
        bundle.putInt("sinkresume", resume);
        if (message != null) {
            message.setData(bundle);
        }
        if (this.handler == null) {
            return;
        }
        this.handler.sendMessage(message);
    }

    /**
     * Writes the raw four bytes straight to the transport, not framed by sendMessage. Any
     * exception returns -1; success returns 0.
     */
    private final int sendHandshakeHeader() {
        try {
            byte[] bytes = "USBL".getBytes(StandardCharsets.ISO_8859_1);
            getDataTransport().write(bytes, 0, bytes.length);
        } catch (Exception e) {
            LogHelper.logger.logDisabled("TAG - ### Send UsbLink Header - failed with iso-codec");
            e.printStackTrace();
            return -1;
        }
        LogHelper.logger.logDisabled("TAG, -### Send UsbLink Header");
        return 0;
    }

    private final boolean sendSessionTerminate() {
        // The buffer is never flipped, so position stays 0 and limit stays at capacity, and the
        // body goes out as a full-size message of zero bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(UsbLinkProtocol.INSTANCE.getMessageSize());
        byteBuffer.clear();
        LogHelper.logger.logDebug(TAG, "Sending USBLINK_SESSION_TERMINATE.");
        return getDataTransport().sendMessage(1, 4, byteBuffer);
    }

    /**
     * The timer is cancelled first so that no further keep-alives are scheduled once the terminate
     * is sent and the transport closed.
     */
    public final void shutdown() {
        cancelTimer();
        endSession();
    }

    public final void sendAlive() {
        // clear() then flip() sets the limit to 0, so the keep-alive (type 5) has an empty body.
        // The send result is ignored.
        ByteBuffer byteBuffer = ByteBuffer.allocate(UsbLinkProtocol.INSTANCE.getMessageSize());
        byteBuffer.clear();
        byteBuffer.flip();
        getDataTransport().sendMessage(1, 5, byteBuffer);
    }

    @Override
    public void onMessageReceived(int category, int messageType, ByteBuffer data) {
        if (messageType != 1) {
            if (messageType != 2) {
                if (messageType != 6) {
                    return;
                }
                LogHelper.logger.logDebug(TAG, "Received USBLINK_SESSION_ALIVE_UPDATE response from HU");
                return;
            }
            LogHelper.logger.logDisabled("Received USBLINK_SESSION_VIDEO_NOT_READY");
            onSinkUnavailable();
            return;
        }
        LogHelper.logger.logDisabled("Received USBLINK_SESSION_VIDEO_READY");
        handleVideoReady(data);
    }

    @Override
    public FrameListener getUsbLinkListener() {
        return this.listener;
    }

    @Override
    public boolean sendScreenState(int screenState) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(UsbLinkProtocol.INSTANCE.getMessageSize());
        byteBuffer.clear();
        byteBuffer.putInt(this.serverInfo.getBuildTier());
        byteBuffer.putInt(this.serverInfo.getVersionMinor());
        byteBuffer.putInt(screenState);
        byteBuffer.flip();
        LogHelper.logger.logDebug(TAG, "reportMobileScreenState");
        return getDataTransport().sendMessage(1, 3, byteBuffer);
    }

    @Override
    public boolean sendScreenStateChange(int mobileState) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(UsbLinkProtocol.INSTANCE.getMessageSize());
        byteBuffer.clear();
        byteBuffer.putInt(mobileState);
        byteBuffer.flip();
        LogHelper.logger.logDebug(TAG, "reportMobileScreenState");
        return getDataTransport().sendMessage(1, 16, byteBuffer);
    }

    @Override
    public boolean requestQrCodePage(boolean active) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(UsbLinkProtocol.INSTANCE.getMessageSize());
        byteBuffer.clear();
        if (active) {
            byteBuffer.putInt(1);
        } else {
            byteBuffer.putInt(0);
        }
        byteBuffer.flip();
        LogHelper.logger.logDebug(TAG, "requestQRCodePage");
        return getDataTransport().sendMessage(1, 20, byteBuffer);
    }

    @Override
    public void sendSessionRequest(int downlinkIndication) {
        String headUnitName;
        String headUnit = Utils.INSTANCE.getPreference(R.string.key_head_unit);
        if (headUnit == null) {
            headUnitName = "UNKNOW";
        } else {
            headUnitName = headUnit;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(UsbLinkProtocol.INSTANCE.getMessageSize());
        byteBuffer.clear();
        byteBuffer.putInt(this.serverInfo.getBuildTier());
        byteBuffer.putInt(this.serverInfo.getVersionMinor());
        byteBuffer.putInt(this.serverInfo.getScreenWidth());
        byteBuffer.putInt(this.serverInfo.getScreenHeight());
        byteBuffer.putInt(this.serverInfo.getDensityDpi());
        byteBuffer.putInt(this.serverInfo.getVideoCodec());
        byteBuffer.put(headUnitName.getBytes(StandardCharsets.ISO_8859_1));
        byteBuffer.putInt(downlinkIndication);
        byteBuffer.flip();
        getDataTransport().sendMessage(1, 1, byteBuffer);
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void setListeners(WeakReference<DisplaySink> videoSink, WeakReference<AccessoryListener> accessoryListener) {
        this.videoSinkRef = videoSink;
        this.accessoryListenerRef = accessoryListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The next video frame calls onScreenDisplayShown again.
        this.orientationPending = true;
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        onSinkUnavailable();
        shutdown();
    }
}
