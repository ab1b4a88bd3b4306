package com.garmin.android.apps.autolynk.listener;

import android.os.ParcelFileDescriptor;

import com.garmin.android.apps.autolynk.model.ConnectionConfig;

/**
 * Progress of the USB accessory link, reported by UsbAccessoryManager.
 */
public interface AccessoryManagerCallback {
    /** The accessory is open: its descriptor and the phone's configuration. */
    void onInitAccessoryTransport(ParcelFileDescriptor parcelFileDescriptor, ConnectionConfig usbLinkInfo);

    /** Access to the accessory is granted; the link is being opened. */
    void onAccessoryAccessGranted();

    /** The link ended (detach, denial or termination). */
    void onStopCoreService();
}
