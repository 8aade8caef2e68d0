/*
 * Robolectric tests of the main screen for a logged-in account: its four pager tabs, the menu
 * tab's entries, profile and password edits, and logout. Each test first stores an account with
 * TestApp.loggedIn, reaches MainActivity through mainScreen, drives views by clicks, and then
 * checks the next started intent, the views and the Account stored in ObjectBox. A screen started
 * for a result is opened from its intent, filled in, and its answer is handed back to the screen
 * that started it, so an edit travels from the child screen to its caller and into storage. The
 * helpers use single() and so fail when there is not exactly one stored account or one
 * MainMenuFragment.
 */
package com.pribetix.emergency.account

import android.app.Activity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.*
import com.pribetix.emergency.activity.equipment.EquipmentSettingActivity
import com.pribetix.emergency.activity.main.*
import com.pribetix.emergency.activity.mine.*
import com.pribetix.emergency.activity.register.*
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.service.CommunicationService
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.widget.CustomScrollViewPager
import io.objectbox.kotlin.boxFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * The type of opens() is fixed to MainActivity here. StartTest shows that the start route
     * reaches MainActivity only when an account is stored, so every test calls TestApp.loggedIn
     * before this.
     */
    private fun mainScreen(): MainActivity = launch().opens()
    /**
     * The id is looked up only under llTabContainer, so a tab id is found in the tab bar and not
     * elsewhere in the layout.
     */
    private fun MainActivity.tab(id: Int) = findViewById<View>(R.id.llTabContainer).findViewById<View>(id)
    /**
     * The view is read only after idle() lets the tab click settle. The fragment is found by type,
     * and single() fails if none or more than one MainMenuFragment is attached.
     */
    private fun MainActivity.menuTab(): View {
        tab(R.id.ll_mine).performClick()
        idle()
        return supportFragmentManager.fragments.filterIsInstance<MainMenuFragment>().single().requireView()
    }
    /**
     * single() throws on zero or several accounts, so each use also checks that an edit updated
     * the one account instead of adding another.
     */
    private fun storedAccount() = ObjectBox.boxStore.boxFor<Account>().all.single()

    /** Taps [row] of [host] and hands the answer of the screen it starts back to it. */
    private inline fun <reified T : Activity> Activity.pick(row: Int, choose: T.() -> Unit) {
        click(row)
        // next() is read right after the click, so it is the intent that this row started; the
        // answer built from that screen is returned to the receiver with the same intent.
        val request = next()
        request.opens<T>().apply { choose() }.returnTo(this, request!!)
    }

    @Test
    fun mainScreenHoldsFourTabsShowsTheAccountAndStartsTheService() {
        TestApp.loggedIn(name = "Me")
        val main = mainScreen()
        val pager = main.findViewById<CustomScrollViewPager>(R.id.viewpager)
        // A ViewPager keeps offscreenPageLimit pages on each side of the current one. With 4
        // pages, a limit of 3 keeps all of them attached, which is why all four tags below
        // resolve.
        assertEquals(3, pager.offscreenPageLimit)
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives each
        // page, so position 0 to 3 maps to the listed fragment classes in order.
        assertEquals(listOf(MessageFragment::class, FriendsTabFragment::class, LocationFragment::class, MainMenuFragment::class),
            (0 until 4).map { main.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:$it")!!::class })
        // The tab ids are listed in page order, so tab k must select page k and mark itself
        // selected.
        listOf(R.id.ll_message, R.id.ll_user, R.id.ll_location, R.id.ll_mine).forEachIndexed { index, id ->
            main.tab(id).performClick()
            assertEquals(index, pager.currentItem)
            assertTrue(main.tab(id).isSelected)
        }
        assertEquals("Me", main.menuTab().findViewById<TextView>(R.id.tv_name).text)
        // Only the component class name of the first service started by the application is
        // compared.
        assertEquals(CommunicationService::class.java.name, shadowOf(main.application).nextStartedService.component!!.className)
    }

    @Test
    fun pagerMadeScrollablePassesTapsToThePageAndSwipes() {
        TestApp.loggedIn()
        val main = mainScreen()
        // Scrolling is switched on so that the test can check two things: a tap still reaches the
        // page, and a drag turns it.
        val pager = main.findViewById<CustomScrollViewPager>(R.id.viewpager).apply { setScrollable(true) }
        val row = main.menuTab().findViewById<View>(R.id.cl_update)
        // Both positions are in window coordinates. Their difference places the row inside the
        // pager, and +10 lands just inside the row's corner; e.g. a pager at y 200 and a row at y
        // 850 give y = 660.
        val (pagerAt, rowAt) = listOf(pager, row).map { IntArray(2).also { at -> it.getLocationInWindow(at) } }
        // MotionEvent.obtain takes downTime 0, the event time, the action, x, y and metaState 0,
        // so every event of a gesture shares one down time.
        fun touch(action: Int, x: Float, y: Float, time: Long = 0) =
            pager.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0))
        // A tap on the menu page's update row opens the update screen.
        val x = rowAt[0] - pagerAt[0] + 10f
        val y = rowAt[1] - pagerAt[1] + 10f
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y, 50)
        idle()
        // The tap reaches the row through the pager, which shows in the update screen being the
        // next started activity.
        assertEquals(CheckUpdateActivity::class.java.name, main.next()?.component?.className)
        // A swipe to the right turns back to the location page.
        touch(MotionEvent.ACTION_DOWN, pager.width * 0.2f, y)
        (1..8).forEach { touch(MotionEvent.ACTION_MOVE, pager.width * (0.2f + it * 0.08f), y, it * 20L) }
        // The moves run x from 0.2 to 0.84 of the width (0.2 + 8 × 0.08) over 160 ms, and the up
        // comes at 180 ms. This rightward drag of 64% of the width from the last page (index 3)
        // turns the pager to index 2.
        touch(MotionEvent.ACTION_UP, pager.width * 0.84f, y, 180)
        idle()
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun profileEditsAreSavedAndShownInTheMenuTab() {
        TestApp.loggedIn(name = "Me")
        val main = mainScreen()
        val menu = main.menuTab()
        menu.findViewById<View>(R.id.fl_personage).performClick()
        val mine = main.next().opens<MineInformationActivity>()
        // Only the nickname comes from the test; the gender and city shown are those of the
        // account that loggedIn stores.
        assertEquals(listOf("Me", "man", "北京"), listOf(R.id.tv_nickname, R.id.tv_gender, R.id.tv_city).map { mine.text(it) })

        // The nickname screen starts with the current name. A refused value shows the
        // nickname_rule toast and does not finish the screen, so only "Neo" is handed back.
        mine.pick<ModifyNicknameActivity>(R.id.cl_nickname) {
            assertEquals("Me", text(R.id.ed_signature))
            type(R.id.ed_signature, "N")                   // too short: refused, the screen stays
            click(R.id.fl_action)
            assertEquals(getString(R.string.nickname_rule), toast())
            type(R.id.ed_signature, "Neo")
            click(R.id.fl_action)
        }
        mine.pick<GenderActivity>(R.id.cl_gender) { click(R.id.fl_woman) }
        // The row at index 4 is stored as head image 5 (see below). RegisterTest shows the same
        // offset, with row 2 stored as 3.
        mine.pick<HeadListActivity>(R.id.fl_head) { list().row(4).performClick() }
        // The edit is checked in three places: the profile screen, the stored account, and the
        // menu tab's view, which was created before the edit and was not reopened.
        assertEquals(listOf("Neo", "女"), listOf(R.id.tv_nickname, R.id.tv_gender).map { mine.text(it) })
        assertEquals(listOf("Neo", "女", "5"), storedAccount().run { listOf(userName, gender, "$headImage") })
        assertEquals("Neo", menu.findViewById<TextView>(R.id.tv_name).text)
    }

    @Test
    fun modifyPasswordAsksTheOldOneThenStoresTheNewOne() {
        TestApp.loggedIn()
        val main = mainScreen()
        main.menuTab().findViewById<View>(R.id.fl_personage).performClick()
        val mine = main.next().opens<MineInformationActivity>()
        mine.click(R.id.fl_modify_pwd)
        val old = mine.next().opens<VerifyPwdActivity>()
        val action = old.findViewById<View>(R.id.fl_action)
        // Seven characters leave the action disabled. With eight characters it is enabled, but
        // "pass1299" gets old_pwd_wrong; by these assertions "pass1234" is the password loggedIn
        // stores.
        old.type(R.id.ed_pwd, "pass123")
        assertTrue(!action.isEnabled)
        old.type(R.id.ed_pwd, "pass1299")
        old.click(R.id.fl_action)
        assertEquals(old.getString(R.string.old_pwd_wrong), toast())
        old.type(R.id.ed_pwd, "pass1234")
        old.click(R.id.fl_action)
        // The new password is entered on a second VerifyPwdActivity, which the first one starts
        // once the old password matches.
        val new = old.next().opens<VerifyPwdActivity>()
        new.type(R.id.ed_pwd, "newpassword")            // letters only: refused
        new.click(R.id.fl_action)
        assertEquals(new.getString(R.string.please_enter_new_pwd), toast())
        // Letters with digits are accepted; the screen finishes, and the stored account's pwd
        // equals the typed text.
        new.type(R.id.ed_pwd, "newpass99")
        new.click(R.id.fl_action)
        assertTrue(new.isFinishing)
        assertEquals("newpass99", storedAccount().pwd)
    }

    @Test
    fun menuEntriesOpenTheirScreensAndLogoutClearsTheAccount() {
        TestApp.loggedIn()
        val main = mainScreen()
        val menu = main.menuTab()
        // next() may be null when a click starts nothing, so callers unwrap it or hand it to
        // opens().
        fun open(id: Int): android.content.Intent? { menu.findViewById<View>(id).performClick(); return main.next() }

        // The equipment screen is only matched by class name, not built.
        assertEquals(EquipmentSettingActivity::class.java.name, open(R.id.ll_equipment)!!.component!!.className)
        val help = open(R.id.cl_help).opens<HelpActivity>()
        // The help screen lists 5 entries, and the first text view of row 0 holds the first tip.
        assertEquals(5, help.list().adapter!!.itemCount)
        assertEquals("1.尝试重启手机WLAN", texts(help.list().row(0)).first())
        open(R.id.cl_about).opens<AboutActivity>()
        val privacy = open(R.id.cl_explain).opens<ProtocolActivity>()
        assertEquals(privacy.getString(R.string.title_privacy), privacy.findViewById<Toolbar>(R.id.toolbar).title)

        // Logout: the popup's exit item, then confirm.
        menu.findViewById<View>(R.id.fl_menu).performClick()
        idle()
        // The popup is taken as the last view the window manager shadow recorded after the menu
        // click.
        val popup = Shadow.extract<ShadowWindowManagerImpl>(main.windowManager).views.last()
        // Depth-first search for the first ListView. Once one is found, `this ?:` returns it
        // unchanged for every later child, so the fold keeps the first match.
        fun ListView?.orInside(v: View): ListView? = this ?: (v as? ListView)
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).fold(null as ListView?) { f, i -> f.orInside(g.getChildAt(i)) } }
        val items = null.orInside(popup)!!
        // Item 0 of the popup's adapter is the exit-account entry.
        assertEquals(main.getString(R.string.str_exit_account), (items.adapter.getItem(0) as MenuItem).title)
        // performItemClick with no view, position 0 and id 0 selects the exit item as a tap would.
        items.performItemClick(null, 0, 0)
        idle()
        // The confirm dialog's right action carries out the logout.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_right_action).performClick()
        idle()
        // Logout writes -1 for the account id. The default of 0 tells a stored -1 apart from a
        // removed key.
        assertEquals(-1L, TestApp.prefs().getLong(AppConstants.prefAccountId, 0))
        // After logout, login-or-register opens and the main screen finishes without starting any
        // other activity.
        main.next().opens<LoginOrRegisterActivity>()
        assertTrue(main.isFinishing)
        assertNull(main.next())
    }
}
