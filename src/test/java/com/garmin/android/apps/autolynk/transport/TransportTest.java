/*
 * Runs an AccessoryTransportThread over a loopback socket pair, with the accepted socket playing
 * the head unit. It checks which incoming frames reach the session's handler and how the session
 * ends once the head unit's stream closes. Frames use the same 8-byte header of int length, short
 * category and short type.
 */
package com.garmin.android.apps.autolynk.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.garmin.android.apps.autolynk.model.ConnectionConfig;
import com.garmin.android.apps.autolynk.service.AccessoryTransportThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The frame rules the USB session rests on, over a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    @Test
    public void onlyCategoryTwoReachesSessionAndStreamEndTerminates() throws Exception {
        // Port 0 takes any free port; the phone socket connects before accept runs, which the
        // backlog of 1 allows.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket phone = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket headUnit = server.accept()) {
            List<Integer> handled = new ArrayList<>();
            AccessoryTransportThread session = new AccessoryTransportThread(Transport.create(phone), new ConnectionConfig());
            // Every message the session posts lands on the main looper and is recorded by its what
            // value.
            session.setHandler(new Handler(Looper.getMainLooper(), msg -> handled.add(msg.what)));
            DataInputStream in = new DataInputStream(headUnit.getInputStream());
            DataOutputStream out = new DataOutputStream(headUnit.getOutputStream());
            byte[] handshake = new byte[4];
            in.readFully(handshake);
            assertArrayEquals("USBL".getBytes("US-ASCII"), handshake);

            // VIDEO_NOT_READY under the phone's own category is not for the session
            out.writeInt(0);
            out.writeShort(1);
            out.writeShort(2);
            // the head unit stops sending: the session reports the sink gone and ends itself
            headUnit.shutdownOutput();

            // Keep-alives (type 5) may come first, so frames are read and discarded until another
            // type, which must be 4, followed by the phone closing its side, so read returns -1.
            int type;
            do {
                int length = in.readInt();
                in.readShort();
                type = in.readShort();
                in.skipBytes(length);
            } while (type == 5);
            assertEquals(4, type);
            assertEquals(-1, in.read());
            shadowOf(Looper.getMainLooper()).idle();
            // Idling runs the posted messages: only one, with what 2, arrives, and nothing comes
            // from the category 1 frame.
            assertEquals(List.of(2), handled);
        }
    }
}
