package com.garmin.android.apps.autolynk.page;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.Utils;
import com.garmin.android.apps.autolynk.logging.LogHelper;
import com.garmin.android.apps.autolynk.qrcode.QrCodeFormat;
import com.garmin.android.apps.autolynk.service.GarminUsbLinkCoreService;
import com.garmin.android.apps.autolynk.model.ServiceState;

import java.util.Objects;

/**
 * Projection page. Its layout and its disconnect target depend on the head unit name matching a
 * QrCodeFormat constant name.
 */
public final class PageProjection extends BasePage {

    // region Fields
    private static final String TAG = PageProjection.class.getSimpleName();
    // spotify uri
    private static final String spotifyUri = "spotify:";
    // youtube url
    private static final String youtubeUrl = "https://youtube.com";
    // homepage url
    private static final String homepageUrl = "https://www.vendor.example";

    // market url prefix
    private static final String marketUrlPrefix = "market://details?id=";

    // play store package name
    private static final String playStorePackage = "com.android.vending";
    // spotify package name
    private static final String spotifyPackage = "com.spotify.music";
    // youtube package name
    private static final String youtubePackage = "com.google.android.youtube";
    // chrome package name
    private static final String chromePackage = "com.android.chrome";
    // map package name
    private static final String mapsPackage = "com.google.android.apps.maps";
    // endregion

    public PageProjection(PageManager pageManager) {
        super(pageManager);
    }

    //region Override BasePage Methods
    /**
     * page create
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.logger.logDebug(TAG, "PageProjection::create");

        PageManager manager = getPageManager();
        String headUnitName = manager != null ? manager.getHeadUnitName() : null;

        // A null or unmatched head unit name inflates neither layout, but setupViews still runs.
        if (Objects.equals(headUnitName, QrCodeFormat.TXTW22.name())) {
            // In landing mode
            showLandingLayout();
        } else if (Objects.equals(headUnitName, QrCodeFormat.LIIN22.name())) {
            // In shortcut mode
            showShortcutLayout();
        }
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.logger.logDebug(TAG, "PageProjection::destroy");
    }

    @Override
    public void onError(int errType) {
        super.onError(errType);
        // Projection is stopped before navigating, so the next page never opens while capture is
        // still running.
        stopProjection();
        // Switch to connection prepare page
        navigateTo(PageManager.PageType.PAGE_CONNECTION_PREPARE);
    }

    /**
     * Callback of base class when the USB/BT connection is lost
     */
    @Override
    public void onUsbBtDisconnected() {
        super.onUsbBtDisconnected();
        // stop projection
        stopProjection();

        PageManager manager = getPageManager();
        String headUnitName = manager != null ? manager.getHeadUnitName() : null;

        PageManager.PageType pageType;

        // TXTW22 goes to the failure page and LIIN22 goes back to connection prepare. Any other or
        // null name leaves this page showing after projection has already stopped.
        if (Objects.equals(headUnitName, QrCodeFormat.TXTW22.name())) {
            pageType = PageManager.PageType.PAGE_CONNECTION_FAIL;
        } else if (Objects.equals(headUnitName, QrCodeFormat.LIIN22.name())) {
            pageType = PageManager.PageType.PAGE_CONNECTION_PREPARE;
        } else {
            return;
        }

        navigateTo(pageType);
    }
    //endregion

    //region private

