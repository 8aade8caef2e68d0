/*
 * Callback that receives a single raw byte-array payload through onPayload.
 */
package com.library.playback.stream;

public interface DataListener {

    void onPayload(byte[] data);

}
