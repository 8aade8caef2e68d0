/*
 * Robolectric tests that drive the friend features through the real screens: the friends tab's two
 * lists and request badge, search, the friend-request round trip between two phones, and the
 * profile's chat, location, video and delete actions under the relation rules. Each test logs in
 * with TestApp.loggedIn, seeds rows through FriendScreens.user and relation, opens the main screen
 * on its friends tab, then clicks views and reads the intents the clicks started. Network traffic
 * is played on loopback: receive feeds lines to a MessageSocketThread as if the other phone had
 * sent them, and heartbeatFrom collects what this phone's service delivers. The two-phone test
 * takes turns in one store by swapping every row with switchTo.
 */
package com.pribetix.emergency.friend

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.chat.GroupChatRoomActivity
import com.pribetix.emergency.activity.chat.PersonalChatRoomActivity
import com.pribetix.emergency.activity.friend.AddFriendActivity
import com.pribetix.emergency.activity.friend.FriendInformationActivity
import com.pribetix.emergency.activity.friend.NewFriendActivity
import com.pribetix.emergency.activity.location.FriendLocationActivity
import com.pribetix.emergency.activity.search.SearchAddNewFriendActivity
import com.pribetix.emergency.activity.search.SearchFriendActivity
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.friend.FriendScreens.ALICE
import com.pribetix.emergency.friend.FriendScreens.BOB
import com.pribetix.emergency.friend.FriendScreens.CAROL
import com.pribetix.emergency.friend.FriendScreens.badgeShown
import com.pribetix.emergency.friend.FriendScreens.friendPage
import com.pribetix.emergency.friend.FriendScreens.idle
import com.pribetix.emergency.friend.FriendScreens.inServicePage
import com.pribetix.emergency.friend.FriendScreens.list
import com.pribetix.emergency.friend.FriendScreens.openFriendsTab
import com.pribetix.emergency.friend.FriendScreens.relation
import com.pribetix.emergency.friend.FriendScreens.row
import com.pribetix.emergency.friend.FriendScreens.tabView
import com.pribetix.emergency.friend.FriendScreens.texts
import com.pribetix.emergency.friend.FriendScreens.user
import com.pribetix.emergency.activity.video.PersonalVideoActivity
import com.pribetix.emergency.service.CallService
import com.pribetix.emergency.service.CommunicationService
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.service.MessageSender
import com.pribetix.emergency.utils.NetworkSettings
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import com.alibaba.fastjson.JSON
import io.objectbox.kotlin.boxFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric runs the activities, services and main looper in this JVM, so clicks, toasts and
 * dialogs are read back through shadows.
 */
