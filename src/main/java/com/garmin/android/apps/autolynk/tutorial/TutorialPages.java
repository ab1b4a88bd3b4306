/*
 * Holds six fixed page descriptions, all built in the constructor: three for the standard tutorial
 * and three for a wifi variant. Each PageConfig pairs a description string resource, a page
 * indicator drawable and an illustration drawable with an animation file name and the folder
 * holding that animation's images. The getters only read the fields, and nothing else in the class
 * assigns them, so each instance keeps its values. The wifi set reuses the three illustration
 * drawables of the standard set and differs only in its description, indicator and animation
 * assets.
 */
package com.garmin.android.apps.autolynk.tutorial;

import com.garmin.android.apps.autolynk.R;

import java.util.Objects;

public final class TutorialPages {
    private PageConfig page1;
    private PageConfig page2;
    private PageConfig page3;
    private PageConfig wifiPage1;
    private PageConfig wifiPage2;
    private PageConfig wifiPage3;

    public TutorialPages() {
        // The arguments run description, indicator, illustration, then file and folder. All three
        // resource ids are plain ints, so swapping the two drawables still compiles but puts each
        // image in the wrong slot.
        this.page1 = new PageConfig(R.string.tutorial_page1_description, R.drawable.garmin_2autolynk_icon_page_indicator_1, R.drawable.garmin_2autolynk_image_illustration_tutorial1_wave, "tutorial_1.json", "images1");
        this.page2 = new PageConfig(R.string.tutorial_page2_description, R.drawable.garmin_2autolynk_icon_page_indicator_2, R.drawable.garmin_2autolynk_image_illustration_tutorial2_wave, "tutorial_2.json", "images2");
        this.page3 = new PageConfig(R.string.tutorial_page3_description, R.drawable.garmin_2autolynk_icon_page_indicator_3, R.drawable.garmin_2autolynk_image_illustration_tutorial3_wave, "tutorial_3.json", "images3");
        this.wifiPage1 = new PageConfig(R.string.tutorial_wifi_page1_description, R.drawable.garmin_2autolynk_icon_page_indicator_dot_1, R.drawable.garmin_2autolynk_image_illustration_tutorial1_wave, "tutorial_wifi_1.json", "images_wifi_1");
        this.wifiPage2 = new PageConfig(R.string.tutorial_wifi_page2_description, R.drawable.garmin_2autolynk_icon_page_indicator_dot_2, R.drawable.garmin_2autolynk_image_illustration_tutorial2_wave, "tutorial_wifi_2.json", "images_wifi_2");
        this.wifiPage3 = new PageConfig(R.string.tutorial_wifi_page3_description, R.drawable.garmin_2autolynk_icon_page_indicator_dot_3, R.drawable.garmin_2autolynk_image_illustration_tutorial3_wave, "tutorial_wifi_3.json", "images_wifi_3");
    }

    public final PageConfig getPage1() {
        return this.page1;
    }

    public final PageConfig getPage2() {
        return this.page2;
    }

    public final PageConfig getPage3() {
        return this.page3;
    }

    public final PageConfig getWifiPage1() {
        return this.wifiPage1;
    }

    public final PageConfig getWifiPage2() {
        return this.wifiPage2;
    }

    public final PageConfig getWifiPage3() {
        return this.wifiPage3;
    }

    /**
     * Declared as an inner, non-static class, so each PageConfig can only be created through an
     * enclosing TutorialPages instance.
     */
    public final class PageConfig {
        private final String animationFile;
        private final String animationFolder;
        private final int descriptionRes;
        private final int illustrationRes;
        private final int indicatorRes;

        public PageConfig(int descriptionRes, int indicatorRes, int illustrationRes, String animationFile, String animationFolder) {
            // A null animation name or folder throws NullPointerException, with the parameter name
            // as its message, before any field is set. The three int resource ids are not checked.
            Objects.requireNonNull(animationFile, "animationFile");
            Objects.requireNonNull(animationFolder, "animationFolder");
            this.descriptionRes = descriptionRes;
            this.indicatorRes = indicatorRes;
            this.illustrationRes = illustrationRes;
            this.animationFile = animationFile;
            this.animationFolder = animationFolder;
        }

        public final String getAnimationFile() {
            return this.animationFile;
        }

        public final String getAnimationFolder() {
            return this.animationFolder;
        }

        public final int getDescriptionRes() {
            return this.descriptionRes;
        }

        public final int getIndicatorRes() {
            return this.indicatorRes;
        }

        public final int getIllustrationRes() {
            return this.illustrationRes;
        }
    }
}
