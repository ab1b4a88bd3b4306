/*
 * Encodes mirrored screen content as H.264 and passes each encoded frame to a FrameListener. run()
 * builds an AVC encoder, wraps its input surface in a SurfaceRenderer, points a MediaProjection
 * virtual display at the renderer's surface, and then blocks in the render loop. Each rendered
 * frame calls drainOutput, which takes at most one output buffer: a format change stores SPS and
 * PPS, and a data buffer is copied out, with key frames prefixed by SPS and PPS. stopCapture,
 * possibly on another thread, releases the display, projection and renderer, after which run stops
 * and frees the codec.
 */
package com.garmin.android.apps.autolynk.service;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.garmin.android.apps.autolynk.EncodeQuality;
import com.garmin.android.apps.autolynk.listener.FrameListener;
import com.garmin.android.apps.autolynk.logging.LogHelper;
import com.garmin.android.apps.autolynk.render.SurfaceRenderer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScreenCaptureH264Thread extends Thread {

    private static final String TAG = ScreenCaptureH264Thread.class.getSimpleName();

    private final int width;
    private final int height;
    private final double bitrate;
    private final int densityDpi;

    private final FrameListener listener;
    private MediaCodec codec;
    private VirtualDisplay virtualDisplay;
    private WeakReference<MediaProjection> projectionRef;
    private SurfaceRenderer surfaceRenderer;
    private Surface inputSurface;
    private final AtomicBoolean stopped;
    private final MediaCodec.BufferInfo bufferInfo;

    /**
     * Filled from the codec's csd-1 and csd-0 on each output format change; both must be set
     * before the first key frame reaches sendEncodedBuffer.
     */
    private byte[] pps;
    private byte[] sps;
    /**
     * Holds SPS followed by PPS in one buffer, handed out again by resendConfig.
     */
    private ByteBuffer configBuffer;

    public ScreenCaptureH264Thread(final int width, final int height,
                                   final int densityDpi, final int videoEncoding,
                                   final WeakReference<MediaProjection> projectionRef,
                                   final @Nullable FrameListener frameListener) {
        super(TAG);
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.projectionRef = projectionRef;
        this.stopped = new AtomicBoolean(false);
        this.listener = frameListener;
        // Example: 1280×720 at 30 fps times 0.15 gives 4,147,200 times HIGH_MOTION's ordinal;
        // startEncoder truncates the result to an int.
        this.bitrate = width * height * FRAME_RATE * EncodeQuality.HIGH_MOTION.ordinal() * BIT_RATE_MULTIPLIER;
        this.bufferInfo = new MediaCodec.BufferInfo();
    }

    // Called from the renderer's frame callback
    public static void drainFromCallback(ScreenCaptureH264Thread instance) {
        instance.drainOutput();
    }

    /**
     * Width and height come from the output format and are replaced by the crop rectangle when one
     * is present; crop bounds are inclusive, so crop-left 0 and crop-right 1279 give a width of
     * 1280. The landscape flag is true only when width is strictly greater than height.
     */
    private void reportCropSize() {
        MediaFormat outFormat = codec.getOutputFormat();
        int width = outFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = outFormat.getInteger(MediaFormat.KEY_HEIGHT);

        boolean reportItem = false;

        if (outFormat.containsKey("crop-left") && outFormat.containsKey("crop-right")) {
            width = outFormat.getInteger("crop-right") + 1 - outFormat.getInteger("crop-left");
            reportItem = true;
        }

        if (outFormat.containsKey("crop-top") && outFormat.containsKey("crop-bottom")) {
            height = outFormat.getInteger("crop-bottom") + 1 - outFormat.getInteger("crop-top");
            reportItem = true;
        }

        if (reportItem) {
            LogHelper.logger.logDebug(TAG, "Rotate_width:" + width + ",height=" + height);
            if (listener != null) {
                listener.onVideoOrientationChange(width, height, width > height);
            }
        }
    }

    private void drainOutput() {
        // Waits up to BUFFER_DEQUEUE_TIMEOUT microseconds, so a frame callback can block for up to
        // one second when no output is ready.
        int index = codec.dequeueOutputBuffer(this.bufferInfo, BUFFER_DEQUEUE_TIMEOUT);
        switch(index) {
            case MediaCodec.INFO_TRY_AGAIN_LATER: {
                Log.i(TAG, "Codec dequeue buffer timed out.");
                break;
            }
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                // The new format carries the codec-specific data that later key frames are
                // prefixed with.
                captureCodecConfig();
                break;
            }
            default: {
                sendEncodedBuffer(codec.getOutputBuffer(index));
                // While crop keys are present, the listener gets onVideoOrientationChange after
                // every output buffer, not only when the size changes.
                reportCropSize();
                // Not rendered, because the output goes to the listener rather than to a surface;
                // the index must be returned, or the codec runs out of output buffers.
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    private void sendEncodedBuffer(@Nullable final ByteBuffer buffer) {
        ByteBuffer outBuffer = buffer;
        // Config data is already taken from the output format, so a buffer flagged as codec config
        // gets size 0 and is dropped below.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
            bufferInfo.size = 0;
        }
        if (bufferInfo.size == 0) {
            Log.d(TAG, "info.size == 0, drop it.");
            outBuffer = null;
        } else {
            Log.d(TAG, "got buffer, info: size=" + bufferInfo.size
                    + ", presentationTimeUs=" + bufferInfo.presentationTimeUs
                    + ", offset=" + bufferInfo.offset);
        }
        if (outBuffer != null) {
            // update position and limit
            outBuffer.position(bufferInfo.offset);
            outBuffer.limit(bufferInfo.offset + bufferInfo.size);

            byte[] content = null;
            // Because of the equality test, only buffers whose flags are exactly KEY_FRAME get the
            // prefix. Example: an SPS of 10 bytes, a PPS of 4 and a 5,000-byte frame give a
            // 5,014-byte array, with the frame starting at index 14.
            if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                // Add SPS and PPS components to content array
                content = new byte[bufferInfo.size + sps.length + pps.length];
                System.arraycopy(sps, 0, content, 0, sps.length);
                System.arraycopy(pps, 0, content, sps.length, pps.length);
                // Copy content section of outBuffer to end of content
                outBuffer.get(content, sps.length + pps.length, bufferInfo.size);
            } else {
                // Copy content section of outBuffer
                content = new byte[bufferInfo.size];
                outBuffer.get(content, 0, bufferInfo.size);
            }

            if (listener != null) {
                // A fresh array is wrapped for each frame, so the listener may keep it after the
                // codec buffer is released.
                listener.onVideoData(ByteBuffer.wrap(content));
            }
        }
    }

    private void captureCodecConfig() {
        MediaFormat outFormat = codec.getOutputFormat();
        // csd-0 and csd-1 hold the AVC SPS and PPS; each format change replaces both and rebuilds
        // configBuffer.
        sps = outFormat.getByteBuffer("csd-0").array();
        pps = outFormat.getByteBuffer("csd-1").array();

        configBuffer = ByteBuffer.allocate(sps.length + pps.length);
        configBuffer.put(sps).put(pps);
        // Rewound so the next reader starts at the SPS.
        configBuffer.rewind();
    }

    private void startEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    width, height);
        // With the surface color format, frames arrive through createInputSurface rather than as
        // queued byte buffers; an I-frame interval of 1 asks for a key frame about every second.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CAPTURE_FORMAT);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        Log.d(TAG, "created video format: " + format);

        // A codec left over from an earlier start is released before a new one replaces it.
        if (codec != null) {
            codec.release();
            codec = null;
        }

        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure and before start.
        inputSurface = codec.createInputSurface();

        Log.d(TAG, "created input surface: " + inputSurface);
        surfaceRenderer = new SurfaceRenderer(inputSurface, width, height, FRAME_RATE);
        surfaceRenderer.setFrameCallback(() -> drainFromCallback(this));
        codec.start();
    }

    /**
     * Synchronized because stopCapture and run can both call it. Each field is nulled after
     * release, so later calls skip it, and the projection is stopped only while the weak reference
     * still resolves.
     */
    private synchronized void releaseResources() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (projectionRef != null && projectionRef.get() != null) {
            projectionRef.get().stop();
            projectionRef = null;
        }

        if (surfaceRenderer != null) {
            surfaceRenderer.release();
            surfaceRenderer = null;
        }
    }

    /**
     * Releasing the renderer here lets run's render loop return, after which run shuts down the
     * codec.
     */
    public void stopCapture() {
        stopped.set(true);
        releaseResources();
    }

    /**
     * Asks the encoder for a key frame soon, which then carries SPS and PPS; returns false when
     * the codec is not in a state that accepts parameters.
     */
    public boolean requestSyncFrame() {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try {
            codec.setParameters(params);
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }

    /**
     * Rewinding makes each call hand out the full SPS and PPS again; the same buffer object is
     * passed every time.
     */
    public void resendConfig() {
        configBuffer.rewind();
        if (listener != null) {
            listener.onVideoData(configBuffer);
        }
    }

    @Override
    public void run() {
        super.run();
        try {
            try {
                // An IOException here is only logged, and run goes on.
                startEncoder();
            } catch (IOException e) {
                Log.e(TAG, "run: IOException:" + e);
            }

            if (projectionRef != null && projectionRef.get() != null) {
                MediaProjection mp = projectionRef.get();
                // Auto-mirror shows the default display's content on the virtual display, drawn
                // into the renderer's surface at the requested size and density.
                virtualDisplay = mp.createVirtualDisplay("DemoUSBLink",
                        width, height, densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        surfaceRenderer.getSurface(), null, null);
                // blocks until the renderer is released
                surfaceRenderer.runRenderLoop();
            } else {
                Log.e(TAG, "MediaProjection is null");
                return;
            }

            // After the loop returns, the display and projection are freed before end of input is
            // signalled and the codec is stopped. The codec is nulled so the finally block does
            // not release it twice.
            releaseResources();
            codec.signalEndOfInputStream();
            codec.stop();
            codec.release();
            codec = null;
        } catch (IllegalStateException e) {
            Log.e(TAG, "run: IllegalStateException:" + e);
        } catch (Exception e) {
            Log.e(TAG, "run: Exception:" + e);
        } finally {
            // Whatever ended the run, the projection, the codec and its input surface are freed.
            releaseResources();
            if (codec != null) {
                codec.release();
                codec = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
        }
    }

    /**
     * Shared by the bitrate, the encoder format and the renderer's pacing.
     */
    private static final int FRAME_RATE = 30;
    private static final double BIT_RATE_MULTIPLIER = 0.15;
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * In microseconds, as dequeueOutputBuffer expects, so this is one second.
     */
    private static final long BUFFER_DEQUEUE_TIMEOUT = 1000000;
    static final int CAPTURE_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
}
