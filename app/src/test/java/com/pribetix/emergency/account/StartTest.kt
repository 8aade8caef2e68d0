/*
 * Robolectric tests of the start route: splash, guidance, and the login-or-register screen with
 * its protocol switch. Routing depends on shared preferences and the stored account:
 * prefFirstInstall decides whether the guidance shows, a stored account leads to the main screen,
 * and prefFirstProtocol keeps the protocol accepted. Preferences persist across launches inside
 * one test, so each launch sees what the earlier screens wrote.
 */
package com.pribetix.emergency.account

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.*
import com.pribetix.emergency.activity.guidance.GuidanceActivity
import com.pribetix.emergency.activity.login.LoginActivity
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.activity.register.RegisterActivity
import com.pribetix.emergency.utils.chat.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A getter, so each use reads TestApp.prefs() again.
     */
    private val prefs get() = TestApp.prefs()

    @Test
    fun splashRoutesByFirstInstallAndStoredAccount() {
        // A fresh install sees the guidance; then, with no account, login-or-register; with one, the main screen.
        launch().opens<GuidanceActivity>()
        launch().opens<LoginOrRegisterActivity>()
        TestApp.loggedIn()
        launch().opens<MainActivity>()
    }

    @Test
    fun splashLeftBeforeItsThreeSecondsOpensNothing() {
        // Back during the splash: the screen is destroyed, and nothing opens when the three seconds are up.
        val splash = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        splash.get().finish()
        splash.pause().stop().destroy()
        // The main looper is advanced by three seconds, so anything the splash posted for that
        // time runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(splash.get().next())
    }

    @Test
    fun guidanceShowsFourPagesThenLeadsToLoginOrRegister() {
        val guidance = launch().opens<GuidanceActivity>()
        // The default is true, so reading false shows the guidance really stored the flag.
        assertEquals(false, prefs.getBoolean(AppConstants.prefFirstInstall, true))
        val pager = guidance.findViewById<ViewPager>(R.id.viewpager)
        // Pairs of page title and picture, in page order.
        val pages = listOf(R.string.string_guidance_keynote_title_one to R.drawable.ic_udp_open_network,
            R.string.string_guidance_keynote_title_two to R.drawable.ic_udp_close_network,
            R.string.string_guidance_keynote_title_three to R.drawable.ic_udp_open_location,
            R.string.string_guidance_keynote_title_four to R.drawable.ic_udp_open_document)
        pages.forEachIndexed { page, (title, image) ->
            pager.currentItem = page
            idle()
            val shown = guidance.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:$page")!!
            assertEquals(guidance.getString(title), shown.requireView().findViewById<TextView>(R.id.tv_title).text)
            assertEquals(image, shadowOf(shown.requireView().findViewById<ImageView>(R.id.iv_image).drawable).createdFromResId)
            // Skip shows on pages 0 to 2, and the experience button only on page 3, the last page.
            assertEquals(page < 3, guidance.findViewById<View>(R.id.btn_skip).visibility == View.VISIBLE)
            assertEquals(page == 3, guidance.findViewById<View>(R.id.btn_experience_immediately).visibility == View.VISIBLE)
        }
        guidance.click(R.id.btn_experience_immediately)
        guidance.next().opens<LoginOrRegisterActivity>()
        assertEquals(true, guidance.isFinishing)
    }

    @Test
    fun loginOrRegisterWaitsForTheProtocol() {
        // Not being a first install sends the launch straight here, without the guidance.
        prefs.edit().putBoolean(AppConstants.prefFirstInstall, false).commit()
        val screen = launch().opens<LoginOrRegisterActivity>()
        val switch = screen.findViewById<ImageView>(R.id.iv_protocol_switch)
        // The icon is read again on each call, so it reflects the latest toggle.
        fun icon() = shadowOf(switch.drawable).createdFromResId

        // Not accepted: both buttons only ask for the protocol.
        assertEquals(R.mipmap.icon_protocol_unselected, icon())
        screen.click(R.id.btn_register)
        screen.click(R.id.btn_login)
        // Neither button starts a screen; the toast asks for the protocol.
        assertNull(screen.next())
        assertEquals(screen.getString(R.string.please_accept_protocol), toast())

        // The link in the protocol text opens the user protocol (type 0).
        val link = screen.findViewById<TextView>(R.id.tv_protocol_text).text as Spanned
        // The protocol text holds exactly one clickable span, and its onClick is called directly.
        link.getSpans(0, link.length, ClickableSpan::class.java).single().onClick(screen.findViewById(R.id.tv_protocol_text))
        val protocol = screen.next().opens<ProtocolActivity>()
        assertEquals(protocol.getString(R.string.title_protocol), protocol.findViewById<Toolbar>(R.id.toolbar).title)

        // Accepted (the row toggles the icon): register and login open, and the acceptance is kept for next time.
        screen.click(R.id.ll_protocol)
        assertEquals(R.mipmap.icon_protocol_selected, icon())
        screen.click(R.id.btn_register)
        screen.next().opens<RegisterActivity>()
        screen.click(R.id.btn_login)
        screen.next().opens<LoginActivity>()
        // Acceptance is stored in prefFirstProtocol, so the next launch shows the switch already
        // selected.
        assertEquals(true, prefs.getBoolean(AppConstants.prefFirstProtocol, false))
        val again = launch().opens<LoginOrRegisterActivity>()
        assertEquals(R.mipmap.icon_protocol_selected, shadowOf(again.findViewById<ImageView>(R.id.iv_protocol_switch).drawable).createdFromResId)
    }
}
