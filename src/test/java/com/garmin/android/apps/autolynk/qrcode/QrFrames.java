/*
 * Test helpers that turn a JSON string into what ScannerActivity's camera would see and hand it to
 * the camera. encrypted produces the QR text, frame draws that text as a QR code into an NV21
 * preview buffer, and showToCamera passes the buffer to the reader view's camera. clearStored
 * resets the preferences Utils holds so each test starts with nothing stored.
 */
package com.garmin.android.apps.autolynk.qrcode;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.Camera;

import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Camera frames holding QR codes, made the way a head unit's code is: encrypted JSON. */
public final class QrFrames {
    private static final int WIDTH = 640; // ShadowCamera's default NV21 preview size
    private static final int HEIGHT = 480;

    /** The payload ScannerActivity decrypts: Base64 of AES/CBC/PKCS5Padding under its key and IV. */
    public static String encrypted(String json) throws Exception {
        byte[] key = "PLACEHOLDER_KEY_".getBytes(UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key bytes double as the IV, so both must have the length AES expects.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(UTF_8)));
    }

    /** An NV21 preview frame with a QR code of text on white. */
    public static byte[] frame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter size per
        // channel: for 640×480 that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        // 128 is the neutral chroma value, so the picture stays grey-scale; the luma bytes are
        // overwritten below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // The 400×400 code is centred: (640−400)/2 = 120 and (480−400)/2 = 40.
                int cx = x - 120, cy = y - 40;
                boolean dark = cx >= 0 && cy >= 0 && cx < 400 && cy < 400 && code.get(cx, cy);
                // Only the luma plane is written: dark modules are 0 and everything else,
                // including the border, is 255.
                nv21[y * WIDTH + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    /** Hands one preview frame to the camera the scanner's reader view opened. */
    public static void showToCamera(ScannerActivity scanner, byte[] frame) {
        // Reads the reader view's private camera field by reflection, so the scanner must already
        // have opened its camera.
        Camera camera = ReflectionHelpers.getField(scanner.findViewById(R.id.readerView), "camera");
        // invokePreviewCallback calls the camera's registered preview callback directly with this
        // buffer.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Utils keeps the preferences of the first test's application: empty them for a fresh start. */
    public static void clearStored() {
        // Utils's static preferences field is read by reflection; commit writes the clear
        // synchronously.
        SharedPreferences preferences = ReflectionHelpers.getStaticField(Utils.class, "preferences");
        preferences.edit().clear().commit();
    }
}
