/*
 * Starts whichever activity the package's launch intent names, with stored QR data cleared and the
 * core service bound, then walks the visible view tree. It prints each non-empty text view as
 * "Class: text" and passes when a button shows the get-start string.
 */
package com.garmin.android.apps.autolynk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmin.android.apps.autolynk.qrcode.QrFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android's launcher does and prints what the screen shows:
 * mvn -q test -Dtest=LauncherStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void launcherShowsGetStartedWithNothingStored() throws ClassNotFoundException {
        Application context = RuntimeEnvironment.getApplication();
        QrFrames.clearStored();
        // Registered before the activity is built, so a bindService made while the activity starts
        // can connect.
        CoreServiceBinding.bind(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch intent rather than being named here, so the
        // test follows whichever activity is marked as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted to the main looper during setup, so text set after onCreate is on
        // screen before the tree is collected.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> shown = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), shown);
        System.out.println("Launched " + launch.getComponent().getClassName() + "; the screen shows:");
        for (String line : shown) {
            System.out.println("  " + line);
        }
        assertTrue(shown.contains("Button: " + context.getString(R.string.app_get_start)));
    }

    /**
     * Walks depth-first in child order. A view that is not shown is skipped together with its
     * whole subtree, since isShown is false for any view under a hidden parent.
     */
    private static void collect(View view, List<String> shown) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Dropping "AppCompat" turns an AppCompatButton into "Button: ...", the form the
            // assertion looks for.
            shown.add(view.getClass().getSimpleName().replace("AppCompat", "") + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), shown);
            }
        }
    }
}
