// Stand-in for VideoLive's Publish (camera + microphone capture, H.264/AAC encoding, sending):
// keeps its settings and state so the call screen runs; captures and sends nothing.
package com.library.playback;

import android.content.Context;

import com.library.live.view.PublishView;
import com.library.playback.stream.RemoteStreamSource;

public class Publisher {
    private final PublishView view;
    private final RemoteStreamSource source;
    private boolean publishing = false;
    private boolean frontCamera = true;

    private Publisher(Builder builder) {
        view = builder.view;
        source = builder.source;
    }

    public void start() {
        publishing = true;
    }

    public void stop() {
        publishing = false;
    }

    public void release() {
        publishing = false;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public boolean isPublishing() {
        return publishing;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public RemoteStreamSource getSource() {
        return source;
    }

    public static class Builder {
        private final PublishView view;
        private RemoteStreamSource source;

        public Builder(Context context, PublishView view) {
            this.view = view;
        }

        public Builder setSource(RemoteStreamSource source) {
            this.source = source;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setEnableVideo(boolean enable) {
            return this;
        }

        public Builder setVideoBitrate(int bitrate) {
            return this;
        }

        public Builder setBitrate(int bitrate) {
            return this;
        }

        public Builder setBufferSize(int size) {
            return this;
        }

        public Builder setAudioBitrate(int bitrate) {
            return this;
        }

        public Builder setEncodeSize(int width, int height) {
            return this;
        }

        public Builder setCaptureSize(int width, int height) {
            return this;
        }

        public Builder setEnableAudio(boolean enable) {
            return this;
        }

        public Builder setAutoReconnect(boolean autoReconnect) {
            return this;
        }

        public Publisher build() {
            return new Publisher(this);
        }
    }
}
