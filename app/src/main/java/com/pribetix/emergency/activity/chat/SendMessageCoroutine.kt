/*
 * Delivers one chat message to one group member over that member's stored socket. The message is
 * copied with the member's sole as owner, serialized into a Broadcast of type mediaCodeEight, and
 * stored in broadcastBox before any send. The stored row is removed only after a successful write,
 * so a message that was not delivered stays in the box.
 */
package com.pribetix.emergency.activity.chat

import com.alibaba.fastjson.JSON
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.WifiHelper

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.SocketException

internal class SendMessageCoroutine(
    private val member: User,
    private val activity: GroupChatRoomActivity,
    private val chatMessage: ChatMessage
) {

    fun run() {
        val chatMessage: ChatMessage = chatMessage.copy(ownerSole = member.sole)
        val broadcast = Broadcast(
            ownersSole = activity.account.sole,
            toSole = member.sole,
            type = AppConstants.mediaCodeEight,
            data = JSON.toJSONString(chatMessage)
        )
        val broadcastId = activity.broadcastBox.put(broadcast)
        val targetSocket = activity.memberSocketMap[member.sole]
        if (targetSocket != null) {
            // A failed ping or a SocketException removes the member's entry from memberSocketMap,
            // which lets ConnectSocketCoroutine open a new socket for that member later.
            if (WifiHelper.pingHost(targetSocket.inetAddress.hostAddress)) {
                try {
                    val writer =
                        BufferedWriter(OutputStreamWriter(targetSocket.getOutputStream()))
                    writer.write(JSON.toJSONString(broadcast))
                    writer.newLine()
                    writer.flush()
                    activity.broadcastBox.remove(broadcastId)
                } catch (e: SocketException) {
                    e.printStackTrace()
                    activity.memberSocketMap.remove(member.sole)
                }
            } else {
                activity.memberSocketMap.remove(member.sole)
            }
        }
    }
}
