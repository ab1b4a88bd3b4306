/*
 * Drives the landing screen's first-run flow: onCreate sets the landing layout, binds its views
 * and shows the animated start content. The button's action is chosen by the text on screen, which
 * serves as the screen state: the start text opens the legal screen and either scan text opens the
 * scanner. Results return through onActivityResult, which moves on to the scan prompt, the
 * tutorial or, after the tutorial, either the connection-prepare page or the start content again.
 */
package com.garmin.android.apps.autolynk.page;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.garmin.android.apps.autolynk.LandingActivity;
import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.Utils;
import com.garmin.android.apps.autolynk.legal.LegalActivity;
import com.garmin.android.apps.autolynk.logging.LogHelper;
import com.garmin.android.apps.autolynk.qrcode.ScannerActivity;
import com.garmin.android.apps.autolynk.service.GarminUsbLinkCoreService;
import com.garmin.android.apps.autolynk.tutorial.TutorialActivity;

public final class PageMain extends BasePage {
    private static final String tag = PageMain.class.getSimpleName();

    /**
     * Bound only in onCreate when a landing activity exists; the display, animation and click
     * methods all read these views.
     */
    private LottieAnimationView mLandingAnimationView;
    private ImageView mLandingImageView;
    private TextView mLandingTextView;
    private Button mLandingStartButton;

