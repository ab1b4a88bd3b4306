/*
 * Robolectric checks of ScannerActivity's handling of scanned codes and of the camera permission.
 * Frames built by QrFrames are pushed into the scanner's camera, and the tests read the outcome
 * from the stored head-unit preference, the activity's result and finishing state, and the alert
 * dialogs it shows. setUp empties the stored preferences first, because both the scanned head unit
 * and the answer to the permission request are kept there between tests.
 */
package com.garmin.android.apps.autolynk.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;

import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        QrFrames.clearStored();
    }

    @Test
    public void wifiUnitCodeIsStoredAndReturnsOk() throws Exception {
        // The permission is granted before the activity is built, so the reader view has a camera
        // when showToCamera looks it up.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();

        QrFrames.showToCamera(scanner, QrFrames.frame(QrFrames.encrypted("{\"unit\":\"LIIN22\"}")));

        assertEquals("LIIN22", Utils.INSTANCE.getPreference(R.string.key_head_unit));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // A known, decrypted unit ends the scanner with RESULT_OK.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void codesThatAreNotAHeadUnitShowTheFailDialog() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();

        // Not encrypted: decryption fails.
        QrFrames.showToCamera(scanner, QrFrames.frame("{\"unit\":\"TXTW22\"}"));
        // getLatestAlertDialog returns the most recently created dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.scan_qrcode_fail_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.scan_qrcode_fail_description), shadowOf(dialog).getMessage().toString());
        // The positive button dismisses the dialog so another frame can be scanned.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Encrypted, but a unit the app does not know: the dialog shows again.
        QrFrames.showToCamera(scanner, QrFrames.frame(QrFrames.encrypted("{\"unit\":\"ABCD22\"}")));
        // A different dialog instance must be showing, so the check cannot pass on the first
        // dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Neither rejected code stored a unit, and the scanner stays open.
        assertNull(Utils.INSTANCE.getPreference(R.string.key_head_unit));
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void deniedCameraShowsPermissionDialogThatLeadsToSettings() throws Exception {
        // No permission is granted here, so setup makes the scanner request the camera.
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).setup();
        ScannerActivity scanner = controller.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);

        // The result is delivered by hand as a denial; the scanner then shows its dialog and
        // stores the denial.
        scanner.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.scan_qrcode_no_permission), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.value_denied), Utils.INSTANCE.getPreference(R.string.key_camera_permission_request));
        // Once denied, a new scanner asks no more and shows the dialog at once.
        ScannerActivity again = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // With the denial stored, the second scanner makes no request: getLastRequestedPermission
        // is null.
        assertNull(shadowOf(again).getLastRequestedPermission());
        // Without the camera there is no torch to light; the box does nothing.
        again.findViewById(R.id.scan_torch).performClick();
        assertEquals(app.getString(R.string.scan_qrcode_no_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Clears recorded starts so the next started activity read is the one the dialog's button
        // opens.
        shadowOf(scanner).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is addressed with a package: URI naming this app.
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());

        // Allowed in Settings: back in the scanner the camera reads codes, and the torch box lights it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Pause and resume make the scanner check the now-granted permission again and open its
        // camera.
        controller.pause().resume();
        scanner.findViewById(R.id.scan_torch).performClick();
        Camera camera = ReflectionHelpers.getField(scanner.findViewById(R.id.readerView), "camera");
        // The torch click sets the camera's flash mode to torch.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        QrFrames.showToCamera(scanner, QrFrames.frame(QrFrames.encrypted("{\"unit\":\"TXTW22\"}")));
        assertEquals("TXTW22", Utils.INSTANCE.getPreference(R.string.key_head_unit));
    }
}
