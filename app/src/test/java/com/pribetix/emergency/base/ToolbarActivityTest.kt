package com.pribetix.emergency.base

import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.AboutActivity
import com.pribetix.emergency.data.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolbarActivityTest {
    @Test
    fun screenLayoutAndTitleReachTheBase() {
        // AboutActivity answers the layout id by count() and the title by getTitleId(), both as raw ids.
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.title_about), activity.findViewById<Toolbar>(R.id.toolbar).title)
        val content = activity.findViewById<ViewGroup>(R.id.content_layout).getChildAt(0) as ViewGroup
        val texts = (0 until content.childCount).mapNotNull { (content.getChildAt(it) as? TextView)?.text?.toString() }
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.about_text)))
        assertTrue(content.isShown)
    }

    @Test
    fun busHandsANewSubscriberOnlyTheLatestAccount() {
        // The main screen posts the account, a profile edit posts it again: a screen or the service
        // subscribing later gets the account as it is now, not each one before it.
        val before = Account(userName = "Me")
        val now = Account(userName = "Neo")
        RxBus.post(before)
        RxBus.post(now)
        val seen = RxBus.observe<Account>().test().also { it.dispose() }.values()
        assertEquals(listOf("Neo"), seen.map { it.userName })
    }
}
