package com.pribetix.emergency.service

import android.content.Intent
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.activity.video.AcceptVideoActivity
import com.pribetix.emergency.data.VideoInvitationMessage
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import luyao.util.ktx.ext.sp.getSpValue

/**
 * 视频通话信令：CommunicationService 把邀请端口上收到的每个 VideoInvitationMessage 交给这里。
 * A new invitation (type friendCodeZero) rings AcceptVideoActivity when no call is on and is
 * answered busy (pageCodeFour) when one is; repeats of the same call id are dropped. Every other
 * type goes to the screens registered as listeners.
 */
object CallService {

    val bufferSize = 64 * 1024

    /** The socket CommunicationService bound on the invitation port; replies go out through it. */
    var socket: DatagramSocket? = null

    /** The call being rung or held (null: no call). The caller sets it before opening the call screen. */
    var pendingMessage: VideoInvitationMessage? = null

    private val listeners = CopyOnWriteArrayList<VideoMessageListener>()

    interface VideoMessageListener {
        fun onMessage(packet: VideoInvitationMessage, senderAddress: InetAddress)
    }

    fun setVideoSocket(s: DatagramSocket) {
        socket = s
    }

    fun addListener(listener: VideoMessageListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: VideoMessageListener) {
        listeners.remove(listener)
    }

    fun sendPacket(socket: DatagramSocket?, address: InetAddress, message: VideoInvitationMessage) {
        val data = JSON.toJSONString(message).toByteArray()
        try {
            socket?.send(DatagramPacket(data, data.size, address, ServiceConfig.videoInvitationPort))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /** Replies (busy) go out once. */
    fun callOneTime(socket: DatagramSocket?, from: InetAddress, message: VideoInvitationMessage?) {
        handle(socket, from, message ?: return, 1)
    }

    /** Replies (busy) go out twice, for equipment that loses datagrams. */
    fun callTwoTimes(socket: DatagramSocket?, from: InetAddress, message: VideoInvitationMessage?) {
        handle(socket, from, message ?: return, 2)
    }

    private fun handle(socket: DatagramSocket?, from: InetAddress, message: VideoInvitationMessage, times: Int) {
        if (message.type != AppConstants.friendCodeZero) {
            listeners.forEach { it.onMessage(message, from) }
            return
        }
        val context = ResourceUtils.getContext()
        val current = pendingMessage
        if (current?.sole == message.sole || context.getSpValue(AppConstants.prefLastVoiceSole, "") == message.sole) {
            return
        }
        if (current != null) {
            val busy = message.copy(senderSole = context.getSpValue(AppConstants.prefAccountSole, ""), type = AppConstants.pageCodeFour)
            repeat(times) { sendPacket(socket, from, busy) }
            return
        }
        pendingMessage = message
        context.startActivity(Intent(context, AcceptVideoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
