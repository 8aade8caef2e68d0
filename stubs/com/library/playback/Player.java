// Stand-in for VideoLive's Player (receiving, H.264/AAC decoding, showing the peer's stream):
// keeps its settings and state so the call screen runs; receives and decodes nothing.
package com.library.playback;

import com.library.live.view.PlayerView;
import com.library.playback.stream.LocalStreamSource;

public class Player {
    private final PlayerView view;
    private final LocalStreamSource source;
    private boolean playing = false;

    private Player(Builder builder) {
        view = builder.view;
        source = builder.source;
    }

    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public LocalStreamSource getSource() {
        return source;
    }

    public static class Builder {
        private final PlayerView view;
        private LocalStreamSource source;

        public Builder(PlayerView view) {
            this.view = view;
        }

        public Builder setSource(LocalStreamSource source) {
            this.source = source;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setBufferLevel(int level) {
            return this;
        }

        public Builder setAutoStart(boolean autoStart) {
            return this;
        }

        public Builder setHardwareDecode(boolean hardware) {
            return this;
        }

        public Player build() {
            return new Player(this);
        }
    }
}
