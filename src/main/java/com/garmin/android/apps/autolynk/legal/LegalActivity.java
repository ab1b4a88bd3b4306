/*
 * Shows the agreement screen, where the continue button is enabled only while the EULA checkbox is
 * ticked. Tapping a detail row opens LegalDetailActivity, passing the document's enum name as the
 * "type" extra and its ordinal as the request code. onDestroy later closes those children with the
 * same codes. Continue stores the EULA agreement as a preference and finishes with RESULT_OK,
 * while the back button goes back and sets RESULT_CANCELED.
 */
package com.garmin.android.apps.autolynk.legal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.Utils;
import com.garmin.android.apps.autolynk.logging.LogHelper;

/**
 * Activity for legal agreement page
 */

public final class LegalActivity extends AppCompatActivity implements View.OnClickListener {

    private final String tag = LegalActivity.class.getSimpleName();
    public CheckBox mEULACheckBox;
    public RelativeLayout mEULAShowDetail, mPrivacyShowDetail;
    public ImageButton mBackButton;
    public Button mContinueButton;

    public final Button getContinueButton() {
        return mContinueButton;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logger.logDebug(tag, "onCreate");

        setContentView(R.layout.activity_legal);

        /* Assigns the widgets */
        mBackButton = findViewById(R.id.legal_back_btn);
        mEULACheckBox = findViewById(R.id.legal_eula_checkbox);
        mEULAShowDetail = findViewById(R.id.legal_eula_go_layout);
        mPrivacyShowDetail = findViewById(R.id.legal_privacy_go_layout);
        mContinueButton = findViewById(R.id.legal_continue_btn);

        /* Sets the listeners */
        mEULACheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // When the EULA checkbox is checked, enable the continue button.
            // When the EULA checkbox is unchecked, disable the continue button.
            mContinueButton.setEnabled(isChecked);
        });
        mBackButton.setOnClickListener(this);
        mEULAShowDetail.setOnClickListener(this);
        mPrivacyShowDetail.setOnClickListener(this);
        mContinueButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.logger.logDebug(tag, "onResume");
        // The checked-change listener set in onCreate reacts only to changes, so without this line
        // the button's starting enabled state would come from the layout instead of from the
        // checkbox.
        mContinueButton.setEnabled(mEULACheckBox.isChecked());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Finish the two detail activities that are launched by this activity.
        finishActivity(LegalDocument.EULA.ordinal());
        // Request codes are ordinals, EULA 0 and PRIVACY 1, matching the codes that onClick passes
        // to startActivityForResult.
        finishActivity(LegalDocument.PRIVACY.ordinal());
    }

    @Override
    public void onClick(final View view) {
        Intent intent;
        LegalDocument legalDocument;

        // Detail rows only choose the document and break to the shared launch code below. Back,
        // continue and unknown views return early, so intent and legalDocument are always assigned
        // when that launch code runs.
        switch (view.getId()) {
            case R.id.legal_eula_go_layout: {
                intent = new Intent(LegalActivity.this, LegalDetailActivity.class);
                // SINGLE_TOP reuses a detail activity that is already at the top of the task
                // instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                legalDocument = LegalDocument.EULA;
                break;
            }

            case R.id.legal_privacy_go_layout: {
                intent = new Intent(LegalActivity.this, LegalDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                legalDocument = LegalDocument.PRIVACY;
                break;
            }

            case R.id.legal_back_btn: {
                super.onBackPressed();
                setResult(RESULT_CANCELED);
                return;
            }

            case R.id.legal_continue_btn: {
                LogHelper.logger.logDebug(tag, "Continue");
                // Records the agreement under key_eula_agree as the string "true" before RESULT_OK
                // is reported and the screen closes.
                saveEulaAgreed();
                setResult(RESULT_OK);
                finish();
                return;
            }

            default: {
                return;
            }
        }

        // LegalDetailActivity compares this "type" extra with LegalDocument.EULA.name(). The
        // ordinal doubles as the request code, so PRIVACY launches with code 1, the same code
        // onDestroy finishes.
        intent.putExtra("type", legalDocument.name());
        startActivityForResult(intent, legalDocument.ordinal());
    }

    /**
     * Stores that the user agreed to the EULA.
     */
    private void saveEulaAgreed() {
        Utils.INSTANCE.setPreference(R.string.key_eula_agree, "true");
    }
}
