/*
 * Base for a session service bound to one Transport. initTransport attaches the service for one
 * frame category, and start() begins reading. From then on the transport's reader thread calls
 * onMessageReceived for each matching frame and onDisconnect when the stream ends. Subclasses
 * supply the message handling and the sends; the defaults here only log or decline.
 */
package com.garmin.android.apps.autolynk.transport;

import android.os.Handler;

import com.garmin.android.apps.autolynk.listener.AccessoryListener;
import com.garmin.android.apps.autolynk.listener.DisplaySink;
import com.garmin.android.apps.autolynk.listener.FrameListener;
import com.garmin.android.apps.autolynk.logging.LogHelper;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Base of the link's session services (USB: AccessoryTransportThread, Wi-Fi: TcpTransportService).
 * A service owns the data transport it attaches in initTransport and receives its messages.
 */
public abstract class BaseTransportService {
    private static final String TAG = BaseTransportService.class.getSimpleName();

    private Transport dataTransport;

    /** Attaches the transport; its frames of this category reach onMessageReceived. */
    protected final void initTransport(int category, Transport transport) {
        // initTransport must run before start(): until then the field is null and start() throws
        // NullPointerException.
        this.dataTransport = transport;
        transport.attach(category, this);
    }

    public final Transport getDataTransport() {
        return dataTransport;
    }

    /** The transport that carries video and that the Bluetooth service reports over. */
    public Transport getVideoTransport() {
        return dataTransport;
    }

    /** Starts reading the data transport if it is not reading yet. */
    public void start() {
        dataTransport.start();
    }

    /** Ends the session as a disconnect does. */
    public void stop() {
        // In this base, stop only logs through onDisconnect; the transport is not closed here.
        onDisconnect();
    }

    public void onResume() {
        LogHelper.logger.logDebug(TAG, "onResume");
    }

    /** Called by the transport when its stream ended or failed. */
    public void onDisconnect() {
        LogHelper.logger.logDebug(TAG, "onDisconnect");
    }

    /** Returns false where the head unit has no QR code page to request. */
    public boolean requestQrCodePage(boolean active) {
        return false;
    }

    public void sendBtConnectedAddress(String address) {
        LogHelper.logger.logDebug(TAG, "sendBtConnectedAddress not sent over this transport");
    }

    /**
     * Runs on the transport's reader thread with a buffer wrapping the whole payload from position
     * 0; reading waits until it returns.
     */
    public abstract void onMessageReceived(int category, int messageType, ByteBuffer data);

    public abstract FrameListener getUsbLinkListener();

    public abstract boolean sendScreenState(int screenState);

    public abstract boolean sendScreenStateChange(int state);

    public abstract void sendSessionRequest(int mode);

    public abstract void setHandler(Handler handler);

    public abstract void setListeners(WeakReference<DisplaySink> sinkListener, WeakReference<AccessoryListener> accessoryListener);
}
