package com.pribetix.emergency.chat

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.activity.main.MessageFragment
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.friend.FriendScreens
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.NetworkSettings
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import io.objectbox.kotlin.boxFor
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** What the chat tests share: the logged-in owner, friends and conversations, and the friends' phones on loopback. */
object ChatScreens {
    /**
     * The owner's sole. Every conversation and message built here carries it as ownerSole.
     */
    const val ME = "5e1f0000000000000000000000005e1f"

    fun loggedIn(): Account {
        // The host is set to the loopback address that friend() uses by default and that Peers
        // binds to.
        NetworkSettings.host = "127.0.0.1"
        return TestApp.loggedIn(sole = ME, name = "Me")
    }

    /** A friend whose phone answers on loopback (a relation as this phone stores it). */
    fun friend(name: String, sole: String, ip: String = "127.0.0.1"): User {
        // The relation is stored first and the User second, so the friend exists both ways. Tests
        // without Peers pass ip = "".
        FriendScreens.relation(ME, ME, sole, AppConstants.levelCodeTwo)
        return FriendScreens.user(name, sole).also { it.ip = ip; ObjectBox.boxStore.boxFor<User>().put(it) }
    }

    /**
     * The personal conversation's sole is derived from both soles; GroupChatTest shows the friend
     * picker opens the personal room with this same value.
     */
    fun pairSole(friend: User) = DeviceIdGenerator.hashSortedPair(ME, friend.sole)

    fun conversation(c: Conversation) = c.also { ObjectBox.boxStore.boxFor<Conversation>().put(it) }

    /**
     * The members are stored as JSON of the owner and the friend, in that order.
     */
    fun personal(me: Account, friend: User, updated: Long = System.currentTimeMillis()) = conversation(Conversation(
        sole = pairSole(friend), type = AppConstants.selectCodeOne, ownerSole = ME,
        members = JSON.toJSONString(listOf(me.toUser(), friend)), updateTimeMills = updated))

    /**
     * The owner is also admin. The members keep the order given, so tests that pass me first get
     * ME as the first sole.
     */
    fun group(sole: String, vararg members: User, updated: Long = System.currentTimeMillis()) = conversation(Conversation(
        sole = sole, type = AppConstants.selectCodeTwo, ownerSole = ME, adminSole = ME,
        members = JSON.toJSONString(members.toList()), updateTimeMills = updated))

    /**
     * Creation and update share one time. ownerSole ME makes this the phone's own copy; tests use
     * copy() to give a message to another owner.
     */
    fun text(from: User, conversationSole: String, content: String, now: Long = System.currentTimeMillis()) = ChatMessage(
        type = AppConstants.selectCodeOneAlt, content = content, conversationSole = conversationSole, senderSole = from.sole,
        senderUser = JSON.toJSONString(from), createTimeMills = now, updateTimeMills = now, ownerSole = ME)

    /** The friend's phone sends one message line to this phone's personal port (type 6 personal, 8 group). */
    fun friendSends(from: User, type: Int, data: String) =
        FriendScreens.receive(listOf(JSON.toJSONString(Broadcast(ownersSole = from.sole, toSole = ME, type = type, data = data))))

    /**
     * single() fails unless exactly one MessageFragment is attached.
     */
    fun messageTab(main: MainActivity): View =
        main.supportFragmentManager.fragments.filterIsInstance<MessageFragment>().single().requireView()

    fun list(root: View): RecyclerView = root.findViewById(R.id.recyclerView)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Drives the main looper (background threads get a moment) until the condition holds or 15 s pass. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is wall-clock time, since the main looper's clock is advanced by hand.
        val end = System.currentTimeMillis() + 15_000
        // The condition is checked before any sleep, so an already true condition returns at once.
        // Each round sleeps 20 ms for the socket threads and then runs 100 ms of main-looper time.
        while (!condition()) {
            // On timeout, check throws IllegalStateException naming what was awaited.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
    }

    /** The personal ports of friends' phones at 127.0.0.1: every connection's lines are collected. */
    class Peers : AutoCloseable {
        /**
         * reuseAddress is set before bind, as SO_REUSEADDR requires, so a test can bind the port
         * again soon after an earlier test closed it.
         */
        private val server = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), ServiceConfig.personalPort))
        }
        /**
         * Filled by the reader threads and drained by broadcasts; a drained line is gone.
         */
        private val lines = LinkedBlockingQueue<String>()
        /**
         * Kept only so that close() can shut the accepted connections.
         */
        private val accepted = java.util.concurrent.ConcurrentLinkedQueue<java.net.Socket>()

        init {
            // The accept loop ends when close() makes accept throw. Each connection gets its own
            // daemon reader, and runCatching swallows the error its closing socket raises.
            Thread {
                while (!server.isClosed) {
                    val socket = try { server.accept() } catch (e: Exception) { break }
                    accepted.add(socket)
                    Thread { runCatching { socket.getInputStream().bufferedReader().forEachLine { lines.add(it) } } }
                        .apply { isDaemon = true }.start()
                }
            }.apply { isDaemon = true }.start()
        }

        /** The next [n] Broadcast lines (socket_close lines left out). */
        fun broadcasts(n: Int): List<Broadcast> {
            // Each round drains every queued line. Lines not starting with "{" are dropped, and
            // the rest are parsed as Broadcast, so the result can hold more than n entries.
            val got = mutableListOf<Broadcast>()
            waitFor("$n lines at the friends' phones") {
                generateSequence { lines.poll() }.filter { it.startsWith("{") }
                    .forEach { got.add(JSON.parseObject(it, Broadcast::class.java)) }
                got.size >= n
            }
            return got
        }

        override fun close() {
            // The server closes first to end the accept loop, then the accepted sockets to end
            // their readers.
            server.close()
            accepted.forEach { it.close() }
        }
    }
}
