package com.garmin.android.apps.autolynk.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmin.android.apps.autolynk.CoreServiceBinding;
import com.garmin.android.apps.autolynk.LandingActivity;
import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.UsbLinkProtocol;
import com.garmin.android.apps.autolynk.Utils;
import com.garmin.android.apps.autolynk.qrcode.QrFrames;
import com.garmin.android.apps.autolynk.service.GarminUsbLinkCoreService;
import com.garmin.android.apps.autolynk.service.TcpTransportService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import headunit.HeadUnitStandIn;

/**
 * Wi-Fi verification and the Bluetooth link (LIIN22 and TXTW22) as the app joins them, with the
 * stand-in head unit on 127.0.0.1 and Robolectric's Bluetooth adapter and headset profile.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiVerificationTest {
    /**
     * Bluetooth address given to the head unit; the tests expect the app to take it as the host
     * address and send it back.
     */
    public static final String HU_BT = "00:11:22:33:44:55";
    final Application app = RuntimeEnvironment.getApplication();
    HeadUnitStandIn headUnit;
    GarminUsbLinkCoreService service;
    ActivityController<LandingActivity> controller;
    LandingActivity landing;
    BluetoothHeadset headset;

    @Before
    public void setUp() {
        // Set before the service is bound and removed in tearDown, so the loopback address does
        // not leak into later tests.
        System.setProperty(TcpTransportService.HEAD_UNIT_ADDRESS_PROPERTY, "127.0.0.1");
        QrFrames.clearStored();
        Utils.INSTANCE.setPreference(R.string.key_eula_agree, "true");
        // Resets the host address to Analytics.btAddress, so waits on getBtAddressHost start from
        // that value rather than one left by an earlier test.
        UsbLinkProtocol.Analytics.INSTANCE.setBtAddressHost(UsbLinkProtocol.Analytics.btAddress);
        // newInstanceOf makes a BluetoothHeadset without running its constructor; registering it
        // as the HEADSET proxy means the app's profile proxy request receives this same instance.
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // The bound service is kept so tearDown can stop what the test started.
        service = CoreServiceBinding.bind(app);
    }

    @After
    public void tearDown() throws Exception {
        service.stopCaptureScreen();
        // stopTransport is only called when a transport exists, since tests that never connect
        // have none.
        if (service.getTransportService() != null) {
            service.stopTransport();
        }
        service.stopBluetoothTransport();
        // headUnit stays null in tests that never start one.
        if (headUnit != null) {
            headUnit.stop();
        }
        System.clearProperty(TcpTransportService.HEAD_UNIT_ADDRESS_PROPERTY);
    }

    void startHeadUnit() throws Exception {
        HeadUnitStandIn standIn = new HeadUnitStandIn(800, 480, 160, HU_BT);
        // The head unit is assigned only after start returns, so tearDown never stops one that
        // failed to start.
        standIn.start();
        headUnit = standIn;
    }

    void launch(String headUnitName) {
        Utils.INSTANCE.setPreference(R.string.key_head_unit, headUnitName);
        // The controller is kept so tests can pause and resume the activity later.
        controller = Robolectric.buildActivity(LandingActivity.class).setup();
        landing = controller.get();
        idle();
    }

    public static void idle() {
        // idle runs only tasks already due; it does not move the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (threads post to it). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms sleep, which is at least 10 s of wall time,
        // giving other threads time to post; the loop stops as soon as the condition holds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // The condition is checked once more, so one never met fails the test here instead of
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    String text(int id) {
        return ((TextView) landing.findViewById(id)).getText().toString();
    }

    boolean shows(int stringId) {
        // The search starts at the decor view, so any visible TextView in the window counts.
        return shows(landing.getWindow().getDecorView(), app.getString(stringId));
    }

    static boolean shows(View view, String text) {
        // isShown is false when this view or any ancestor is not visible, so text on a hidden page
        // is skipped along with its whole subtree.
        if (!view.isShown()) {
            return false;
        }
        // Only an exact match of the full text counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        // Depth-first over the children; the first match ends the search.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    void headUnitBluetooth(boolean connected) {
        headUnitBluetooth(app, headset, connected);
    }

    /** The head unit's Bluetooth connects (or disconnects) and Android broadcasts the change. */
    public static void headUnitBluetooth(Application app, BluetoothHeadset headset, boolean connected) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HU_BT);
        if (connected) {
            // The profile's device list is updated before the broadcast, so a receiver that
            // queries connected devices sees the same state the broadcast reports.
            shadowOf(headset).addConnectedDevice(device);
        } else {
            shadowOf(headset).removeDevice(device);
        }
        // Receivers run when the main looper is next idled, which the callers' waitUntil does.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** LIIN22: prepare page Start, then Wi-Fi verified and Bluetooth verifying. */
    void startVerification() throws Exception {
        launch("LIIN22");
        assertTrue(shows(R.string.landing_connection_wifi_description));
        // Clicking Start first shows the Wi-Fi verifying text and a Verifying button; the verified
        // text appears only after the verification thread posts back, hence the wait.
        landing.findViewById(R.id.landing_start_btn).performClick();
        assertEquals(app.getString(R.string.wifi_connection_verify), text(R.id.wifiConnectionStateDescriptor));
        assertEquals(app.getString(R.string.app_verifying), text(R.id.connection_start_btn));
        waitUntil(() -> text(R.id.wifiConnectionStateDescriptor).equals(app.getString(R.string.verified)));
        assertEquals(app.getString(R.string.bt_connection_verify), text(R.id.btConnectionStateDescriptor));
    }

    /** Waits for the shown verification page's 11 s countdown, posted from the thread that starts Bluetooth. */
    void awaitBluetoothCountdown() throws InterruptedException {
        // Reads presenter, then page, then countdownRunnable by reflection, so renaming any of
        // these fields breaks these tests.
        Object page = ReflectionHelpers.getField(ReflectionHelpers.getField(landing, "presenter"), "page");
        waitUntil(() -> ReflectionHelpers.getField(page, "countdownRunnable") != null);
    }

    /** From the prepare page to the established page (used by the projection tests too). */
    void connectLiin22() throws Exception {
        startHeadUnit();
        startVerification();
        assertTrue(headUnit.await(1, 1, 1, 5000));
        // Waits until the app holds HU_BT as its host address before the Bluetooth broadcast is
        // sent.
        waitUntil(() -> HU_BT.equals(UsbLinkProtocol.Analytics.INSTANCE.getBtAddressHost()));
        headUnitBluetooth(true);
        // The established page is recognised by its projection description text being shown.
        waitUntil(() -> shows(R.string.landing_start_projection_description));
    }

    @Test
    public void liin22VerifiesWifiThenBluetoothAndOpensTheEstablishedPage() throws Exception {
        connectLiin22();
        assertTrue("alive messages", headUnit.await(1, 5, 2, 5000));
        assertTrue("Bluetooth address sent", headUnit.await(5, 6, 1, 5000));
        assertEquals(HU_BT, headUnit.getLastBtAddress());
        // The established page has no cancel button, so findViewById returns null.
        assertNull(landing.findViewById(R.id.connection_cancel_btn));
    }

    @Test
    public void bluetoothTimeoutShowsNotConnectedAndRetryVerifiesAgain() throws Exception {
        startHeadUnit();
        startVerification();
        awaitBluetoothCountdown();
        // Advancing 11 s with no Bluetooth connection lets the countdown run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(app.getString(R.string.not_connected), text(R.id.btConnectionStateDescriptor));
        assertEquals(app.getString(R.string.app_retry), text(R.id.connection_start_btn));
        assertTrue("session ended", headUnit.await(1, 4, 1, 5000));

        // The same button now reads Retry, and clicking it starts over with Wi-Fi.
        landing.findViewById(R.id.connection_start_btn).performClick();
        assertEquals(app.getString(R.string.wifi_connection_verify), text(R.id.wifiConnectionStateDescriptor));
        waitUntil(() -> text(R.id.wifiConnectionStateDescriptor).equals(app.getString(R.string.verified)));
        assertEquals(app.getString(R.string.bt_connection_verify), text(R.id.btConnectionStateDescriptor));
        assertTrue("second session request", headUnit.await(1, 1, 2, 5000));
    }

    @Test
    public void verifyingAgainWhileBluetoothStaysConnectedOpensTheEstablishedPage() throws Exception {
        connectLiin22();
        assertTrue("Bluetooth address sent", headUnit.await(5, 6, 1, 5000));
        // The head unit's data link drops; its Bluetooth stays connected.
        headUnit.stop();
        // Losing the data link brings back the prepare page.
        waitUntil(() -> shows(R.string.landing_connection_wifi_description));
        // A new head unit is needed because the old one was stopped. No Bluetooth broadcast
        // follows, since the headset still lists the device, so reaching the established page
        // means the app read the profile state.
        startHeadUnit();
        landing.findViewById(R.id.landing_start_btn).performClick();
        waitUntil(() -> shows(R.string.landing_start_projection_description));
        assertTrue("Bluetooth address sent again", headUnit.await(5, 6, 1, 5000));
    }

    @Test
    public void cancelledVerificationsCountdownDoesNotStopTheNextOne() throws Exception {
        startHeadUnit();
        startVerification();
        awaitBluetoothCountdown();
        // Six seconds into the first countdown, verification is cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        landing.findViewById(R.id.connection_cancel_btn).performClick();
        // Runs the work the cancel click posted before Start is clicked again.
        idle();
        landing.findViewById(R.id.landing_start_btn).performClick();
        awaitBluetoothCountdown();
        // 12 s after the first Start, 6 s after the second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        headUnitBluetooth(true);
        waitUntil(() -> shows(R.string.landing_start_projection_description));
        assertTrue("Bluetooth address sent", headUnit.await(5, 6, 1, 5000));
    }

    @Test
    public void prepareCountdownStartedOnResumeEndsWithThePage() throws Exception {
        connectLiin22();
        // The Bluetooth disconnect returns the activity to the prepare page.
        headUnitBluetooth(false);
        waitUntil(() -> shows(R.string.landing_connection_wifi_description));
        // Back in the app, the prepare page reconnects Bluetooth with its own 11 s countdown.
        controller.pause().resume();
        idle();
        // Six seconds of the resume countdown pass before Start is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        landing.findViewById(R.id.landing_start_btn).performClick();
        waitUntil(() -> text(R.id.wifiConnectionStateDescriptor).equals(app.getString(R.string.verified)));
        awaitBluetoothCountdown();
        // the head unit's answer to the new session has been handled
        assertTrue(headUnit.await(1, 1, 2, 5000));
        // Gives the other threads wall time to finish before the looper clock jumps.
        Thread.sleep(500);
        // 12 s after the resume, 6 s into the verification's countdown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The head unit connects without a broadcast: only the running profile check sees it.
        shadowOf(headset).addConnectedDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HU_BT));
        waitUntil(() -> shows(R.string.landing_start_projection_description));
    }

    @Test
    public void withoutHeadUnitWifiIsNotConnectedAndCancelReturnsToPrepare() throws Exception {
        launch("LIIN22");
        landing.findViewById(R.id.landing_start_btn).performClick();
        // With no head unit listening, nothing answers on the loopback address, and the Wi-Fi
        // check ends as not connected.
        waitUntil(() -> text(R.id.wifiConnectionStateDescriptor).equals(app.getString(R.string.not_connected)));
        assertEquals(app.getString(R.string.app_retry), text(R.id.connection_start_btn));
        // The button reads Retry and stays enabled, so the user can try again.
        assertTrue(landing.findViewById(R.id.connection_start_btn).isEnabled());

        // Cancel, followed by idle to run its posted work, returns to the prepare page.
        landing.findViewById(R.id.connection_cancel_btn).performClick();
        idle();
        assertTrue(shows(R.string.landing_connection_wifi_description));
    }
}
