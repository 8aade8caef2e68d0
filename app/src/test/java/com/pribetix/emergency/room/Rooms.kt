package com.pribetix.emergency.room

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.chat.BroadCastGroupChatRoomActivity
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.chat.ChatScreens
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.User
import com.pribetix.emergency.friend.FriendScreens
import com.pribetix.emergency.friend.FriendScreens.row
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.service.CommunicationService
import com.pribetix.emergency.service.Phones
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.NetworkSettings
import com.pribetix.emergency.utils.chat.AppConstants
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket

/** What the room tests share: the app started after login, its broadcast room, and other phones on loopback. */
object Rooms {
    const val ME = ChatScreens.ME
    const val ANN = "a2200000000000000000000000000a22"
    val loopback: InetAddress = InetAddress.getByName("127.0.0.1")

    fun loggedIn(): Account {
        NetworkSettings.host = "127.0.0.1"
        return TestApp.loggedIn(sole = ME, name = "Me")
    }

    /** Another phone of the LAN as the service stores it from its heartbeat (its address is loopback). */
    fun ann(): User = FriendScreens.user("Ann", ANN)

    fun message(from: User, type: Int, content: String) = System.currentTimeMillis().let {
        ChatMessage(type = type, content = content, conversationSole = "0", senderSole = from.sole,
            senderUser = JSON.toJSONString(from), createTimeMills = it, updateTimeMills = it, ownerSole = from.sole)
    }

    /** A message naming a file of the other phone (name, its path there, size), as the rooms send files. */
    fun fileMessage(from: User, type: Int, file: File) =
        message(from, type, JSON.toJSONString(SendFile(file.name, file.absolutePath, file.length())))

    /** The other phone posts [message] in the broadcast room: one datagram to the LAN's group port. */
    fun broadcastFrom(from: User, message: ChatMessage) = DatagramSocket().use { socket ->
        val data = JSON.toJSONString(Broadcast(ownersSole = from.sole, type = AppConstants.mediaCodeFive,
            data = JSON.toJSONString(message))).toByteArray()
        socket.send(DatagramPacket(data, data.size, loopback, ServiceConfig.groupBroadcastPort))
    }

    /** What a receiving phone gets from this phone's file port for [path] (the sender-side path of a file message). */
    fun fetch(path: String): ByteArray = Socket(loopback, ServiceConfig.fileServicePort).use { socket ->
        socket.soTimeout = 10_000
        socket.getOutputStream().write("$path\n".toByteArray())
        socket.getInputStream().readBytes()
    }

    /** The screen [from] started last for a result (taken off both of Robolectric's lists of started screens). */
    fun startedForResult(from: Activity): ShadowActivity.IntentForResult =
        shadowOf(from).nextStartedActivityForResult.also { shadowOf(from).nextStartedActivity }

    fun list(activity: Activity): RecyclerView = activity.findViewById(R.id.recyclerView)

    /** The row at [index] of a room's list. */
    fun row(activity: Activity, index: Int): View = list(activity).row(index)

    fun count(activity: Activity) = list(activity).adapter!!.itemCount

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * The app as it runs after login: the main screen (launched as after the splash) and the CommunicationService
     * it starts. Closing it closes the screens opened through it and stops the service (its sockets and listeners).
     */
    class App : AutoCloseable {
        val main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        private val service = Robolectric.buildService(CommunicationService::class.java, shadowOf(main.get()).nextStartedService)
        private val screens = mutableListOf<ActivityController<out Activity>>()

        init {
            try {
                service.create().startCommand(0, 1)
            } catch (e: Throwable) { // a port held elsewhere: give back what was opened
                runCatching { close() }
                throw e
            }
        }

        /** The broadcast row on the message tab tapped: the room it opens. */
        fun openRoom(): BroadCastGroupChatRoomActivity {
            ChatScreens.messageTab(main.get()).findViewById<View>(R.id.cl_broadcast).performClick()
            return open(shadowOf(main.get()).nextStartedActivity)
        }

        /** The screen [intent] names, started as Android starts it. */
        @Suppress("UNCHECKED_CAST")
        fun <T : Activity> open(intent: Intent): T {
            val type = Class.forName(intent.component!!.className) as Class<T>
            return Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }.get()
        }

        override fun close() {
            try {
                screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }
                main.pause().stop().destroy()
            } finally {
                service.destroy()
                Phones.portsFree()
                CommunicationService.isPlayBroadcastVoice = true
            }
        }
    }
}
