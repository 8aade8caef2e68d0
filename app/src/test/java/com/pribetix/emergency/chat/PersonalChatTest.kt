/*
 * Drives the message tab, the one-to-one chat room, its settings screen and chat-message search,
 * using ChatScreens helpers to log in, store friends and rooms, and inject a friend's incoming
 * packet. Each test builds an activity and clicks its views. It then builds the next activity from
 * the intent the shadow recorded as started, so screens are chained in the order a user reaches
 * them. Rooms are given explicit update times, so any reordering in the list comes from the action
 * under test. Outgoing messages are checked on the friend's side, and by waiting for the local
 * Broadcast box to drain.
 */
package com.pribetix.emergency.chat

import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.chat.BroadCastGroupChatRoomActivity
import com.pribetix.emergency.activity.chat.PersonalChatRoomActivity
import com.pribetix.emergency.activity.chat.PersonalSettingActivity
import com.pribetix.emergency.activity.friend.FriendInformationActivity
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.activity.search.SearchChatMessageActivity
import com.pribetix.emergency.activity.search.SearchChatMessageDetailActivity
import com.pribetix.emergency.chat.ChatScreens.friend
import com.pribetix.emergency.chat.ChatScreens.friendSends
import com.pribetix.emergency.chat.ChatScreens.group
import com.pribetix.emergency.chat.ChatScreens.list
import com.pribetix.emergency.chat.ChatScreens.loggedIn
import com.pribetix.emergency.chat.ChatScreens.messageTab
import com.pribetix.emergency.chat.ChatScreens.pairSole
import com.pribetix.emergency.chat.ChatScreens.personal
import com.pribetix.emergency.chat.ChatScreens.text
import com.pribetix.emergency.chat.ChatScreens.waitFor
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.friend.FriendScreens.heartbeatFrom
import com.pribetix.emergency.friend.FriendScreens.row
import com.pribetix.emergency.friend.FriendScreens.texts
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.kotlin.boxFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Issue 6: the conversation list, the one-to-one room, the chat-message search. */
@RunWith(RobolectricTestRunner::class)
class PersonalChatTest {
    /**
     * Fixed 32-character soles for the two friends, passed to friend and heartbeatFrom so that
     * different helpers address the same friend.
     */
    private val FAY = "fa70000000000000000000000000fa70"
    private val ANN = "a2200000000000000000000000000a22"

