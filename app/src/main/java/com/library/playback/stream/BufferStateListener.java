/*
 * Callback told true when playback starts buffering and false when it stops buffering.
 */
package com.library.playback.stream;

public interface BufferStateListener {

    void onBufferingChanged(boolean buffering);

}
