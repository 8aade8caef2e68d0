/*
 * connect runs connectToNetwork on a new thread. That method enables wifi, polls for about 2.5 s
 * for the enabled state, builds a WifiConfiguration for the SSID and security type, then adds it
 * and asks the system to join it. The outcome, whether a boolean result or an exception, reaches
 * WifiConnectListener through a Handler on the main looper. buildConfiguration first looks for a
 * saved network with the same quoted SSID and forgets it, but reuses it unchanged if the saved
 * list does not shrink. getConnectedSsid reports the connection info captured in the constructor.
 */
package com.tj24.easywifi.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Wraps WifiManager to enable wifi, scan, and add and join a network by SSID and password; the
 * connection info is read once at construction. connect joins off the calling thread and reports
 * the result to the listener on the main thread.
 */
public class WifiConnector {

    /**
     * connect calls these methods on the main thread, through mainHandler.
     */
    public interface WifiConnectListener {
        void onConnectSuccess();

        void onConnectFailed(String err);
    }

    private WifiManager wifiManager;
    private Context context;
    private List<ScanResult> scanResults;
    private WifiInfo wifiInfo;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread called
     * connect.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WifiConnector(Context context){
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Read once here, so getConnectedSsid keeps reporting this snapshot after the connection
        // changes.
        wifiInfo = wifiManager.getConnectionInfo();
    }

    public String getConnectedSsid(){
        // Gives the literal text "NULL", not null, when there was no connection info.
        return wifiInfo == null ? "NULL" : wifiInfo.getSSID();
    }

    public List<ScanResult> scanNetworks() {
        // Returns the results of the last completed scan (startScan asks for a new one) and also
        // keeps them in scanResults.
        scanResults = wifiManager.getScanResults();
        return scanResults;
    }

    //Only for WiFi

    public boolean isWifiConnected () {

        NetworkInfo wifi_info = ( (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE) ) . getNetworkInfo (
                ConnectivityManager.TYPE_WIFI);

        // True only while the wifi network reports that it is connected.
        if ( wifi_info.isConnected() ) {

            return true;
        }

        else {

            return false;
        }
    }

    @SuppressLint("WrongConstant")
    public boolean enableWifi(){
        // If wifi is already enabled, this returns true without asking; otherwise it returns
        // setWifiEnabled's result, which can arrive before the state reaches ENABLED, hence the
        // wait in connectToNetwork.
        if(!wifiManager.isWifiEnabled()){
            boolean isEnabled = wifiManager.setWifiEnabled(true);
            return isEnabled;
        }


        return true;
    }

    public boolean startScan(){
        return wifiManager.startScan();
    }

    private boolean addAndEnableNetwork(WifiConfiguration conf){
        if(conf == null) return false;
        // The id from addNetwork goes straight to enableNetwork, whose true argument disables the
        // other networks so that this one is tried.
        int networkId = wifiManager.addNetwork(conf);
        boolean isEnabled = wifiManager.enableNetwork(networkId, true);
        return isEnabled;
    }

    private void forgetNetwork(int networkId){
        // The network is disabled and wifi disconnected before the network is removed, and
        // saveConfiguration then stores the removal.
        disableAndDisconnect(networkId);
        wifiManager.removeNetwork(networkId);
        wifiManager.saveConfiguration();
    }

    public boolean connectToNetwork(String ssid, String password, int securityType){

        // If the enable request fails, this returns false without waiting or building a
        // configuration.
        if(!enableWifi()) return false;

        // Wait up to 2.5 seconds for wifi to become enabled
        long tStart = System.currentTimeMillis();
        // Polls every 100 ms and breaks once more than 2500 ms have passed, so about 25 checks; it
        // goes on to build the configuration even if wifi never reached ENABLED, and an interrupt
        // is only printed while the loop carries on.
        while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            try {
                if((System.currentTimeMillis() - tStart) > 2500){
                    break;
                }
                Thread.sleep(100);
            } catch (InterruptedException ie){
                ie.printStackTrace();
            }
        }

