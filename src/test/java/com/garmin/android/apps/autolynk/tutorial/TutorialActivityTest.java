/*
 * Checks TutorialActivity's pager for a stored head unit: which description each page shows, when
 * the last page's start button appears, and that back cancels. page and text are public static so
 * other tests can drive the pager the same way. page selects a position without animation and
 * idles, so the fragment for that position exists before its view is read.
 */
package com.garmin.android.apps.autolynk.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.Utils;
import com.garmin.android.apps.autolynk.qrcode.QrFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /** The view of the pager's page at position (FragmentStateAdapter tags its fragments "f" + id). */
    public static View page(TutorialActivity tutorial, int position) {
        ViewPager2 pager = tutorial.findViewById(R.id.viewpager_tutorial_container);
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The tag uses the position as the item id, which holds while the adapter keeps
        // position-based ids; a fragment never created makes findFragmentByTag return null.
        return tutorial.getSupportFragmentManager().findFragmentByTag("f" + position).requireView();
    }

    public static String text(View page) {
        return ((TextView) page.findViewById(R.id.tutorial_description_textview)).getText().toString();
    }

    @Test
    public void wifiUnitGetsWifiPagesAndBackCancels() {
        QrFrames.clearStored();
        Utils.INSTANCE.setPreference(R.string.key_head_unit, "LIIN22");
        // Opened from the side sheet: no "showButton" extra.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();

        assertEquals(tutorial.getString(R.string.tutorial_title),
                ((TextView) tutorial.findViewById(R.id.tutorial_title_textview)).getText().toString());
        assertEquals(tutorial.getString(R.string.tutorial_wifi_page1_description), text(page(tutorial, 0)));
        assertEquals(tutorial.getString(R.string.tutorial_wifi_page2_description), text(page(tutorial, 1)));
        View last = page(tutorial, 2);
        assertEquals(tutorial.getString(R.string.tutorial_wifi_page3_description), text(last));
        // Without the showButton extra the start button stays hidden even on the last page.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.tutorial_start_btn).getVisibility());

        View back = tutorial.findViewById(R.id.tutorial_back_btn);
        assertEquals(View.VISIBLE, back.getVisibility());
        // Back finishes the activity with RESULT_CANCELED.
        back.performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tutorial).getResultCode());
    }

    @Test
    public void pagesRestoredAfterRecreationKeepTheirOwnPage() {
        QrFrames.clearStored();
        Utils.INSTANCE.setPreference(R.string.key_head_unit, "TXTW22");
        // Opened from onboarding: the start button shows on the last page.
        ActivityController<TutorialActivity> controller =
                Robolectric.buildActivity(TutorialActivity.class, new Intent().putExtra("showButton", true)).setup();
        // Visiting page 2 first means recreation restores fragments for several positions, and
        // each must still show its own page, with the start button only on the last.
        page(controller.get(), 2);
        controller.recreate();

        TutorialActivity tutorial = controller.get();
        View first = page(tutorial, 0);
        assertEquals(tutorial.getString(R.string.tutorial_page1_description), text(first));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.tutorial_start_btn).getVisibility());
        assertEquals(View.VISIBLE, page(tutorial, 2).findViewById(R.id.tutorial_start_btn).getVisibility());
    }
}
