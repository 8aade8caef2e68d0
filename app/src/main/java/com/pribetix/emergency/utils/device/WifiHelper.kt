/*
 * Wraps WifiManager to switch Wi-Fi on or off, read the current connection, find a saved network
 * by SSID and enable it by network id. It also pings an outside host and sorts scan capability
 * strings into security codes. The Wi-Fi methods each fetch WifiManager from the given context, so
 * calls share no state and can come in any order.
 */
package com.pribetix.emergency.utils.device

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.text.TextUtils
import android.util.Log
import com.pribetix.emergency.utils.NetworkSettings
import java.io.IOException
import luyao.util.ktx.ext.logd
import luyao.util.ktx.ext.wifiManager

/**
 * 工具, 用来检测wifi是否可以连接外网.
 *
 */
object WifiHelper {

    // 启用或禁用 WiFi
    fun setWifiEnabled(context: Context, enable: Boolean) {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Writes the state only when it differs, so asking for the current state does nothing.
        if (enable) {
            if (!wifiManager.isWifiEnabled) {
                wifiManager.isWifiEnabled = true
            }
        } else {
            if (wifiManager.isWifiEnabled) {
                wifiManager.isWifiEnabled = false
            }
        }
    }

    // 检测WiFi是否开启
    fun isWifiEnabled(context: Context): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }

    /**
     * 通过ping检测是否可以连接外网.
     *
     * @param ip ip地址或者网址
     * @return ping通返回`true`, 没有ping通返回`false`
     */
    fun pingHost(ip: String?): Boolean {
        var ip = ip
        val TAG = "Avalible"
        var isReachable = true
        var exitValue = -1
        if (ip == null || ip.isEmpty()) {
            // A null or empty address falls back to the default host passed through
            // NetworkSettings.address.
            ip = NetworkSettings.address("223.5.5.5") // ping 阿里的IP
        }
        var p: Process? = null
        val runtime: Runtime? = Runtime.getRuntime()
        try {
            // Sends three echo requests (-c 3) with a three-second deadline (-w 3); ping exits
            // with 0 only when replies arrived.
            val cmd = arrayOf("ping", "-c", "3", "-w", "3", ip)
            p = runtime?.exec(cmd)
            // waitFor blocks the calling thread until ping ends, up to about the deadline.
            exitValue = p!!.waitFor()
            Log.i(TAG, "Process:$exitValue")

            isReachable = exitValue == 0

        } catch (e: IOException) {
            // Failing to start the process, or being interrupted while waiting, counts as
            // unreachable.
            e.printStackTrace()
            isReachable = false
        } catch (e: InterruptedException) {
            e.printStackTrace()
            isReachable = false
        } finally {
            // Runs on every path, so the ping process is destroyed even after an exception.
            p?.destroy()
            runtime?.gc()
        }

        return isReachable
    }

    /**
     * Returns the WifiInfo of the current connection as the manager reports it.
     */
    fun getConnectionInfo(context: Context): WifiInfo {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.connectionInfo
    }
     // 根据 capabilities 判断加密类型
    fun getSecurityType(capabilitie: String): Int {
        // Codes: -1 empty, 0 mixed WPA/WPA2, 1 WPA2, 2 WPA, 3 WEP, 4 anything else. The order
        // matters because "WPA2" also contains "WPA". For example, "[WPA-PSK-CCMP][WPA2-PSK-CCMP]"
        // gives 0, while "[WPA2-PSK-CCMP]" has no "WPA-" and gives 1.
        return if (TextUtils.isEmpty(capabilitie)) {
            -1
        } else if (capabilitie.contains("WPA-") && capabilitie.contains("WPA2")) {
            0
        } else if (capabilitie.contains("WPA2")) {
            1
        } else if (capabilitie.contains("WPA")) {
            2
        } else if (capabilitie.contains("WEP")) {
            3
        } else {
            4
        }
    }
    /**
     * 获取配置的WiFi
     */
    fun getWifiConfig(context: Context, ssid: String): WifiConfiguration? {
        var ssid:String = ssid
        "getWifiConfig: 获取wifi配置信息: $ssid".logd("WifiHelper")
        if (TextUtils.isEmpty(ssid)) {
            return null
        }
        // android api
        if (!ssid.startsWith("\"") || !ssid.endsWith("\"")) {
            // Saved configurations keep ASCII SSIDs in double quotes, so a bare name such as Home
            // becomes "Home" before matching.
            ssid = "\"$ssid\""
        }

        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // When the manager gives no list, the result is null, the same as for no match.
        val wifiConfigs = wifiManager.configuredNetworks ?: return null
        for (config in wifiConfigs) {
            // Case-insensitive; the first matching saved network wins.
            if (ssid.equals(config.SSID, ignoreCase = true)) {
                return config
            }
        }
        return null
    }

    fun enableNetwork(context: Context,networkId:Int):Boolean{
        val wifiManager   = context.wifiManager
       // Passing true asks the system to connect to this network; a missing WifiManager counts as
       // failure.
       return wifiManager?.enableNetwork(networkId,true)?:false
    }
}
