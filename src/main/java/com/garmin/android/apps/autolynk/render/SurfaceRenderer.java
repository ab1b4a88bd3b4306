/*
 * Copies frames from a virtual display to a video encoder at a steady pace. Each frame passes
 * through a Bitmap: the newest image from the ImageReader is copied into it, then it is drawn onto
 * the encoder's input surface, and the same Bitmap is drawn again when no new image has arrived.
 * One lock guards the reader and the Bitmap, so release() on another thread waits for a frame in
 * progress and wakes the loop out of its wait. runRenderLoop blocks the thread that calls it until
 * release().
 */
package com.garmin.android.apps.autolynk.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Sits between the virtual display and the encoder: the display draws into {@link #getSurface()},
 * and the render loop copies the latest frame onto the encoder's input surface once per frame
 * interval, then runs the frame callback.
 */
public final class SurfaceRenderer {

    private final Surface encoderSurface;
    private final int width;
    private final int height;
    private final long frameIntervalMs;
    private final ImageReader imageReader;
    private final Object lock = new Object();
    /**
     * Volatile so that the loop sees release() between frames without taking the lock.
     */
    private volatile boolean released;
    private Runnable frameCallback;
    private Bitmap frame;

    public SurfaceRenderer(Surface encoderSurface, int width, int height, int frameRate) {
        this.encoderSurface = encoderSurface;
        this.width = width;
        this.height = height;
        // Whole milliseconds: 30 fps gives 33 ms (about 30.3 frames a second) and 60 fps gives 16
        // ms; a frameRate of 0 throws ArithmeticException.
        this.frameIntervalMs = 1000L / frameRate;
        // Two buffers: one the display draws into while the loop reads the other.
        this.imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
    }

    /** The surface the virtual display renders into. */
    public Surface getSurface() {
        return imageReader.getSurface();
    }

    public void setFrameCallback(Runnable frameCallback) {
        this.frameCallback = frameCallback;
    }

    /**
     * Copies frames to the encoder surface at the frame rate and runs the frame callback after
     * each one. Returns once {@link #release()} has been called.
     */
    public void runRenderLoop() {
        while (!released) {
            long start = SystemClock.uptimeMillis();
            synchronized (lock) {
                // Checked again under the lock, because release() may have closed the reader after
                // the loop's own test.
                if (released) {
                    break;
                }
                renderFrame();
            }
            // Read once, so the test and the call see the same callback; it runs outside the lock.
            Runnable callback = frameCallback;
            if (callback != null) {
                callback.run();
            }
            // Waits out the rest of the interval: with 33 ms per frame and 10 ms spent, it waits
            // 23 ms; a frame that overran starts the next one at once. Waiting on the lock lets
            // release() end the wait early.
            long wait = frameIntervalMs - (SystemClock.uptimeMillis() - start);
            if (wait > 0) {
                synchronized (lock) {
                    if (!released) {
                        try {
                            lock.wait(wait);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag for the caller and leaves the loop; the
                            // renderer itself stays unreleased.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
        }
    }

    private void renderFrame() {
        // Returns the newest image and drops older ones, or null when nothing new has arrived
        // since the last frame.
        Image image = imageReader.acquireLatestImage();
        if (image != null) {
            try {
                Image.Plane plane = image.getPlanes()[0];
                int pixelStride = plane.getPixelStride();
                // Rows may be padded, so the bitmap is as wide as a padded row.
                int rowWidth = plane.getRowStride() / pixelStride;
                // Example: a 1080-pixel row padded to a 4352-byte stride, at 4 bytes a pixel,
                // gives 1088; the Bitmap is rebuilt only when this width changes.
                if (frame == null || frame.getWidth() != rowWidth) {
                    frame = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
                }
                ByteBuffer pixels = plane.getBuffer();
                pixels.rewind();
                frame.copyPixelsFromBuffer(pixels);
            } finally {
                // Closing hands the buffer back; with only two buffers, an image left open would
                // soon stop the reader from delivering more.
                image.close();
            }
        }
        // The last frame is drawn again when the display has not changed, so the encoder keeps
        // receiving frames at the frame rate.
        if (frame != null) {
            Canvas canvas = encoderSurface.lockHardwareCanvas();
            try {
                // Using the same rectangle as source and destination crops off the padding columns
                // past width.
                Rect area = new Rect(0, 0, width, height);
                canvas.drawBitmap(frame, area, area, null);
            } finally {
                encoderSurface.unlockCanvasAndPost(canvas);
            }
        }
    }

    /** Ends the render loop and frees the display surface. Later calls do nothing. */
    public void release() {
        // Shares the loop's lock, so the reader is closed and the Bitmap recycled only between
        // frame copies; the encoder surface stays with its owner.
        synchronized (lock) {
            if (released) {
                return;
            }
            released = true;
            lock.notifyAll();
            imageReader.close();
            if (frame != null) {
                frame.recycle();
                frame = null;
            }
        }
    }
}
