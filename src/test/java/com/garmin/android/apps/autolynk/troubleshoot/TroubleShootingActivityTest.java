/*
 * Opens TroubleShootingActivity for a stored head unit preference, lays out its ExpandableListView
 * at a fixed size and reads back the texts and arrow icons of the row views it created. Rows exist
 * only after layout, so every expandGroup is followed by another layout; the 4000-pixel height
 * lets every group and expanded child be on screen, which matters because getChildCount counts
 * only created rows.
 */
package com.garmin.android.apps.autolynk.troubleshoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Questions for the stored head unit, expanded to their resolutions, in the device language. */
@RunWith(RobolectricTestRunner.class)
public class TroubleShootingActivityTest {
    private ExpandableListView list;

    private void open(String headUnit) {
        Utils.INSTANCE.setPreference(R.string.key_head_unit, headUnit);
        TroubleShootingActivity activity = Robolectric.buildActivity(TroubleShootingActivity.class).setup().get();
        list = activity.findViewById(R.id.troubleshoot_expandable_listview);
        layout();
    }

    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** The text of every row on screen, "title" rows and "expandedListItem" rows. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.listTitle);
            // Group rows carry listTitle, and any row without it is read as a child row, whose one
            // text holds all of the group's resolutions.
            rows.add(title != null ? title.getText().toString()
                    : ((TextView) row.findViewById(R.id.expandedListItem)).getText().toString());
        }
        return rows;
    }

    private int arrowOf(int row) {
        ImageView arrow = list.getChildAt(row).findViewById(R.id.title_imageview);
        // The resource the arrow's drawable was created from: the right arrow while collapsed, the
        // down arrow once expanded.
        return shadowOf(arrow.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void liin22QuestionsExpandToTheirResolutionsInEnglish() {
        open("LIIN22");
        assertEquals(3, rows().size());
        assertEquals("The phone cannot join the head unit's Wi-Fi.", rows().get(0));
        assertEquals(R.drawable.ic_baseline_keyboard_arrow_right_24, arrowOf(0));

        list.expandGroup(0);
        layout();
        // Expanding group 0 adds exactly one child row at position 1, so the rows become title,
        // resolutions, title, title.
        assertEquals(4, rows().size());
        String resolutions = rows().get(1);
        assertTrue(resolutions, resolutions.startsWith("- Scan the head unit's QR code again."));
        assertTrue(resolutions, resolutions.contains("- Turn Wi-Fi off and on, then tap Retry."));
        assertEquals(R.drawable.ic_baseline_keyboard_arrow_down_24, arrowOf(0));
        assertEquals("Bluetooth verification fails.", rows().get(2));
    }

    @Test
    public void aHeadUnitWithoutQuestionsShowsAnEmptyList() {
        open("ABCD22");
        // A model with no questions gives zero rows rather than a failure.
        assertEquals(0, rows().size());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void txtw22QuestionsUseTheTwTextWithAChineseLocale() {
        open("TXTW22");
        assertEquals(2, rows().size());
        assertEquals("車機找不到我的手機。", rows().get(0));
        // Expanding the second group puts its child row right after it, at row 2.
        list.expandGroup(1);
        layout();
        assertEquals("車機上沒有顯示手機畫面。", rows().get(1));
        assertTrue(rows().get(2), rows().get(2).startsWith("- 點選開始並允許螢幕擷取。"));
    }
}
