/*
 * Callback for encoder output: each encoded chunk as a buffer, and each new video width, height
 * and orientation.
 */
package com.garmin.android.apps.autolynk.listener;

import java.nio.ByteBuffer;

/**
 * Receives the encoder's output: encoded video data and changes of the video size.
 */
public interface FrameListener {
    void onVideoOrientationChange(int width, int height, boolean isLandscape);

    void onVideoData(ByteBuffer data);
}
