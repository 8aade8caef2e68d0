package com.library.callback;

/** Takes one AAC frame (with its ADTS header). */
public interface AacSink {
    void accept(byte[] aac);
}
