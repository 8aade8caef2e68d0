package com.tj24.easywifi.wifi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Joins a Wi-Fi network off the calling thread with WifiConnector2 and reports the result to the
 * listener on the main thread.
 */
public class WifiConnector {

    public interface WifiConnectListener {
        void onConnectSuccess();

        void onConnectFailed(String err);
    }

    private final WifiConnector2 core;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WifiConnector(Context context) {
        core = new WifiConnector2(context.getApplicationContext());
    }

    /** securityType: 1 open, 2 WEP, 3 WPA (see WifiConnector2.connectToNetwork). */
    public void connect(final String ssid, final String password, final int securityType, final WifiConnectListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected;
                String error = null;
                try {
                    connected = core.connectToNetwork(ssid, password, securityType);
                } catch (RuntimeException e) {
                    connected = false;
                    error = e.getMessage();
                }
                final boolean success = connected;
                final String err = connected ? null : (error != null ? error : "connect " + ssid + " failed");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            listener.onConnectSuccess();
                        } else {
                            listener.onConnectFailed(err);
                        }
                    }
                });
            }
        }, "wifi_connect").start();
    }
}
