/*
 * Displays one legal document chosen by the "type" string extra. A value of "EULA" loads a bundled
 * HTML asset picked by the device language. Any other value, including a missing extra, loads the
 * privacy policy URL the legal library supplies for a region matched to that language. Both pages
 * share one title view and one WebView, and the back button simply goes back.
 */
package com.garmin.android.apps.autolynk.legal;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garmin.android.apps.autolynk.R;
import com.garmin.android.lib.legal.LegalDocumentType;
import com.garmin.android.lib.legal.LegalLocale;

import java.util.Locale;

/**
 * Activity for legal agreement detailed page
 */

public final class LegalDetailActivity extends AppCompatActivity {

    public TextView mDetailTitle;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal_detail);

        //initialize widgets
        mDetailTitle = findViewById(R.id.detail_title_textview);

        //extract data from intent
        String legalType = getIntent().getStringExtra("type");

        // The null check covers launches without the extra, which therefore show the privacy page.
        if (legalType != null && legalType.equals(LegalDocument.EULA.name())) {

            // Visit EULA page
            showEulaPage();
        } else {

            // Visit Privacy page (default)
            showPrivacyPage();
        }

        findViewById(R.id.detail_back_btn).setOnClickListener(v -> onBackPressed());
    }

    /**
     * @return the web language, in [en-US, id, zh-hant], default is en-US.
     */
    private String getWebLanguage() {
        // Only the language code is tested, so the country is ignored. "zh" maps to "zh-hant" for
        // every Chinese locale, and a language that is neither "zh" nor "in", such as "fr", yields
        // "en-US".
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String webLanguage;
        if (language.equalsIgnoreCase("zh")) {
            webLanguage = "zh-hant";
        } else if (language.equalsIgnoreCase("in")) {
            webLanguage = "id";
        } else {
            webLanguage = "en-US";
        }
        return webLanguage;
    }

    /**
     * @return the privacy region, in [US, TW, ID_id], default is US.
     */
    private LegalLocale getPrivacyRegion() {
        // Uses the same language tests as getWebLanguage, so the privacy region lines up with the
        // EULA language: "zh" gives TW, "in" gives ID_id and anything else gives US.
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        LegalLocale region;
        if (language.equalsIgnoreCase("zh")) {
            region = LegalLocale.TW;
        } else if (language.equalsIgnoreCase("in")) {
            region = LegalLocale.ID_id;
        } else {
            region = LegalLocale.US;
        }
        return region;
    }

    private void showEulaPage() {
        mDetailTitle.setText(getString(R.string.legal_eula_title));

        WebView eulaWebView = findViewById(R.id.content_webview);

        eulaWebView.loadUrl("file:///android_asset/eula/eula-" + getWebLanguage() + ".html");
    }

    private void showPrivacyPage() {
        mDetailTitle.setText(getString(R.string.legal_privacy_title));

        WebView privacyWebView = findViewById(R.id.content_webview);

        // Unlike the EULA, the privacy URL comes from the legal library rather than from the app's
        // own assets.
        String url = LegalDocumentType.GARMIN_PRIVACY_POLICY.getLocalizedUrl(getPrivacyRegion(), false);

        privacyWebView.loadUrl(url);
    }
}
