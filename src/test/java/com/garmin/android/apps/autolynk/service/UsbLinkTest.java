/*
 * Exercises the TXTW22 USB link from the head unit's side. Each test spawns a Peer, links the
 * accessory file to its pseudo-terminal, binds a started GarminUsbLinkCoreService and launches
 * LandingActivity, which opens the accessory and writes a four-byte handshake, then keep-alive
 * frames. Frames in both directions are an 8-byte big-endian header (int payload length, short
 * category, short type) followed by the payload; the peer sends category 2 and the phone's frames
 * checked here are category 1. Tests wait on the real transport thread by polling the peer's
 * stream against a deadline, and by idling the main looper in waitOnMain.
 */
package com.garmin.android.apps.autolynk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import com.garmin.android.apps.autolynk.CoreServiceBinding;
import com.garmin.android.apps.autolynk.LandingActivity;
import com.garmin.android.apps.autolynk.R;
import com.garmin.android.apps.autolynk.UsbLinkProtocol;
import com.garmin.android.apps.autolynk.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The USB link (TXTW22) as the app joins it: LandingActivity binds GarminUsbLinkCoreService, PageManager's
 * UsbAccessoryManager finds the attached accessory and opens it. Robolectric's UsbManager opens a file in
 * its temp folder as the accessory; the test makes that file a pseudo-terminal whose other side the
 * head unit (this test) reads and writes through `script`, so the link carries bytes both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
    private Application app;
    private Peer peer;
    private GarminUsbLinkCoreService service;
    private ActivityController<LandingActivity> landing;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        Utils.INSTANCE.setPreference(R.string.key_eula_agree, "true");
        Utils.INSTANCE.setPreference(R.string.key_head_unit, "TXTW22");
        // VIDEO_READY overwrites the host address, so it is reset here to keep one test's address
        // from leaking into the next.
        UsbLinkProtocol.Analytics.INSTANCE.setBtAddressHost(UsbLinkProtocol.Analytics.btAddress);
        peer = new Peer();
        peer.linkAsAccessory();
        // The service is created and started through Robolectric before binding, so
        // shadowOf(service) can later tell whether it stopped itself.
        service = CoreServiceBinding.bind(app, Robolectric.buildService(GarminUsbLinkCoreService.class).create().startCommand(0, 1).get());
    }

    @After
    public void tearDown() {
        if (service.getTransportService() != null) {
            service.stopTransport();
        }
        peer.process.destroy();
    }

    /** Attaches the accessory, optionally grants access, launches the landing activity. */
    private void launch(boolean granted) {
        UsbAccessory accessory = new UsbAccessory("Garmin", "Garmin AutoLynk Accessory", "head unit", "1", null, "1");
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).setAttachedUsbAccessory(accessory);
        if (granted) {
            shadowOf(usbManager).grantPermission(accessory);
        }
        landing = Robolectric.buildActivity(LandingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the accessory is opened one second after access is granted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private void launchLinked() throws Exception {
        launch(true);
        // The handshake is the first thing on the wire; the 3 s wall-clock deadline also fails the
        // test if the link never opened.
        assertArrayEquals("USBL".getBytes(StandardCharsets.US_ASCII), peer.read(4, 3000));
    }

    @Test
    public void linkOpensWithHandshakeThenKeepAliveEverySecond() throws Exception {
        launchLinked();
        // the first keep-alive goes out with the handshake; the gap is timed between the next two
        Frame first = peer.readFrame(3000);
        Frame second = peer.readFrame(3000);
        // Timing starts once the second frame is fully read, so the measured gap is one keep-alive
        // interval; the 900 to 2500 ms window allows for thread scheduling and the peer's 5 ms
        // polling.
        long secondAt = System.nanoTime();
        Frame third = peer.readFrame(3000);
        long gapMs = (System.nanoTime() - secondAt) / 1_000_000;
        for (Frame alive : new Frame[] {first, second, third}) {
            assertEquals(1, alive.category);
            assertEquals(5, alive.type);
            assertEquals(0, alive.payload.length);
        }
        assertTrue("keep-alive gap " + gapMs + " ms", gapMs >= 900 && gapMs <= 2500);
        assertTrue(service.getTransportService() instanceof AccessoryTransportThread);
    }

    /** VIDEO_READY from the head unit: its size, model, ESN, Bluetooth address and resume flag. */
    private void sendVideoReady(String bluetoothAddress, int resume) throws IOException {
        // Layout: six ints (bytes 0 to 23), the model zero-padded to the header size, the ESN
        // zero-padded to the payload size, the ASCII address (17 bytes for AA:BB:CC:DD:EE:FF),
        // then the resume int. allocate leaves the rest of getMessageSize() zero, and fields that
        // do not fit make put throw BufferOverflowException.
        ByteBuffer body = ByteBuffer.allocate(UsbLinkProtocol.INSTANCE.getMessageSize());
        body.putInt(800).putInt(480).putInt(160).putInt(1).putInt(1).putInt(0);
        body.put(padded("TXTW22", UsbLinkProtocol.SessionMessageFormat.INSTANCE.getHeaderSize()));
        body.put(padded("ESN-0001", UsbLinkProtocol.SessionMessageFormat.INSTANCE.getPayloadSize()));
        body.put(bluetoothAddress.getBytes(StandardCharsets.US_ASCII));
        body.putInt(resume);
        peer.send(2, 1, body.array());
    }

    @Test
    public void videoReadyReachesServiceHandlerPageManagerAndPage() throws Exception {
        launchLinked();
        sendVideoReady("AA:BB:CC:DD:EE:FF", 0);

        TextView status = landing.get().findViewById(R.id.landing_textview);
        String establishing = app.getString(R.string.landing_connection_establish_description);
        // client info reaches PageManager (it stores the head unit's Bluetooth address), and the service
        // handler's sink-ready reaches the page, which starts connecting.
        waitOnMain(() -> establishing.contentEquals(status.getText()));
        assertEquals("AA:BB:CC:DD:EE:FF", UsbLinkProtocol.Analytics.INSTANCE.getBtAddressHost());
        // Connecting asks for a session that carries the phone's display density.
        Frame request = peer.readAfterKeepAlives(3000);
        assertEquals(1, request.type);
        assertEquals(160, ByteBuffer.wrap(request.payload).getInt(16));

        // The head unit comes back with its resume flag while no capture runs: nothing to resume.
        sendVideoReady("AA:BB:CC:DD:EE:00", 1);
        // Waiting for the new address proves the second message was handled; the 200 ms sleep and
        // idle give any page change it would cause time to appear before the text is checked.
        waitOnMain(() -> "AA:BB:CC:DD:EE:00".equals(UsbLinkProtocol.Analytics.INSTANCE.getBtAddressHost()));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(establishing, status.getText().toString());
    }

    @Test
    public void videoNotReadyTerminatesLinkStopsServiceAndFinishesLanding() throws Exception {
        launchLinked();
        peer.send(2, 2, new byte[0]);
        // The phone answers VIDEO_NOT_READY with category 1, type 4 and a full getMessageSize()
        // payload, then finishes the landing activity, stops the service by itself and drops the
        // transport.
        Frame frame = peer.readAfterKeepAlives(3000);
        assertEquals(1, frame.category);
        assertEquals(4, frame.type);
        assertEquals(UsbLinkProtocol.INSTANCE.getMessageSize(), frame.payload.length);
        waitOnMain(() -> landing.get().isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.getTransportService());
    }

    @Test
    public void screenOffBroadcastSendsScreenState() throws Exception {
        launchLinked();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Frame frame = peer.readAfterKeepAlives(3000);
        assertEquals(1, frame.category);
        assertEquals(16, frame.type);
        // Screen state goes out as type 16, with 0 as the first int for screen off.
        assertEquals(0, ByteBuffer.wrap(frame.payload).getInt());
    }

    @Test
    public void rotationKeepsLandingAndProcessAndSendsRotation() throws Exception {
        launchLinked();
        LandingActivity shown = landing.get();
        // The display rotation is set first so the value read after the change is ROTATION_90; the
        // "+land" qualifier and configurationChange deliver the change to the running activity,
        // and the broadcast is sent as well.
        shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        RuntimeEnvironment.setQualifiers("+land");
        landing.configurationChange();
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        Frame frame = peer.readAfterKeepAlives(3000);
        assertEquals(3, frame.type);
        assertEquals(Surface.ROTATION_90, ByteBuffer.wrap(frame.payload).getInt(8));
        // The same instance, not destroyed, shows the change was handled without recreating the
        // activity; the frame's int at payload offset 8 carries the rotation.
        assertSame(shown, landing.get());
        assertFalse(shown.isDestroyed());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void permissionDeniedLeavesLinkClosed() throws Exception {
        launch(false);
        UsbAccessory accessory = ((UsbManager) app.getSystemService(Context.USB_SERVICE)).getAccessoryList()[0];
        // Attached again while the prompt is open: the activity takes the accessory, still unopened.
        landing.newIntent(attached(accessory));
        assertTrue(LandingActivity.Companion.isUsbAccessoryInitialized());
        app.sendBroadcast(new Intent("com.garmin.android.apps.garminusbink.ACTION_USB_ACCESSORY_PERMISSION")
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // After two seconds of looper time no transport exists. The further 1200 ms wall-clock
        // wait is longer than one keep-alive interval, so an empty stream shows that nothing, not
        // even the handshake, was written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(service.getTransportService());
        Thread.sleep(1200);
        assertEquals(0, peer.in.available());
        assertTrue(landing.get().isFinishing());
    }

    private static Intent attached(UsbAccessory accessory) {
        return new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
    }

    @Test
    public void reattachedLinkIsClosedByTheNextDetach() throws Exception {
        launchLinked();
        UsbAccessory accessory = ((UsbManager) app.getSystemService(Context.USB_SERVICE)).getAccessoryList()[0];
        Intent detached = new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        app.sendBroadcast(detached);
        // Detaching finishes the landing page; drain drops whatever was written before the link
        // closed, so the next read sees only the new link.
        waitOnMain(() -> landing.get().isFinishing());
        peer.drain();

        // The finishing activity still takes the new intent, and 1100 ms of looper time later the
        // accessory is reopened with a fresh handshake; the second detach must close this link
        // too, so 1500 ms with no bytes follows.
        landing.newIntent(attached(accessory));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertArrayEquals("USBL".getBytes(StandardCharsets.US_ASCII), peer.read(4, 3000));

        app.sendBroadcast(detached);
        shadowOf(Looper.getMainLooper()).idle();
        peer.drain();
        // The closed link sends no more keep-alives.
        Thread.sleep(1500);
        assertEquals(0, peer.in.available());
    }

    @Test
    public void accessoryThatCannotBeOpenedEndsTheLink() throws Exception {
        // Robolectric's UsbManager finds a folder where the accessory file should be, which cannot be opened.
        Path file = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file");
        Files.delete(file);
        Files.createDirectory(file);
        launch(true);
        waitOnMain(() -> landing.get().isFinishing());
        assertNull(service.getTransportService());
    }

    /**
     * Copies the ASCII text into a zero-filled block of the given size; text longer than size
     * makes arraycopy throw IndexOutOfBoundsException.
     */
    private static byte[] padded(String text, int size) {
        byte[] block = new byte[size];
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, block, 0, bytes.length);
        return block;
    }

    /**
     * Polls for up to 5 s of wall time, idling the main looper every 20 ms so messages posted by
     * the transport thread run; past the deadline the assertion fails with "timed out".
     */
    private static void waitOnMain(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static final class Frame {
        int category;
        int type;
        byte[] payload;
    }

    /** The head unit: the master side of a pseudo-terminal in raw mode, relayed by `script`. */
    static final class Peer {
        final Process process;
        final DataInputStream in;
        final OutputStream out;
        final String tty;

        Peer() throws IOException {
            // script gives its child a pseudo-terminal. stty raw -echo -iexten stops the line
            // discipline from translating, buffering or echoing bytes, so binary frames pass
            // unchanged; tty prints the terminal's device path; sleep keeps the terminal open for
            // at most 120 s.
            process = new ProcessBuilder("script", "-q", "-c", "stty raw -echo -iexten; tty; exec sleep 120", "/dev/null")
                    .start();
            InputStream stdout = process.getInputStream();
            in = new DataInputStream(stdout);
            out = process.getOutputStream();
            StringBuilder name = new StringBuilder();
            // The first output line is the device path; a stream that ends before the newline
            // means no terminal was made, and trim drops whitespace such as a carriage return.
            for (int c = stdout.read(); c != '\n'; c = stdout.read()) {
                if (c < 0) {
                    throw new IOException("no pseudo-terminal");
                }
                name.append((char) c);
            }
            tty = name.toString().trim();
        }

        /** Puts this pseudo-terminal where Robolectric's UsbManager opens the accessory. */
        void linkAsAccessory() throws IOException {
            Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory");
            // Whatever is at usb-accessory-file is replaced, so repeated setUp calls always point
            // at the current peer's terminal.
            Files.deleteIfExists(dir.resolve("usb-accessory-file"));
            Files.createSymbolicLink(dir.resolve("usb-accessory-file"), Paths.get(tty));
        }

        /**
         * Never blocks: it reads only what available() reports and otherwise sleeps 5 ms. The
         * deadline is checked only while nothing is ready, and the failure message reports how
         * many bytes came.
         */
        byte[] read(int count, long timeoutMs) throws IOException, InterruptedException {
            byte[] bytes = new byte[count];
            int done = 0;
            long end = System.currentTimeMillis() + timeoutMs;
            while (done < count) {
                int ready = in.available();
                if (ready > 0) {
                    done += in.read(bytes, done, Math.min(ready, count - done));
                } else {
                    assertTrue("peer got " + done + " of " + count + " bytes", System.currentTimeMillis() < end);
                    Thread.sleep(5);
                }
            }
            return bytes;
        }

        Frame readFrame(long timeoutMs) throws IOException, InterruptedException {
            // Example header 00 00 00 00 00 01 00 05 decodes to length 0, category 1, type 5, a
            // keep-alive; the payload read gets its own full timeout, so one frame may take up to
            // twice timeoutMs.
            ByteBuffer header = ByteBuffer.wrap(read(8, timeoutMs));
            Frame frame = new Frame();
            int length = header.getInt();
            frame.category = header.getShort() & 0xffff;
            frame.type = header.getShort() & 0xffff;
            frame.payload = read(length, timeoutMs);
            return frame;
        }

        /** The next frame that is not a keep-alive (type 5). */
        Frame readAfterKeepAlives(long timeoutMs) throws IOException, InterruptedException {
            Frame frame;
            do {
                // Only the type is tested, whatever the category, and each frame gets the full
                // timeout, so steady keep-alives can run the loop past timeoutMs.
                frame = readFrame(timeoutMs);
            } while (frame.type == 5);
            return frame;
        }

        /** Skips what has come until nothing more comes for half a second. */
        void drain() throws IOException, InterruptedException {
            // Ends after the first 500 ms pause in which nothing arrived, because skip then
            // returns 0.
            do {
                Thread.sleep(500);
            } while (in.skip(in.available()) > 0);
        }

        void send(int category, int type, byte[] payload) throws IOException {
            // Header and payload go out in one write in the big-endian order readFrame decodes;
            // category and type are cast to short, so values above 65535 wrap.
            ByteBuffer frame = ByteBuffer.allocate(8 + payload.length);
            frame.putInt(payload.length).putShort((short) category).putShort((short) type).put(payload);
            out.write(frame.array());
            out.flush();
        }
    }
}