@RunWith(RobolectricTestRunner::class)
class FriendTest {
    /**
     * Read through a getter, so each use sees the application of the test now running.
     */
    private val app get() = TestApp.app
    /**
     * Removes and returns the oldest intent started from the application, so each call consumes
     * one start; calls must follow the order of the clicks that started them.
     */
    private fun next(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * setup() takes the activity through create, start, resume and visible, so its views can be
     * clicked at once.
     */
    private inline fun <reified T : android.app.Activity> open(intent: Intent) =
        Robolectric.buildActivity(T::class.java, intent).setup()

    @Test
    fun friendsTabListsUsersAndFriendsWithRequestBadgeAndEntries() {
        // Alice's phone: Bob is online, while Carol was stored with a heartbeat time of 0, so she
        // is offline.
        TestApp.loggedIn(sole = ALICE, name = "Alice")
        val bob = user("Bob", BOB)
        user("Carol", CAROL, online = false)
        relation(ALICE, ALICE, BOB, AppConstants.levelCodeTwo)
        val main = openFriendsTab().get()

        // Users in service (online first) and friends; no request yet, no badge.
        assertEquals(listOf("Bob", "Carol"), main.inServicePage().list().texts(R.id.textView26))
        // Carol is in service but has no relation row, so only Bob appears on the friends page.
        assertEquals(listOf("Bob"), main.friendPage().list().texts(R.id.textView26))
        // The new-friend entry on the in-service page stays hidden here.
        assertEquals(View.GONE, main.inServicePage().requireView().findViewById<View>(R.id.fl_new_friend).visibility)
        assertTrue(!main.badgeShown())
        // Dave's phone is heard on the LAN (the service stores him from his heartbeat): the in-service page shows him.
        val dave = User(userName = "Dave", sole = "da7e0000000000000000000000000da7", isOnline = true)
        // Called directly with the user JSON in a conversationCodeOne Broadcast and the sender's
        // address, as the service's group listener would call it; the work runs on a coroutine
        // scope, so the test polls until the row count reaches 3.
        MessageSender.updateOnlineUser(JobCoroutineScope(), ObjectBox.boxStore.boxFor(),
            Broadcast(0, dave.sole, "", AppConstants.conversationCodeOne, JSON.toJSONString(dave)), "127.0.0.1")
        FriendScreens.until { main.inServicePage().list().adapter!!.itemCount == 3 }
        // Dave is online, so he is placed ahead of offline Carol.
        assertEquals(listOf("Bob", "Dave", "Carol"), main.inServicePage().list().texts(R.id.textView26))

        // A request from Carol arrives: the badge shows on both tabs and the new-friend entry shows its dot.
        FriendScreens.receive(listOf(FriendScreens.relationLine(CAROL, ALICE, CAROL, ALICE, AppConstants.levelCodeOne,
            System.currentTimeMillis())))
        // receive joins the socket thread and idles the looper, so the stored request has already
        // reached both badges when this is checked.
        assertTrue(main.badgeShown())
        main.tabView(R.id.fl_friends).performClick()
        // Opening the friends page hides the count but keeps its space (INVISIBLE), while the
        // new-friend dot stays until that entry is opened.
        assertEquals(View.INVISIBLE, main.tabView(R.id.tv_friend_count).visibility)
        val page = main.friendPage().requireView()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.iv_dot).visibility)
        page.findViewById<View>(R.id.fl_new_friend).performClick()
        assertEquals(NewFriendActivity::class.java.name, next().component!!.className)
        // Opening the new-friend list clears the dot.
        assertEquals(View.GONE, page.findViewById<View>(R.id.iv_dot).visibility)
        page.findViewById<View>(R.id.fl_add_friend).performClick()
        assertEquals(SearchAddNewFriendActivity::class.java.name, next().component!!.className)