        // This may be the saved configuration found for the SSID instead of a new one.
        WifiConfiguration conf = buildConfiguration(ssid, password, securityType);
        return addAndEnableNetwork(conf);
    }


    private WifiConfiguration buildConfiguration(String ssid, String password, int securityType){

        WifiConfiguration conf = new WifiConfiguration();

        // Every allowed-set starts empty, so only the bits set for the chosen security type below
        // apply.
        conf.allowedAuthAlgorithms.clear();
        conf.allowedGroupCiphers.clear();
        conf.allowedKeyManagement.clear();
        conf.allowedPairwiseCiphers.clear();
        conf.allowedProtocols.clear();

        // WifiConfiguration takes the SSID in double quotes: Home becomes "Home", the same form
        // findConfiguredNetwork compares against.
        conf.SSID = "\"" + ssid + "\"";

        WifiConfiguration tempConfig = findConfiguredNetwork(ssid);

        // The size of the saved list before and after the forget decides the outcome: 4 then 3
        // means the old entry is gone and a fresh configuration is built, while 4 then 4 returns
        // the saved one as it is, ignoring password and securityType.
        List<WifiConfiguration> configuredNetworksBefore = wifiManager.getConfiguredNetworks();
        if (tempConfig != null) {
            forgetNetwork(tempConfig.networkId);
        }
        List<WifiConfiguration> configuredNetworksAfter = wifiManager.getConfiguredNetworks();
        if (tempConfig != null && configuredNetworksBefore.size() == configuredNetworksAfter.size()) {
            return tempConfig;
        }

        // open network
        if(securityType == 1){
            // Open network: key management NONE only. A securityType other than 1, 2 or 3 leaves
            // only the SSID set.
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        // WEP
        if(securityType == 2){
            // WEP: the quoted password goes into key slot 0, which wepTxKeyIndex 0 makes the
            // transmit key, using shared-key authentication; hiddenSSID asks for the network to be
            // probed for by name.
            conf.hiddenSSID = true;
            conf.wepKeys[0] = "\"" + password + "\"";

            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.wepTxKeyIndex = 0;
        }

        // WPA
        if(securityType == 3){
            // WPA: the quoted password is the pre-shared key for WPA_PSK, with both TKIP and CCMP
            // allowed as group and pairwise ciphers.
            conf.preSharedKey = "\"" + password + "\"";
            conf.hiddenSSID = true;
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.status = WifiConfiguration.Status.ENABLED;
        }

        return conf;
    }


    private void disableAndDisconnect(int networkId) {
        wifiManager.disableNetwork(networkId);
        wifiManager.disconnect();
    }

    private WifiConfiguration findConfiguredNetwork(String ssid) {

        // Returns the first saved network whose SSID equals the quoted form; it returns null when
        // the list is null or nothing matches.
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        if (configuredNetworks != null) {
            for (WifiConfiguration config : configuredNetworks) {
                if (config.SSID.equals("\"" + ssid + "\"")) {
                    return config;
                }
            }
        }
        return null;
    }

    /** securityType: 1 open, 2 WEP, 3 WPA (see connectToNetwork). */
    public void connect(final String ssid, final String password, final int securityType, final WifiConnectListener listener) {
        // connectToNetwork can block for more than 2.5 s, so it runs on its own thread named
        // wifi_connect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected;
                String error = null;
                try {
                    connected = connectToNetwork(ssid, password, securityType);
                } catch (RuntimeException e) {
                    connected = false;
                    error = e.getMessage();
                }
                final boolean success = connected;
                // The failure text is the exception message, or "connect <ssid> failed" when there
                // was none; for SSID Lab that gives "connect Lab failed".
                final String err = connected ? null : (error != null ? error : "connect " + ssid + " failed");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            // listener is called with no null check, so connect needs a non-null
                            // listener.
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
