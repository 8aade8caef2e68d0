/*
 * Drives a group chat room end to end under Robolectric and checks what a member's phone receives.
 * A logged-in user and Ann form group "g1", and the main screen's message tab opens the room. The
 * room then sends an emoji, a picture, a file and the current position. ChatScreens.Peers stands
 * for the other phones and collects what reaches them. Each item is parsed as a ChatMessage and
 * checked for type, content and owner. The sends start only after the room holds a socket for
 * Ann's sole.
 */
package com.pribetix.emergency.room

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.GridView
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.chat.GroupChatRoomActivity
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.chat.ChatScreens
import com.pribetix.emergency.chat.ChatScreens.waitFor
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.friend.FriendScreens.row
import com.pribetix.emergency.location.LocationTests
import com.pribetix.emergency.model.ChatLocation
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.room.Rooms.startedForResult
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.widget.fileselector.FileSelectorActivity
import com.ralrafen.ui.activity.matisse.MatisseActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Issue 8 in the group room: emoji, a picture, a file and the own position reach every member's phone. */
@RunWith(RobolectricTestRunner::class)
class GroupRoomAttachmentTest {
    @Test
    fun groupRoomSendsEmojiPictureFileAndPositionToTheMembers() {
        // Clears location state so that the fix set below is the position the room sends.
        LocationTests.reset()
        val me = ChatScreens.loggedIn()
        val ann = ChatScreens.friend("Ann", Rooms.ANN)
        // Ann is the group's only other member, so every message checked below should be owned by
        // her sole.
        ChatScreens.group("g1", me.toUser(), ann)
        // Storage permissions let the room read the picture and the file picked below, and
        // location permissions let it send the position.
        shadowOf(TestApp.app as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val storage = Environment.getExternalStorageDirectory()
        // The bytes' content is never checked: only this absolute path is compared with what Ann
        // receives.
        val gif = File(storage, "DCIM/wave.gif").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(500) { 1 }) }
        // The file selector's row 0 is clicked below and this path is expected back, so plan.doc
        // must be the selector's first entry.
        val plan = File(storage, "Download/plan.doc").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(800) { 2 }) }

        ChatScreens.Peers().use { phones ->
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            LocationTests.fix(22.5, 114.0)
            // The group is the only conversation, so row 0 of the message tab opens it.
            ChatScreens.list(ChatScreens.messageTab(main.get())).row(0).performClick()
            // Built from the intent the main screen started, so the room gets the group's extras.
            val controller = Robolectric.buildActivity(GroupChatRoomActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
            val room = controller.get()
            waitFor("Ann's phone connected") { room.memberSocketMap.containsKey(ann.sole) }

            room.findViewById<View>(R.id.fl_expression).performClick()
            val page = room.findViewById<ViewPager>(R.id.vpEmotioin)
            // The emoji grid fills after layout, so clicks wait until the first page has children;
            // item 1 is expected to produce "[撇嘴]".
            waitFor("the emoji page laid out") { (page.getChildAt(0) as? GridView)?.childCount ?: 0 > 0 }
            (page.getChildAt(0) as GridView).let { it.performItemClick(it.getChildAt(1), 1, 1) }
            room.findViewById<View>(R.id.tv_send).performClick()

            room.findViewById<View>(R.id.fl_action).performClick()
            room.findViewById<View>(R.id.ll_photo).performClick()
            // The picker is not run: its result is handed straight to the room, with the gif's Uri
            // under Matisse's selection key.
            shadowOf(room).receiveResult(startedForResult(room).intent, Activity.RESULT_OK, Intent()
                .putParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION, arrayListOf(Uri.fromFile(gif))))

            room.findViewById<View>(R.id.ll_file).performClick()
            // startedForResult also drains nextStartedActivity, so the selector's intent is not
            // seen again later.
            val pick = startedForResult(room)
            val selector = Robolectric.buildActivity(FileSelectorActivity::class.java, pick.intent).setup().get()
            selector.findViewById<ListView>(R.id.lv_file_selector).performItemClick(null, 0, 0)
            selector.findViewById<View>(R.id.tv_file_selector_confirm).performClick()
            // The selector's own result code and intent are passed back to the room, as Android
            // would pass them.
            shadowOf(room).receiveResult(pick.intent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)

            room.findViewById<View>(R.id.ll_function).findViewById<View>(R.id.ll_location).performClick()

            // The picture is compressed on another thread: the four may arrive in any order.
            val got = phones.broadcasts(4).map { JSON.parseObject(it.data, ChatMessage::class.java) }.sortedBy { it.type }
            // Sorting by type fixes the order: emoji text, then location, then picture, then file,
            // which is what the indices below rely on.
            assertEquals(listOf(AppConstants.selectCodeOneAlt, AppConstants.selectCodeTwoAlt, AppConstants.selectCodeThree,
                AppConstants.selectCodeFive), got.map { it.type })
            assertEquals("[撇嘴]", got[0].content)
            assertEquals(ChatLocation(22.5, 114.0), JSON.parseObject(got[1].content, ChatLocation::class.java))
            // The picture and the file both carry a SendFile whose path is this phone's absolute
            // path.
            assertEquals(listOf(gif.absolutePath, plan.absolutePath), got.subList(2, 4).map {
                JSON.parseObject(it.content, SendFile::class.java).path })
            assertEquals(setOf(ann.sole), got.map { it.ownerSole }.toSet())
            // The room is closed before the main screen that opened it.
            controller.pause().stop().destroy()
            main.pause().stop().destroy()
        }
    }
}
