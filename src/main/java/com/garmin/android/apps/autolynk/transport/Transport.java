/*
 * Owns a pair of input and output streams and the object that closes them. One daemon thread
 * started by start() parses frame headers, rejects lengths outside 0 to 16 MiB and passes payloads
 * to the attached service; the service and its category share the object's lock with attach().
 * Writers on any thread go through write(), which locks the output stream so whole frames never
 * interleave. closed is set once by close(); it stops both reads and writes and suppresses
 * onDisconnect.
 */
package com.garmin.android.apps.autolynk.transport;

import android.os.ParcelFileDescriptor;

import com.garmin.android.apps.autolynk.logging.LogHelper;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * A two-way link to the head unit over a Socket (Wi-Fi) or a ParcelFileDescriptor (USB accessory)
 * that carries framed messages. A frame is an 8-byte big-endian header, then the payload:
 * <pre>
 *   int32  payload length (bytes after the header)
 *   uint16 category (1: session messages from the phone, 2: session messages to the phone,
 *          5: Bluetooth messages from the phone)
 *   uint16 message type
 *   byte[length] payload
 * </pre>
 * start() reads frames on its own thread and hands those of the attached service's category to
 * BaseTransportService.onMessageReceived; a stream that ends or fails (not closed by close()) is
 * reported to onDisconnect. write() sends raw bytes outside any frame (the "USBL" handshake).
 */
public final class Transport {
    private static final String TAG = Transport.class.getSimpleName();
    public static final int HEADER_SIZE = 8;
    /** Longer frames are taken for a broken stream. */
    private static final int MAX_PAYLOAD_SIZE = 16 * 1024 * 1024;

    private final InputStream input;
    private final OutputStream output;
    private final Closeable resource;
    private BaseTransportService service;
    private int category;
    private Thread reader;
    /**
     * Volatile: set by close() on any thread and read by the reader and by writers.
     */
    private volatile boolean closed;

    private Transport(InputStream input, OutputStream output, Closeable resource) {
        this.input = input;
        this.output = output;
        this.resource = resource;
    }

    /** Returns null when the socket's streams cannot be had (e.g. it is closed). */
    public static Transport create(Socket socket) {
        try {
            // The socket is the resource, so close() shuts the socket and both of its streams with
            // it.
            return new Transport(socket.getInputStream(), socket.getOutputStream(), socket);
        } catch (IOException e) {
            LogHelper.logger.logDebug(TAG, "create from socket failed: " + e);
            return null;
        }
    }

    /** Returns null without a descriptor. */
    public static Transport create(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor == null) {
            return null;
        }
        FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
        // Both streams share the descriptor, which only the ParcelFileDescriptor closes.
        return new Transport(new FileInputStream(fd), new FileOutputStream(fd), parcelFileDescriptor);
    }

    /** Frames of this category go to the service once start() runs. */
    synchronized void attach(int category, BaseTransportService service) {
        this.category = category;
        this.service = service;
    }

    /** Starts the reading thread once; later calls and calls after close() do nothing. */
    public synchronized void start() {
        if (reader != null || closed) {
            return;
        }
        reader = new Thread(this::readFrames, "Transport-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readFrames() {
        DataInputStream in = new DataInputStream(input);
        try {
            while (!closed) {
                // A stream that ends mid-header throws EOFException, an IOException, so it ends
                // the loop like any other read failure.
                int length = in.readInt();
                int frameCategory = in.readUnsignedShort();
                int type = in.readUnsignedShort();
                // Checked before allocating: a length with the high bit set reads as negative and
                // is rejected, so a corrupt header cannot request a huge array.
                if (length < 0 || length > MAX_PAYLOAD_SIZE) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                BaseTransportService target;
                synchronized (this) {
                    // Looked up for each frame, so a later attach() applies from the next frame,
                    // and a frame read before any attach() is skipped.
                    target = frameCategory == category ? service : null;
                }
                if (target != null) {
                    // Called outside the lock, so a slow handler delays reading but never blocks
                    // attach().
                    target.onMessageReceived(frameCategory, type, ByteBuffer.wrap(payload));
                } else {
                    LogHelper.logger.logDebug(TAG, "frame skipped, category " + frameCategory + ", type " + type);
                }
            }
        } catch (IOException e) {
            LogHelper.logger.logDebug(TAG, "stream ended: " + e);
        }
        BaseTransportService target;
        synchronized (this) {
            target = service;
        }
        // When close() caused the failure, closed is already true, because close() sets it before
        // closing the resource, so no onDisconnect follows.
        if (!closed && target != null) {
            target.onDisconnect();
        }
    }

    /**
     * Writes one frame whose payload is data's remaining bytes (data itself is not moved; null is
     * an empty payload). Returns false when closed or the write fails.
     */
    public boolean sendMessage(int category, int type, ByteBuffer data) {
        // duplicate() shares the content but has its own position, so the caller's buffer is left
        // unmoved.
        ByteBuffer payload = data == null ? ByteBuffer.allocate(0) : data.duplicate();
        byte[] frame = new byte[HEADER_SIZE + payload.remaining()];
        // Header and payload go into one array so that a single write() carries the whole frame: a
        // 128-byte body gives a 136-byte frame. Category and type keep only their low 16 bits;
        // 65535 goes out as short -1, and the reader's readUnsignedShort turns it back into 65535.
        ByteBuffer.wrap(frame).putInt(payload.remaining()).putShort((short) category)
                .putShort((short) type).put(payload);
        try {
            write(frame, 0, frame.length);
            return true;
        } catch (IOException e) {
            LogHelper.logger.logDebug(TAG, "sendMessage " + category + "/" + type + " failed: " + e);
            return false;
        }
    }

    /** Writes raw bytes; frames from other threads are not split by it. */
    public void write(byte[] bytes, int offset, int count) throws IOException {
        if (closed) {
            throw new IOException("transport closed");
        }
        // Locking the stream makes each write and its flush atomic against other writers; the
        // reader never takes this lock.
        synchronized (output) {
            output.write(bytes, offset, count);
            output.flush();
        }
    }

    /** Closes the stream; the reading thread ends without onDisconnect. Repeated calls do nothing. */
    public void close() {
        if (closed) {
            return;
        }
        // Set before closing, so the reader, woken by its failed read, sees it and skips
        // onDisconnect.
        closed = true;
        try {
            resource.close();
        } catch (IOException e) {
            LogHelper.logger.logDebug(TAG, "close failed: " + e);
        }
    }
}