    private void showLandingLayout() {
        // Does nothing once the landing activity is gone. Otherwise the whole content view is
        // replaced, so views found before this call are no longer on screen.
        Activity activityRef = getLandingActivity();
        if (activityRef != null) {
            // inflate the landing layout
            activityRef.setContentView(R.layout.activity_landing);

            // find animation view and hide it
            View lottieAnimationView = activityRef.findViewById(R.id.landing_animation_view);
            lottieAnimationView.setVisibility(View.INVISIBLE);

            // find landing imageview and set the landing image
            ImageView imageView = activityRef.findViewById(R.id.landing_imageview);
            imageView.setImageDrawable(Utils.INSTANCE.getDrawableResource(R.drawable.garmin_2autolynk_image_illustration_landingpage));
            imageView.setVisibility(View.VISIBLE);

            // find projection description textview and show projection description
            TextView textView = activityRef.findViewById(R.id.landing_textview);
            textView.setText(getString(R.string.landing_stop_projection_description));

            // find start button and show it as stop button
            Button button = activityRef.findViewById(R.id.landing_start_btn);
            button.setText(getString(R.string.app_stop));
            // The start button is reused as a stop button. With no page manager, projection still
            // stops but the page stays.
            button.setOnClickListener(arg -> {
                // stop projection
                stopProjection();
                // switch to connection established page
                PageManager pageManager = getPageManager();
                if (pageManager != null) {
                    pageManager.openPage(PageManager.PageType.PAGE_CONNECTION_ESTABLISHED);
                }
            });
        }
    }

    private void showShortcutLayout() {
        // show shortcut layout
        Activity activityRef = getLandingActivity();
        if (activityRef != null) {

            // inflate the shortcut layout
            activityRef.setContentView(R.layout.page_projection_shortcut);

            // find music entry view
            activityRef.findViewById(R.id.landing_shortcut_music_layout).setOnClickListener(v -> {
                // Each shortcut targets a single package. If starting it throws, for example
                // because the app is not installed, the store page for that package opens instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(spotifyUri));
                // package name of the single app
                intent.setPackage(spotifyPackage);
                try {
                    activityRef.startActivity(intent);
                } catch (Exception e) {
                    openMarketDetails(spotifyPackage);
                }
            });

            // find video entry view
            activityRef.findViewById(R.id.landing_shortcut_video_layout).setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl));
                // package name of the single app
                intent.setPackage(youtubePackage);
                try {
                    activityRef.startActivity(intent);
                } catch (Exception e) {
                    openMarketDetails(youtubePackage);
                }
            });

            // find browser entry view
            activityRef.findViewById(R.id.landing_shortcut_browser_layout).setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(homepageUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // package name of the single app
                intent.setPackage(chromePackage);
                try {
                    activityRef.startActivity(intent);
                } catch (Exception e) {
                    openMarketDetails(chromePackage);
                }
            });

            // find map entry view
            activityRef.findViewById(R.id.landing_shortcut_map_layout).setOnClickListener(v -> {
                // This intent has no data URI and resolves only by its package; failing to resolve
                // falls back to the store page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // package name of the single app
                intent.setPackage(mapsPackage);
                try {
                    activityRef.startActivity(intent);
                } catch (Exception e) {
                    openMarketDetails(mapsPackage);
                }
            });

            // find stop button
            View stopButton = activityRef.findViewById(R.id.landing_stop_btn);
            // Same stop-then-leave sequence as the landing layout's button.
            stopButton.setOnClickListener(arg -> {
                // stop projection
                stopProjection();
                // switch to connection established page
                PageManager pageManager = getPageManager();
                if (pageManager != null) {
                    pageManager.openPage(PageManager.PageType.PAGE_CONNECTION_ESTABLISHED);
                }
            });
        }
    }

    // open app detail for market
    private void openMarketDetails(String appPackageName) {
        Activity context = getLandingActivity();
        if (context != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrlPrefix + appPackageName));
            // set package name of play store
            intent.setPackage(playStorePackage);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                LogHelper.logger.logDebug(TAG, e.toString());
            }
        }
    }

    /**
     * Stops screen capture first, then sends the transport mode as the SetupNotComplete ordinal.
     * That value follows the declaration order of TransportMode, so reordering the enum changes
     * what is sent.
     */
    private void stopProjection() {
        LogHelper.logger.logDebug(TAG, "stopProjection");
        GarminUsbLinkCoreService core = getUsbLinkService();
        if (core != null) {
            core.stopCaptureScreen();
        }
        // The service is looked up again, so a null from either lookup skips only its own step.
        GarminUsbLinkCoreService core1 = getUsbLinkService();
        if (core1 != null) {
            core1.setTransportMode(ServiceState.SetupNotComplete.ordinal());
        }
    }
    //endregion
}
