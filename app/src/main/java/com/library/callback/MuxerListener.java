package com.library.callback;

/** Told when the muxer has closed a finished MP4 file. */
public interface MuxerListener {
    void onMuxerFinished(String path);
}
