package com.library.stream.sink;

import com.library.callback.AacSink;
import com.library.callback.StatusListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Receives real-time voice datagrams on a socket its owner binds and closes, drops those sent from
 * localIp, puts each sender's packets back in sequence order and hands each AAC frame to the
 * AacSink while started and enabled.
 * <p>
 * Datagram (written by EncodedSink): byte 0, int sequence, then per frame: unsigned short length
 * and that many bytes of AAC with its ADTS header.
 */
public class AudioSink {
    private static final int HOLD_TIMEOUT_MS = 500;

    private final DatagramSocket socket;
    private final String localIp;
    private AacSink aacSink;
    private StatusListener statusListener;
    /** Packets held back so that one arriving late still goes out in order. */
    private int sampleLevel = 2;
    /** Frames per packet the sender packs; sizes the receive buffer. */
    private int blockLength = 5;

    private volatile boolean enabled = true;
    private volatile boolean playing = false;
    private volatile boolean released = false;
    private Thread thread;

    /** Per sender address: packets held back, and the sequence number played last. */
    private static class Sender {
        final TreeMap<Integer, List<byte[]>> held = new TreeMap<>();
        int lastSeq = -1;
    }

    private final Map<String, Sender> senders = new HashMap<>();

    public AudioSink(DatagramSocket socket, String localIp) {
        this.socket = socket;
        this.localIp = localIp;
    }

    public void setAacSink(AacSink aacSink) {
        this.aacSink = aacSink;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setSampleLevel(int sampleLevel) {
        this.sampleLevel = Math.max(0, sampleLevel);
    }

    public void setBlockLength(int blockLength) {
        this.blockLength = Math.max(1, blockLength);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void start() {
        if (released || socket == null) {
            return;
        }
        playing = true;
        if (thread == null) {
            try {
                socket.setSoTimeout(HOLD_TIMEOUT_MS);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    receiveLoop();
                }
            }, "real_time_voice_receive");
            thread.start();
        }
    }

    public void stop() {
        playing = false;
        synchronized (senders) {
            senders.clear();
        }
    }

    public void release() {
        released = true;
        stop();
        aacSink = null;
    }

    private void receiveLoop() {
        byte[] buffer = new byte[Math.max(64 * 1024, blockLength * 2048)];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!released && !socket.isClosed()) {
            try {
                packet.setLength(buffer.length);
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                flush(0);
                continue;
            } catch (IOException e) {
                if (socket.isClosed()) {
                    break;
                }
                continue;
            }
            if (!playing || !enabled) {
                continue;
            }
            String from = packet.getAddress() == null ? "" : packet.getAddress().getHostAddress();
            if (from.equals(localIp)) {
                continue;
            }
            ByteBuffer data = ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength());
            if (data.remaining() < 5 || data.get() != 0) {
                continue;
            }
            int seq = data.getInt();
            List<byte[]> frames = new ArrayList<>();
            while (data.remaining() >= 2) {
                int length = data.getShort() & 0xFFFF;
                if (length > data.remaining()) {
                    break;
                }
                byte[] frame = new byte[length];
                data.get(frame);
                frames.add(frame);
            }
            Sender sender;
            synchronized (senders) {
                sender = senders.get(from);
                if (sender == null) {
                    sender = new Sender();
                    senders.put(from, sender);
                }
                if (sender.lastSeq >= 0 && seq <= sender.lastSeq) {
                    if (sender.lastSeq - seq < 50) {
                        continue; // late or repeated
                    }
                    sender.lastSeq = -1; // the sender started over
                    sender.held.clear();
                }
                sender.held.put(seq, frames);
            }
            flush(sender, sampleLevel);
        }
    }

    /** Plays every sender's held packets, as after a pause in the talk. */
    private void flush(int keep) {
        List<Sender> all;
        synchronized (senders) {
            all = new ArrayList<>(senders.values());
        }
        for (Sender sender : all) {
            flush(sender, keep);
        }
    }

    /** Plays a sender's held packets in order until at most keep remain. */
    private void flush(Sender sender, int keep) {
        while (true) {
            List<byte[]> frames;
            synchronized (senders) {
                if (sender.held.size() <= keep) {
                    return;
                }
                Map.Entry<Integer, List<byte[]>> first = sender.held.pollFirstEntry();
                sender.lastSeq = first.getKey();
                frames = first.getValue();
            }
            AacSink sink = aacSink;
            if (sink == null || !enabled) {
                continue;
            }
            for (byte[] frame : frames) {
                sink.accept(frame);
            }
        }
    }
}
