/*
 * Robolectric checks of the side sheet on the landing page when TXTW22 is the stored unit. Each
 * test starts from the activity built in launchOnTheConnectionPage and opens the sheet through
 * openSheet. It then checks the drawer's state, the blurred background image and the activities
 * the sheet's entries start. Every click that moves the drawer is followed by settle, because the
 * drawer only reaches its final state once its scroll step and the main-looper work it queues have
 * run. The drawer and blur fields are looked up once, after the first settle, and all assertions
 * share them.
 */
package com.garmin.android.apps.autolynk.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.garmin.android.apps.autolynk.CoreServiceBinding;
import com.garmin.android.apps.autolynk.LandingActivity;
import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.Utils;
import com.garmin.android.apps.autolynk.legal.LegalListActivity;
import com.garmin.android.apps.autolynk.troubleshoot.TroubleShootingActivity;
import com.garmin.android.apps.autolynk.tutorial.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

/** The side sheet on the page LandingActivity opens for a stored TXTW22 unit. */
@RunWith(RobolectricTestRunner.class)
public class SideSheetTest {
    /**
     * Application used for the preferences, the service binding and string lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LandingActivity landing;
    private DrawerLayout drawer;
    private ImageView blur;

    @Before
    public void launchOnTheConnectionPage() {
        // Both preferences are stored before the activity is built, so they are already in place
        // when LandingActivity is created.
        Utils.INSTANCE.setPreference(R.string.key_eula_agree, "true");
        Utils.INSTANCE.setPreference(R.string.key_head_unit, "TXTW22");
        CoreServiceBinding.bind(app);
        // The package's launch intent starts the activity with the launcher's action and category,
        // not a bare component intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the lifecycle through create, start and resume and makes the activity
        // visible.
        landing = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
        // Here drawer is still null, so settle only advances the looper by 500 ms and skips the
        // scroll step.
        settle();
        // The id is used exactly as the layout spells it.
        drawer = landing.findViewById(R.id.landing_drawwe_layer);
        blur = landing.findViewById(R.id.landing_side_sheet_background);
    }

    /** Lets the drawer's slide finish; Robolectric draws no frames, so its scroll step is run here. */
    private void settle() {
        // idleFor advances the looper clock by 500 ms and runs every task that falls due in that
        // time, such as posted animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The null check covers the call made from setup, which runs before drawer is assigned.
        if (drawer != null) {
            // computeScroll lets DrawerLayout continue its settling drag, and the idle that
            // follows runs whatever that step posted.
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void openSheet() {
        landing.findViewById(R.id.landing_menu_btn).performClick();
        settle();
    }

    @Test
    public void menuOpensTheDrawerOverABlurredBackgroundAndCloseHidesBoth() {
        // Start state: the menu button shows, the drawer is closed and the blur view is INVISIBLE
        // rather than GONE.
        assertEquals(View.VISIBLE, landing.findViewById(R.id.landing_menu_btn).getVisibility());
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(View.INVISIBLE, blur.getVisibility());

        openSheet();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(View.VISIBLE, blur.getVisibility());
        // The blurred capture of the whole drawer layout (sampled down by 2, scaled back up).
        Bitmap capture = ((BitmapDrawable) blur.getDrawable()).getBitmap();
        // The capture must match the layout's full width, so a bitmap left at its down-sampled
        // size fails this check.
        assertEquals(drawer.getWidth(), capture.getWidth());
        // The open drawer is locked, so it cannot be swiped shut and only the close button is
        // tried.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(Gravity.LEFT));

        landing.findViewById(R.id.side_sheet_close_button).performClick();
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(View.INVISIBLE, blur.getVisibility());
    }

    @Test
    public void versionLabelReadsTheAppVersionString() {
        TextView version = landing.findViewById(R.id.side_sheet_app_version_textview);
        // Expects the label string, one space, then the literal 1.0.4; this literal must change
        // whenever the text the activity appends changes.
        assertEquals(app.getString(R.string.app_version) + " 1.0.4", version.getText().toString());
    }

    @Test
    public void entriesOpenTheirScreensAndCloseTheSheet() {
        // entries and screens are parallel arrays: the entry at index i must start the screen at
        // index i, so their order has to match.
        int[] entries = {R.id.side_sheet_tos_layout, R.id.side_sheet_tutorial_layout, R.id.side_sheet_troubleshoot_layout};
        Class<?>[] screens = {LegalListActivity.class, TutorialActivity.class, TroubleShootingActivity.class};
        Intent tutorialIntent = null;
        for (int i = 0; i < entries.length; i++) {
            // The sheet is reopened on each pass because every entry click closes it.
            openSheet();
            landing.findViewById(entries[i]).performClick();
            settle();
            // Pops the oldest start-for-result the activity recorded, so each pass consumes
            // exactly one; if the click started nothing, started is null and the next line throws.
            IntentForResult started = shadowOf(landing).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            // The request code is compared with the ordinal of the REQUEST_CODE_SIDE_SHEET
            // constant.
            assertEquals(LandingActivity.RequestCode.REQUEST_CODE_SIDE_SHEET.ordinal(), started.requestCode);
            assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
            assertEquals(View.INVISIBLE, blur.getVisibility());
            // The tutorial's intent is kept so the activity can be built from the exact intent the
            // sheet produced.
            if (screens[i] == TutorialActivity.class) {
                tutorialIntent = started.intent;
            }
        }
        // The tutorial opens from that intent; without the "showButton" extra its back button shows.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_back_btn).getVisibility());
    }
}
