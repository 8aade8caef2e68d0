package com.pribetix.emergency.friend

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.friend.FriendFragment
import com.pribetix.emergency.activity.main.FriendsTabFragment
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.adapter.FriendPageAdapter
import com.pribetix.emergency.base.JobCoroutineScope
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.service.MessageSender
import com.pribetix.emergency.service.MessageSocketThread
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import io.objectbox.kotlin.boxFor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/** What the friend tests share: the main screen's friends tab, its lists, and the other phone on loopback. */
object FriendScreens {
    const val ALICE = "a11ce0000000000000000000000000a1"
    const val BOB = "b0b00000000000000000000000000b0b"
    const val CAROL = "ca201000000000000000000000000ca2"

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Drives the main thread until [done] holds (work of the service's own threads lands there), at most 5 s. */
    fun until(done: () -> Boolean) {
        repeat(250) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("not reached within 5 s")
    }

    /** A user the service has stored from a heartbeat (online: heard within the minute). */
    fun user(name: String, sole: String, online: Boolean = true) = User(
        userName = name, sole = sole, isOnline = online, ip = "127.0.0.1",
        heartbeatTimeMills = if (online) System.currentTimeMillis() else 0L
    ).also { ObjectBox.boxStore.boxFor<User>().put(it) }

    /** A relation as this phone stores it (owners = own sole). */
    fun relation(own: String, sender: String, receiver: String, status: Int) = FriendRelation(
        0, DeviceIdGenerator.hashSortedPair(sender, receiver), own, sender, receiver, status,
        System.currentTimeMillis(), "我是$sender", true
    ).also { ObjectBox.boxStore.boxFor<FriendRelation>().put(it) }

    /** The app's main screen with the friends tab chosen on the bottom bar. */
    fun openFriendsTab(): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.llTabContainer).findViewById<View>(R.id.ll_user).performClick()
        idle()
        return main
    }

    fun MainActivity.friendsTab(): FriendsTabFragment =
        supportFragmentManager.fragments.filterIsInstance<FriendsTabFragment>().single()

    private fun MainActivity.pages() =
        friendsTab().requireView().findViewById<ViewPager>(R.id.viewpager).adapter as FriendPageAdapter

    fun MainActivity.inServicePage(): FriendFragment = pages().inServiceFragment!!
    fun MainActivity.friendPage(): FriendFragment = pages().friendFragment!!
    fun MainActivity.tabView(id: Int): View = friendsTab().requireView().findViewById(id)
    fun MainActivity.badgeShown() = findViewById<View>(R.id.v_unread).visibility == View.VISIBLE &&
        tabView(R.id.tv_friend_count).visibility == View.VISIBLE

    fun FriendFragment.list(): RecyclerView = requireView().findViewById(R.id.recyclerView)

    /** The row at [index], laid out as the screen shows it. */
    fun RecyclerView.row(index: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** The texts of view [textId] on every row. */
    fun RecyclerView.texts(textId: Int): List<String> =
        (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(textId).text.toString() }

    private val loopback: InetAddress = InetAddress.getByName("127.0.0.1")

    /**
     * The other phone's heartbeat reaches this phone's service, which delivers the Broadcast rows queued for it
     * (CommunicationService's group listener calls MessageSender.syncBroadcasts with the heartbeat's address).
     * The other phone's personal port is played here on loopback; returns the lines it received.
     */
    fun heartbeatFrom(peerSole: String): List<String> = ServerSocket().use { server ->
        server.reuseAddress = true
        server.bind(InetSocketAddress(loopback, ServiceConfig.personalPort))
        server.soTimeout = 10_000
        MessageSender.syncBroadcasts(JobCoroutineScope(), peerSole, loopback, ObjectBox.boxStore.boxFor())
        // A connect that a screen started to this port (a group room's to its members) may come first: it sends nothing.
        generateSequence { server.accept() }.firstNotNullOf { connection ->
            connection.use { socket ->
                socket.soTimeout = 10_000
                runCatching { socket.getInputStream().bufferedReader().lineSequence().takeWhile { it != "socket_close" }.toList() }
                    .getOrNull()?.takeIf { it.isNotEmpty() }
            }
        }
    }

    /** A relation update as the other phone queues it for this one ([FriendRelation] JSON in a Broadcast line). */
    fun relationLine(from: String, to: String, sender: String, receiver: String, status: Int, time: Long) =
        JSON.toJSONString(Broadcast(0, from, to, AppConstants.conversationCodeTwo, JSON.toJSONString(FriendRelation(
            0, DeviceIdGenerator.hashSortedPair(sender, receiver), to, sender, receiver, status, time, "我是$sender"))))

    /** The other phone connects to this phone's personal port: the service hands the socket to a MessageSocketThread. */
    fun receive(lines: List<String>) {
        ServerSocket(0, 1, loopback).use { server ->
            Socket(loopback, server.localPort).use { peer ->
                val thread = MessageSocketThread(server.accept()).apply { start() }
                peer.getOutputStream().writer().apply {
                    (lines + "socket_close").forEach { write(it + "\n") }
                    flush()
                }
                thread.join(10_000)
            }
        }
        idle()
    }

    /**
     * The two phones of a test share this process's store: [switchTo] puts every row of the phone in use aside
     * (returned) and lays out the other phone's rows and login in their place.
     */
    fun switchTo(phone: Map<Class<*>, List<Any>>, account: Account): Map<Class<*>, List<Any>> {
        val store = ObjectBox.boxStore
        @Suppress("UNCHECKED_CAST")
        val boxes = store.allEntityClasses.associateWith { store.boxFor(it as Class<Any>) }
        val current = boxes.mapValues { (_, box) -> box.all.also { box.removeAll() } }
        phone.forEach { (type, rows) -> boxes.getValue(type).put(rows) }
        TestApp.prefs().edit().putLong(AppConstants.prefAccountId, account.id)
            .putString(AppConstants.prefAccountSole, account.sole).commit()
        return current
    }
}
