// Stand-in for VideoLive's UDP sender (where the publisher's packets go): keeps the peer address only; sends nothing.
package com.library.playback.stream;

public class RemoteStreamSource {
    private final String ip;
    private final int port;

    public RemoteStreamSource(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
