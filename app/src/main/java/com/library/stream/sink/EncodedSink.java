/*
 * Packs AAC frames into datagrams for the voice receiver. accept buffers frames while running, and
 * once blockLength frames have gathered, send writes one datagram and clears the buffer. start
 * empties the buffer and stop sends any partial block. The methods that touch the buffer are
 * synchronized, so frames from one thread and start or stop from another don't interleave.
 */
package com.library.stream.sink;

import com.library.callback.StatusListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Sender side of real-time voice: packs the AAC frames it is given, blockLength to a datagram, in
 * the format AudioSink reads, and sends them to address:port while started.
 */
public class EncodedSink {
    private final DatagramSocket socket;
    private final InetAddress address;
    private final int port;
    private StatusListener statusListener;
    private int blockLength = 5;
    private final List<byte[]> frames = new ArrayList<>();
    /**
     * Written into each datagram and raised by one per send. start doesn't reset it, so numbers
     * keep rising across sessions.
     */
    private int seq = 0;
    private volatile boolean running = false;

    public EncodedSink(DatagramSocket socket, InetAddress address, int port) {
        this.socket = socket;
        this.address = address;
        this.port = port;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setBlockLength(int blockLength) {
        this.blockLength = Math.max(1, blockLength);
    }

    public synchronized void start() {
        frames.clear();
        running = true;
    }

    public synchronized void stop() {
        // A partial block is flushed so that the last frames, fewer than blockLength, still go
        // out.
        if (running && !frames.isEmpty()) {
            send();
        }
        running = false;
    }

    public synchronized void accept(byte[] aac) {
        if (!running) {
            return;
        }
        frames.add(aac);
        // With blockLength 5, the fifth frame triggers the send and the sixth starts a new block.
        if (frames.size() >= blockLength) {
            send();
        }
    }

    private void send() {
        // The header is a flag byte plus an int. For frames of 200, 180 and 190 bytes the size is
        // 5 + 3 × 2 + 570 = 581 bytes.
        int size = 5;
        for (byte[] frame : frames) {
            size += 2 + frame.length;
        }
        ByteBuffer data = ByteBuffer.allocate(size);
        data.put((byte) 0).putInt(seq++);
        for (byte[] frame : frames) {
            // The length goes out as a signed short, and the receiver masks it back to unsigned,
            // so lengths up to 65535 survive the round trip.
            data.putShort((short) frame.length).put(frame);
        }
        // The buffer is cleared before sending, so a failed send loses this block rather than
        // repeating it, and its sequence number is already used.
        frames.clear();
        try {
            socket.send(new DatagramPacket(data.array(), size, address, port));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
