/*
 * Collects the app's private log files into a timestamped zip archive, then either copies the raw
 * logs to app-specific external storage or hands the archive to an email app. Both public methods
 * start with zipLogs, which resets exportDate. getFolderPath derives the archive name from that
 * same field, so sendEmail attaches the archive zipLogs just wrote. exportLogs requests the
 * storage permission when it is missing and returns at once, so it must be called again after the
 * grant. The result goes to the optional ResultCallback, or to a dialog when there is none.
 */
package app.log.export

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.logging.Logger
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Packs the application log files and either copies them into the external storage folder
 * or sends the archive by e-mail.
 * Depends on FileProvider declared in AndroidManifest.xml.
 */
class LogExporter(
    private val activity: Activity,
    private val appInfo: AppInfo,
    private val listener: ResultCallback? = null,
) {
    /**
     * Receives the number of files exportLogs copied, in place of the default dialog.
     */
    interface ResultCallback {
        /** Called after [LogExporter.exportLogs] moves files to the external storage. */
        fun onFilesMoved(numFiles: Int)
    }

    data class AppInfo(
        val name : String,
        val version : String,
    )

    private val tag = LogExporter::class.java.simpleName
    /**
     * Shared timestamp for the archive name and the email subject; it changes only in
     * resetExportDate.
     */
    private var exportDate = Date()

    private val extension = "zip"

    private fun checkStoragePermission(): Boolean {
        val permission = ContextCompat.checkSelfPermission(
            activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true
        }

        // The answer arrives later through the activity's permission callback; this call does not
        // wait for it.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
            0
        )

        return false
    }

    /**
     * numFiles does not affect the result.
     */
    private fun getFolderPath(kind: PathKind, numFiles: Int = 0): String {
        return when (kind) {
            PathKind.LogFolder -> activity.filesDir.absolutePath + "/logs"
            PathKind.ZipPath -> {
                // The pattern gives 14 digits (year, month, day, hour, minute, second), so the
                // result looks like "<filesDir>/logs/log_<14 digits>.zip".
                activity.filesDir.absolutePath + "/logs/log_" +
                        SimpleDateFormat("yyyyMMddHHmmss").format(exportDate) + ".${extension}"
            }
            PathKind.ExternalStorageFolder -> {
                // The !! throws if getExternalFilesDir returns null, for example when shared
                // storage is unavailable.
                activity.getExternalFilesDir(null)!!.absolutePath + "/logs"
            }
        }
    }

    /**
     * Becomes the email body, with blank lines left for the user's own note.
     */
    private fun buildDeviceInfo(): String {
        return "App name: ${appInfo.name}\n" +
                "App version: ${appInfo.version}\n" +
                "\n" +
                "Brand: ${Build.BRAND}\n" +
                "Model: ${Build.MODEL}\n" +
                "OS version: ${Build.VERSION.RELEASE}\n" +
                "\n" +
                "You can write some note here:\n" +
                "\n" +
                "\n" +
                "---\n" +
                "LogTool version: 1.0.0"
    }

    private fun buildSubject(): String {
        // Uses the same exportDate as the archive name, so the subject and the attachment show the
        // same time.
        return "${appInfo.name} Report " + SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(exportDate)
    }

    private fun showDoneDialog(numFiles: Int) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Done")
            .setMessage("${numFiles} file(s) moved.")
            .setCancelable(true)
            .show()
    }

    private fun resetExportDate() {
        exportDate = Date()
    }

    /**
     * Deleting earlier archives first leaves only one .zip in the folder, the one sendEmail
     * attaches.
     */
    private fun zipLogs() {
        // Always reset date first
        resetExportDate()

        // Remove old compressed file(s).
        val logFolder = File(getFolderPath(PathKind.LogFolder))
        val logFiles = logFolder.list()
        if (logFiles != null && !logFiles.isEmpty()) {
            for (fileName in logFiles) {
                val logFile = File(logFolder, fileName)
                var fileExt = logFile.path
                fileExt = fileExt.substring(fileExt.lastIndexOf("."))
                if (fileExt == ".${extension}") {
                    logFile.delete()
                }
            }
        }

        // Read after resetExportDate, so this path carries the new timestamp.
        val zipPath = getFolderPath(PathKind.ZipPath)

        // Pack log files into an archive.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipPath))).use { zout ->
            val list = File(getFolderPath(PathKind.LogFolder)).list()
            // Opening the stream has already created the archive file, so an early return here
            // leaves that file in place.
            if (list == null || list.isEmpty()) {
                // No files, bail out.
                return
            }

            for (fileName in list) {
                val logFile = File(getFolderPath(PathKind.LogFolder), fileName)
                var fileExt = logFile.path
                fileExt = fileExt.substring(fileExt.lastIndexOf("."))
                // Skips the archive being written, because it sits in the same folder and shows up
                // in the listing.
                if (fileExt == ".${extension}") {
                    // Skip compressed file(s).
                    continue
                } else if (!logFile.exists()) {
                    continue
                }

                // Pack file into the Zip
                FileInputStream(logFile.path).use { fin ->
                    BufferedInputStream(fin).use { origin ->
                        zout.putNextEntry(ZipEntry(logFile.path.substring(logFile.path.lastIndexOf("/"))))
                        // Each entry name is the part of the path from the last slash onward,
                        // slash included, e.g. "/app.log".
                        origin.copyTo(zout)
                    }
                }
            }
        }
    }

    /** Exports logs to external storage. */
    fun exportLogs() {
        // Without the permission, nothing is zipped or copied and neither the listener nor the
        // dialog is called.
        if (!checkStoragePermission()) {
            return
        }

        // Pack log files into an archive.
        var numMovedFiles = 0
        try {
            // The archive is rebuilt here, but the loop below copies only the non-.zip log files,
            // not the archive.
            zipLogs()
            val logFolder = File(getFolderPath(PathKind.LogFolder))
            val extFolder = File(getFolderPath(PathKind.ExternalStorageFolder))
            // mkdir creates only the final "logs" level; getExternalFilesDir already made its
            // parent.
            if (!extFolder.exists()) {
                val success: Boolean = extFolder.mkdir()
                Logger.forTag(tag).info("create new folder: ${success}")
            }

            // Copy source log files.
            val files = logFolder.list()
            if (files != null && !files.isEmpty()) {
                for (fileName in files) {
                    val zipFile = File(logFolder, fileName)
                    var fileExt = zipFile.path
                    fileExt = fileExt.substring(fileExt.lastIndexOf("."))
                    // Here zipFile names the source log file; .zip archives are skipped.
                    if (fileExt == ".${extension}") {
                        continue
                    }

                    // Copy file to external storage
                    val newFile = File(extFolder, fileName)
                    Logger.forTag(tag).info("copy: ${zipFile.path} -> ${newFile.path}")
                    // With overwrite set to true, files left from an earlier export are replaced.
                    zipFile.copyTo(newFile, true)
                    ++numMovedFiles
                }
            }
        } catch (e: IOException) {
            // After a failure the count covers only the files copied before it, and that partial
            // count is still reported below.
            Logger.forTag(tag).error("IOException: ${e}")
        }

        if (listener != null) {
            // Call the listener.
            listener.onFilesMoved(numMovedFiles)
        } else {
            showDoneDialog(numMovedFiles)
        }
    }

    /** Sends an email with the compressed log file(s) as an attachment. */
    fun sendEmail() {
        zipLogs()

        // This mailto intent serves only as the selector, so the chooser lists only apps that
        // handle email.
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.setData(Uri.parse("mailto:"))
        // ACTION_SEND is the intent that carries the subject, the body and the attachment.
        val intent = Intent(android.content.Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, buildSubject())
        intent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo())
        // The authority must match the FileProvider declared in the manifest, and the provider's
        // paths must include the logs folder.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
            activity,
            activity.packageName + ".fileprovider",
            File(getFolderPath(PathKind.ZipPath))
        ))
        intent.selector = emailIntent
        ContextCompat.startActivity(
            activity,
            Intent.createChooser(intent, "Pick an Email provider"),
            null
        )
    }

    /**
     * Chooses which location getFolderPath builds.
     */
    enum class PathKind {
        LogFolder,
        ZipPath,
        ExternalStorageFolder
    }
}