    public PageMain( PageManager pageManager ) {
        super( pageManager );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.logger.logDebug( tag, "PageMain::create" );

        // The layout is set before the lookups because findViewById searches the content just set.
        LandingActivity landingActivity = getLandingActivity();
        if( landingActivity != null ) {
            /* Initialize the views */
            landingActivity.setContentView( R.layout.activity_landing );
            mLandingImageView = ( ImageView )landingActivity.findViewById( R.id.landing_imageview );
            mLandingAnimationView = ( LottieAnimationView )landingActivity.findViewById( R.id.landing_animation_view );
            mLandingTextView = ( TextView )landingActivity.findViewById( R.id.landing_textview );
            mLandingStartButton = ( Button )landingActivity.findViewById( R.id.landing_start_btn );
            mLandingStartButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    handleLandingAction();
                }
            } );
            /* Display Start Landing Page first. */
            showStartLanding();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.logger.logDebug( tag, "PageMain::destroy" );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // A legal result other than OK is ignored, leaving the start content shown so the button
        // opens the legal screen again.
        if( requestCode == LandingActivity.RequestCode.REQUEST_CODE_LEGAL.ordinal() && resultCode == Activity.RESULT_OK ) {
            LogHelper.logger.logDebug( tag, "Legal finish" );
            showScanPrompt();
        } else if( requestCode == LandingActivity.RequestCode.REQUEST_CODE_SCAN_CODE.ordinal() ) {
            switch( resultCode ) {
            case Activity.RESULT_OK:
                LogHelper.logger.logDebug( tag, "Scan success!!" );
                // Clears the transport flag that showScanPrompt may have set before moving on to
                // the tutorial.
                GarminUsbLinkCoreService usbLinkService = getUsbLinkService();
                if( usbLinkService != null ) {
                    usbLinkService.setTransportFlag( false );
                }
                launchTutorial();
                break;
            case Activity.RESULT_CANCELED:
                LogHelper.logger.logDebug( tag, "Scan fail!!" );
                showScanPrompt();
                break;
            // Any other scan result code leaves the screen unchanged.
            default:
            }
        } else if( requestCode == LandingActivity.RequestCode.REQUEST_CODE_TUTORIAL.ordinal() ) {
            LogHelper.logger.logDebug( tag, "Tutorial finish" );
            /* Display the proper landing page according to current state */
            resumeOrStart();
        }
    }

    /**
     * With no page manager both checks count as false, so the start content is shown; only when
     * the EULA is accepted and a head unit is present does it open the connection-prepare page.
     */
    private void resumeOrStart() {
        /* Display the proper landing page according to current status. */

        PageManager pageManager = getPageManager();
        boolean eulaAccepted = pageManager != null ? pageManager.isEulaAccepted() : false;
        boolean hasHeadUnit = pageManager != null ? pageManager.hasHeadUnit() : false;

        if( eulaAccepted && hasHeadUnit ) {
            navigateTo( PageManager.PageType.PAGE_CONNECTION_PREPARE );
        } else {
            showStartLanding();
        }
    }

    /*---------------------------------------------------------------
     * Display Landing Page.
     *---------------------------------------------------------------*/

    private void showStartLanding() {
        // Shows the start text and get-start button over the looping "landing.json" Lottie
        // animation, whose images load from the "images_landing" assets folder.
        showAnimatedLanding( R.string.landing_start_description, R.string.app_get_start, "landing.json", "images_landing" );
        // Runs on the calling thread right after the content is handed to runOnUiThread, which has
        // already applied it when that thread is the UI thread.
        playIntroAnimation();
    }

    /**
     * Display the static content.
     */
    private void showStaticContent( final int textRes, final Integer buttonRes, final int imageRes ) {
        // getString unboxes buttonRes, so it must not be null. All view changes run on the UI
        // thread, and runOnUiThread runs them at once when already on it.
        Activity activity = getLandingActivity();
        if( activity != null ) {
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    mLandingTextView.setText( getString( textRes ) );
                    mLandingStartButton.setVisibility( View.VISIBLE );
                    mLandingStartButton.setText( getString( buttonRes ) );
                    mLandingImageView.setImageDrawable( Utils.INSTANCE.getDrawableResource( imageRes ) );
                    mLandingImageView.setVisibility( View.VISIBLE );
                    // Only the static image stays visible; showAnimatedLanding swaps the two views
                    // back.
                    mLandingAnimationView.setVisibility( View.INVISIBLE );
                }
            } );
        }
    }

    /**
     * Display the dynamic content with Lottie animation.
     */
    private void showAnimatedLanding( final int textRes, final Integer buttonRes, final String lottie, final String folder ) {
        Activity activity = getLandingActivity();
        if( activity != null ) {
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    mLandingTextView.setText( getString( textRes ) );
                    mLandingStartButton.setVisibility( View.VISIBLE );
                    mLandingStartButton.setText( getString( buttonRes ) );
                    mLandingImageView.setVisibility( View.INVISIBLE );
                    mLandingAnimationView.setVisibility( View.VISIBLE );
                    mLandingAnimationView.setAnimation( lottie );
                    mLandingAnimationView.setImageAssetsFolder( folder );
                    // Repeats without end, so the animation keeps looping while the start content
                    // is shown.
                    mLandingAnimationView.setRepeatCount( LottieDrawable.INFINITE );
                    mLandingAnimationView.playAnimation();
                }
            } );
        }
    }

    /**
     * Display scan prompt
     */
    private void showScanPrompt() {
        // The text set here is what handleLandingAction matches to start the scanner.
        showStaticContent( R.string.scan_qrcode_description, R.string.scan_qrcode_button, R.drawable.garmin_2autolynk_image_illustration_scanpage );
        PageManager pageManager = getPageManager();
        // The transport flag is set only once client info has been received; a missing manager or
        // service leaves it untouched.
        if( pageManager != null && pageManager.isClientInfoReceived() ) {
            GarminUsbLinkCoreService usbLinkService = getUsbLinkService();
            if( usbLinkService != null ) {
                usbLinkService.setTransportFlag( true );
            }
        }
    }

    /*---------------------------------------------------------------
     * Launch sub activities.
     *---------------------------------------------------------------*/

    /**
     * Start Barcode Scanner Activity and waiting for result.
     */
    private void launchScanner() {
        ComponentActivity activity = getLandingActivity();
        if( activity != null ) {
            Intent scanIntent = new Intent( activity, ScannerActivity.class );
            // No options bundle is passed; the scanner's result returns under the scan request
            // code.
            scanIntent.putExtra( "showButton", true );
            activity.startActivityForResult( scanIntent, LandingActivity.RequestCode.REQUEST_CODE_SCAN_CODE.ordinal(), null );
        }
    }

    /**
     * Start Tutorial Activity and waiting for result.
     */
    private void launchTutorial() {
        ComponentActivity activity = getLandingActivity();
        if( activity != null ) {
            Intent tutorialIntent = new Intent( activity, TutorialActivity.class );
            tutorialIntent.putExtra( "showButton", true );
            // Whatever result code the tutorial returns, onActivityResult goes on to
            // resumeOrStart.
            activity.startActivityForResult( tutorialIntent, LandingActivity.RequestCode.REQUEST_CODE_TUTORIAL.ordinal() );
        }
    }

    /*---------------------------------------------------------------
     * Animation.
     *---------------------------------------------------------------*/

    /**
     * Start the Intro animation.
     */
    private void playIntroAnimation() {
        /* Text move up animation */
        ObjectAnimator textMoveAnimator = ObjectAnimator.ofFloat( mLandingTextView, "translationY", -60 );
        // ofFloat with a single target animates from the view's current translation, so the first
        // run moves text and button from 0 to -60 pixels while fading in, and a later run from
        // resumeOrStart, already at -60, only replays the fade.
        ObjectAnimator textAlphaAnimator = ObjectAnimator.ofFloat( mLandingTextView, "alpha", 0, 1 );

        /* Button move up animation */
        ObjectAnimator buttonMoveAnimator = ObjectAnimator.ofFloat( mLandingStartButton, "translationY", -60 );
        ObjectAnimator buttonAlphaAnimator = ObjectAnimator.ofFloat( mLandingStartButton, "alpha", 0, 1 );

        /* All animation together */
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether( textMoveAnimator, textAlphaAnimator, buttonMoveAnimator, buttonAlphaAnimator );
        // All four animators share the 1600 ms duration and start together, so movement and fade
        // finish at the same moment.
        animatorSet.setDuration( 1600 );
        animatorSet.start();
    }

    /*---------------------------------------------------------------
     * Action.
     *---------------------------------------------------------------*/

    /**
     * Handle Landing button click.
     */
    private void handleLandingAction() {
        CharSequence currentScreenText = mLandingTextView.getText();

        // Comparing the shown text with string resources decides the action, so a new screen text
        // or two of these strings with equal text would change which branch runs; any other text
        // makes the click do nothing.
        if( currentScreenText.equals( getString( R.string.landing_start_description ) ) ) {
            final Activity landingActivity = getLandingActivity();
            if( null == landingActivity ) {
                return;
            }
            /* Start Legal Activity, waiting for result */
            Intent legalIntent = new Intent( landingActivity, LegalActivity.class );
            // SINGLE_TOP keeps a second legal screen from being stacked when one is already on
            // top.
            legalIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            landingActivity.startActivityForResult( legalIntent, LandingActivity.RequestCode.REQUEST_CODE_LEGAL.ordinal() );
        } else if( currentScreenText.equals( getString( R.string.scan_qrcode_description ) )
                || currentScreenText.equals( getString( R.string.scan_qrcode_fail_description ) ) ) {
            /* Ask user to scan. */
            launchScanner();
        }
    }
}
