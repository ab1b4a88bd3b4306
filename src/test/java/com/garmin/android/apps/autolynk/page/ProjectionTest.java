/*
 * Drives projection end to end on top of WifiVerificationTest's link setup. Start on the
 * established page asks for screen capture, and the granted result makes the service run a
 * ScreenCaptureH264Thread. Frames pushed into its MediaCodec reach the head unit's video port. The
 * tests check that Stop, Bluetooth loss and video link loss all stop the MediaProjection and the
 * capture thread, that the encoder's crop sets the reported size, and that the shortcut rows start
 * their app or its store page. The two shadows record into static fields, which setUp resets
 * before each test.
 */
package com.garmin.android.apps.autolynk.page;

import static com.garmin.android.apps.autolynk.page.WifiVerificationTest.idle;
import static com.garmin.android.apps.autolynk.page.WifiVerificationTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.garmin.android.apps.autolynk.LandingActivity;
import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.listener.FrameListener;
import com.garmin.android.apps.autolynk.service.ScreenCaptureH264Thread;
import com.garmin.android.apps.autolynk.service.TcpTransportService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Projection as the app joins it: established page Start, screen-capture grant, the capture thread
 * encoding through Robolectric's MediaCodec into the stand-in head unit's video port, Stop, link loss
 * and the LIIN22 shortcuts. Robolectric has no MediaProjection: the shadows below hand out one whose
 * virtual display is not created (no screen pixels exist here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProjectionTest.ShadowProjectionManager.class, ProjectionTest.ShadowProjection.class})
