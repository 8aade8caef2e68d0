/*
 * Records microphone audio into an AAC encoder that feeds an EncodedSink and an MP4 muxer,
 * wrapping an AudioRecorder with start, stop and level calls. start opens the sink before
 * recording begins, and stop halts recording before closing the sink, so the sink is open whenever
 * frames arrive. pause and flush start and stop the muxer through the recorder.
 */
package com.library.stream;

import com.library.callback.MuxerListener;
import com.library.callback.StatusListener;
import com.library.stream.audio.AudioRecorder;
import com.library.stream.sink.EncodedSink;

public class EncodedStream {
    private EncodedSink sink;
    private AudioRecorder recorder;

    public EncodedStream(int bitRate, StatusListener listener, EncodedSink sink, String path) {
        this.sink = sink;
        sink.setStatusListener(listener);
        recorder = new AudioRecorder(bitRate, sink, path);
    }

    public int getLevel(){
        return recorder.getLevel();
    }

    public void start(){
        sink.start();
        recorder.start();
    }

    public void pause() {
        recorder.pause();
    }

    public void stop() {
        recorder.stop();
        sink.stop();
    }

    public void flush() {
        recorder.release();
    }

    public static class StreamBuilder {
        private EncodedSink sink;
        private StatusListener listener;
        private int bufferSize = 24 * 1024;
        private String name = null;

        public StreamBuilder setSink(EncodedSink sink) {
            this.sink = sink;
            return this;
        }

        public StreamBuilder setBufferSize(int bufferSize) {
            // Only the upper bound is enforced, so 65536 becomes 49152; build passes this value on
            // as the encoder's bit rate.
            this.bufferSize = Math.min(48 * 1024, bufferSize);
            return this;
        }

        public StreamBuilder setName(String name){
            this.name = name;
            return this;
        }

        public EncodedStream build() {
            return new EncodedStream(bufferSize, listener, sink, name);
        }
    }

    public void setListener(MuxerListener listener){
        recorder.setListener(listener);
    }
}
