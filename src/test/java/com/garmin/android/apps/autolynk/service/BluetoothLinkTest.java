/*
 * Drives the TXTW22 landing page through preparing, establishing, timing out, retrying, ready,
 * projecting and failing. A pseudo-terminal peer plays the head unit on USB, and a shadow headset
 * proxy plays it on Bluetooth. setUp resets shared static state (stored QR frames, the
 * projection-stopped flag, the host Bluetooth address) and points the accessory file at the peer
 * before binding the core service, so the landing activity built in the test finds a working link.
 * Timed steps advance the main looper's clock, while Bluetooth changes are awaited with waitUntil.
 */
package com.garmin.android.apps.autolynk.service;

import static com.garmin.android.apps.autolynk.page.WifiVerificationTest.HU_BT;
import static com.garmin.android.apps.autolynk.page.WifiVerificationTest.headUnitBluetooth;
import static com.garmin.android.apps.autolynk.page.WifiVerificationTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garmin.android.apps.autolynk.CoreServiceBinding;
import com.garmin.android.apps.autolynk.LandingActivity;
import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.UsbLinkProtocol;
import com.garmin.android.apps.autolynk.page.ProjectionTest;
import com.garmin.android.apps.autolynk.Utils;
import com.garmin.android.apps.autolynk.qrcode.QrFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The Bluetooth link of a TXTW22 head unit: the USB link (a pseudo-terminal, as in UsbLinkTest) reports
 * the head unit's Bluetooth address; BluetoothConnectService watches Robolectric's headset profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProjectionTest.ShadowProjectionManager.class, ProjectionTest.ShadowProjection.class})
public class BluetoothLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // A shadow instance with no device behind it. setUp registers it as the adapter's HEADSET
    // proxy, so this is the object the app is handed, and the test passes it to headUnitBluetooth
    // to change the head unit's connection.
    private final BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    private UsbLinkTest.Peer peer;
    private GarminUsbLinkCoreService service;
    private LandingActivity landing;

    @Before
    public void setUp() throws Exception {
        QrFrames.clearStored();
        ProjectionTest.ShadowProjection.stopped = false;
        Utils.INSTANCE.setPreference(R.string.key_eula_agree, "true");
        Utils.INSTANCE.setPreference(R.string.key_head_unit, "TXTW22");
        // The VIDEO_READY sent by the test overwrites the host address, so it is set back to
        // Analytics.btAddress before every test.
        UsbLinkProtocol.Analytics.INSTANCE.setBtAddressHost(UsbLinkProtocol.Analytics.btAddress);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        peer = new UsbLinkTest.Peer();
        // The symbolic link must exist before the landing activity opens the accessory; otherwise
        // the opened file is one the peer never sees.
        peer.linkAsAccessory();
        service = CoreServiceBinding.bind(app);
    }

    @After
    public void tearDown() {
        // stopTransport runs only when a transport is left, while stopBluetoothTransport always
        // runs; destroying the script process closes the pseudo-terminal.
        if (service.getTransportService() != null) {
            service.stopTransport();
        }
        service.stopBluetoothTransport();
        peer.process.destroy();
    }

    private String text(int id) {
        return ((TextView) landing.findViewById(id)).getText().toString();
    }

    @Test
    public void prepareConnectsFailsAfter11sRetriesThenFollowsBluetoothIntoAndOutOfProjection() throws Exception {
        UsbAccessory accessory = new UsbAccessory("Garmin", "Garmin AutoLynk Accessory", "head unit", "1", null, "1");
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).setAttachedUsbAccessory(accessory);
        shadowOf(usbManager).grantPermission(accessory);
        landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.landing_connection_prepare_description), text(R.id.landing_textview));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        peer.read(4, 3000);
        // VIDEO_READY with the head unit's Bluetooth address: the host address is known, Bluetooth is down.
        ByteBuffer body = ByteBuffer.allocate(UsbLinkProtocol.INSTANCE.getMessageSize());
        // Six ints fill bytes 0 to 23, then position skips a further 64 bytes and leaves them
        // zero, so the address starts at byte 88; allocate zero-fills the rest up to
        // getMessageSize(), including any int after the address.
        body.putInt(800).putInt(480).putInt(160).putInt(0).putInt(1).putInt(0).position(24 + 64);
        body.put(HU_BT.getBytes(StandardCharsets.US_ASCII));
        peer.send(2, 1, body.array());
        String establishing = app.getString(R.string.landing_connection_establish_description);
        waitUntil(() -> text(R.id.landing_textview).equals(establishing));
        assertEquals(View.INVISIBLE, landing.findViewById(R.id.landing_start_btn).getVisibility());

        // With Bluetooth still down, 11 seconds of looper time turn the establishing page into the
        // failure page and bring back the start button labelled Retry; the click then returns to
        // establishing without another VIDEO_READY.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(app.getString(R.string.landing_connection_fail_description), text(R.id.landing_textview));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.landing_start_btn).getVisibility());
        assertEquals(app.getString(R.string.app_retry), text(R.id.landing_start_btn));
        landing.findViewById(R.id.landing_start_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(establishing, text(R.id.landing_textview));

        // Only once headUnitBluetooth reports the head unit connected does the page offer
        // projection, and requestBluetoothPair then returns true.
        headUnitBluetooth(app, headset, true);
        waitUntil(() -> text(R.id.landing_textview).equals(app.getString(R.string.landing_start_projection_description)));
        assertTrue(service.requestBluetoothPair());

        // Projection (TXTW22 layout: the button becomes Stop), then Bluetooth drops: the failure page.
        landing.findViewById(R.id.landing_start_btn).performClick();
        // The Start click launches an activity for a result; answering it with RESULT_OK starts
        // projection under the shadow projection classes.
        IntentForResult request = shadowOf(landing).getNextStartedActivityForResult();
        shadowOf(landing).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.landing_stop_projection_description), text(R.id.landing_textview));
        assertEquals(app.getString(R.string.app_stop), text(R.id.landing_start_btn));
        // Dropping Bluetooth while projecting must both show the failure text and stop the
        // projection, which the shadow records in its static stopped flag.
        headUnitBluetooth(app, headset, false);
        waitUntil(() -> text(R.id.landing_textview).equals(app.getString(R.string.landing_connection_fail_description)));
        assertTrue(ProjectionTest.ShadowProjection.stopped);
    }
}
