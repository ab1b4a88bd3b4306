/*
 * Hosts a swipeable tutorial. onCreate reads the "showButton" intent extra into showStartButton,
 * then connects a ViewPager2 to the inner adapter, which builds one TutorialFragment per
 * TutorialPage constant. getShowStartButton returns that flag, and it reads false until onCreate
 * has run. The back arrow reports RESULT_CANCELED, while finishWithOk reports RESULT_OK.
 */
package com.garmin.android.apps.autolynk.tutorial;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.garmin.android.apps.autolynk.R;

public final class TutorialActivity extends AppCompatActivity {
    /**
     * False when the extra is absent; it is set once in onCreate and read through
     * getShowStartButton.
     */
    private boolean showStartButton;

    /**
     * A caller that started this for a result sees success.
     */
    public final void finishWithOk() {
        setResult(RESULT_OK);
        finish();
    }

    public final boolean getShowStartButton() {
        return this.showStartButton;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tutorial);
        this.showStartButton = getIntent().getBooleanExtra("showButton", false);
        ViewPager2 viewPager = findViewById(R.id.viewpager_tutorial_container);
        viewPager.setAdapter(new TutorialPagerAdapter());
        // Keeps one page on each side of the visible one alive, so the neighbouring page is
        // already built when the user swipes.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setUserInputEnabled(true);
        TextView titleView = findViewById(R.id.tutorial_title_textview);
        titleView.setText(getString(R.string.tutorial_title));
        ImageButton backButton = findViewById(R.id.tutorial_back_btn);
        backButton.setOnClickListener(view -> {
            onBackPressed();
            setResult(RESULT_CANCELED);
        });
        // The back button is hidden when the "showButton" extra is set
        backButton.setVisibility(this.showStartButton ? View.INVISIBLE : View.VISIBLE);
    }

    public final class TutorialPagerAdapter extends FragmentStateAdapter {
        public TutorialPagerAdapter() {
            // Binding to the activity ties the page fragments to the activity's fragment manager
            // and lifecycle.
            super(TutorialActivity.this);
        }

        @Override
        public int getItemCount() {
            // One page per enum constant, which gives positions 0 to 2.
            return TutorialPage.values().length;
        }

        @Override // androidx.viewpager2.adapter.FragmentStateAdapter
        public Fragment createFragment(int position) {
            // Positions without a matching page fall back to the first page
            TutorialPage tutorialPage = TutorialPage.Page_1;
            // Example: position 2 misses ordinals 0 and 1 and matches Page_3, while position 4
            // misses all three checks and ends on Page_1.
            if (position != tutorialPage.ordinal()) {
                tutorialPage = TutorialPage.Page_2;
                if (position != tutorialPage.ordinal()) {
                    tutorialPage = TutorialPage.Page_3;
                    if (position != tutorialPage.ordinal()) {
                        tutorialPage = TutorialPage.Page_1;
                    }
                }
            }
            return TutorialFragment.Companion.newInstance(tutorialPage);
        }
    }
}
