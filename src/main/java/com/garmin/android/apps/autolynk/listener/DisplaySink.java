/*
 * Callback through which the link's services report the head unit's display and Bluetooth events.
 */
package com.garmin.android.apps.autolynk.listener;

/**
 * Receives what the head unit reports about its display (sink) and the Bluetooth link.
 */
public interface DisplaySink {
    /** The sink is ready for video. */
    void onVideoReady();

    /** The sink's parameters and identity from its video-ready message. */
    void onClientInfo(int surfaceWidth, int surfaceHeight, int mode, int supportedEncoders,
                      int protocolMajorVersion, int protocolMinorVersion,
                      byte[] bluetoothAddress, byte[] modelBytes, byte[] deviceUniqueIdBytes);

    /** The first frame after a start or resume went out. */
    void onScreenDisplayShown();

    /** The link handshake could not be written. */
    void onSendHeaderError();

    /** The orientation to report to the head unit. */
    int onDeviceOrientationChanged();

    /** The sink is no longer available. */
    void onTerminate();

    /**
     * Called by BluetoothConnectService when the head unit's address shows as connected on the
     * A2DP or headset profile, and again when a new check is requested.
     */
    void onBtConnected();

    /**
     * Called by BluetoothConnectService once neither profile lists the head unit.
     */
    void onBtDisconnected();
}
