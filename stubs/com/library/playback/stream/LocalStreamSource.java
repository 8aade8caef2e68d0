// Stand-in for VideoLive's UDP receiver (where the player's packets arrive): keeps the port only; binds nothing.
package com.library.playback.stream;

public class LocalStreamSource {
    private final int port;

    public LocalStreamSource(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }
}
