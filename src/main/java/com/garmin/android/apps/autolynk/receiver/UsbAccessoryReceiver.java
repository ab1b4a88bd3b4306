/*
 * Translates USB broadcasts into calls on a UsbAccessoryCallback. Three detach-like events are
 * reported as a detach with no accessory, and the method returns at once: a device detach, the USB
 * state falling from connected to disconnected, or a custom back-key action. Any other action
 * waits 100 ms, reads the accessory extra, and reports an attach, a detach, or the permission
 * result. The only state kept between broadcasts is the last seen USB connected flag.
 */
package com.garmin.android.apps.autolynk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.garmin.android.apps.autolynk.listener.UsbAccessoryCallback;
import com.garmin.android.apps.autolynk.logging.LogHelper;

public final class UsbAccessoryReceiver extends BroadcastReceiver {
    private static final String TAG = UsbAccessoryReceiver.class.getSimpleName();
    private final UsbAccessoryCallback callback;
    /**
     * Holds the last connected value from a USB_STATE broadcast. It starts false, so a first
     * report of disconnected raises no detach.
     */
    private boolean wasConnected;

    public UsbAccessoryReceiver(UsbAccessoryCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    LogHelper.logger.logAlways(TAG, "power disconnected");
                    callback.onAccessoryDetached(null);
                    return;
                case "android.hardware.usb.action.USB_STATE":
                    Bundle extras = intent.getExtras();
                    boolean connected = extras.getBoolean("connected");
                    // Only a change from connected to disconnected counts. For example, false
                    // after true fires one detach, while repeated false broadcasts fire nothing.
                    if (!connected && wasConnected) {
                        LogHelper.logger.logAlways(TAG, "usb state usb not connected");
                        callback.onAccessoryDetached(null);
                    }
                    wasConnected = connected;
                    return;

                case "com.garmin.intent.user_press_back_key":
                    LogHelper.logger.logAlways(TAG, "===> user press back key exit");
                    callback.onAccessoryDetached(null);
                    return;
            }
        }
        // wait 100ms
        try {
            // Every broadcast that gets this far blocks the thread running onReceive for 100 ms
            // before the accessory extra is read.
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        LogHelper.logger.logDisabled("Accessory:" + accessory);

        // When an accessory is present, actions not listed below fall through and report nothing
        // to the callback.
        if (accessory != null) {
            if (action != null) {
                switch (action) {
                    case UsbManager.ACTION_USB_ACCESSORY_ATTACHED:
                        LogHelper.logger.logAlways(TAG, "===> attached:" + accessory);
                        callback.onAccessoryAttached(accessory);
                        return;
                    case UsbManager.ACTION_USB_ACCESSORY_DETACHED:
                        LogHelper.logger.logAlways(TAG, "===> detached:" + accessory);
                        callback.onAccessoryDetached(accessory);
                        return;
                    case "com.garmin.android.apps.garminusbink.ACTION_USB_ACCESSORY_PERMISSION":
                        // The granted flag defaults to false, so a broadcast missing this extra is
                        // reported as denied.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            LogHelper.logger.logAlways(TAG, "===> granted " + accessory);
                            callback.onAccessoryGranted(accessory);
                        } else {
                            LogHelper.logger.logAlways(TAG, "===> denied " + accessory);
                            callback.onAccessoryDenied(accessory);

                            LogHelper.logger.logAlways(TAG, "Accessory permission denied: " + accessory);
                        }
                        return;
                }
            }
        } else {
            // Any broadcast reaching here without an accessory extra is reported as an attach with
            // a null accessory, whatever its action, including a null action.
            callback.onAccessoryAttached(null);
        }

    }

}
