package com.library.callback;

/** Takes one chunk of decoded 16-bit PCM. */
public interface PcmSink {
    void write(byte[] pcm);
}
