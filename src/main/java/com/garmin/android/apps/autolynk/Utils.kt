/*
 * Singleton helpers that read from the application context: string and drawable resources, the
 * real display size and density, a version component and string preferences. The preferences file
 * is opened once, when the object is first used, with its name taken from a string resource.
 * Preference get and set take string resource IDs as keys.
 */
package com.garmin.android.apps.autolynk

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.garmin.android.apps.autolynk.logging.LogHelper

object Utils {
    private val tag = Utils::class.java.simpleName
    /**
     * Initialised with the object, so the application context must already exist the first time
     * Utils is touched.
     */
    private val preferences: SharedPreferences = loadPreferences()

    private fun getStringResource(resID: Int): String = AutoLynkApplication.getAppContext().getString(resID)

    private fun getRealScreenSize(): Point {
        val manager = AutoLynkApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay
        val size = Point()
        // getRealSize reports the full display, and each call queries it again, so width and
        // height follow the current rotation.
        display.getRealSize(size)
        LogHelper.logger.logDebug("AutoLynkApp", "${size.x}, ${size.y}")
        return size
    }

    private fun loadPreferences(): SharedPreferences =
        AutoLynkApplication.getAppContext().getSharedPreferences(getStringResource(R.string.key_shared_preferences_name), Context.MODE_PRIVATE)

    fun getBuildTier(): Int = 1

    fun getVersionMinor(): Int {
        val version: Int = 1040000
        val tier: Int = getBuildTier() * 1000000

        // (1040000 − 1000000) / 100000 = 40000 / 100000, which is 0 under integer division.
        return ((version - tier) / 100000)
    }

    fun getDensityDpi(): Int {
        val displayMetrics: DisplayMetrics = AutoLynkApplication.getAppContext().resources.displayMetrics
        return displayMetrics.densityDpi
    }

    fun getScreenHeight(): Int = getRealScreenSize().y

    fun getScreenWidth(): Int = getRealScreenSize().x

    fun getDrawableResource(id: Int): Drawable? = ContextCompat.getDrawable(AutoLynkApplication.getAppContext(), id)

    fun getPreference(keyResId: Int): String? {
        // Returns null when the key has never been stored.
        return preferences.getString(getStringResource(keyResId), null)
    }

    fun setPreference(keyResId: Int, value: String) {
        // apply writes to disk asynchronously and does not report failure.
        preferences.edit().putString(getStringResource(keyResId), value).apply()
    }
}
