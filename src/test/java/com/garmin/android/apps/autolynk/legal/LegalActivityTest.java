/*
 * Checks the EULA row of the legal screen under a default locale with language "in" and country
 * ID. The row starts LegalDetailActivity, which shows the EULA title and loads eula/eula-id.html
 * from the app's assets. The test also checks that this asset exists and begins with '<'. The
 * default locale captured when the test object is created is put back after each test.
 */
package com.garmin.android.apps.autolynk.legal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.garmin.android.apps.autolynk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LegalActivityTest {
    /**
     * Read when JUnit creates the test instance, before any test changes the default.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void eulaRowOpensTheEulaInTheDeviceLanguage() throws Exception {
        Locale.setDefault(new Locale("in", "ID"));
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        legal.findViewById(R.id.legal_eula_go_layout).performClick();
        // The click starts the detail screen, and that intent is used to build the detail activity
        // so it receives the row's extras.
        Intent detail = shadowOf(legal).getNextStartedActivity();
        LegalDetailActivity eula = Robolectric.buildActivity(LegalDetailActivity.class, detail).setup().get();
        assertEquals(eula.getString(R.string.legal_eula_title), ((TextView) eula.findViewById(R.id.detail_title_textview)).getText().toString());
        assertEquals("file:///android_asset/eula/eula-id.html",
                shadowOf((WebView) eula.findViewById(R.id.content_webview)).getLastLoadedUrl());
        // Opening the asset proves the loaded Url names a file the app actually bundles, not just
        // a well-formed path.
        try (InputStream asset = eula.getAssets().open("eula/eula-id.html")) {
            assertEquals('<', asset.read());
        }
    }
}
