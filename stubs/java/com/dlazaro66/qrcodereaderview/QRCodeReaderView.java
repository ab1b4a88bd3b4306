/*
 * Stand-in for com.dlazaro66.qrcodereaderview.QRCodeReaderView (the QRCodeReaderView library, which no
 * registry here serves): a SurfaceView that runs the back camera through android.hardware.Camera, decodes
 * its preview frames with zxing core while decoding is enabled and reports each code read to
 * OnQRCodeReadListener. Only the members the app calls.
 */
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private final QRCodeReader qrCodeReader = new QRCodeReader();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnQRCodeReadListener onQRCodeReadListener;
    private boolean qrDecodingEnabled = true;
    private long autofocusInterval = 5000L;
    private Camera camera;

    private final Runnable autofocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (camera == null) {
                return;
            }
            try {
                camera.autoFocus((success, focusedCamera) -> handler.postDelayed(autofocusRunnable, autofocusInterval));
            } catch (RuntimeException e) {
                // Preview not running: try again after the interval.
                handler.postDelayed(autofocusRunnable, autofocusInterval);
            }
        }
    };

    public QRCodeReaderView(Context context) {
        this(context, null);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener onQRCodeReadListener) {
        this.onQRCodeReadListener = onQRCodeReadListener;
    }

    public void setQRDecodingEnabled(boolean qrDecodingEnabled) {
        this.qrDecodingEnabled = qrDecodingEnabled;
    }

    public void setAutofocusInterval(long autofocusIntervalInMs) {
        this.autofocusInterval = autofocusIntervalInMs;
    }

    /** Opens the back camera and starts delivering preview frames. */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(this);
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
            showPreview(getHolder());
        }
    }

    /** Stops the preview and releases the camera. */
    public void stopCamera() {
        handler.removeCallbacks(autofocusRunnable);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void setTorchEnabled(boolean enabled) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    private void showPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            handler.postDelayed(autofocusRunnable, autofocusInterval);
        } catch (IOException | RuntimeException e) {
            // No preview on this surface; frames may still arrive.
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            showPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (!qrDecodingEnabled || onQRCodeReadListener == null || data == null) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            // In this stub, decoding runs synchronously in the preview callback, unlike the
            // library, which passes each frame to a background task.
            result = qrCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No readable code in this frame.
            return;
        } finally {
            qrCodeReader.reset();
        }
        ResultPoint[] resultPoints = result.getResultPoints();
        // The points keep preview-frame pixel coordinates here, while the library converts them to
        // this view's coordinates before it calls the listener.
        PointF[] points = new PointF[resultPoints.length];
        for (int i = 0; i < resultPoints.length; i++) {
            points[i] = new PointF(resultPoints[i].getX(), resultPoints[i].getY());
        }
        onQRCodeReadListener.onQRCodeRead(result.getText(), points);
    }
}
