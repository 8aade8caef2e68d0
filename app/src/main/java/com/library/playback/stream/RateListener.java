/*
 * Callback that receives a rate value as a double.
 */
package com.library.playback.stream;

/**
 * Jitter帧率监听器
 */

public interface RateListener {

    void onRateChanged(double rate);

}
