/*
 * Walks the first-run path through LandingActivity with nothing stored. Agreeing to the EULA on
 * the legal screen stores "true" and moves landing to the QR scan step. A scanned frame naming a
 * head unit stores it, and landing then starts the tutorial by itself. Finishing the tutorial's
 * last page leaves landing on the connection-prepare text. Child activities are built from the
 * intents landing started, and each child's result code is handed back to landing by hand through
 * its shadow, because Robolectric does not deliver results between activities.
 */
package com.garmin.android.apps.autolynk.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garmin.android.apps.autolynk.CoreServiceBinding;
import com.garmin.android.apps.autolynk.LandingActivity;
import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.Utils;
import com.garmin.android.apps.autolynk.legal.LegalActivity;
import com.garmin.android.apps.autolynk.qrcode.QrFrames;
import com.garmin.android.apps.autolynk.qrcode.ScannerActivity;
import com.garmin.android.apps.autolynk.tutorial.TutorialActivity;
import com.garmin.android.apps.autolynk.tutorial.TutorialActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class OnboardingFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LandingActivity landing;

    @Before
    public void launchWithNothingStored() {
        // Clears what QrFrames stored, so landing opens on the get-started step.
        QrFrames.clearStored();
        CoreServiceBinding.bind(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        landing = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownText() {
        // The description text is what tells the landing steps apart in these tests.
        return ((TextView) landing.findViewById(R.id.landing_textview)).getText().toString();
    }

    /** Clicks the landing button and returns the activity it started for a result. */
    private IntentForResult clickLandingButton(Class<? extends Activity> expected) {
        landing.findViewById(R.id.landing_start_btn).performClick();
        IntentForResult started = shadowOf(landing).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /**
     * Requires that the child has finished, then passes its result code with null data to landing
     * and runs the main looper so landing can update.
     */
    private void returnResult(IntentForResult started, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(landing).receiveResult(started.intent, shadowOf(finished).getResultCode(), null);
        idle();
    }

    @Test
    public void firstRunGoesFromGetStartedToConnectionPrepare() throws Exception {
        assertEquals(app.getString(R.string.landing_start_description), shownText());

        IntentForResult legalStart = clickLandingButton(LegalActivity.class);
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, legalStart.intent).setup().get();
        Button continueButton = legal.findViewById(R.id.legal_continue_btn);
        assertFalse(continueButton.isEnabled());
        legal.findViewById(R.id.legal_eula_checkbox).performClick();
        assertTrue(continueButton.isEnabled());
        // Agreement is stored when Continue is clicked, before landing sees the result.
        continueButton.performClick();
        assertEquals("true", Utils.INSTANCE.getPreference(R.string.key_eula_agree));
        returnResult(legalStart, legal);
        assertEquals(app.getString(R.string.scan_qrcode_description), shownText());
        assertEquals(app.getString(R.string.scan_qrcode_button),
                ((Button) landing.findViewById(R.id.landing_start_btn)).getText().toString());

        IntentForResult scanStart = clickLandingButton(ScannerActivity.class);
        // Granted before the scanner is built, so its setup does not stop at a camera permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scanStart.intent).setup().get();
        // Feeds the scanner a camera frame that carries the encrypted JSON naming the unit;
        // decoding it stores the unit and sets RESULT_OK.
        QrFrames.showToCamera(scanner, QrFrames.frame(QrFrames.encrypted("{\"unit\":\"TXTW22\"}")));
        assertEquals("TXTW22", Utils.INSTANCE.getPreference(R.string.key_head_unit));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        returnResult(scanStart, scanner);

        // Landing starts the tutorial itself once it gets the scanner's result, with no click, so
        // this is the next activity it started.
        IntentForResult tutorialStart = shadowOf(landing).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), tutorialStart.intent.getComponent().getClassName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialStart.intent).setup().get();
        // On the first page the back button is INVISIBLE rather than GONE, so it keeps its place
        // in the layout.
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.tutorial_back_btn).getVisibility());
        assertEquals(app.getString(R.string.tutorial_page1_description), TutorialActivityTest.text(TutorialActivityTest.page(tutorial, 0)));
        // Index 2 is the third and last page, where the start button is visible.
        View last = TutorialActivityTest.page(tutorial, 2);
        assertEquals(app.getString(R.string.tutorial_page3_description), TutorialActivityTest.text(last));
        View start = last.findViewById(R.id.tutorial_start_btn);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        returnResult(tutorialStart, tutorial);

        assertEquals(app.getString(R.string.landing_connection_prepare_description), shownText());
    }

    @Test
    public void backFromTheEulaKeepsTheStartLanding() {
        IntentForResult legalStart = clickLandingButton(LegalActivity.class);
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, legalStart.intent).setup().get();
        // Back on the legal screen finishes it without agreeing, so landing stays on get-started
        // and the EULA preference stays unset.
        legal.findViewById(R.id.legal_back_btn).performClick();
        returnResult(legalStart, legal);
        assertEquals(app.getString(R.string.landing_start_description), shownText());
        assertNull(Utils.INSTANCE.getPreference(R.string.key_eula_agree));
    }
}
