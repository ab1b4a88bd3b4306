/*
 * Provides the shared behavior of pages driven by a page manager: empty lifecycle and connection
 * hooks for subclasses to override, guarded access to the manager, its landing activity and core
 * service, and resource lookups through the application context. setupViews wires the landing
 * activity's side sheet, whose menu button opens a blurred drawer and whose rows start other
 * activities for result before closing it. A touch listener on the version row uses one handler to
 * open debug mode after either ten quick taps or a five-second hold.
 */
package com.garmin.android.apps.autolynk.page;

import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garmin.android.apps.autolynk.AutoLynkApplication;
import com.garmin.android.apps.autolynk.LandingActivity;
import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.debugmode.DebugModeActivity;
import com.garmin.android.apps.autolynk.legal.LegalListActivity;
import com.garmin.android.apps.autolynk.logging.LogHelper;
import com.garmin.android.apps.autolynk.service.GarminUsbLinkCoreService;
import com.garmin.android.apps.autolynk.troubleshoot.TroubleShootingActivity;
import com.garmin.android.apps.autolynk.tutorial.TutorialActivity;

import jp.wasabeef.blurry.Blurry;

/**
 * Base class of all the concrete page class. 
 *
 */
public class BasePage {
	private static final String tag = BasePage.class.getSimpleName();
	/**
	 * May be null; every accessor below checks it and then does nothing or returns null.
	 */
	private PageManager pageManager;
	
	/**
	 * Number of presses needed within one 1500 ms tap window to open debug mode.
	 */
	private final int threshold = 10;
	/**
	 * Set only by setupViews when a landing activity exists; the click handlers and
	 * startActivityAndCloseSheet use both views, so setupViews must have run first.
	 */
	private DrawerLayout mDrawerLayout;
	private ImageView mBlurBackground;

	/**
	 * Built with the no-argument constructor, so it is tied to the looper of the thread that
	 * constructs the page; both debug-mode runnables are posted here.
	 */
	private Handler handler = new Handler();
	/**
	 * Presses counted since the current tap window began; reset to zero when the window ends.
	 */
	private int touchCount = 0;
	
	public BasePage( PageManager pageManager ) {
		this.pageManager = pageManager;
	}

	/**
	 * Lifecycle hook with no base behavior; subclasses override it, and the connection hooks below
	 * only log at debug level.
	 */
	public void onCreate() {
	}

	public void onPageVisible() {
	}
	
