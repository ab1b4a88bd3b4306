package com.garmin.android.apps.autolynk;

/**
 * View ids that code refers to by name, pointing at the layouts' R ids.
 */
public final class ViewIds {
    /** The ViewPager2 in activity_tutorial. */
    public static final int viewpagerTutorialContainer = R.id.viewpager_tutorial_container;

    /** The title TextView of a row in opensource_item_list. */
    public static final int TEXT_VIEW = R.id.opensource_item_text;
}
