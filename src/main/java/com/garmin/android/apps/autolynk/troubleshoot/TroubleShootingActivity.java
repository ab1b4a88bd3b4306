/*
 * Shows troubleshooting questions for the selected head unit in an expandable list. The head unit
 * preference picks one of two raw JSON resources. That resource is read as UTF-8 text, parsed with
 * Gson into TroubleData and handed to TroubleshootAdapter, and any other head unit yields an empty
 * list. The back button leaves the screen with RESULT_CANCELED.
 */
package com.garmin.android.apps.autolynk.troubleshoot;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.Utils;
import com.garmin.android.apps.autolynk.qrcode.QrCodeFormat;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class TroubleShootingActivity extends AppCompatActivity {

    private ExpandableListAdapter adapter;

    /**
     * resId stays 0 when the preference matches neither head unit, and the method then returns an
     * empty string.
     */
    private String readTroubleData() {
        int resId = 0;
        final String headUnit = Utils.INSTANCE.getPreference(R.string.key_head_unit);
        if (QrCodeFormat.TXTW22.name().equals(headUnit)) {
            resId = R.raw.trouble_data_txtw22;
        } else if (QrCodeFormat.LIIN22.name().equals(headUnit)) {
            resId = R.raw.trouble_data_liin22;
        }

        if (resId != 0) {
            final Application app = getApplication();
            final InputStream is = app.getResources().openRawResource(resId);
            // Closing the reader in try-with-resources also closes the raw resource stream. A read
            // failure is rethrown unchecked, so onCreate fails rather than showing a partial list.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                // read the whole resource as text
                final StringBuilder text = new StringBuilder();
                final char[] chunk = new char[8192];
                int count;
                // Reads in 8192-character chunks until read returns -1, each time appending only
                // the count actually read.
                while ((count = br.read(chunk)) != -1) {
                    text.append(chunk, 0, count);
                }
                return text.toString();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return "";
    }

    private Trouble[] loadTroubles() {
        final String json = readTroubleData();
        final TroubleData data = new Gson().fromJson(json, TroubleData.class);
        // Empty text parses to null: no questions.
        return data != null ? data.getQuestions() : new Trouble[0];
    }

    private void setupList() {
        final ExpandableListView listView = findViewById(R.id.troubleshoot_expandable_listview);

        final Trouble[] itemData = loadTroubles();

        this.adapter = new TroubleshootAdapter(this, itemData);
        listView.setAdapter(this.adapter);
        final ImageButton backBtn = findViewById(R.id.troubleshoot_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TroubleShootingActivity.super.onBackPressed();
                setResult(RESULT_CANCELED);
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupList, because its findViewById calls look up the list
        // view and the back button in it.
        setContentView(R.layout.activity_troubleshoot);
        setupList();
    }
}
