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

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

/**
 * Hosts the swipeable tutorial, one page per TutorialPage constant, and reports its result to the
 * caller.
 */
public final class TutorialActivity extends AppCompatActivity {
    private HashMap _$_findViewCache;
    private boolean showStartButton;

    public static final void invokeSuperOnBackPressed(TutorialActivity tutorialActivity) {
        tutorialActivity.onBackPressed();
    }

    /**
     * Caches lookups by id. A null result is stored too, but a later call sees null again and
     * looks the id up once more.
     */
    public View _$_findCachedViewById(int i2) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View findViewById = (View) this._$_findViewCache.get(Integer.valueOf(i2));
        if (findViewById == null) {
            findViewById = findViewById(i2);
            this._$_findViewCache.put(Integer.valueOf(i2), findViewById);
        }
        return findViewById;
    }

    /**
     * -1 is Activity.RESULT_OK, so a caller that started this for a result sees success.
     */
    public final void finishWithOk() {
        setResult(-1);
        finish();
    }

    public final boolean getShowStartButton() {
        return this.showStartButton;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tutorial);
        // Read before the views are set up. When the extra is absent it defaults to false, which
        // leaves the back button visible.
        this.showStartButton = getIntent().getBooleanExtra("showButton", false);
        ((ViewPager2) _$_findCachedViewById(R.id.viewpager_tutorial_container)).setAdapter(new TutorialPagerAdapter());
        ViewPager2 viewPager2 = (ViewPager2) _$_findCachedViewById(R.id.viewpager_tutorial_container);
        Intrinsics.checkNotNullExpressionValue(viewPager2, "viewpager_tutorial_container");
        // Keeps one page on each side of the current one built.
        viewPager2.setOffscreenPageLimit(1);
        ViewPager2 viewPager22 = (ViewPager2) _$_findCachedViewById(R.id.viewpager_tutorial_container);
        Intrinsics.checkNotNullExpressionValue(viewPager22, "viewpager_tutorial_container");
        viewPager22.setUserInputEnabled(true);
        View findViewById = findViewById(R.id.tutorial_title_textview);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById<TextView>(R….tutorial_title_textview)");
        ((TextView) findViewById).setText(getString(R.string.tutorial_title));
        ImageButton imageButton = (ImageButton) findViewById(R.id.tutorial_back_btn);
        // The result code 0 here is RESULT_CANCELED.
        imageButton.setOnClickListener(view -> {
            invokeSuperOnBackPressed(TutorialActivity.this);
            TutorialActivity.this.setResult(0);
        });
        Intrinsics.checkNotNullExpressionValue(imageButton, "backButton");
        // The back button is hidden when the "showButton" extra is set
        imageButton.setVisibility(this.showStartButton ? 4 : 0);
    }

    /**
     * The page count follows the TutorialPage enum. A new constant adds a page, but createFragment
     * must map its ordinal or that page shows Page_1.
     */
    public final class TutorialPagerAdapter extends FragmentStateAdapter {
        public TutorialPagerAdapter() {
            super(TutorialActivity.this);
        }

        @Override
        public int getItemCount() {
            return TutorialPage.values().length;
        }

        @Override // androidx.viewpager2.adapter.FragmentStateAdapter
        public Fragment createFragment(int position) {
            // Positions without a matching page fall back to the first page
            TutorialPage tutorialPage = TutorialPage.Page_1;
            // Positions match pages by enum ordinal: 0, 1 and 2.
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