public class ProjectionTest {
    // A four-byte start code plus one header byte each, set as csd-0 and csd-1 in the encoder's
    // output format.
    static final byte[] SPS = {0, 0, 0, 1, 0x67};
    static final byte[] PPS = {0, 0, 0, 1, 0x68};
    // Supplies the launched landing activity, the bound service and the head unit; its setUp and
    // tearDown run from this class's own.
    final WifiVerificationTest link = new WifiVerificationTest();

    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        // Held here as the system holds a granted projection (the app keeps only weak references).
        static MediaProjection granted;

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Only RESULT_OK yields a projection; any other code gives null.
            granted = resultCode == Activity.RESULT_OK ? Shadow.newInstanceOf(MediaProjection.class) : null;
            return granted;
        }
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        /**
         * The last surface the capture thread passed in; tests poll it to know capture has reached
         * createVirtualDisplay.
         */
        static Surface drawnInto;
        public static boolean stopped;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            drawnInto = surface;
            // Returns no VirtualDisplay, so nothing is rendered; frames come only from
            // displayDraws.
            return null;
        }

        @Implementation
        protected void stop() {
            // Records the release so tests can check that Stop and link loss end the projection.
            stopped = true;
        }
    }

    @Before
    public void setUp() {
        link.setUp();
        // Static fields outlive a test, so they are cleared before each one.
        ShadowProjection.drawnInto = null;
        ShadowProjection.stopped = false;
        // An H.264 encoder whose output format carries SPS/PPS and a 640x360 crop, and that passes
        // frames through.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Copies input bytes unchanged, so what displayDraws queues is what the
                        // head unit receives.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
                        format.setInteger("crop-left", 0);
                        // Crop bounds are inclusive: left 0 to right 639 and top 0 to bottom 359
                        // give 640x360, the size the crop test expects.
                        format.setInteger("crop-right", 639);
                        format.setInteger("crop-top", 0);
                        format.setInteger("crop-bottom", 359);
                    }
                }));
    }

    @After
    public void tearDown() throws Exception {
        link.tearDown();
    }

    /** Established page Start, the capture request granted: the projection page shows. */
    void startProjection() throws Exception {
        link.connectLiin22();
        LandingActivity landing = link.landing;
        landing.findViewById(R.id.landing_start_btn).performClick();
        IntentForResult request = shadowOf(landing).getNextStartedActivityForResult();
        assertEquals(LandingActivity.RequestCode.REQUEST_CODE_MEDIA_PROJECTION.ordinal(), request.requestCode);
        // An empty Intent as data is enough, because the shadow manager looks only at the result
        // code.
        shadowOf(landing).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertTrue(landing.findViewById(R.id.landing_stop_btn).isShown());
        TcpTransportService tcp = (TcpTransportService) link.service.getTransportService();
        // The capture thread and the video transport start on other threads, so this polls until
        // both exist.
        waitUntil(() -> link.service.isCaptureThreadAlive() && tcp.getVideoTransport() != null);
    }

    /** Feeds the encoder as the display surface does on a device; returns once it took the frames. */
    void displayDraws(int frames) throws Exception {
        // Reads the service's private capture thread by field name; renaming that field breaks
        // every test that draws.
        displayDraws(ReflectionHelpers.getField(link.service, "screenCaptureThread"), frames);
    }

    static void displayDraws(ScreenCaptureH264Thread capture, int frames) {
        MediaCodec codec = ReflectionHelpers.getField(capture, "codec");
        for (int i = 0; i < frames; i++) {
            // The timeout is in microseconds, so 2_000_000 waits up to two seconds for a free
            // input buffer.
            int index = codec.dequeueInputBuffer(2_000_000);
            // Six bytes per frame: a start code, a header byte and the frame index, matching the
            // size queued next.
            codec.getInputBuffer(index).put(new byte[] {0, 0, 0, 1, 0x65, (byte) i});
            // Timestamps step by 33,000 microseconds, about 30 frames a second, so frame 2 is
            // stamped 66,000; only frame 0 carries the key-frame flag.
            codec.queueInputBuffer(index, 0, 6, i * 33_000L, i == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
    }

    @Test
    public void startEncodesFramesToTheHeadUnitAndStopReturnsToEstablished() throws Exception {
        startProjection();
        assertTrue(ShadowProjection.drawnInto != null);
        displayDraws(3);
        assertTrue("frames at the head unit", link.headUnit.await(1, 2, 3, 5000));
        assertTrue("screen state reported", link.headUnit.await(1, 3, 1, 5000));

        link.landing.findViewById(R.id.landing_stop_btn).performClick();
        idle();
        assertTrue(link.shows(R.string.landing_start_projection_description));
        // Stop must release the projection, which the shadow records in stopped.
        assertTrue(ShadowProjection.stopped);
        waitUntil(() -> !link.service.isCaptureThreadAlive());
        assertTrue("SetupComplete, then SetupNotComplete", link.headUnit.await(1, 1, 3, 5000));
        assertEquals(0, link.headUnit.getLastSessionMode());
    }

    @Test
    public void bluetoothDisconnectStopsProjectionAndOpensPrepare() throws Exception {
        startProjection();
        link.headUnitBluetooth(false);
        waitUntil(() -> link.shows(R.string.landing_connection_wifi_description));
        assertTrue(ShadowProjection.stopped);
        waitUntil(() -> !link.service.isCaptureThreadAlive());
    }

    @Test
    public void lostVideoLinkIsAnErrorThatStopsProjectionAndOpensPrepare() throws Exception {
        startProjection();
        // Stopping the head unit drops the video connection while capture keeps running.
        link.headUnit.stop();
        link.headUnit = null;
        // Frames keep coming until one cannot be sent.
        for (int i = 0; i < 20 && !ShadowProjection.stopped; i++) {
            displayDraws(1);
            idle();
            // Each round gives the capture thread 50 ms to attempt the send, for at most 20
            // rounds.
            Thread.sleep(50);
        }
        waitUntil(() -> link.shows(R.string.landing_connection_wifi_description));
        assertTrue(ShadowProjection.stopped);
    }

    @Test
    public void encoderCropIsTheReportedSizeAndACaptureWithoutProjectionFreesTheEncoder() throws Exception {
        List<String> sizes = new CopyOnWriteArrayList<>();
        FrameListener listener = new FrameListener() {
            @Override
            public void onVideoOrientationChange(int width, int height, boolean isLandscape) {
                sizes.add(width + "x" + height + (isLandscape ? " landscape" : ""));
            }

            @Override
            public void onVideoData(ByteBuffer data) {
            }
        };
        // 800x480 at density 160 with the projection held only weakly. The encoder's crop, not
        // these numbers, decides the reported size: 640x360 is wider than tall, hence "landscape".
        ScreenCaptureH264Thread capture = new ScreenCaptureH264Thread(800, 480, 160, 0,
                new WeakReference<>(Shadow.newInstanceOf(MediaProjection.class)), listener);
        capture.start();
        // Waits until the thread has configured its encoder and asked for a virtual display, so
        // the codec exists before frames are queued.
        waitUntil(() -> ShadowProjection.drawnInto != null);
        displayDraws(capture, 2);
        waitUntil(() -> !sizes.isEmpty());
        assertEquals("640x360 landscape", sizes.get(0));
        capture.stopCapture();
        capture.join(5000);

        // With an empty projection reference the thread ends by itself, so join returns and the
        // codec field is cleared.
        ScreenCaptureH264Thread withoutProjection = new ScreenCaptureH264Thread(800, 480, 160, 0, new WeakReference<>(null), listener);
        withoutProjection.start();
        withoutProjection.join(5000);
        // released and dropped (Robolectric's codec gives no input surface to check)
        assertNull(ReflectionHelpers.getField(withoutProjection, "codec"));
    }

    // The smallest ResolveInfo the shadow package manager needs to report an intent as resolvable;
    // the class name is only derived from the package.
    static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void shortcutsOpenTheirAppOrItsStorePage() {
        // Launches for head unit "LIIN22" and opens the projection page directly through the
        // presenter, without the link setup the other tests do.
        link.launch("LIIN22");
        PageManager pageManager = ReflectionHelpers.getField(link.landing, "presenter");
        pageManager.openPage(PageManager.PageType.PAGE_PROJECTION);
        idle();
        // checkActivities(true) makes startActivity throw for intents with no resolve info, so
        // each shortcut must produce one of the intents registered below.
        shadowOf(link.app).checkActivities(true);
        // The music app is registered as installed, so its shortcut opens the app itself; the
        // video app is not, so its shortcut opens its store page.
        Intent music = new Intent(Intent.ACTION_VIEW, Uri.parse("spotify:")).setPackage("com.spotify.music");
        Intent videoStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube"))
                .setPackage("com.android.vending");
        shadowOf(link.app.getPackageManager()).addResolveInfoForIntent(music, app("com.spotify.music"));
        shadowOf(link.app.getPackageManager()).addResolveInfoForIntent(videoStore, app("com.android.vending"));

        link.landing.findViewById(R.id.landing_shortcut_music_layout).performClick();
        assertTrue(music.filterEquals(shadowOf(link.landing).getNextStartedActivity()));
        link.landing.findViewById(R.id.landing_shortcut_video_layout).performClick();
        assertTrue(videoStore.filterEquals(shadowOf(link.landing).getNextStartedActivity()));
    }
}
