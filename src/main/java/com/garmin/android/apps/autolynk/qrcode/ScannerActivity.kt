/*
 * Scans QR codes with the camera and accepts one only if it decrypts to JSON whose "unit" field
 * matches a QrCodeFormat constant name. A match is saved as a preference and the activity ends
 * with RESULT_OK. onCreate checks camera permission first, and that check either starts the
 * reader, asks for permission, or shows a dialog leading to the app's settings. A denial is kept
 * in preferences so later launches go straight to that dialog, and waitingForSettings links the
 * trip to settings with a recheck in onResume. Each decoded frame goes through onQRCodeRead into
 * decryption and validation, and a failure shows one non-cancelable dialog at a time.
 */
package com.garmin.android.apps.autolynk.qrcode

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.garmin.android.apps.autolynk.R
import com.garmin.android.apps.autolynk.Utils
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

class ScannerActivity : AppCompatActivity(), QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Matched in onRequestPermissionsResult so that only this activity's camera request is
     * handled.
     */
    private val cameraPermissionRequestCode = 1

    /**
     * Assigned only in startReader, so code that can run before permission is granted must test
     * isInitialized, as the torch listener does.
     */
    private lateinit var readerView: QRCodeReaderView
    /**
     * Non-null while a scan-failed dialog is up, which guards against stacking dialogs; the OK
     * button clears it.
     */
    private var failDialogBuilder : AlertDialog.Builder? = null
    /**
     * Set when the settings screen is opened from the denial dialog, so onResume rechecks
     * permission exactly once on return.
     */
    private var waitingForSettings = false

    private fun checkCameraPermission() {

        // A granted permission wins even when a denial was stored earlier, for example after the
        // user enabled the camera in settings.
        when {
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> {
                startReader()
            }
            (Utils.getPreference(R.string.key_camera_permission_request) == getString(R.string.value_denied)) -> {
                showPermissionDeniedDialog()
            }
            else -> {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), cameraPermissionRequestCode)
            }
        }
    }
    /**
     * Returns the UTF-8 plaintext of a Base64 AES/CBC ciphertext, or null when Base64 decoding or
     * doFinal throws, since the catch covers every Exception.
     */
    private fun decryptPayload(payload: String): String? {

        val key = SecretKeySpec("PLACEHOLDER_KEY_".toByteArray(charset = Charsets.UTF_8), "AES")
        val iv = IvParameterSpec("PLACEHOLDER_KEY_".toByteArray(charset = Charsets.UTF_8))

        // With PKCS5 padding the decoded bytes must fill whole 16-byte blocks and end in valid
        // padding, or doFinal throws and the method returns null.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, iv)

        var decrypted: ByteArray?

        try {
            decrypted = cipher.doFinal(Base64.getDecoder().decode(payload))
        } catch (e: java.lang.Exception) {
            decrypted = null
        }

        if (decrypted == null) {
            return null
        }

        return String(decrypted, charset = Charsets.UTF_8)
    }

    /**
     * Sets this activity as the read listener and starts the camera with autofocus every 2000 ms;
     * it can run more than once, e.g. again after returning from settings.
     */
    private fun startReader() {

        readerView = findViewById(R.id.readerView)
        readerView.setOnQRCodeReadListener(this)
        readerView.setQRDecodingEnabled(true)
        readerView.setAutofocusInterval(2000L)
        readerView.startCamera()
        readerView.visibility = View.GONE
        readerView.visibility = View.VISIBLE
    }

    private fun showPermissionDeniedDialog() {

        val alertDialog = AlertDialog.Builder(this)
            .setMessage(getString(R.string.scan_qrcode_no_permission))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.scan_qrcode_no_permission_go),
                object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {

                        // Set before leaving so that onResume, on return, rechecks the permission.
                        waitingForSettings = true

                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts("package", application.packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }
                }
            ).create()

        // Dialog buttons exist only after show(), so getButton has to come after this call.
        alertDialog.show()

        // make wider
        val btn: Button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val params: LinearLayout.LayoutParams = btn.layoutParams as LinearLayout.LayoutParams
        params.width = LinearLayout.LayoutParams.MATCH_PARENT
        btn.layoutParams = params
    }

    /**
     * True only when the decrypted text parses as JSON with a "unit" string equal to a
     * QrCodeFormat constant's name, e.g. {"unit":"X"} passes only if a constant named X exists; a
     * missing "unit" throws JSONException and yields false, and a match is saved as a side effect.
     */
    private fun isValidHeadUnit(payload: String): Boolean {

        var decrypted = decryptPayload(payload) ?: return false

        try {
            val obj = JSONObject(decrypted)
            val strValue: String = obj.getString("unit")

            for (unitCode in QrCodeFormat.values()) {
                if (strValue == unitCode.name) {
                    saveHeadUnit(strValue)
                    return true
                }
            }
        } catch (e: JSONException) {
            // Nothing
        }
        return false
    }

    private fun saveHeadUnit(unitCode: String) {
        Utils.setPreference(R.string.key_head_unit, unitCode)
    }

    /**
     * The reader keeps decoding while the dialog is open, so without this early return every bad
     * frame would open another dialog.
     */
    private fun showScanFailedDialog() {

        if (failDialogBuilder != null) {
            return
        }

        failDialogBuilder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.scan_qrcode_fail_title))
            .setMessage(getString(R.string.scan_qrcode_fail_description))
            .setCancelable(false)
            .setPositiveButton(getString(android.R.string.ok),
                object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        failDialogBuilder = null
                    }
                }
             )
        failDialogBuilder!!.create().show()
    }

    /**
     * Only sets the result; the caller still has to call finish, as onQRCodeRead does.
     */
    private fun finishWithResult() {

        setResult(Activity.RESULT_OK)
    }

    // This is the QRCodeReaderView.OnQRCodeReadListener interface method
    override fun onQRCodeRead(text: String?, points: Array<out PointF>?) {

        // Runs for every decoded frame; on success the camera stops before finish so no more reads
        // arrive.
        if (!isValidHeadUnit(text!!)) {

            showScanFailedDialog()

        } else {

            readerView.stopCamera()
            finishWithResult()
            finish()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        // The reader may start here, or later from the permission callback or from onResume.
        checkCameraPermission()

        findViewById<ImageButton>(R.id.scan_back_btn).setOnClickListener {
            onBackPressed()
        }

        // Handle the torch checkbox
        val torchCheckbox = findViewById<CheckBox>(R.id.scan_torch)
        torchCheckbox.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The reader exists only once the camera may be used.
                if (::readerView.isInitialized) {
                    readerView.setTorchEnabled(torchCheckbox.isChecked)
                }
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        // Handles only a one-entry answer to this activity's request; an empty grantResults
        // changes nothing.
        if (requestCode == cameraPermissionRequestCode && grantResults.size == 1) {

            when(grantResults[0]) {
                PackageManager.PERMISSION_DENIED -> {
                    // Storing the denial makes later launches skip the system prompt and show the
                    // settings dialog directly.
                    Utils.setPreference(R.string.key_camera_permission_request, getString(R.string.value_denied))
                    showPermissionDeniedDialog()
                }
                PackageManager.PERMISSION_GRANTED -> {
                    startReader()
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()

        if (waitingForSettings) {

            // Check the permission again in case user changed it in settings!
            waitingForSettings = false

            // If still denied, the dialog appears again, and its button can set waitingForSettings
            // once more.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startReader()
            } else {
                showPermissionDeniedDialog()
            }
        }
    }
}
