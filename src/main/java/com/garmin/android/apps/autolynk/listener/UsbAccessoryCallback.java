/*
 * Callback for the four USB accessory events: attach, detach, and the user granting or denying
 * permission, each with the accessory concerned.
 */
package com.garmin.android.apps.autolynk.listener;

import android.hardware.usb.UsbAccessory;

/**
 * USB accessory broadcasts, as UsbAccessoryReceiver reports them.
 */
public interface UsbAccessoryCallback {
    void onAccessoryAttached(UsbAccessory accessory);

    void onAccessoryDetached(UsbAccessory accessory);

    void onAccessoryGranted(UsbAccessory accessory);

    void onAccessoryDenied(UsbAccessory accessory);
}