        // A row opens the user's profile.
        main.friendPage().list().row(0).performClick()
        // Row 0 of the friends page is Bob: Carol's request is pending, so she is not listed as a
        // friend.
        val profile = next()
        assertEquals(FriendInformationActivity::class.java.name, profile.component!!.className)
        assertEquals(bob.id, profile.getLongExtra(AppConstants.keyId, -1))
    }

    @Test
    fun searchFindsUsersFriendsAndGroups() {
        // The logged-in account is kept so that it can be a member of the group below.
        val me = TestApp.loggedIn(sole = ALICE, name = "Alice")
        val bob = user("Bob", BOB)
        // Bobby reuses Carol's sole, so he is a separate user with no relation to Alice.
        val bobby = user("Bobby", CAROL)
        // Bob sent this request and it was accepted, so he counts as a friend whichever side sent
        // it.
        relation(ALICE, BOB, ALICE, AppConstants.levelCodeTwo)
        // A group owned by Alice with Alice and Bob as members; the search's group list finds it
        // by name.
        val group = Conversation(sole = "group-1", name = "救援队", type = AppConstants.selectCodeTwo, ownerSole = ALICE,
            members = JSON.toJSONString(listOf(me.toUser(), bob)))
        ObjectBox.boxStore.boxFor<Conversation>().put(group)
        val main = openFriendsTab().get()

        main.tabView(R.id.fl_search).performClick()
        val search = open<SearchFriendActivity>(next()).get()
        // The three result lists are read right after setText, without idle().
        search.findViewById<EditText>(R.id.ed_search).setText("Bob")
        // "Bob" matches both users in service, but only Bob has a relation, so only he is listed
        // under friends.
        assertEquals(listOf("Bob", "Bobby"), search.findViewById<RecyclerView>(R.id.in_service_recyclerview).texts(R.id.tv_name))
        assertEquals(listOf("Bob"), search.findViewById<RecyclerView>(R.id.friend_recyclerview).texts(R.id.tv_name))
        val groups = search.findViewById<RecyclerView>(R.id.group_recyclerview)
        assertEquals(listOf("救援队"), groups.texts(R.id.tv_name))
        search.findViewById<RecyclerView>(R.id.friend_recyclerview).row(0).performClick()
        // A friend row opens the profile with the user's id under keyId.
        assertEquals(bob.id, next().getLongExtra(AppConstants.keyId, -1))
        groups.row(0).performClick()
        val room = next()
        assertEquals(GroupChatRoomActivity::class.java.name, room.component!!.className)
        // A group row opens the group chat room on the conversation's sole.
        assertEquals("group-1", room.getStringExtra(AppConstants.keyConversationSole))
        // With an empty query, all three result sections are hidden.
        search.findViewById<EditText>(R.id.ed_search).setText("")
        listOf(R.id.ll_in_service, R.id.ll_friend, R.id.ll_group)
            .forEach { assertEquals(View.GONE, search.findViewById<View>(it).visibility) }

        // Adding a friend: the search among the users in service, from the friends page's entry.
        main.friendPage().requireView().findViewById<View>(R.id.fl_add_friend).performClick()
        val add = open<SearchAddNewFriendActivity>(next()).get()
        // "Bobb" leaves out Bob, so only Bobby is found.
        add.findViewById<EditText>(R.id.ed_search).setText("Bobb")
        val found = add.findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(listOf("Bobby"), found.texts(R.id.tv_name))
        found.row(0).performClick()
        val profile = next()
        assertEquals(FriendInformationActivity::class.java.name, profile.component!!.className)
        assertEquals(bobby.id, profile.getLongExtra(AppConstants.keyId, -1))
    }

    @Test
    fun friendRequestCrossesToTheOtherPhoneAndBothBecomeFriends() {
        // Bob's phone: his account, Alice heard on the LAN; put aside (an empty phone in its place) while Alice's is set up.
        val bobAccount = TestApp.loggedIn(login = "bob00001", sole = BOB, name = "Bob")
        // On Bob's phone, Alice is stored as a user heard on the LAN.
        user("Alice", ALICE)
        // Bob's rows are taken out and kept; the empty store and the login written here are then
        // replaced by Alice's login on the next line.
        val bobPhone = FriendScreens.switchTo(emptyMap(), bobAccount)
        val aliceAccount = TestApp.loggedIn(sole = ALICE, name = "Alice")
        user("Bob", BOB)

        // Alice: friends tab -> Bob in service -> profile -> add friend, with an introduction, send.
        var main = openFriendsTab()
        // Bob is the only user in service on Alice's phone, so row 0 opens his profile.
        main.get().inServicePage().list().row(0).performClick()
        val profile = open<FriendInformationActivity>(next())
        profile.get().findViewById<View>(R.id.tv_add_friend).performClick()
        val add = open<AddFriendActivity>(next()).get()
        val introduce = add.findViewById<EditText>(R.id.ed_verification_introduce)
        // The introduction starts as "我是" followed by the user's own name.
        assertEquals("我是Alice", introduce.text.toString())
        introduce.setText("我是Alice，一起救援")
        // The counter shows characters used out of 50: "我是Alice，一起救援" is 2 + 5 + 1 + 4 = 12
        // characters.
        assertEquals("12/50", add.findViewById<TextView>(R.id.tv_count).text.toString())
        add.findViewById<View>(R.id.fl_action).performClick()
        assertEquals(app.getString(R.string.have_sent_friend_request), ShadowToast.getTextOfLatestToast())
        assertTrue(add.isFinishing)
        // Sending stores the one relation on Alice's side as pending (levelCodeOne) and queues it
        // for Bob.
        assertEquals(AppConstants.levelCodeOne, ObjectBox.boxStore.boxFor<FriendRelation>().all.single().status)
        // Bob's heartbeat: Alice's service delivers the request to his phone.
        val request = FriendScreens.heartbeatFrom(BOB)
        // Delivering the queued rows over the heartbeat empties the Broadcast box.
        assertEquals(0, ObjectBox.boxStore.boxFor<Broadcast>().count())
        // Alice's screens are closed before the store is swapped to Bob's rows.
        profile.close()
        main.close()

        // Bob's phone receives it: badge, then the new-friend list shows Alice's request; he accepts.
        val alicePhone = FriendScreens.switchTo(bobPhone, bobAccount)
        // Bob's friends tab is open when the request arrives, so its badge reacts to it live.
        main = openFriendsTab()
        FriendScreens.receive(request)
        assertTrue(main.get().badgeShown())
        main.get().friendPage().requireView().findViewById<View>(R.id.fl_new_friend).performClick()
        // Each call to next() consumes one intent, so the new-friend list opens from the intent
        // its entry just started.
        val newFriends = open<NewFriendActivity>(next()).get().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Alice"), newFriends.texts(R.id.tv_name))
        assertEquals(listOf("我是Alice，一起救援"), newFriends.texts(R.id.tv_introduce))
        newFriends.row(0).findViewById<View>(R.id.tv_accept).performClick()
        // The accept is applied before the button text and lists are read again.
        idle()
        assertEquals(listOf(app.getString(R.string.already_added)), newFriends.texts(R.id.tv_accept))
        // There is still one relation row, now marked as friends (levelCodeTwo).
        assertEquals(AppConstants.levelCodeTwo, ObjectBox.boxStore.boxFor<FriendRelation>().all.single().status)
        // The friends page on the main screen, still open, lists Alice after the accept.
        assertEquals(listOf("Alice"), main.get().friendPage().list().texts(R.id.textView26))
        newFriends.row(0).performClick()
        val aliceProfile = open<FriendInformationActivity>(next()).get()
        assertEquals("Alice", aliceProfile.findViewById<TextView>(R.id.tv_name).text.toString())
        // Opened from the new-friend row, Alice's profile shows the friend-added section.
        assertEquals(View.VISIBLE, aliceProfile.findViewById<View>(R.id.ll_friend_added).visibility)
        // Alice's heartbeat: Bob's service delivers the answer.
        val answer = FriendScreens.heartbeatFrom(ALICE)
        // The main screen is closed before switching back to Alice's phone.
        main.close()

        // Alice's phone receives the answer while her friends tab is open: Bob is her friend.
        FriendScreens.switchTo(alicePhone, aliceAccount)
        // Alice's rows are back in the store, with her relation still pending.
        main = openFriendsTab()
        // A pending relation is not listed, so the friends page starts empty.
        assertEquals(0, main.get().friendPage().list().adapter!!.itemCount)
        FriendScreens.receive(answer)
        // The answer updates the open friends page without reopening it.
        assertEquals(listOf("Bob"), main.get().friendPage().list().texts(R.id.textView26))
        assertEquals(AppConstants.levelCodeTwo, ObjectBox.boxStore.boxFor<FriendRelation>().all.single().status)
    }

    @Test
    fun profileActionsChatLocationVideoAndDelete() {
        TestApp.loggedIn(sole = ALICE, name = "Alice")
        val bob = user("Bob", BOB)
        // Alice sent the request that Bob accepted: the relation's sender is Alice herself.
        relation(ALICE, ALICE, BOB, AppConstants.levelCodeTwo)
        // The chat conversation's sole is the same pair hash that relations use for the two soles.
        val conversationSole = DeviceIdGenerator.hashSortedPair(ALICE, BOB)
        val main = openFriendsTab().get()
        main.friendPage().list().row(0).performClick()
        val profile = open<FriendInformationActivity>(next())
        val screen = profile.get()
        assertEquals("Bob", screen.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_friend_added).visibility)

        // Chat: the conversation is made here and queued for Bob, the chat room opens on it.
        screen.findViewById<View>(R.id.tv_chat).performClick()
        val chat = next()
        assertEquals(PersonalChatRoomActivity::class.java.name, chat.component!!.className)
        assertEquals(conversationSole, chat.getStringExtra(AppConstants.keyConversationSole))
        // Opening chat stores the conversation on this phone.
        assertEquals(conversationSole, ObjectBox.boxStore.boxFor<Conversation>().all.single().sole)
        // Opening chat also queues a conversationCodeFour Broadcast, which is the only row in the
        // box at this point.
        assertEquals(AppConstants.conversationCodeFour, ObjectBox.boxStore.boxFor<Broadcast>().all.single().type)

        // Location: the friend's track, under the friend's sole.
        screen.findViewById<View>(R.id.tv_path).performClick()
        val location = next()
        assertEquals(FriendLocationActivity::class.java.name, location.component!!.className)
        // The location screen gets the friend's sole, not his id.
        assertEquals(BOB, location.getStringExtra(AppConstants.keySole))

        // Video call, camera and microphone allowed, the communication service running: the call screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The host is set before the service is created, so the service starts with the loopback
        // address.
        NetworkSettings.host = "127.0.0.1"
        // Only create() is run; the finally block destroys the service even when an assertion in
        // the try fails.
        val service = Robolectric.buildService(CommunicationService::class.java).create()
        try {
            screen.findViewById<View>(R.id.tv_vedio_call).performClick()
            val call = next()
            assertEquals(PersonalVideoActivity::class.java.name, call.component!!.className)
            assertEquals(bob.id, call.getLongExtra(AppConstants.keyId, -1))
            // The caller's side is started with modeCodeOne as its video role.
            assertEquals(AppConstants.modeCodeOne, call.getIntExtra(AppConstants.keyVideoRole, -1))
            // The pending call lists the caller's sole first, then the friend's, joined by a
            // comma.
            assertEquals("$ALICE,$BOB", CallService.pendingMessage!!.memberSoles)
        } finally {
            // The service is destroyed whether or not the assertions above passed.
            service.destroy()
        }

        // Delete, confirmed: relation 3 here, 4 queued for Bob, the conversation's messages gone, the screen closes.
        ObjectBox.boxStore.boxFor<ChatMessage>().put(ChatMessage(conversationSole = conversationSole, ownerSole = ALICE))
        // Deleting asks for confirmation; the dialog's right action confirms it.
        screen.findViewById<View>(R.id.tv_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_right_action).performClick()
        // The delete is applied before the store is read.
        idle()
        assertEquals(AppConstants.levelCodeThree, ObjectBox.boxStore.boxFor<FriendRelation>().all.single().status)
        // The chat's Broadcast is still queued, so the relation update is picked out by its type.
        val sent = ObjectBox.boxStore.boxFor<Broadcast>().all.single { it.type == AppConstants.conversationCodeTwo }
        assertEquals(BOB, sent.toSole)
        // The copy queued for Bob carries levelCodeFour, while this phone keeps levelCodeThree.
        assertEquals(AppConstants.levelCodeFour, JSON.parseObject(sent.data, FriendRelation::class.java).status)
        // The chat message stored for this pair's conversation is removed by the delete.
        assertEquals(0, ObjectBox.boxStore.boxFor<ChatMessage>().count())
        assertTrue(screen.isFinishing)
        // A relation in levelCodeThree is no longer listed on the friends page.
        assertEquals(0, main.friendPage().list().adapter!!.itemCount)
    }

    @Test
    fun profileRefusesCallsAndLocationAsTheRelationRulesSayAndFollowsThePeersDeletion() {
        TestApp.loggedIn(sole = ALICE, name = "Alice")
        // Bob starts offline, so the video call stops at the offline toast.
        val bob = user("Bob", BOB, online = false)
        // Bob is the sender of this relation, the reverse of the previous test.
        val relation = relation(ALICE, BOB, ALICE, AppConstants.levelCodeTwo)
        val main = openFriendsTab().get()
        // The profile is opened straight from an intent carrying Bob's id.
        val screen = open<FriendInformationActivity>(Intent(app, FriendInformationActivity::class.java)
            .putExtra(AppConstants.keyId, bob.id)).get()
        val call = screen.findViewById<View>(R.id.tv_vedio_call)
        call.performClick()
        assertEquals(app.getString(R.string.user_offline), ShadowToast.getTextOfLatestToast())
        // Online and allowed, but the communication service is not connected: a dialog says so.
        bob.isOnline = true
        bob.heartbeatTimeMills = System.currentTimeMillis()
        ObjectBox.boxStore.boxFor<User>().put(bob)
        // The stored user is changed, and the user-change broadcast with his id tells open screens
        // to reload him.
        app.sendBroadcast(Intent(AppConstants.broadcastUserChange).putExtra(AppConstants.keyId, bob.id))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The broadcast and permission changes are delivered before the next click.
        idle()
        // No CommunicationService is created in this test, so the call is refused with the
        // video_fail_hint dialog.
        call.performClick()
        assertEquals(app.getString(R.string.video_fail_hint),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content).text.toString())

        // Bob deletes Alice on his phone: still listed, but neither call nor location; an older update is ignored.
        val now = System.currentTimeMillis()
        // The second line has an update time one millisecond before the stored relation's, so it
        // is ignored and levelCodeOne does not come back.
        FriendScreens.receive(listOf(FriendScreens.relationLine(BOB, ALICE, BOB, ALICE, AppConstants.levelCodeFour, now),
            FriendScreens.relationLine(BOB, ALICE, BOB, ALICE, AppConstants.levelCodeOne, relation.updateTimeMills - 1)))
        assertEquals(AppConstants.levelCodeFour, ObjectBox.boxStore.boxFor<FriendRelation>().all.single().status)
        // After the peer's deletion (levelCodeFour), Bob is still listed on Alice's friends page.
        assertEquals(listOf("Bob"), main.friendPage().list().texts(R.id.textView26))
        for (action in listOf(R.id.tv_path, R.id.tv_vedio_call)) {
            // The toast record is reset, so each action's own toast is checked rather than one
            // from the loop's earlier click.
            ShadowToast.reset()
            screen.findViewById<View>(action).performClick()
            assertEquals(app.getString(R.string.friend_deleted_you), ShadowToast.getTextOfLatestToast())
        }
        // Alice deletes him too: the relation is gone here and Bob is told (status 6).
        screen.findViewById<View>(R.id.tv_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_right_action).performClick()
        idle()
        // Deleting after the peer has deleted removes the relation row itself, unlike the
        // levelCodeThree kept in the previous test.
        assertEquals(0, ObjectBox.boxStore.boxFor<FriendRelation>().count())
        val sent = ObjectBox.boxStore.boxFor<Broadcast>().all.single()
        // Bob is told with levelCodeSix.
        assertEquals(AppConstants.levelCodeSix, JSON.parseObject(sent.data, FriendRelation::class.java).status)
        assertEquals(0, main.friendPage().list().adapter!!.itemCount)
    }

    @Test
    fun receivedRequestIsAcceptedFromTheProfileAndRepeatedRequestsKeepOnePendingRow() {
        TestApp.loggedIn(sole = ALICE, name = "Alice")
        val bob = user("Bob", BOB)
        val carol = user("Carol", CAROL)
        val main = openFriendsTab().get()
        // Carol's request reaches Alice's phone while the main screen is open.
        FriendScreens.receive(listOf(FriendScreens.relationLine(CAROL, ALICE, CAROL, ALICE, AppConstants.levelCodeOne,
            System.currentTimeMillis())))
        assertTrue(main.badgeShown())
        val profile = open<FriendInformationActivity>(Intent(app, FriendInformationActivity::class.java)
            .putExtra(AppConstants.keyId, carol.id)).get()
        // A pending request received from Carol shows the apply section on her profile.
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.ll_friend_apply).visibility)
        // relationLine sets the introduction from the sender's sole, so the text is "我是" followed
        // by CAROL's sole, not her name.
        assertEquals("我是$CAROL", profile.findViewById<TextView>(R.id.tv_verification_information).text.toString())
        profile.findViewById<View>(R.id.tv_agree).performClick()
        // The agreement is applied before the profile and friends page are read.
        idle()
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.ll_friend_added).visibility)
        assertEquals(listOf("Carol"), main.friendPage().list().texts(R.id.textView26))
        val answer = ObjectBox.boxStore.boxFor<Broadcast>().all.single()
        assertEquals(CAROL, answer.toSole)
        // The answer is queued with owners set to Carol, the phone it is for.
        JSON.parseObject(answer.data, FriendRelation::class.java).let {
            assertEquals(AppConstants.levelCodeTwo, it.status)
            assertEquals(CAROL, it.owners)
        }

        // Two requests to Bob before his phone is heard: one row waits for him, with the last introduction.
        for (text in listOf("first", "second")) {
            // Two requests are sent before Bob's phone is heard, so no heartbeat delivers the
            // first one in between.
            val add = open<AddFriendActivity>(Intent(app, AddFriendActivity::class.java).putExtra(AppConstants.keyId, bob.id))
            add.get().findViewById<EditText>(R.id.ed_verification_introduce).setText(text)
            add.get().findViewById<View>(R.id.fl_action).performClick()
            // Each AddFriendActivity is taken through pause, stop and destroy before the next one
            // opens.
            add.pause().stop().destroy()
        }
        // Two sends to Bob leave exactly one queued row, as single() requires.
        val pending = ObjectBox.boxStore.boxFor<Broadcast>().all.filter { it.toSole == BOB }.single()
        // The row that waits for Bob carries the last introduction sent.
        assertEquals("second", JSON.parseObject(pending.data, FriendRelation::class.java).introduce)
    }
}