    @Test
    fun messageTabListsRoomsNewestFirstAndFollowsAFriendsMessage() {
        val me = loggedIn()
        val fay = friend("Fay", FAY)
        val ann = friend("Ann", ANN)
        // The one-to-one room is updated at 1_000 and the group at 2_000, so before any message
        // the group sorts above Fay's room.
        personal(me, fay, updated = 1_000)
        group("g1", me.toUser(), fay, ann, updated = 2_000)
        // The broadcast group's unread count is read from preferences, not from a room, so it is
        // written and committed before MainActivity is created.
        TestApp.prefs().edit().putInt(AppConstants.prefBroadcastGroupUnRead, 3).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tab = messageTab(main)
        assertEquals("3", tab.findViewById<TextView>(R.id.tv_broadcast_count).text.toString())
        // The group's name is built from its members' names in the order they were passed to
        // group, with Me first.
        assertEquals(listOf("Me、Fay、Ann的群聊", "Fay"), list(tab).texts(R.id.tv_name))

        // A text packet from Fay into her pair room moves that room to the top, makes it show the
        // text as its last content and gives it one unread message.
        friendSends(fay, AppConstants.mediaCodeSix, JSON.toJSONString(text(fay, pairSole(fay), "are you safe?")))
        assertEquals(listOf("Fay", "Me、Fay、Ann的群聊"), list(tab).texts(R.id.tv_name))
        assertEquals("are you safe?", list(tab).texts(R.id.tv_content)[0])
        assertEquals("1", list(tab).texts(R.id.tv_count)[0])

        // Tapping the top row, now Fay's room, opens the personal room keyed by the pair sole, not
        // by Fay's own sole.
        list(tab).row(0).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(PersonalChatRoomActivity::class.java.name, open.component!!.className)
        assertEquals(pairSole(fay), open.getStringExtra(AppConstants.keyConversationSole))
        // The broadcast header is a separate view above the list, and it opens the broadcast group
        // room.
        tab.findViewById<View>(R.id.cl_broadcast).performClick()
        assertEquals(BroadCastGroupChatRoomActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun chatFromFriendsProfileReachesTheFriendAndShowsTheReply() {
        loggedIn()
        val fay = friend("Fay", FAY)
        // Peers is opened with use, so it is closed when the block ends even if an assertion
        // fails; its broadcasts call returns what arrived on Fay's side.
        ChatScreens.Peers().use { phones ->
            val profile = Robolectric.buildActivity(FriendInformationActivity::class.java,
                Intent(TestApp.app, FriendInformationActivity::class.java).putExtra(AppConstants.keyId, fay.id)).setup().get()
            profile.findViewById<View>(R.id.tv_chat).performClick()
            // The room is built from the intent the profile's chat button started, so it receives
            // exactly the extras that button put in it.
            val room = Robolectric.buildActivity(PersonalChatRoomActivity::class.java, shadowOf(profile).nextStartedActivity)
                .setup().get()
            // The action bar title is the friend's user name.
            assertEquals("Fay", room.supportActionBar!!.title.toString())
            room.findViewById<EditText>(R.id.ed_content).setText("on my way")
            room.findViewById<View>(R.id.tv_send).performClick()

            // Fay's phone gets her copy of the conversation first, then the message, both as hers.
            val (conversation, message) = phones.broadcasts(2)
            assertEquals(AppConstants.conversationCodeFour, conversation.type)
            assertEquals(fay.sole, JSON.parseObject(conversation.data, Conversation::class.java).ownerSole)
            assertEquals(AppConstants.mediaCodeSix, message.type)
            val sent = JSON.parseObject(message.data, ChatMessage::class.java)
            assertEquals(listOf("on my way", fay.sole), listOf(sent.content, sent.ownerSole))
            // Queued sends are rows in the Broadcast box, so the wait ends only when the queue
            // holds no rows.
            waitFor("the outbox emptied") { ObjectBox.boxStore.boxFor<Broadcast>().count() == 0L }

            friendSends(fay, AppConstants.mediaCodeSix, JSON.toJSONString(text(fay, pairSole(fay), "see you")))
            // The reply lands in the open room after the sent message, so the room shows both
            // texts in the order they were sent.
            assertEquals(listOf("on my way", "see you"), list(room.window.decorView).texts(R.id.tv_chat_text))
        }
    }

    @Test
    fun messageToAFriendOutOfReachWaitsForTheFriendsNextHeartbeat() {
        val me = loggedIn()
        val fay = friend("Fay", FAY, ip = "127.0.0.2")
        personal(me, fay)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        list(messageTab(main)).row(0).performClick()
        val room = Robolectric.buildActivity(PersonalChatRoomActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        room.findViewById<EditText>(R.id.ed_content).setText("call me")
        room.findViewById<View>(R.id.tv_send).performClick()

        // Nothing answers at Fay's stored address; her heartbeat now comes from 127.0.0.1.
        val delivered = heartbeatFrom(FAY).map { JSON.parseObject(it, Broadcast::class.java) }.single()
        // heartbeatFrom returns the packets sent in answer to Fay's heartbeat, and single()
        // requires exactly one, the queued text.
        assertEquals(AppConstants.mediaCodeSix, delivered.type)
        assertEquals("call me", JSON.parseObject(delivered.data, ChatMessage::class.java).content)
        // The Broadcast box must be empty afterwards, so a message that went out on the heartbeat
        // is not kept queued for another send.
        waitFor("the outbox emptied") { ObjectBox.boxStore.boxFor<Broadcast>().count() == 0L }
    }

    @Test
    fun roomSettingsPinAndMuteTheConversationInTheList() {
        val me = loggedIn()
        val fay = friend("Fay", FAY)
        personal(me, fay, updated = 1_000)
        // The group is newer, so Fay's room starts at row 1, and that is the row opened below.
        group("g1", me.toUser(), fay, updated = 2_000)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tab = messageTab(main)
        list(tab).row(1).performClick()
        val room = Robolectric.buildActivity(PersonalChatRoomActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The more item is passed straight to onOptionsItemSelected, which starts the personal
        // settings screen.
        room.onOptionsItemSelected(RoboMenuItem(R.id.menu_more))
        val settings = Robolectric.buildActivity(PersonalSettingActivity::class.java, shadowOf(room).nextStartedActivity)
            .setup().get()
        settings.findViewById<View>(R.id.iv_top).performClick()
        settings.findViewById<View>(R.id.iv_not_disturb).performClick()
        // ChatScreens.idle lets the pin and mute changes reach the list before it is read.
        ChatScreens.idle()

        // Pinning lifts Fay's room above the group even though the group has the newer update
        // time.
        assertEquals(listOf("Fay", "Me、Fay的群聊"), list(tab).texts(R.id.tv_name))
        // Muting shows the mute icon on Fay's row, which is now row 0.
        assertEquals(View.VISIBLE, list(tab).row(0).findViewById<View>(R.id.iv_mute).visibility)
    }

    @Test
    fun searchFromMessageTabFindsTheRoomsTextMessagesOnly() {
        val me = loggedIn()
        val fay = friend("Fay", FAY, ip = "")
        personal(me, fay)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tab = messageTab(main)
        list(tab).row(0).performClick()
        val room = Robolectric.buildActivity(PersonalChatRoomActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        room.findViewById<EditText>(R.id.ed_content).setText("meet at the north gate")
        room.findViewById<View>(R.id.tv_send).performClick()
        // The room now holds the sent text and Fay's reply, and a location is added next.
        friendSends(fay, AppConstants.mediaCodeSix, JSON.toJSONString(text(fay, pairSole(fay), "which gate?")))
        // A location whose address holds the key is not a text message.
        val place = text(fay, pairSole(fay), """{"lat":39.9,"lng":116.4,"address":"east gate"}""", now = 5)
        // The location reuses the text helper with its JSON as content, then copy swaps only its
        // type, so type alone separates it from a text that contains "gate".
        friendSends(fay, AppConstants.mediaCodeSix, JSON.toJSONString(place.copy(type = AppConstants.selectCodeTwoAlt)))

        tab.findViewById<EditText>(R.id.ed_search).setText("gate")
        // The keyword typed into the tab's search box is searched when the search button starts
        // SearchChatMessageActivity.
        tab.findViewById<View>(R.id.fl_search).performClick()
        val found = Robolectric.buildActivity(SearchChatMessageActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        val results = list(found.window.decorView)
        assertEquals(listOf("Fay"), results.texts(R.id.tv_name))
        // Results are grouped by room: one row for Fay, whose count line reports two matches, the
        // two texts, without the location.
        assertEquals("2条相关的聊天记录", results.texts(R.id.tv_count)[0])
        results.row(0).performClick()
        val detail = Robolectric.buildActivity(SearchChatMessageDetailActivity::class.java, shadowOf(found).nextStartedActivity)
            .setup().get()
        val matches = list(detail.window.decorView)
        // The detail screen lists the matching messages in the order they were sent.
        assertEquals(listOf("meet at the north gate", "which gate?"), matches.texts(R.id.tv_content))
        val shown = matches.row(1).findViewById<TextView>(R.id.tv_content).text as Spanned
        val span = shown.getSpans(0, shown.length, ForegroundColorSpan::class.java).single()
        // In "which gate?" the keyword starts after "which " (6 characters) and ends at 6 + 4 =
        // 10, so the single colour span covers exactly "gate".
        assertEquals(listOf(6, 10), listOf(shown.getSpanStart(span), shown.getSpanEnd(span)))
    }
}
