/*
 * Gathers one encoder's output into an MP4 file. setFormat must receive the encoder's output
 * format before any sample counts, and start arms recording. The first accepted writeSample
 * creates the MediaMuxer, adds the single track and starts it; later calls only append. stop
 * finishes and releases the file and reports its path. Every state change is synchronized on the
 * instance, so an encoder thread writing and another thread stopping take turns.
 */
package com.library.stream.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.library.callback.MuxerListener;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes encoded samples of one track into an MP4 file between start and stop. The file is opened
 * on the first sample after start, once the encoder has reported its format; a null path writes
 * nothing.
 */
public class Mp4Muxer {
    private final String path;
    private MediaFormat format;
    private MediaMuxer muxer;
    /**
     * Index returned by addTrack; it stays -1 until the muxer is opened.
     */
    private int track = -1;
    private boolean recording = false;
    private MuxerListener listener;

    public Mp4Muxer(String path) {
        this.path = path;
    }

    public void setListener(MuxerListener listener) {
        this.listener = listener;
    }

    public synchronized void setFormat(MediaFormat format) {
        this.format = format;
    }

    public synchronized void start() {
        recording = path != null;
    }

    public synchronized void writeSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Samples are skipped before start, before a format is known, or when they carry no bytes.
        if (!recording || format == null || info.size <= 0) {
            return;
        }
        try {
            // MediaMuxer needs its tracks added before start, so the one track is added right
            // after creation.
            if (muxer == null) {
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                track = muxer.addTrack(format);
                muxer.start();
            }
            muxer.writeSampleData(track, buffer, info);
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            // A failing sample is printed and dropped, and recording goes on with the next one.
            e.printStackTrace();
        }
    }

    public synchronized void stop() {
        recording = false;
        // Only a muxer that was opened is stopped and reported, so a start and stop with no
        // samples makes no file and no callback.
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // release runs even when stop threw, and the field is cleared so the next start opens
            // a fresh file on the same path.
            muxer.release();
            muxer = null;
            if (listener != null) {
                listener.onMuxerFinished(path);
            }
        }
    }
}
