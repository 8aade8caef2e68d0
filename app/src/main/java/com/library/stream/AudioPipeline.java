/*
 * Builds a playback chain in which an AudioSink feeds AAC frames to an AudioPlayer, and forwards
 * lifecycle and enable calls to both objects after checking each for null. The builder's defaults
 * become the sink's sample level and block length and the player's volume.
 */
package com.library.stream;

import com.library.callback.StatusListener;
import com.library.stream.audio.AudioPlayer;
import com.library.stream.sink.AudioSink;

public class AudioPipeline {
    private AudioSink sink;
    private AudioPlayer stream;

    public void start(){
        if (sink != null) {
            sink.start();
        }
        if (stream != null) {
            stream.start();
        }
    }

    public void stop() {
        if (sink != null) {
            sink.stop();
        }
        if (stream != null) {
            stream.stop();
        }
    }

    public void release(){
        if (sink != null) {
            sink.release();
        }
        if (stream != null) {
            stream.release();
        }
    }

    /**
     * Creating the player first registers its decoder with the sink; the player then clamps the
     * volume to 1..8.
     */
    private AudioPipeline(AudioSink sink, int sampleLevel, int blockLength, StatusListener listener, int volume) {
        stream = new AudioPlayer(sink);
        stream.setVolume(volume);
        sink.setStatusListener(listener);
        sink.setSampleLevel(sampleLevel);
        sink.setBlockLength(blockLength);
        this.sink = sink;
    }

    public static class PipelineBuilder {
        private AudioSink sink;
        private StatusListener listener;
        private int threshold = 2;
        private int interval = 5;
        private int volume = 1;

        public PipelineBuilder setSink(AudioSink sink) {
            this.sink = sink;
            return this;
        }

        /**
         * setSink must be called before build, because a null sink fails inside the constructor.
         */
        public AudioPipeline build() {
            return new AudioPipeline(sink, threshold, interval, listener, volume);
        }
    }

    public void setEnabled(boolean enabled) {
        if (sink != null) {
            sink.setEnabled(enabled);
        }
    }

}
