/*
 * Stands in for the LIIN22 head unit, a device on the car's Wi-Fi network that no registry serves.
 * It listens on this machine's loopback data port (60318) and video port (60319), speaks the app's
 * Transport framing (int32 payload length, uint16 category, uint16 type, payload; big-endian),
 * answers the session request with VIDEO_READY carrying its sink size, answers alive messages,
 * can send VIDEO_NOT_READY, and prints what it receives (message types, video frame counts).
 *
 *   java stubs/java/headunit/HeadUnitStandIn.java [width height dpi]
 *
 * then type "n" + Enter to send VIDEO_NOT_READY, "q" + Enter to quit. The app reaches it once the
 * head unit's address is 127.0.0.1 (system property autolynk.headunit.address).
 */
package headunit;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HeadUnitStandIn {
    public static final int DATA_PORT = 60318;
    public static final int VIDEO_PORT = 60319;

    /** Categories: 1 session messages from the phone, 2 session messages to the phone, 5 Bluetooth. */
    static final int FROM_PHONE = 1;
    static final int TO_PHONE = 2;
    static final int BLUETOOTH = 5;
    static final int SESSION_REQUEST = 1;
    static final int VIDEO_READY = 1;
    static final int VIDEO_NOT_READY = 2;
    static final int VIDEO_FRAME = 2;
    static final int ALIVE = 5;
    static final int ALIVE_RESPONSE = 6;
    /** Size of a session message body, six ints then the model, id and Bluetooth address blocks. */
    static final int MESSAGE_SIZE = 128;

    private final int width;
    private final int height;
    private final int dpi;
    private final String btAddress;
    private final Map<String, Integer> counts = new HashMap<>();
    private final List<Socket> connections = new ArrayList<>();
    private ServerSocket dataServer;
    private ServerSocket videoServer;
    private volatile DataOutputStream dataOut;
    private volatile boolean running;
    private long frames;
    private long frameBytes;
    private String lastBtAddress;
    private int lastSessionMode = -1;

    public HeadUnitStandIn(int width, int height, int dpi, String btAddress) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.btAddress = btAddress;
    }

    public static void main(String[] args) throws IOException {
        int width = args.length > 2 ? Integer.parseInt(args[0]) : 800;
        int height = args.length > 2 ? Integer.parseInt(args[1]) : 480;
        int dpi = args.length > 2 ? Integer.parseInt(args[2]) : 160;
        HeadUnitStandIn headUnit = new HeadUnitStandIn(width, height, dpi, "00:11:22:33:44:55");
        headUnit.start();
        System.out.println("head unit on 127.0.0.1:" + DATA_PORT + " (data) and :" + VIDEO_PORT
                + " (video), sink " + width + "x" + height + " @" + dpi + " dpi; n = VIDEO_NOT_READY, q = quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("q")) {
            if (line.trim().equals("n")) {
                headUnit.sendVideoNotReady();
            }
        }
        headUnit.stop();
    }

    /** Opens both loopback ports and serves each connection made to them on its own thread. */
    public void start() throws IOException {
        running = true;
        dataServer = listen(DATA_PORT);
        videoServer = listen(VIDEO_PORT);
        accept(dataServer, true);
        accept(videoServer, false);
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    private void accept(ServerSocket server, boolean data) {
        Thread thread = new Thread(() -> {
            while (running) {
                try {
                    Socket socket = server.accept();
                    synchronized (connections) {
                        connections.add(socket);
                    }
                    System.out.println((data ? "data" : "video") + " connection from " + socket.getRemoteSocketAddress());
                    Thread reader = new Thread(() -> serve(socket, data), data ? "hu-data" : "hu-video");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "hu-accept-" + server.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket, boolean data) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            if (data) {
                dataOut = new DataOutputStream(s.getOutputStream());
            }
            while (running) {
                int length = in.readInt();
                int category = in.readUnsignedShort();
                int type = in.readUnsignedShort();
                byte[] payload = new byte[length];
                in.readFully(payload);
                received(category, type, payload, data);
            }
        } catch (IOException e) {
            System.out.println((data ? "data" : "video") + " connection closed: " + e.getMessage());
        }
    }

    private void received(int category, int type, byte[] payload, boolean data) throws IOException {
        synchronized (this) {
            counts.merge(category + "/" + type, 1, Integer::sum);
            if (!data && category == FROM_PHONE && type == VIDEO_FRAME) {
                frames++;
                frameBytes += payload.length;
                // One line per 30 frames keeps the output readable at the phone's frame rate.
                if (frames == 1 || frames % 30 == 0) {
                    System.out.println("video: " + frames + " frames, " + frameBytes + " bytes");
                }
                notifyAll();
                return;
            }
            if (category == BLUETOOTH) {
                lastBtAddress = new String(payload, StandardCharsets.ISO_8859_1);
            } else if (category == FROM_PHONE && type == SESSION_REQUEST && payload.length >= 16) {
                // Four ints: the app's major, minor and revision, then the mode (0: setup not complete).
                lastSessionMode = ByteBuffer.wrap(payload).getInt(12);
            }
            notifyAll();
        }
        System.out.println("data: category " + category + ", type " + type + ", " + payload.length + " bytes"
                + (category == BLUETOOTH ? " (Bluetooth address " + lastBtAddress + ")" : "")
                + (category == FROM_PHONE && type == SESSION_REQUEST ? " (session request, mode " + lastSessionMode + ")" : ""));
        if (category == FROM_PHONE && type == SESSION_REQUEST) {
            sendVideoReady();
        } else if (category == FROM_PHONE && type == ALIVE) {
            send(ALIVE_RESPONSE, new byte[0]);
        }
    }

    /** VIDEO_READY: width, height, dpi, encoding (0: H.264), major, minor, model, id, BT address, resume. */
    private void sendVideoReady() throws IOException {
        ByteBuffer body = ByteBuffer.allocate(MESSAGE_SIZE);
        body.putInt(width).putInt(height).putInt(dpi).putInt(0).putInt(1).putInt(0);
        body.put(block("LIIN22", 32)).put(block("STAND-IN-0001", 32)).put(block(btAddress, 17));
        body.putInt(0);
        send(VIDEO_READY, body.array());
    }

    private static byte[] block(String text, int size) {
        byte[] block = new byte[size];
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, block, 0, Math.min(size, bytes.length));
        return block;
    }

    /** Tells the phone the display sink is gone. */
    public void sendVideoNotReady() throws IOException {
        send(VIDEO_NOT_READY, new byte[0]);
    }

    private void send(int type, byte[] payload) throws IOException {
        DataOutputStream out = dataOut;
        if (out == null) {
            System.out.println("no phone connected");
            return;
        }
        synchronized (out) {
            out.writeInt(payload.length);
            out.writeShort(TO_PHONE);
            out.writeShort(type);
            out.write(payload);
            out.flush();
        }
        System.out.println("sent: type " + type + ", " + payload.length + " bytes");
    }

    /** How many messages of this category and type arrived (video frames included). */
    public synchronized int count(int category, int type) {
        return counts.getOrDefault(category + "/" + type, 0);
    }

    public synchronized long getFrames() {
        return frames;
    }

    public synchronized int getLastSessionMode() {
        return lastSessionMode;
    }

    public synchronized String getLastBtAddress() {
        return lastBtAddress;
    }

    /** Waits until at least [atLeast] messages of this category and type arrived. */
    public synchronized boolean await(int category, int type, int atLeast, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (count(category, type) < atLeast) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Closes the ports and every connection, as a head unit that is switched off. */
    public void stop() throws IOException {
        running = false;
        dataServer.close();
        videoServer.close();
        synchronized (connections) {
            for (Socket socket : connections) {
                socket.close();
            }
        }
    }
}
