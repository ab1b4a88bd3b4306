/*
 * Ties the landing activity's pages to the bound core service and the USB accessory link.
 * startCoreService binds and starts the service, and onServiceConnected then registers this object
 * for the service's callbacks, picks the first page from stored preferences and service state, and
 * creates the accessory manager client. openPage switches pages on the UI thread, destroying the
 * old page before creating the new one. Service and accessory events such as Bluetooth state,
 * video ready and errors are passed to whichever page is current, and the connected flag controls
 * whether start and stop bind or unbind.
 */
package com.garmin.android.apps.autolynk.page;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.garmin.android.apps.autolynk.LandingActivity;
import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.Utils;
import com.garmin.android.apps.autolynk.UsbLinkProtocol;
import com.garmin.android.apps.autolynk.listener.AccessoryListener;
import com.garmin.android.apps.autolynk.listener.AccessoryManagerCallback;
import com.garmin.android.apps.autolynk.listener.DisplaySink;
import com.garmin.android.apps.autolynk.logging.LogHelper;
import com.garmin.android.apps.autolynk.logging.UsbAccessoryManager;
import com.garmin.android.apps.autolynk.model.ConnectionConfig;
import com.garmin.android.apps.autolynk.qrcode.QrCodeFormat;
import com.garmin.android.apps.autolynk.service.AccessoryTransportThread;
import com.garmin.android.apps.autolynk.service.BluetoothConnectService;
import com.garmin.android.apps.autolynk.service.GarminUsbLinkCoreService;
import com.garmin.android.apps.autolynk.transport.Transport;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class PageManager implements DisplaySink, AccessoryListener, AccessoryManagerCallback {


    private static final String TAG = PageManager.class.getSimpleName();

    private final LandingActivity activity;
    /**
     * Set in onServiceConnected and cleared by stopCoreService, so most readers check it for null
     * before use.
     */
    private GarminUsbLinkCoreService coreService;
    /**
     * The page currently shown; openPage replaces it, always on the UI thread.
     */
    private BasePage page;
    /**
     * Created only on the first successful service connection and reused across later reconnects.
     */
    private UsbAccessoryManager client;
    /**
     * Set true by onClientInfo; no code here resets it.
     */
    private boolean clientInfoReceived;

    /**
     * The same instance is passed to bindService and unbindService, which Android needs in order
     * to match the unbind to the bind.
     */
    private final ServiceConnection serviceConnection;

    public PageManager(LandingActivity activity) {
        this.activity = activity;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast works only for an in-process binder of type LocalBinder; any other
                // binder type throws ClassCastException here.
                GarminUsbLinkCoreService.LocalBinder binder = (GarminUsbLinkCoreService.LocalBinder) service;
                coreService = binder.getService();
                if (coreService != null) {
                    LogHelper.logger.logDisabled("CoreService is connected!");
                    // Callbacks are registered before the first page opens, so service events from
                    // then on reach this manager.
                    coreService.setCallbacks(PageManager.this, PageManager.this);
                    connected = true;
                    PageType pageType;
                    // Example: EULA accepted, head unit stored, capture stopped, pairing request
                    // returns true and a transport exists gives PAGE_CONNECTION_ESTABLISHED. A
                    // false pairing result or no transport gives PAGE_CONNECTION_PREPARE. No EULA
                    // or no head unit gives PAGE_MAIN.
                    if (isEulaAccepted() && hasHeadUnit()) {
                        boolean isScreenCaptureRunning = isScreenCaptureRunning();
                        LogHelper.logger.logDebug(TAG, "getScreenCaptureThreadState: " + isScreenCaptureRunning);
                        // A running screen capture goes straight to projection, and the Bluetooth
                        // pairing request below is skipped.
                        if (isScreenCaptureRunning) {
                            pageType = PageType.PAGE_PROJECTION;
                        } else {
                            if (coreService != null && coreService.requestBluetoothPair()) {
                                if (coreService != null && coreService.getTransportService() != null) {
                                    pageType = PageType.PAGE_CONNECTION_ESTABLISHED;

                                } else {
                                    pageType = PageType.PAGE_CONNECTION_PREPARE;
                                }
                            } else {
                                pageType = PageType.PAGE_CONNECTION_PREPARE;
                            }
                        }
                    } else {
                        pageType = PageType.PAGE_MAIN;
                    }
                    openPage(pageType);
                    // init client
                    if (client == null) {
                        client = new UsbAccessoryManager(PageManager.this);
                    }
                } else {
                    LogHelper.logger.logDebug(TAG, "GarminUsbServiceCore is not connected successfully!!");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                LogHelper.logger.logDebug(TAG, "onServiceDisconnected!");

                // Clearing the flag lets a later startCoreService bind again; coreService itself
                // keeps its reference.
                connected = false;

            }
        };
    }

    public boolean isEulaAccepted() {
        // The preference is stored as a string, and only the exact value "true" counts as
        // accepted; null or any other text gives false.
        final String isLegalAgreed = Utils.INSTANCE.getPreference(R.string.key_eula_agree);
        LogHelper.logger.logDebug(TAG, "isUserAgreeLegal: " + isLegalAgreed);

        return isLegalAgreed != null && isLegalAgreed.equals("true");

    }

    public boolean hasHeadUnit() {
        final String headUnit = Utils.INSTANCE.getPreference(R.string.key_head_unit);
        // Any stored value that is not null counts as a head unit, whatever its content.
        return headUnit != null;
    }

    public UsbAccessoryManager getClientSession() {
        return client;
    }

    public LandingActivity getActivity() {
        return activity;
    }

    public boolean isClientInfoReceived() {
        return clientInfoReceived;
    }

    public boolean isScreenCaptureRunning() {
        return coreService != null && coreService.isCaptureThreadAlive();
    }

    public GarminUsbLinkCoreService getCoreServiceInstance() {
        return coreService;
    }

    public String getHeadUnitName() {
        final String headUnitName = Utils.INSTANCE.getPreference(R.string.key_head_unit);
        // Returns an empty string instead of null, so onStopCoreService and
        // onInitAccessoryTransport can test length and equality directly.
        return headUnitName != null ? headUnitName : "";
    }

    /**
     * Written only by onBtConnected and onBtDisconnected.
     */
    private boolean btConnected;

    public boolean isBtConnected() {
        return btConnected;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while no page exists are dropped.
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void resumePage() {
        if (activity != null) {
            // Posted to the UI thread so the page callback runs there whichever thread calls
            // resumePage.
            activity.runOnUiThread(() -> {
                if (page != null) {
                    page.onPageVisible();
                }
            });
        }
    }

    public void destroyPage() {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (page != null) {
                    page.onDestroy();
                }
            });
        }
    }

    /**
     * True between onServiceConnected and either onServiceDisconnected or stopCoreService; it
     * gates both startCoreService and stopCoreService.
     */
    private boolean connected;

    public enum PageType {
        PAGE_MAIN,
        PAGE_CONNECTION_PREPARE,
        PAGE_CONNECTION_VERIFICATION,
        PAGE_CONNECTION_ESTABLISHED,
        PAGE_CONNECTION_FAIL,
        PAGE_PROJECTION;
    }

    public void openPage(PageType pageType) {

        LogHelper.logger.logDebug(TAG, "open page: " + pageType);
        if (activity != null) {
            // Destroy and create both run in one UI-thread task, so successive openPage calls take
            // effect in the order they were posted.
            activity.runOnUiThread(() -> {
                if (page != null) {
                    page.onDestroy();
                }

                switch (pageType) {
                    case PAGE_MAIN:
                        page = new PageMain(PageManager.this);
                        break;
                    case PAGE_CONNECTION_PREPARE:
                        // PAGE_CONNECTION_PREPARE and PAGE_CONNECTION_FAIL share
                        // ConnectionPreparePage and differ only in the boolean passed to it.
                        page = new ConnectionPreparePage(PageManager.this, false);
                        break;
                    case PAGE_CONNECTION_ESTABLISHED:
                        page = new PageConnectionEstablished(PageManager.this);
                        break;
                    case PAGE_CONNECTION_FAIL:
                        page = new ConnectionPreparePage(PageManager.this, true);
                        break;
                    case PAGE_CONNECTION_VERIFICATION:
                        page = new PageConnectionVerification(PageManager.this);
                        break;
                    case PAGE_PROJECTION:
                        page = new PageProjection(PageManager.this);
                        break;
                }
                if (page != null) {
                    page.onCreate();
                }
            });
        }
    }

    public void startCoreService() {
        LogHelper.logger.logDebug(TAG, "startCoreService");
        // connected becomes true only inside onServiceConnected, so this check covers calls made
        // after a binding has completed.
        if (!connected) {
            Intent serviceIntent = new Intent(activity, GarminUsbLinkCoreService.class);
            if (activity != null) {
                // BIND_AUTO_CREATE creates the service if needed, and startForegroundService also
                // starts it as a started service so that it does not depend on the binding alone.
                activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            // Make this service run in the foreground
            if (activity != null) {
                activity.startForegroundService(serviceIntent);
            }
        }
    }

    public void stopCoreService() {
        LogHelper.logger.logDebug(TAG, "stopCoreService");
        if (connected) {
            if (coreService != null) {

                // Teardown order is capture, USB transport, Bluetooth transport, then stopSelf,
                // and the unbind comes last.
                coreService.stopCaptureScreen();
                coreService.stopTransport();
                coreService.stopBluetoothTransport();
                coreService.stopSelf();

                // Unbind from service
                if (serviceConnection != null) {
                    try {
                        if (activity != null) {
                            activity.unbindService(serviceConnection);
                        }
                    } catch (IllegalArgumentException e) {
                        // The service is not registered, or has already been unregistered
                    }
                    // Reset inside the unbind branch, so a following startCoreService will bind
                    // again.
                    connected = false;

                }
            }
        }
        // Cleared even when nothing was connected, so later getCoreServiceInstance calls return
        // null.
        coreService = null;
    }


    @Override
    public void onVideoReady() {
        LogHelper.logger.logDebug(TAG, "onGarminUsbLinkClientVideoReady");
        if (page != null) {
            // Events that arrive before any page has been opened are only logged.
            page.onUsbClientVideoReady();
        }
    }

    @Override
    public void onTerminate() {
        LogHelper.logger.logDebug(TAG, "onGarminUsbLinkClientTerminate");
        // Does nothing when no service connection has yet created the client.
        if (client != null) {
            client.terminateLink();
        }
    }


    @Override
    public void onStopCoreService() {
        LogHelper.logger.logDebug(TAG, "onStopCoreService (onUsbAccessoryDetached)");
        final String headUnitName = getHeadUnitName();
        // Only when no head unit is stored, or the stored name equals TXTW22, does a detach stop
        // the service and close the activity; any other head unit keeps them running.
        if (headUnitName.length() == 0 || headUnitName.equals(QrCodeFormat.TXTW22.name())) {
            stopCoreService();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onSendHeaderError() {
        LogHelper.logger.logDebug(TAG, "onGarminUsbLinkSendHeaderError");
    }

    @Override
    public void onAccessoryAccessGranted() {
        LogHelper.logger.logDebug(TAG, "onAccessoryAccessGranted");
    }

    @Override
    public void onBtDisconnected() {
        LogHelper.logger.logDebug(TAG, "onGarminUsbLinkBtDisconnected");
        btConnected = false;
        if (page != null) {
            page.onUsbBtDisconnected();
        }
    }

    @Override
    public void onBtConnected() {
        LogHelper.logger.logDebug(TAG, "onGarminUsbLinkBtConnected");
        btConnected = true;
        if (page != null) {
            page.onUsbBtConnected();
        }
    }

    @Override
    public int onDeviceOrientationChanged() {
        LogHelper.logger.logDebug(TAG, "onServerDeviceOrientationChanged");
        // Only logs and always returns 0.
        return 0;
    }

    @Override
    public void onClientInfo(int surfaceWidth, int surfaceHeight, int mode, int supportedEncoders,
                             int protocolMajorVersion, int protocolMinorVersion,
                             byte[] bluetoothAddress, byte[] modelBytes, byte[] deviceUniqueIdBytes) {

        LogHelper.logger.logDebug(TAG, "onGarminUsbLinkClientInfo");
        // Set before any decoding, so the flag is true even when the byte arrays below cannot be
        // read.
        clientInfoReceived = true;
        String model = "";
        String uniqueId = "";
        try {
            // A null array throws here; the exception is caught and model stays as an empty
            // string. Malformed UTF-8 is replaced rather than thrown.
            model = new String(modelBytes, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            uniqueId = new String(deviceUniqueIdBytes, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LogHelper.logger.logDebug(TAG, "BT ADDRESS: " + new String(bluetoothAddress, StandardCharsets.UTF_8));
        try {
            String btAddressString = new String(bluetoothAddress, StandardCharsets.UTF_8);
            UsbLinkProtocol.Analytics.INSTANCE.setBtAddressHost(btAddressString);
            // The Bluetooth connect runs on a new thread so this callback returns at once; the
            // thread reads the core service again when it runs and skips the connect if the
            // service or its Bluetooth transport is null.
            new Thread(() -> {
                GarminUsbLinkCoreService coreService = getCoreServiceInstance();
                BluetoothConnectService btService;
                if (coreService != null && (btService = coreService.getBluetoothTransport()) != null) {
                    btService.connectBt(false);
                }
            }).start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        LogHelper.logger.logDisabled("GarminUsbLinkClientInfo" + " width: " + surfaceWidth + ", height: "
                + surfaceHeight + ", encoding: " + supportedEncoders + ", version: "
                + protocolMajorVersion + "." + protocolMinorVersion
                + "BT: " + ""
                + ", Model: " + model
                + ", ESN: " + uniqueId);
    }

    @Override
    public void onInitAccessoryTransport(ParcelFileDescriptor parcelFileDescriptor, ConnectionConfig usbLinkInfo) {

        LogHelper.logger.logDebug(TAG, "onInitAccessoryTransport");
        //1. create Transport instance and start it
        final String headUnitName = getHeadUnitName();
        // Uses the same head-unit rule as onStopCoreService; for other stored head units no
        // transport is created.
        if (headUnitName.length() == 0 || headUnitName.equals(QrCodeFormat.TXTW22.name())) {
            Transport transport = Transport.create(parcelFileDescriptor);
            // Throws NullPointerException if Transport.create returned null, before anything is
            // handed to the service.
            Objects.requireNonNull(transport);
            AccessoryTransportThread transportThread = new AccessoryTransportThread(transport, usbLinkInfo);
            GarminUsbLinkCoreService coreService = getCoreServiceInstance();
            if (coreService != null) {
                // The transport thread is registered before startTransport, which comes before
                // startBluetoothTransport; if the service is gone, the created transport is not
                // started.
                coreService.setTransportService(transportThread);
                coreService.startTransport();
                coreService.startBluetoothTransport();
            }
        }
    }

    @Override
    public void onScreenDisplayShown() {
        LogHelper.logger.logDebug(TAG, "onServerScreenDisplayShown");
    }

    @Override
    public void onError(int error) {
        LogHelper.logger.logDebug(TAG, "onError: " + error);
        if (page != null) {
            // Error codes are passed unchanged to the current page; with no page they are only
            // logged.
            page.onError(error);
        }

    }

}
