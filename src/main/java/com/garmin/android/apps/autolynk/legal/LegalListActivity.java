/*
 * Lists the legal documents for viewing from inside the app, with no agreement step. The EULA and
 * privacy rows launch LegalDetailActivity the same way LegalActivity does, with the enum name as
 * the "type" extra and the ordinal as the request code. onDestroy uses those codes to close them.
 * The open source row starts OpenSourceActivity plainly, with no request code, so it is not closed
 * here.
 */
package com.garmin.android.apps.autolynk.legal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.garmin.android.apps.autolynk.R;

/**
 * Activity for legal list page
 */

public final class LegalListActivity extends AppCompatActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal_list);

        // EULA
        RelativeLayout eulaLayout = findViewById(R.id.legal_list_eula_layout);
        eulaLayout.setOnClickListener(v -> {
            Intent intent = new Intent(LegalListActivity.this, LegalDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            LegalDocument legalDocument = LegalDocument.EULA;

            intent.putExtra("type", legalDocument.name());
            // No onActivityResult override exists here, so the request code serves only to let
            // onDestroy finish this child.
            startActivityForResult(intent, legalDocument.ordinal());
        });

        // Privacy
        RelativeLayout privacyLayout = findViewById(R.id.legal_list_privacy_layout);
        privacyLayout.setOnClickListener(v -> {
            Intent intent = new Intent(LegalListActivity.this, LegalDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            LegalDocument legalDocument = LegalDocument.PRIVACY;

            intent.putExtra("type", legalDocument.name());
            startActivityForResult(intent, legalDocument.ordinal());
        });

        // Open source
        RelativeLayout openSourceLayout = findViewById(R.id.legal_list_open_source_layout);
        openSourceLayout.setOnClickListener(v -> {
            Intent intent = new Intent(LegalListActivity.this, OpenSourceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Started without a result, so the finishActivity calls in onDestroy do not reach this
            // activity.
            startActivity(intent);
        });

        // Back button
        findViewById(R.id.legal_list_back_btn).setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Finish the two detail activities that are launched by this activity.
        finishActivity(LegalDocument.EULA.ordinal());
        // Codes 0 and 1 match the ordinals passed by the EULA and privacy row listeners above.
        finishActivity(LegalDocument.PRIVACY.ordinal());
    }
}
