/*
 * Robolectric tests of group chat: creating a group or a personal chat from the friend picker,
 * sending and receiving in a group room, a room locking when closed and opening again, admin
 * settings, and quitting. Screens are built from the intents their starters recorded, and answer()
 * hands a finished screen's result back to its starter. What other phones get is checked in two
 * ways: lines that reach a running ChatScreens.Peers, and the lines FriendScreens.heartbeatFrom
 * returns for a sole. Broadcast types are compared against AppConstants or as plain numbers.
 */
package com.pribetix.emergency.chat

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.chat.GroupChatRoomActivity
import com.pribetix.emergency.activity.chat.GroupSettingActivity
import com.pribetix.emergency.activity.chat.ModifyGroupNameActivity
import com.pribetix.emergency.activity.chat.PersonalChatRoomActivity
import com.pribetix.emergency.activity.chat.SelectFriendActivity
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.chat.ChatScreens.friend
import com.pribetix.emergency.chat.ChatScreens.friendSends
import com.pribetix.emergency.chat.ChatScreens.group
import com.pribetix.emergency.chat.ChatScreens.list
import com.pribetix.emergency.chat.ChatScreens.loggedIn
import com.pribetix.emergency.chat.ChatScreens.messageTab
import com.pribetix.emergency.chat.ChatScreens.pairSole
import com.pribetix.emergency.chat.ChatScreens.text
import com.pribetix.emergency.chat.ChatScreens.waitFor
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ChatMessage_
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.friend.FriendScreens
import com.pribetix.emergency.model.AddMember
import com.pribetix.emergency.friend.FriendScreens.heartbeatFrom
import com.pribetix.emergency.friend.FriendScreens.row
import com.pribetix.emergency.friend.FriendScreens.tabView
import com.pribetix.emergency.friend.FriendScreens.texts
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.kotlin.boxFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Issue 7: create a group, talk in it, manage it. */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    /**
     * 32-character soles for the three friends, in the same form as ChatScreens.ME.
     */
    private val ANN = "a2200000000000000000000000000a22"
    private val BOB = "b0b00000000000000000000000000b0b"
    private val CAI = "ca100000000000000000000000000ca1"

    /**
     * A getter, so each read sees the box as it is now.
     */
    private val conversations get() = ObjectBox.boxStore.boxFor<Conversation>()
    /**
     * Parsing keeps the stored member order, so tests compare ordered lists.
     */
    private fun soles(c: Conversation) = JSON.parseArray(c.members, User::class.java).map { it.sole }
    private fun types(lines: List<String>) = lines.map { JSON.parseObject(it, Broadcast::class.java).type }

    /** The friend picker as [intent] opens it, with the rows named in [names] tapped and its action pressed. */
    private fun pick(intent: Intent, vararg names: String): SelectFriendActivity {
        // The intent decides what the picker is for (creating, adding or removing), and setup()
        // builds it through resume.
        val picker = Robolectric.buildActivity(SelectFriendActivity::class.java, intent).setup().get()
        val rows = picker.findViewById<RecyclerView>(R.id.recyclerview)
        // Rows are matched by the text of their tv_name.
        names.forEach { rows.row(rows.texts(R.id.tv_name).indexOf(it)).performClick() }
        picker.findViewById<View>(R.id.fl_action).performClick()
        return picker
    }

    /** What a screen started for a result hands back to [from]. */
    private fun answer(from: Activity, started: Intent, screen: Activity) =
        shadowOf(from).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

    @Test
    fun addOnFriendsTabCreatesAGroupQueuedToEachMemberAndOpensItsRoom() {
        loggedIn()
        friend("Ann", ANN)
        friend("Bob", BOB)
        val main = FriendScreens.openFriendsTab().get()
        main.tabView(R.id.fl_add).performClick()
        // Picking two friends makes a group, not a personal chat.
        val picker = pick(shadowOf(main).nextStartedActivity, "Ann", "Bob")

        val created = conversations.all.single()
        assertEquals(AppConstants.selectCodeTwo, created.type)
        // The owner comes first, then the picks in the order they were tapped.
        assertEquals(listOf(ChatScreens.ME, ANN, BOB), soles(created))
        // The group's first message is a notice of type selectCodeSix.
        assertEquals(AppConstants.selectCodeSix, JSON.parseObject(created.lastMessage, ChatMessage::class.java).type)
        // Ann gets a single conversationCodeFour line whose Conversation is addressed to her, with
        // ownerSole ANN.
        val annGets = heartbeatFrom(ANN).map { JSON.parseObject(it, Broadcast::class.java) }.single()
        assertEquals(AppConstants.conversationCodeFour, annGets.type)
        assertEquals(ANN, JSON.parseObject(annGets.data, Conversation::class.java).ownerSole)

        val open = shadowOf(picker).nextStartedActivity
        assertEquals(created.sole, open.getStringExtra(AppConstants.keyConversationSole))
        val room = Robolectric.buildActivity(GroupChatRoomActivity::class.java, open).setup().get()
        // The title joins the member names with "、" and a fixed suffix.
        assertEquals("Me、Ann、Bob的群聊", room.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // The only item is the creation notice.
        assertEquals(1, list(room.window.decorView).adapter!!.itemCount)
    }

    @Test
    fun onePickOpensThePersonalRoomWhichStartsTheConversation() {
        loggedIn()
        // Ann has no ip here, and the only Broadcast stored is then of type conversationCodeFour.
        val ann = friend("Ann", ANN, ip = "")
        val main = FriendScreens.openFriendsTab().get()
        main.tabView(R.id.fl_add).performClick()
        val picker = pick(shadowOf(main).nextStartedActivity, "Ann")
        val open = shadowOf(picker).nextStartedActivity
        assertEquals(PersonalChatRoomActivity::class.java.name, open.component!!.className)
        assertEquals(pairSole(ann), open.getStringExtra(AppConstants.keyConversationSole))
        // Setting up the personal room is what leads to the one stored conversation of type
        // selectCodeOne.
        Robolectric.buildActivity(PersonalChatRoomActivity::class.java, open).setup()
        assertEquals(AppConstants.selectCodeOne, conversations.all.single().type)
        assertEquals(AppConstants.conversationCodeFour, ObjectBox.boxStore.boxFor<Broadcast>().all.single().type)
    }

    @Test
    fun groupRoomSendsToEveryMemberShowsTheirMessagesAndLocksWhenClosed() {
        val me = loggedIn()
        val ann = friend("Ann", ANN)
        val bob = friend("Bob", BOB)
        group("g1", me.toUser(), ann, bob)
        // use closes Peers when the block ends, even if an assertion fails.
        ChatScreens.Peers().use { phones ->
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            list(messageTab(main)).row(0).performClick()
            val room = Robolectric.buildActivity(GroupChatRoomActivity::class.java, shadowOf(main).nextStartedActivity)
                .setup().get()
            assertEquals("Me、Ann、Bob的群聊", room.findViewById<TextView>(R.id.toolbar_title).text.toString())
            // The subtitle shows the member count, 3 here.
            assertEquals("3人", room.findViewById<TextView>(R.id.toolbar_sub).text.toString())
            // The room's member sockets must be open before sending, so the message has a
            // connection to reach.
            waitFor("the members' phones connected") { room.memberSocketMap.keys.containsAll(listOf(ann.sole, bob.sole)) }
            room.findViewById<EditText>(R.id.ed_content).setText("all ok?")
            room.findViewById<View>(R.id.tv_send).performClick()

            val got = phones.broadcasts(2)
            // One mediaCodeEight line per member. Each copy's ownerSole is its recipient, and the
            // content is the same in both.
            assertEquals(listOf(AppConstants.mediaCodeEight, AppConstants.mediaCodeEight), got.map { it.type })
            val copies = got.map { JSON.parseObject(it.data, ChatMessage::class.java) }
            assertEquals(setOf(ann.sole, bob.sole), copies.map { it.ownerSole }.toSet())
            assertEquals(listOf("all ok?", "all ok?"), copies.map { it.content })

            // Ann's reply comes in through the receive path, and the room's list grows from 1 to
            // 2.
            friendSends(ann, AppConstants.mediaCodeEight, JSON.toJSONString(text(ann, "g1", "yes")))
            val messages = list(room.window.decorView)
            waitFor("Ann's message in the room") { messages.adapter!!.itemCount == 2 }
            assertEquals(listOf("all ok?", "yes"), messages.texts(R.id.tv_chat_text))

            // Ann's phone closes the group for this phone (removed by the admin): the room turns read-only.
            friendSends(ann, AppConstants.mediaCodeSeven, "g1")
            assertEquals(View.GONE, room.findViewById<View>(R.id.ll_bottom).visibility)
        }
    }

    @Test
    fun closedGroupOpensAgainWhenAMemberAddsThisPhoneBack() {
        val me = loggedIn()
        val ann = friend("Ann", ANN, ip = "")
        // group() already stored the conversation; put() stores this changed object again under
        // its id.
        val g = group("g4", me.toUser(), ann).apply {
            status = AppConstants.conversationStatusClosed
            lastMessage = JSON.toJSONString(text(ann, "g4", "bye"))
            conversations.put(this)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        list(messageTab(main)).row(0).performClick()
        val room = Robolectric.buildActivity(GroupChatRoomActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(View.GONE, room.findViewById<View>(R.id.ll_bottom).visibility)

        // The notice holds an AddMember naming this phone (Me, ME) and is sent as a group line of
        // type mediaCodeEight.
        val notice = text(ann, "g4", JSON.toJSONString(AddMember(ANN, "Ann", "Me", ChatScreens.ME))).copy(type = AppConstants.selectCodeSix)
        friendSends(ann, AppConstants.mediaCodeEight, JSON.toJSONString(notice))
        waitFor("the input bar back") { room.findViewById<View>(R.id.ll_bottom).visibility == View.VISIBLE }
        // Opening the group again sets its status to loginCodeZero.
        assertEquals(AppConstants.loginCodeZero, conversations.get(g.id).status)
        // The list holds only the notice, since "bye" sits in lastMessage and was never stored as
        // a ChatMessage.
        assertEquals(1, list(room.window.decorView).adapter!!.itemCount)
    }

    /** The main screen, its first conversation (the group) opened, and the settings opened from the room's menu. */
    private fun openSettings(): Triple<MainActivity, GroupChatRoomActivity, GroupSettingActivity> {
        // The group is the only conversation, so it is row 0 of the message tab. The settings
        // screen is reached through the room's menu_more item.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        list(messageTab(main)).row(0).performClick()
        val room = Robolectric.buildActivity(GroupChatRoomActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        room.onOptionsItemSelected(RoboMenuItem(R.id.menu_more))
        return Triple(main, room, Robolectric.buildActivity(GroupSettingActivity::class.java, shadowOf(room).nextStartedActivity)
            .setup().get())
    }

    @Test
    fun adminRenamesAddsAndRemovesMembersAndTheyAreTold() {
        val me = loggedIn()
        val ann = friend("Ann", ANN)
        val bob = friend("Bob", BOB)
        friend("Cai", CAI)
        val g = group("g2", me.toUser(), ann, bob)
        val (_, room, settings) = openSettings()
        val grid = settings.findViewById<RecyclerView>(R.id.recyclerview)
        // Three members plus an empty trailing cell; that cell is tapped below to add a member.
        assertEquals(listOf("Me", "Ann", "Bob", ""), grid.texts(R.id.textView26))

        settings.findViewById<View>(R.id.cl_group_name).performClick()
        val renameIntent = shadowOf(settings).nextStartedActivity
        val rename = Robolectric.buildActivity(ModifyGroupNameActivity::class.java, renameIntent).setup().get()
        rename.findViewById<EditText>(R.id.ed_signature).setText("Rescue")
        rename.findViewById<View>(R.id.fl_action).performClick()
        // The new name is stored only after the rename screen's answer is handed to settings.
        answer(settings, renameIntent, rename)
        assertEquals("Rescue", conversations.get(g.id).name)
        settings.findViewById<View>(R.id.iv_top).performClick()
        settings.findViewById<View>(R.id.iv_not_disturb).performClick()
        // The top and not-disturb switches are both stored on the conversation.
        assertTrue(conversations.get(g.id).let { it.isTop && it.notReminder })

        grid.row(3).performClick()
        val addIntent = shadowOf(settings).nextStartedActivity
        answer(settings, addIntent, pick(addIntent, "Cai"))
        // The added member is appended after the existing ones.
        assertEquals(listOf(ChatScreens.ME, ann.sole, bob.sole, CAI), soles(conversations.get(g.id)))

        settings.findViewById<View>(R.id.tv_delete_member).performClick()
        val removeIntent = shadowOf(settings).nextStartedActivity
        answer(settings, removeIntent, pick(removeIntent, "Bob"))
        // Bob is removed and the others keep their order.
        assertEquals(listOf(ChatScreens.ME, ann.sole, CAI), soles(conversations.get(g.id)))
        // The room, opened before the rename, shows the new name once the looper has run.
        ChatScreens.idle()
        assertEquals("Rescue", room.findViewById<TextView>(R.id.toolbar_title).text.toString())

        // Bob: the new name, the new member and its notice, the removal notice, then the group closed for him.
        val bobGets = heartbeatFrom(bob.sole)
        // This follows the order of the comment above: 4 for the rename, 4 and 8 for the new
        // member and its notice, 8 for the removal notice, and 7 for the close.
        assertEquals(listOf(4, 4, 8, 8, 7), types(bobGets))
        // The closing line's data is just the group's sole.
        assertEquals("g2", JSON.parseObject(bobGets.last(), Broadcast::class.java).data)
        // Cai: the group with him in it and the notice naming him, then the removal.
        val caiGets = heartbeatFrom(CAI)
        // The notice at index 1 holds Cai's sole.
        assertEquals(listOf(4, 8, 4, 8), types(caiGets))
        assertTrue(JSON.parseObject(caiGets[1], Broadcast::class.java).data!!.contains(CAI))
    }

    @Test
    fun quitAfterConfirmLeavesTheGroupAndTellsTheOthers() {
        val me = loggedIn()
        val ann = friend("Ann", ANN)
        val bob = friend("Bob", BOB)
        val g = group("g3", me.toUser(), ann, bob)
        val messages = ObjectBox.boxStore.boxFor<ChatMessage>()
        // This phone's copies, and one another account on the phone keeps.
        messages.put(text(me.toUser(), "g3", "mine"), text(ann, "g3", "Ann's"), text(ann, "g3", "kept").copy(ownerSole = BOB))
        val (main, room, settings) = openSettings()
        settings.findViewById<View>(R.id.tv_quit).performClick()
        // Quitting happens only after the dialog's right action confirms it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_right_action).performClick()
        ChatScreens.idle()

        // After quitting, the group's status is groupCodeTwo.
        assertEquals(AppConstants.groupCodeTwo, conversations.get(g.id).status)
        // The phone's copies (ownerSole ME) are deleted, and only the message owned by BOB stays.
        assertEquals(listOf("kept"), messages.query().equal(ChatMessage_.conversationSole, "g3").build().find().map { it.content })
        assertTrue(room.isFinishing && settings.isFinishing)
        // The quit group no longer shows in the message tab.
        assertEquals(0, list(messageTab(main)).adapter!!.itemCount)
        val annGets = JSON.parseObject(heartbeatFrom(ann.sole).single(), Broadcast::class.java)
        // Ann gets one conversation line whose members no longer include ME.
        assertEquals(listOf(ann.sole, bob.sole), soles(JSON.parseObject(annGets.data, Conversation::class.java)))
    }
}
