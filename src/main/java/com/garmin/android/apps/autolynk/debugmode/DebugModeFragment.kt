/*
 * Shows the debug settings screen from XML and lets the user toggle log saving and export or send
 * logs. Changing the checkbox switches the LogManager implementation and stores the flag in the
 * default shared preferences. isLogSaveEnabled reads that flag back, falling back to a default
 * taken from resources. All preference keys are resolved from string resources once, when the
 * companion is initialised.
 */
package com.garmin.android.apps.autolynk.debugmode

import android.app.Activity
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.log.export.LogExporter
import app.log.export.LogManager
import com.garmin.android.apps.autolynk.AutoLynkApplication
import com.garmin.android.apps.autolynk.R

class DebugModeFragment : PreferenceFragmentCompat() {
    private val appName: String = "AutoLynk"
    private var logExporter: LogExporter? = null

    companion object {
        /**
         * These keys are read when the companion is initialised, which needs the application
         * context to be available first.
         */
        private val logSaveKey = getStringResource(R.string.pref_enable_log_save_key)
        /**
         * toBoolean yields true only for the text "true", ignoring case; any other resource value
         * gives false.
         */
        private val logSaveDefault: Boolean = getStringResource(R.string.pref_enable_log_save_default).toBoolean()
        fun isLogSaveEnabled(): Boolean =
            PreferenceManager.getDefaultSharedPreferences(AutoLynkApplication.getAppContext()).getBoolean(logSaveKey, logSaveDefault)
        fun getLogSaveKeyValue(): String = logSaveKey
        private val moveLogKey = getStringResource(R.string.pref_move_log_key)
        private val sendLogKey = getStringResource(R.string.pref_send_log_key)
        fun getStringResource(resID: Int): String = AutoLynkApplication.getAppContext().getString(resID)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.debug_mode_preferences, rootKey)
        // The cast throws if the fragment is not attached to an activity.
        val context = activity as Activity
        // Created before the click listeners below, which use logExporter!! and depend on it being
        // set.
        logExporter = LogExporter(context, LogExporter.AppInfo(appName, "1.0.4"))

        // The safe call skips the listener if the checkbox is missing, while the two click
        // preferences below throw through !! instead.
        findPreference<CheckBoxPreference>(logSaveKey)?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val enabled = newValue as Boolean
                // Checked selects GLogger; unchecked selects AndroidLog.
                LogManager.setImplementation(if (enabled) LogManager.Implementation.GLogger else LogManager.Implementation.AndroidLog)
                saveLogSaveEnabled(getLogSaveKeyValue(), enabled)
                // Returning true accepts the change, so the checkbox shows the new state.
                true
            }

        findPreference<Preference>(moveLogKey)!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                logExporter!!.exportLogs()
                true
            }

        findPreference<Preference>(sendLogKey)!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                logExporter!!.sendEmail()
                true
            }
    }

    /**
     * Writes to the same default shared preferences that isLogSaveEnabled reads.
     */
    private fun saveLogSaveEnabled(key: String, enabled: Boolean) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(AutoLynkApplication.getAppContext()).edit()
        sharedPref.putBoolean(key, enabled)
        sharedPref.apply()
    }
}
