/*
 * Runs the app's CommunicationService under Robolectric on loopback and checks what it does with
 * traffic from other phones. Heartbeats list users online and offline, and rows queued for a peer
 * are handed over when that peer appears. Files are served and fetched over the file port,
 * positions are stored and shown on the map, and a model probe sets isPlaying. The Phones helper
 * starts the app after login, sends heartbeats, datagrams and deliveries, and polls with waitFor,
 * because the service's threads work concurrently. Each test ends with Phones.leave, and tearDown
 * releases what was started and restores the static isPlaying.
 */
package com.pribetix.emergency.service

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Environment
import android.view.View
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.Location
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.User_
import com.pribetix.emergency.friend.FriendScreens.inServicePage
import com.pribetix.emergency.friend.FriendScreens.list
import com.pribetix.emergency.friend.FriendScreens.texts
import com.pribetix.emergency.location.LocationTests
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.service.Phones.ANN
import com.pribetix.emergency.service.Phones.BOB
import com.pribetix.emergency.service.Phones.ME
import com.pribetix.emergency.service.Phones.deliver
import com.pribetix.emergency.service.Phones.fetch
import com.pribetix.emergency.service.Phones.heartbeat
import com.pribetix.emergency.service.Phones.udp
import com.pribetix.emergency.service.Phones.waitFor
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.NetworkSettings
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import com.sun.net.httpserver.HttpServer
import io.objectbox.kotlin.boxFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/** Issue 4: the service that finds the other phones and hands over messages, files and positions. */
@RunWith(RobolectricTestRunner::class)
class CommunicationServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The main screen's controller is kept here so tearDown can close it even when a test fails
     * midway; it stays null if the app was never started.
     */
    private var started: ActivityController<MainActivity>? = null
    /**
     * A getter, so each access reads the live ObjectBox box.
     */
    private val users get() = ObjectBox.boxStore.boxFor<User>()

    @After
    fun tearDown() {
        // Given null when the test never started the app.
        Phones.tearDown(started)
        // isPlaying is static and theEquipmentsModelDecidesIsPlaying changes it, so it is set back
        // to true for the tests that follow.
        CommunicationService.isPlaying = true
    }

    /** The service's threads send while a test reads: the list is copied under its lock. */
    private fun sent(action: String): Intent? = shadowOf(app).broadcastIntents.let { synchronized(it) { it.lastOrNull { i -> i.action == action } } }

    /**
     * Returns null until the service has stored a user with that sole, which is why waits poll it.
     */
    private fun user(sole: String) = users.query().equal(User_.sole, sole).build().findFirst()

    /** The live threads the service's listeners run on. */
    private fun listenerThreads() = Thread.getAllStackTraces().keys.filter { it.isAlive && it.name in listOf(
        ServiceConfig.groupBroadcastThreadName, ServiceConfig.locationThreadName, ServiceConfig.personalThreadName,
        ServiceConfig.fileThreadName, ServiceConfig.videoThreadName) }

    @Test
    fun afterLoginTheServiceRunsAndHeartbeatsShowWhoIsOnline() {
        // The threads alive before start are recorded, so that the end check only looks at threads
        // this service started.
        val before = listenerThreads()
        val main = Phones.startApp().also { started = it }
        assertNotNull(main.get().serviceBinder)
        // The foreground notification's content intent must open MainActivity and be an immutable
        // activity PendingIntent.
        val open = shadowOf(shadowOf(CommunicationService.getInstance()).lastForegroundNotification.contentIntent)
        assertEquals(MainActivity::class.java.name, open.savedIntent.component!!.className)
        // Infix and binds tighter than !=, so this checks (flags and FLAG_IMMUTABLE) != 0.
        assertTrue(open.isActivityIntent && open.flags and PendingIntent.FLAG_IMMUTABLE != 0)

        // Opening the user tab creates the in-service page whose list is read below.
        main.get().findViewById<View>(R.id.llTabContainer).findViewById<View>(R.id.ll_user).performClick()
        // Runs pending main-looper work so the tab's fragment and list exist before they are read.
        Phones.idle()
        val list = main.get().inServicePage().list()
        heartbeat("Ann", ANN)
        waitFor("Ann listed") { list.texts(R.id.textView26) == listOf("Ann") }
        val ann = user(ANN)!!
        // The user's ip is the address the heartbeat came from, loopback here.
        assertEquals("127.0.0.1", ann.ip)
        assertTrue(ann.isOnline && ann.onlineTimeMills > 0)
        // The userChange broadcast carries the stored row's id under keyId.
        assertEquals(ann.id, sent(AppConstants.broadcastUserChange)!!.getLongExtra(AppConstants.keyId, -1))

        // A datagram that is no Broadcast is skipped; Bob's heartbeat after it is heard.
        udp("hello")
        // Bob appearing after the "hello" datagram shows the listener survived input that does not
        // parse.
        heartbeat("Bob", BOB)
        waitFor("Bob listed") { list.texts(R.id.textView26) == listOf("Ann", "Bob") }
        // Ann's phone stops: its offline record puts her behind the users online.
        heartbeat("Ann", ANN, online = false)
        // Online users sort ahead of offline ones, so Ann moves behind Bob.
        waitFor("Ann offline") { list.texts(R.id.textView26) == listOf("Bob", "Ann") }
        Phones.leave(main)
        // Leaving stops the service, and every listener thread it started must end.
        waitFor("the listeners' threads ended") { (listenerThreads() - before.toSet()).isEmpty() }
    }

    @Test
    fun aLineThatIsNoJsonEndsItsConnectionWithoutACrash() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler is swapped so that an exception on a service thread is recorded as a
        // failure; finally restores the previous one.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val main = Phones.startApp().also { started = it }
            // A non-JSON line goes to the personal retention port, and read returning -1 means the
            // service closed the connection; the 10 s timeout makes a hang fail rather than block.
            Socket(Phones.loopback, ServiceConfig.personalRetentionPort).use { socket ->
                socket.getOutputStream().apply { write("{not json}\n".toByteArray()); flush() }
                socket.soTimeout = 10_000
                assertEquals(-1, socket.getInputStream().read())
            }
            // The next connection is still heard.
            val message = ChatMessage(type = AppConstants.selectCodeOneAlt, content = "still here", conversationSole = "g1",
                senderSole = ANN, createTimeMills = System.currentTimeMillis(), ownerSole = ME)
            // A valid delivery after the bad line must still be stored, so the port keeps
            // accepting new connections.
            deliver(Broadcast(ownersSole = ANN, toSole = ME, type = AppConstants.mediaCodeEight, data = JSON.toJSONString(message)))
            waitFor("the message stored") { ObjectBox.boxStore.boxFor<ChatMessage>().all.singleOrNull()?.content == "still here" }
            assertEquals(emptyList<Throwable>(), crashes)
            Phones.leave(main)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun rowsQueuedForAPeerAreHandedOverWhenItsHeartbeatArrives() {
        val main = Phones.startApp().also { started = it }
        main.get().findViewById<View>(R.id.llTabContainer).findViewById<View>(R.id.ll_user).performClick()
        val now = System.currentTimeMillis()
        // Ann is both the sender of the message and a member of the group below.
        val annUser = User(userName = "Ann", sole = ANN)
        // On one machine the rows queued for Ann reach this phone's own personal port: they carry what a phone gets from Ann.
        val rows = listOf(
            AppConstants.conversationCodeTwo to FriendRelation(sole = DeviceIdGenerator.hashSortedPair(ANN, ME), owners = ME,
                senderSole = ANN, receiverSole = ME, status = AppConstants.levelCodeOne, updateTimeMills = now, introduce = "我是Ann"),
            AppConstants.conversationCodeFour to Conversation(sole = "g1", type = AppConstants.selectCodeTwo, ownerSole = ME,
                adminSole = ANN, name = "Rescue", members = JSON.toJSONString(listOf(annUser, User(userName = "Me", sole = ME))),
                updateTimeMills = now),
            AppConstants.mediaCodeEight to ChatMessage(type = AppConstants.selectCodeOneAlt, content = "meet at the gate",
                conversationSole = "g1", senderSole = ANN, senderUser = JSON.toJSONString(annUser), createTimeMills = now,
                ownerSole = ME)
        )
        // Broadcast rows are the outgoing queue: each one names its receiver in toSole and its
        // kind in type.
        val queue = ObjectBox.boxStore.boxFor<Broadcast>()
        rows.forEach { (type, data) -> queue.put(Broadcast(ownersSole = ME, toSole = ANN, type = type, data = JSON.toJSONString(data))) }
        // Bob sends no heartbeat, so his row must stay queued.
        queue.put(Broadcast(ownersSole = ME, toSole = BOB, type = AppConstants.conversationCodeTwo, data = "{}"))
        val groups = ObjectBox.boxStore.boxFor<Conversation>()

        // Ann's heartbeat triggers the handover of her rows.
        heartbeat("Ann", ANN)
        // Done means: only Bob's row is left, the group is stored with one unread (the message),
        // and both the new-message and friend-request broadcasts were sent.
        waitFor("Ann's rows handed over, stored and told") { queue.count() == 1L && groups.all.singleOrNull()?.unRead == 1 &&
            sent(AppConstants.broadcastPersonalNewMessageCopy) != null && sent(AppConstants.broadcastNotifyFriendRelation) != null }
        assertEquals(BOB, queue.all.single().toSole)
        val request = ObjectBox.boxStore.boxFor<FriendRelation>().all.single()
        // The request is stored as from Ann to this phone and unread.
        assertEquals(listOf(ANN, ME, false), listOf(request.senderSole, request.receiverSole, request.isRead))
        assertEquals("Rescue", groups.all.single().name)
        assertEquals("meet at the gate", ObjectBox.boxStore.boxFor<ChatMessage>().all.single().content)
        assertEquals("g1", sent(AppConstants.broadcastPersonalNewMessageCopy)!!.getStringExtra(AppConstants.keyConversationSole))
        assertEquals(ANN, sent(AppConstants.broadcastNotifyFriendRelation)!!.getStringExtra(AppConstants.keyFriendSole))
        // The main screen shows the request on its friends tab.
        Phones.idle()
        // The friend request shows as the unread dot on the main screen once the looper has run.
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.v_unread).visibility)
        Phones.leave(main)
    }

    @Test
    fun theFilePortServesFilesAndAGroupImageIsFetchedFromTheSendersFilePort() {
        val main = Phones.startApp().also { started = it }
        // Bytes that count up make any reordering or truncation show in the comparison.
        val photo = File(app.filesDir, "ann/photo.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(70_000) { it.toByte() }) }
        assertArrayEquals(photo.readBytes(), fetch(photo.path))
        // A path with no file gives an empty reply, not an error.
        assertEquals(0, fetch(File(app.filesDir, "none.png").path).size)

        // Ann (heard at 127.0.0.1) hands over an image in a group: this phone fetches it from her file port, here its own.
        heartbeat("Ann", ANN)
        // Ann's row must exist first, since the image is fetched from the file port at her stored
        // address.
        waitFor("Ann heard") { user(ANN) != null }
        // The content names the file as Ann's side knows it: a name, her path and a size.
        val image = ChatMessage(type = AppConstants.selectCodeThree, content = JSON.toJSONString(SendFile("group.png", photo.path,
            photo.length())), conversationSole = "g1", senderSole = ANN, createTimeMills = System.currentTimeMillis(), ownerSole = ME)
        deliver(Broadcast(ownersSole = ANN, toSole = ME, type = AppConstants.mediaCodeEight, data = JSON.toJSONString(image)))
        val messages = ObjectBox.boxStore.boxFor<ChatMessage>()
        // filePath is set only once the fetch has saved the file.
        waitFor("the image saved") { messages.all.singleOrNull()?.filePath?.isNotEmpty() == true }
        val saved = File(messages.all.single().filePath)
        // Saved under external storage at Emergency/image with the sent name; canonical paths make
        // equal locations compare equal.
        assertEquals(File(Environment.getExternalStorageDirectory(), "Emergency/image/group.png").canonicalPath, saved.canonicalPath)
        assertArrayEquals(photo.readBytes(), saved.readBytes())
        Phones.leave(main)
    }

    @Test
    fun anotherUsersPositionIsStoredShownAndTakenOffWhenHeLeaves() {
        LocationTests.reset()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = Phones.startApp().also { started = it }
        main.get().findViewById<View>(R.id.llTabContainer).findViewById<View>(R.id.ll_location).performClick()
        Phones.idle()
        val map = LocationTests.map(LocationTests.locationTab(main.get()).requireView())
        val locations = ObjectBox.boxStore.boxFor<Location>()
        // A levelCodeThree datagram carries Ann's Location as JSON.
        udp(AppConstants.levelCodeThree, ANN, JSON.toJSONString(Location(lat = 31.0, lng = 121.0, md5 = "p1", sole = ANN,
            angle = 90, sendTimeMills = System.currentTimeMillis(), name = "Ann", speed = 4f)))
        // The test expects two markers at that point for Ann.
        waitFor("Ann on the map") { LocationTests.markersAt(map, 31.0, 121.0).size == 2 }
        assertEquals(listOf(ANN, 90), locations.all.single().let { listOf(it.sole, it.angle) })
        assertEquals(ANN, sent(AppConstants.broadcastUserLocationChange)!!.getStringExtra(AppConstants.keySole))
        // Presence and position share no handler: a position makes no user, a heartbeat no position.
        assertEquals(0, users.count())
        heartbeat("Ann", ANN)
        waitFor("Ann heard") { user(ANN) != null }
        // The heartbeat leaves the stored position alone, so there is still exactly one.
        assertEquals(1, locations.count())

        // Ann's phone leaves (position 0,0): her markers go.
        udp(AppConstants.levelCodeThree, ANN, JSON.toJSONString(Location(sole = ANN, name = "Ann")))
        waitFor("Ann off the map") { LocationTests.markersAt(map, 31.0, 121.0).isEmpty() }
        assertEquals(ANN, sent(AppConstants.broadcastUserLocationExit)!!.getStringExtra(AppConstants.keySole))
        Phones.leave(main)
    }

    @Test
    fun theEquipmentsModelDecidesIsPlaying() {
        NetworkSettings.host = "127.0.0.1"
        TestApp.loggedIn(sole = ME)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x6401A8C0; gateway = 0x0101A8C0 })
        val model = AtomicReference("")
        val paths = CopyOnWriteArrayList<String>()
        // Serves the HTTP root on loopback port 80: each request's path is recorded and answered
        // with status 200 and the current model body.
        val equipment = HttpServer.create(InetSocketAddress(Phones.loopback, 80), 0).apply {
            createContext("/") { exchange ->
                paths.add(exchange.requestURI.path)
                val body = model.get().toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // Each probe starts a new service and waits for isPlaying to reach the expected value,
        // then destroys the service and frees its ports.
        fun probe(answer: String?, playing: Boolean) {
            model.set(answer ?: "")
            // isPlaying starts out as the opposite of what is expected, so the wait passes only if
            // the service sets it. For example, probe(low, false) first sets it to true, and the
            // service must turn it to false.
            CommunicationService.isPlaying = !playing
            val service = Robolectric.buildService(CommunicationService::class.java).create()
            try {
                waitFor("isPlaying $playing after $answer") { CommunicationService.isPlaying == playing }
            } finally {
                service.destroy()
                Phones.portsFree()
            }
        }
        try {
            probe("{\"Model\":\"EM-200-Low\"}", false)
            probe("{\"Model\":\"EM-200-High\"}", true)
            // An empty body leaves isPlaying true, like the High model.
            probe("", true)
            // Each of the three services asked for /model.json exactly once.
            assertEquals(listOf("/model.json", "/model.json", "/model.json"), paths)
        } finally {
            // The server is stopped before the last probe, so that probe gets no answer and still
            // expects isPlaying to be true.
            equipment.stop(0)
        }
        // No equipment answers.
        probe(null, true)
    }
}
