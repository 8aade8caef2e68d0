/*
 * Receives video and audio payloads in the paced order that JitterBuffer releases them.
 */
package com.library.playback.stream;

public interface FrameCallback {
    void onVideoData(byte[] data);

    void onAudioData(byte[] data);
}
