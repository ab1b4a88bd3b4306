/*
 * Gates app logging on a debug flag read once from the default shared preferences when the class
 * loads, defaulting to the debug-mode log-save setting; callers share one logger whose debug
 * messages reach AppLog only while that flag is set.
 */
package com.garmin.android.apps.autolynk.logging;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.garmin.android.apps.autolynk.AutoLynkApplication;
import com.garmin.android.apps.autolynk.debugmode.DebugModeFragment;

import app.log.export.AppLog;

/**
 * Helper class that manages debug log output. 
 *
 */
public final class LogHelper {

	private static final SharedPreferences preferences;
	private static final boolean debugEnabled;

	static {
		preferences = PreferenceManager.getDefaultSharedPreferences( AutoLynkApplication.Companion.getAppContext() );
		// The flag is final and set in the static initializer, so a changed preference takes
		// effect only when the class is loaded again in a new process.
		debugEnabled = preferences.getBoolean( DebugModeFragment.Companion.getLogSaveKeyValue(), 
				DebugModeFragment.Companion.isLogSaveEnabled() );
	}
	
	public final static class Logger {

		private Logger() {
		}

		public void logDebug( String tag, String message ) {
			if( debugEnabled ) {
				AppLog.write( tag, message );
			}
		}
		
		public void logDisabled( String message ) {
			// do nothing 
		}
		
		public void logAlways( String tag, String message ) {
			AppLog.write( tag, message );
		}
	}
	
	
	public final static Logger logger = new Logger();
	
	public static boolean isDebugEnabled() {
		return debugEnabled;
	}
	
}
