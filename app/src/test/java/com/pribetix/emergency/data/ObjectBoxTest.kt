/*
 * Checks ObjectBox storage, first directly and then through AddFriendActivity. One test stores an
 * Account and finds it by login name. The other seeds a pending FriendRelation sent by the friend,
 * then checks that answering it reuses that row and queues a Broadcast to the friend.
 */
package com.pribetix.emergency.data

import android.content.Intent
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.friend.AddFriendActivity
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import io.objectbox.kotlin.boxFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObjectBoxTest {
    @Test
    fun accountIsFoundByLoginName() {
        val box = ObjectBox.boxStore.boxFor<Account>()
        box.put(Account(loginAccount = "abc12345", pwd = "pass1234", userName = "Tom"))
        // findFirst gives null when nothing matches, hence the safe call, so a missing row fails
        // the assertion instead of throwing.
        val found = box.query().equal(Account_.loginAccount, "abc12345").build().findFirst()
        assertEquals("pass1234", found?.pwd)
    }

    @Test
    fun friendRequestFindsTheRelationTheOtherSideStored() {
        val me = TestApp.loggedIn(sole = "0123456789abcdef0123456789abcdef")
        val friend = User(userName = "Bob", sole = "fedcba9876543210fedcba9876543210")
        ObjectBox.boxStore.boxFor<User>().put(friend)
        // Bob's request arrived earlier, its pair id hashed in his order (sender first).
        val pairSole = DeviceIdGenerator.hashSortedPair(friend.sole, me.sole)
        // The relation is stored under pairSole with Bob as sender, so the activity must arrive at
        // this same pair id when this user answers.
        val relations = ObjectBox.boxStore.boxFor<FriendRelation>()
        relations.put(FriendRelation(sole = pairSole, owners = me.sole, senderSole = friend.sole, receiverSole = me.sole,
            status = AppConstants.levelCodeOne, introduce = "I am Bob"))

        val intent = Intent(TestApp.app, AddFriendActivity::class.java).putExtra(AppConstants.keyId, friend.id)
        val activity = Robolectric.buildActivity(AddFriendActivity::class.java, intent).setup().get()
        activity.findViewById<android.view.View>(R.id.fl_action).performClick()

        val stored = relations.query().equal(FriendRelation_.sole, pairSole).build().find()
        // A single row with that pair id means the existing relation was updated rather than a
        // second one inserted, and its introduction was replaced by this user's own.
        assertEquals(1, stored.size)
        assertEquals("我是Me", stored[0].introduce)
        val queued = ObjectBox.boxStore.boxFor<Broadcast>().query().equal(Broadcast_.toSole, friend.sole).build().find()
        // The packet queued for Bob carries the pair id in its data.
        assertTrue(queued.single().data!!.contains(pairSole))
    }
}