	public void onDestroy() {
	}

	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
	}
	
	public void onUsbBtConnected() {
		LogHelper.logger.logDebug( tag, "onGarminUsbLinkBtConnected" );
	}

	public void onUsbBtDisconnected() {
		LogHelper.logger.logDebug( tag, "onGarminUsbLinkBtDisconnected" );
	}
	
	public void onUsbClientVideoReady() {
		LogHelper.logger.logDebug( tag, "onGarminUsbLinkClientVideoReady" );
	}
	
	public void onError( int error ) {
		LogHelper.logger.logDebug( tag, "onError, error: " + error );
    }
	
	protected final void navigateTo( PageManager.PageType pageType ) {
		if( pageManager != null ) {
			pageManager.openPage( pageType );
		}
	}

	protected final LandingActivity getLandingActivity() {
		return pageManager != null
				? pageManager.getActivity()
				: null;
	}

	protected final PageManager getPageManager() {
        return pageManager;
    }
    
    protected final GarminUsbLinkCoreService getUsbLinkService() {
        if( pageManager != null ) {
            return pageManager.getCoreServiceInstance();
        }
        
        return null;
    }
    
    protected final int getColor( int resId ) {
        return ContextCompat.getColor( AutoLynkApplication.Companion.getAppContext(), resId );
    }
    
    protected final String getString( int resId ) {
    	return AutoLynkApplication.Companion.getAppContext().getString( resId );
    }
    
    /**
     * Finds the side-sheet views by ID in the landing activity's current content, so the
     * activity's layout must already be set; with no activity it does nothing.
     */
    protected final void setupViews() {
		LandingActivity activity = getLandingActivity();
		if( activity != null ) {
			mDrawerLayout = ( DrawerLayout )activity.findViewById( R.id.landing_drawwe_layer );
			mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
			mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
			mBlurBackground = (ImageView) activity.findViewById( R.id.landing_side_sheet_background );
			final ImageButton menuBtn = (ImageButton) activity.findViewById( R.id.landing_menu_btn );
			
			menuBtn.setVisibility( View.VISIBLE );
			menuBtn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// Locking open after opening keeps a swipe from closing the drawer; the blur
					// is captured from the drawer layout, sampled down by 2 and blurred at radius
					// 25, then drawn into the background image.
					mDrawerLayout.openDrawer( Gravity.LEFT );
					mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_OPEN );
					mBlurBackground.setVisibility( View.VISIBLE );
					Blurry.Composer composer = Blurry.with( AutoLynkApplication.Companion.getAppContext() );
					composer.radius( 25 );
					composer.sampling( 2 );
					composer.capture( mDrawerLayout ).into( mBlurBackground );
				}
			});
			
			final ImageButton closeBtn = ( ImageButton )activity.findViewById( R.id.side_sheet_close_button );
			closeBtn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// Hides the blur image again; startActivityAndCloseSheet ends with the same
					// two steps.
					mDrawerLayout.closeDrawers();
					mBlurBackground.setVisibility( View.INVISIBLE );
				}
			});
			
			final RelativeLayout tos_layout = (RelativeLayout) activity.findViewById( R.id.side_sheet_tos_layout );
			tos_layout.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					startActivityAndCloseSheet( LegalListActivity.class );					
				}
			});
			
			final RelativeLayout tutorial_layout = (RelativeLayout) activity.findViewById( R.id.side_sheet_tutorial_layout );
			tutorial_layout.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					startActivityAndCloseSheet( TutorialActivity.class );
				}
			});
			
			final RelativeLayout troubleshoot_layout = (RelativeLayout) activity.findViewById( R.id.side_sheet_troubleshoot_layout );
			troubleshoot_layout.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					startActivityAndCloseSheet( TroubleShootingActivity.class );
				}
			});
			
			final TextView versionTextView = (TextView) activity.findViewById(R.id.side_sheet_app_version_textview);
			String appVersion = getString( R.string.app_version );
			String appVersionSub = "1.0.4";
			// Keeps only the text before the first hyphen, so a value such as "abc-def" is shown
			// as "abc".
			if( appVersionSub.contains( "-" ) ) {
				appVersionSub = appVersionSub.substring(0, appVersionSub.indexOf( "-" ));
			}
			versionTextView.setText( appVersion + " " + appVersionSub );
			
			final RelativeLayout logSaveLayout = (RelativeLayout) activity.findViewById( R.id.side_sheet_app_version_layout );
			logSaveLayout.setOnTouchListener( touchListener );
		}
	}

	/**
	 * Each press schedules the long-press launch 5000 ms later, and the first press of a window
	 * schedules the window check 1500 ms later; release or cancel removes pending long-press
	 * launches, so only a five-second hold opens debug mode. Returning true consumes the press so
	 * the later release still reaches this listener.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch( View view, MotionEvent event ) {
			switch ( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				handler.postDelayed( longPressRunnable, 5000 );
				if ( touchCount == 0 ) {
					handler.postDelayed( tapWindowRunnable, 1500 );
				} 
				touchCount++;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(longPressRunnable);
				break;
			}
			return true;
		}
	};

	private final Runnable longPressRunnable = new Runnable() {
		public void run() {
			launchDebugMode();
		}
	};

	/**
	 * Ends the tap window: with threshold 10, ten presses within 1500 ms of the first open debug
	 * mode, while nine only reset the count, and the next press starts a new window.
	 */
	private final Runnable tapWindowRunnable = new Runnable() {
		public void run() {
			if ( touchCount >= threshold ) {
				launchDebugMode();
			} 
			touchCount = 0;
		}
	};

	private void launchDebugMode() {
		startActivityAndCloseSheet( DebugModeActivity.class );
	}
    
    /**
     * Starts the activity with SINGLE_TOP under the side-sheet request code so its result returns
     * to the landing activity, then closes the drawer and hides the blur; with no activity nothing
     * happens.
     */
    private void startActivityAndCloseSheet( Class<?> activityClass ) {
        final ComponentActivity activity = getLandingActivity();
        if( activity != null ) {
            Intent intent = new Intent( activity, activityClass );
            intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            activity.startActivityForResult( intent, LandingActivity.RequestCode.REQUEST_CODE_SIDE_SHEET.ordinal() );
            
            mDrawerLayout.closeDrawers();
            mBlurBackground.setVisibility( View.INVISIBLE );
        }
    }
    
}
