/*
 * Three tutorial page identifiers whose ordinals match pager positions 0 to 2.
 */
package com.garmin.android.apps.autolynk.tutorial;

public enum TutorialPage {
    Page_1,
    Page_2,
    Page_3
}
