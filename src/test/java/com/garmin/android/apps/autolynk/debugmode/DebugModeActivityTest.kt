/*
 * Robolectric tests of the debug mode screen. Each test builds DebugModeActivity, takes the
 * DebugModeFragment from debug_mode_container, clicks preference rows by their visible title and
 * checks the effects. The log-saving checkbox switches AppLog between writing files/logs/app.log
 * and writing to logcat, and it persists the choice. The move row copies every log file to the
 * external files folder only once storage permission is granted. The send row zips the logs and
 * starts a chooser for a mailto send with a content Uri to the archive.
 */
package com.garmin.android.apps.autolynk.debugmode

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import app.log.export.AppLog
import app.log.export.LogManager
import com.garmin.android.apps.autolynk.R
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DebugModeActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read builds the path again; this is the file AppLog fills while log saving
     * is on.
     */
    private val appLog get() = File(app.filesDir, "logs/app.log")
    private lateinit var activity: DebugModeActivity
    private lateinit var fragment: DebugModeFragment

    @Before
    fun open() {
        activity = Robolectric.buildActivity(DebugModeActivity::class.java).setup().get()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.debug_mode_container) as DebugModeFragment
    }

    /** Clicks the row the user sees with this title. */
    private fun clickRow(title: Int) {
        // Idling first lets the preference list lay out its rows, and idling afterwards runs
        // whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle()
        val list = fragment.listView
        // Only rows currently laid out as list children are searched, and first() throws when no
        // title matches.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(android.R.id.title)?.text == app.getString(title) }
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun logSavingSwitchesTheBackendAndStoresTheChoice() {
        val box = fragment.findPreference<CheckBoxPreference>(app.getString(R.string.pref_enable_log_save_key))!!
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Saving starts on with the file backend, so the first click turns it off.
        assertTrue(box.isChecked)
        assertEquals(LogManager.Implementation.GLogger, LogManager.getImplementation())

        clickRow(R.string.pref_enable_log_save_title)
        assertFalse(box.isChecked)
        // The default true in this read means the assertion can pass only if false was actually
        // stored.
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_enable_log_save_key), true))
        assertFalse(DebugModeFragment.isLogSaveEnabled())
        AppLog.write("Switch", "to logcat")
        // With saving off the line reaches logcat at INFO level, where ShadowLog keeps it under
        // its tag.
        assertTrue(ShadowLog.getLogsForTag("Switch").any { it.msg == "to logcat" && it.type == Log.INFO })
        assertFalse(appLog.readText().contains("to logcat"))

        clickRow(R.string.pref_enable_log_save_title)
        assertTrue(box.isChecked)
        // The default false means only a stored true passes, not a fallback value.
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_enable_log_save_key), false))
        assertTrue(DebugModeFragment.isLogSaveEnabled())
        AppLog.write("Switch", "to file")
        assertTrue(appLog.readText().contains("Switch - to file"))
    }

    @Test
    fun moveLogsCopiesTheLogFilesToExternalStorageAndReportsTheCount() {
        // Granted before the click, so the move runs at once; without the grant the click only
        // requests the permission, as the next test shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppLog.write("Move", "line to move")
        // A second file written straight into files/logs shows the move takes every file there,
        // not just app.log. Two files give the message "2 file(s) moved.".
        File(app.filesDir, "logs/net.log").writeText("net line")

        clickRow(R.string.pref_move_log_title)

        val ext = File(app.getExternalFilesDir(null), "logs")
        assertEquals(setOf("app.log", "net.log"), ext.list()!!.toSet())
        assertTrue(File(ext, "app.log").readText().contains("line to move"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("2 file(s) moved.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun moveLogsWithoutStoragePermissionOnlyAsksForIt() {
        clickRow(R.string.pref_move_log_title)

        // Without the grant the click requests WRITE_EXTERNAL_STORAGE alone: no external logs
        // folder appears and no dialog is shown.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        assertFalse(File(app.getExternalFilesDir(null), "logs").exists())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun sendLogsWritesTheArchiveAndOffersItToAnEmailApp() {
        AppLog.write("Send", "line to send")

        clickRow(R.string.pref_send_log_title)

        // single() fails unless the send left exactly one .zip in files/logs.
        val archive = File(app.filesDir, "logs").listFiles()!!.single { it.name.endsWith(".zip") }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The mailto: selector limits the chooser to apps that handle email, while the outer SEND
        // carries the attachment.
        assertEquals(Uri.parse("mailto:"), send.selector!!.data)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The last path segment is the archive's own file name, under the provider's "logs" path.
        assertEquals("content://com.garmin.android.apps.autolynk.fileprovider/logs/${archive.name}", uri.toString())
        assertEquals("application/zip", app.contentResolver.getType(uri))
        // The provider resolves the attachment to the archive (name and size of the file).
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(archive.name, it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(archive.length(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        // The first zip entry is app.log, named with a leading slash, and its bytes contain the
        // line written before the click.
        ZipInputStream(archive.inputStream()).use { zip ->
            assertEquals("/app.log", zip.nextEntry!!.name)
            assertTrue(zip.readBytes().decodeToString().contains("line to send"))
        }
    }
}
