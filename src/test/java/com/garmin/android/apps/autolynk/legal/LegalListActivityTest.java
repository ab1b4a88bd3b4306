/*
 * Checks the legal list screen. The EULA and privacy rows start LegalDetailActivity for a result,
 * with the LegalDocument constant's name as the "type" extra and its ordinal as the request code,
 * and the detail page shows that document's title. The open-source row starts OpenSourceActivity,
 * which lists ten notices sorted by name. A notice opens in a web view inside the same screen; the
 * first back returns to the list and the back button finishes the screen.
 */
package com.garmin.android.apps.autolynk.legal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmin.android.apps.autolynk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Legal list rows open the detail pages and the open-source notices. */
@RunWith(RobolectricTestRunner.class)
public class LegalListActivityTest {
    /**
     * Built as a field, so each test method gets a fresh activity, because JUnit creates a new
     * instance per test.
     */
    private final LegalListActivity list = Robolectric.buildActivity(LegalListActivity.class).setup().get();

    /**
     * Clicks the row, checks what was started for a result, then builds the detail activity from
     * that intent and returns the title it shows.
     */
    private String detailTitleAfterClicking(int row, LegalDocument expected) {
        list.findViewById(row).performClick();
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(LegalDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(expected.name(), started.intent.getStringExtra("type"));
        // The request code is the enum ordinal, so reordering LegalDocument's constants changes
        // the codes the list sends.
        assertEquals(expected.ordinal(), started.requestCode);
        LegalDetailActivity detail = Robolectric.buildActivity(LegalDetailActivity.class, started.intent).setup().get();
        return ((TextView) detail.findViewById(R.id.detail_title_textview)).getText().toString();
    }

    @Test
    public void eulaAndPrivacyRowsOpenTheDetailPage() {
        assertEquals(list.getString(R.string.legal_eula_title),
                detailTitleAfterClicking(R.id.legal_list_eula_layout, LegalDocument.EULA));
        assertEquals(list.getString(R.string.legal_privacy_title),
                detailTitleAfterClicking(R.id.legal_list_privacy_layout, LegalDocument.PRIVACY));
    }

    @Test
    public void openSourceRowListsNoticesAndBackReturnsFromANoticeToTheList() {
        list.findViewById(R.id.legal_list_open_source_layout).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(OpenSourceActivity.class.getName(), started.getComponent().getClassName());
        OpenSourceActivity open = Robolectric.buildActivity(OpenSourceActivity.class, started).setup().get();

        RecyclerView notices = open.findViewById(R.id.openSource_view);
        WebView web = open.findViewById(R.id.openSource_webview);
        TextView title = open.findViewById(R.id.legal_list_title_textview);
        // Measured and laid out at 1080x1920 so the RecyclerView creates and binds the child rows
        // that getChildAt returns below.
        notices.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        notices.layout(0, 0, 1080, 1920);
        assertEquals(10, notices.getAdapter().getItemCount());
        // Sorted by name, case-sensitive: upper-case names first, "kotlinx.coroutines" after them.
        View first = notices.getChildAt(0);
        assertEquals("Android Jetpack (AndroidX)", ((TextView) first.findViewById(R.id.opensource_item_text)).getText().toString());
        // Index 6 in the case-sensitive order holds SLF4J, with six names sorting ahead of it.
        View slf4j = notices.getChildAt(6);
        assertEquals("SLF4J", ((TextView) slf4j.findViewById(R.id.opensource_item_text)).getText().toString());

        // The notice opens inside the same activity, so no new activity starts and the screen
        // itself must handle back.
        slf4j.performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, notices.getVisibility());
        assertEquals("SLF4J", title.getText().toString());
        // The license text is loaded as HTML data with a base URL rather than from a Url, so it is
        // read back from the shadow's last loadDataWithBaseURL call.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("SLF4J") && html.contains("Copyright (c) 2004-2017 QOS.ch"));
        assertTrue(html, html.contains("MIT"));

        // While a notice is showing, back only hides it and restores the list and its title; the
        // activity stays open.
        open.onBackPressed();
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, notices.getVisibility());
        assertEquals(open.getString(R.string.legal_open_source_text), title.getText().toString());
        assertFalse(open.isFinishing());

        // From the list, the back button finishes the activity directly.
        open.findViewById(R.id.legal_list_back_btn).performClick();
        assertTrue(open.isFinishing());
    }
}
