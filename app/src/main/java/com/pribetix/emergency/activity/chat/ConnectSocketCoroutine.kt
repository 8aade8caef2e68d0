/*
 * Opens a TCP connection to one group member and records it in the activity's memberSocketMap,
 * keyed by the member's sole. It tries to connect only when no socket is stored for that member
 * yet and the member's stored User row shows a heartbeat less than 60 seconds old. On success the
 * socket goes into the map; on an IOException it is closed and the key is removed.
 * SendMessageCoroutine reads the same map to find the socket to write to.
 */
package com.pribetix.emergency.activity.chat

import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build

import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.User_
import com.pribetix.emergency.service.network.ServiceConfig

import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import luyao.util.ktx.ext.wifiManager

private class ConnectSocketCoroutine(private val member: User, private val activity: GroupChatRoomActivity) {

    fun run() {
        // Skipping members that already have a socket avoids opening a second connection and
        // overwriting the first one in the map.
        if (activity.memberSocketMap[member.sole] == null) {
            val user = activity.userBox.query().equal(User_.sole, member.sole).build().findFirst()
            // Example: a heartbeat 30000 ms ago passes, one 60000 ms or more ago does not; a
            // missing User row also skips the connect.
            if (user != null && System.currentTimeMillis() - user.heartbeatTimeMills < 60000) {
                val targetSocket = Socket()
                try {
                    targetSocket.reuseAddress = true
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Bind the socket to the current Wi-Fi network via the hidden WifiManager API
                        try {
                            // If the reflective lookup or call fails, the exception is only
                            // printed and connect still runs without binding to a network.
                            val getCurrentNetwork =
                                WifiManager::class.java.getMethod("getCurrentNetwork")
                            getCurrentNetwork.isAccessible = true
                            val currentNetwork = getCurrentNetwork.invoke(activity.wifiManager)
                            (currentNetwork as Network?)?.bindSocket(targetSocket)
                        } catch (e: IllegalAccessException) {
                            e.printStackTrace()
                        } catch (e: InvocationTargetException) {
                            e.printStackTrace()
                        } catch (e: NoSuchMethodException) {
                            e.printStackTrace()
                        }
                    }
                    // The connect timeout is 5000 ms; the host lookup on user.ip and the connect
                    // both fall under the IOException handler below.
                    targetSocket.connect(
                        InetSocketAddress(
                            InetAddress.getByName(user.ip),
                            ServiceConfig.getSocketPort()
                        ), 5000
                    )
                    activity.memberSocketMap[user.sole] = targetSocket
                } catch (e: IOException) {
                    e.printStackTrace()
                    targetSocket.close()
                    // Removing the key lets a later run try this member again.
                    activity.memberSocketMap.remove(user.sole)
                }
            }
        }
    }
}
