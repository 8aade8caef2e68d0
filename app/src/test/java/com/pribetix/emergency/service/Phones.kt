package com.pribetix.emergency.service

import com.alibaba.fastjson.JSON
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.chat.ChatScreens
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.User
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.NetworkSettings
import com.pribetix.emergency.utils.chat.AppConstants
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * What the service tests share: the app logged in with its CommunicationService really created and bound (as Android
 * does when MainActivity binds it), and the other phones played on loopback. The service holds the fixed ports of this
 * machine, so the other phones send to them from ephemeral ports, and what the service sends to a phone at 127.0.0.1
 * reaches this phone's own ports.
 */
object Phones {
    const val ME = "self-sole"
    const val ANN = "a2200000000000000000000000000a22"
    const val BOB = "b0b00000000000000000000000000b0b"
    val loopback: InetAddress = InetAddress.getByName("127.0.0.1")
    private const val REAL_SERVICES = "robolectric.bindRealServices"

    /** Before the screens start: a bound service is created for real, the fixed addresses point at this machine. */
    fun realService() {
        NetworkSettings.host = "127.0.0.1"
        System.setProperty(REAL_SERVICES, "true")
    }

    fun startApp(): ActivityController<MainActivity> {
        realService()
        TestApp.loggedIn(sole = ME, name = "Me")
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { serviceUp() }
    }

    fun serviceUp() {
        idle()
        waitFor("the service's sockets") { CommunicationService.isConnected() }
    }

    /** Leaving the main screen for good stops the service: every port it held is free again. */
    fun leave(main: ActivityController<MainActivity>) {
        main.get().finish()
        main.pause().stop().destroy()
        waitFor("the service stopped") { CommunicationService.getInstance() == null }
        portsFree()
    }

    fun portsFree() {
        val udp = listOf(ServiceConfig.groupBroadcastPort, ServiceConfig.realTimeVoicePort, ServiceConfig.videoInvitationPort)
        val tcp = listOf(ServiceConfig.personalRetentionPort, ServiceConfig.fileServicePort)
        // A socket closed while a thread waits in receive frees its port once that thread has woken.
        udp.forEach { port -> waitFor("UDP $port free") { runCatching { DatagramSocket(port).close() }.isSuccess } }
        tcp.forEach { port -> waitFor("TCP $port free") { runCatching { ServerSocket(port).close() }.isSuccess } }
    }

    /** Whatever a test left running: the screen finished, the service destroyed, its sockets closed. */
    fun tearDown(main: ActivityController<MainActivity>?) {
        if (main != null && !main.get().isDestroyed) runCatching { main.get().finish(); main.pause().stop().destroy(); idle() }
        CommunicationService.getInstance()?.onDestroy()
        System.clearProperty(REAL_SERVICES)
    }

    /** One datagram from another phone to the group port. */
    fun udp(text: String) = DatagramSocket(0, loopback).use { socket ->
        val bytes = text.toByteArray()
        socket.send(DatagramPacket(bytes, bytes.size, loopback, ServiceConfig.groupBroadcastPort))
    }

    fun udp(type: Int, from: String, data: String) =
        udp(JSON.toJSONString(Broadcast(ownersSole = from, type = type, data = data)))

    fun heartbeat(name: String, sole: String, online: Boolean = true) =
        udp(AppConstants.conversationCodeOne, sole, JSON.toJSONString(User(userName = name, sole = sole, isOnline = online)))

    /** Another phone connects to this phone's personal port and hands over Broadcast lines, then `socket_close`. */
    fun deliver(vararg broadcasts: Broadcast) = Socket(loopback, ServiceConfig.personalRetentionPort).use { socket ->
        socket.getOutputStream().writer().apply {
            (broadcasts.map { JSON.toJSONString(it) } + "socket_close").forEach { write(it + "\n") }
            flush()
        }
        socket.soTimeout = 10_000
        socket.getInputStream().read() // the service closes the connection after socket_close
    }

    /** What this phone's file port answers to a path line. */
    fun fetch(path: String): ByteArray = Socket().use { socket ->
        socket.connect(InetSocketAddress(loopback, ServiceConfig.fileServicePort), 5_000)
        socket.soTimeout = 10_000
        socket.getOutputStream().apply { write("$path\n".toByteArray()); flush() }
        socket.getInputStream().readBytes()
    }

    fun idle() = ChatScreens.idle()

    fun waitFor(what: String, condition: () -> Boolean) = ChatScreens.waitFor(what, condition)
}
