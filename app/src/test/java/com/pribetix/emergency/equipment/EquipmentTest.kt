/*
 * Exercises the equipment flow against the WifiManager shadow. It covers scanning from the
 * location tab or another entry, listing networks, joining a saved network at once or an unsaved
 * one through the password screen, and the settings screens for name and password. Scan results
 * and Wi-Fi state are set on the shadow, system broadcasts are sent by hand, and
 * LocationTests.idle runs the queued work before views are read. ConnectEquipmentHolder is a
 * static holder that several screens read, so it is cleared before and after each test. Joins are
 * checked by waiting for their success or failure toast.
 */
package com.pribetix.emergency.equipment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.HelpActivity
import com.pribetix.emergency.activity.equipment.ConnectEquipmentActivity
import com.pribetix.emergency.activity.equipment.EquipmentSettingActivity
import com.pribetix.emergency.activity.equipment.ModifyEquipmentNameActivity
import com.pribetix.emergency.activity.equipment.ScanEquipmentActivity
import com.pribetix.emergency.activity.equipment.VerifyEquipmentPwdActivity
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.data.Equipment
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.friend.FriendScreens.row
import com.pribetix.emergency.friend.FriendScreens.texts
import com.pribetix.emergency.location.LocationTests
import com.pribetix.emergency.model.ConnectEquipment
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.ConnectEquipmentHolder
import io.objectbox.kotlin.boxFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 11: the equipment's Wi-Fi is scanned and joined, and its settings. The phone's Wi-Fi is Robolectric's. */
@RunWith(RobolectricTestRunner::class)
class EquipmentTest {
    /**
     * These getters re-read the application, the Wi-Fi service and the Equipment box on each
     * access, not once per test instance.
     */
    private val app get() = TestApp.app
    private val wifi get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val equipments get() = ObjectBox.boxStore.boxFor<Equipment>()
    private fun idle() = LocationTests.idle()
    /**
     * True only when the newest toast's text equals the given string resource; earlier toasts are
     * not consulted.
     */
    private fun toast(id: Int) = app.getString(id) == ShadowToast.getTextOfLatestToast()

    @Before
    fun setUp() {
        LocationTests.reset()
        // The holder keeps its value across tests in the same process, so a connected equipment
        // left by one test would change what the next one sees.
        ConnectEquipmentHolder.connectEquipment = null
    }

    @After
    fun tearDown() {
        ConnectEquipmentHolder.connectEquipment = null
    }

    /**
     * The BSSID becomes the stored Equipment's address, as the joins below check; by default the
     * capabilities describe a WPA2 network.
     */
    private fun network(ssid: String, bssid: String, caps: String = "[WPA2-PSK-CCMP]") =
        ScanResult().apply { SSID = ssid; BSSID = bssid; capabilities = caps }

    /** The location tab's equipment line opens the scan screen. */
    private fun openScan(main: MainActivity): ScanEquipmentActivity {
        // After the equipment line is clicked, the scan activity is built from the intent it
        // started, then idled so that its start-up work has run.
        LocationTests.locationTab(main).requireView().findViewById<View>(R.id.ll_connect_equipment).performClick()
        return Robolectric.buildActivity(ScanEquipmentActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            .also { idle() }
    }

    private fun list(scan: ScanEquipmentActivity) = scan.findViewById<RecyclerView>(R.id.recyclerview)

    /** The scanned network [name] tapped; the connect screen it opens (if it does). */
    private fun tap(scan: ScanEquipmentActivity, name: String) =
        list(scan).run { row(texts(R.id.tv_name).indexOf(name)).performClick() }.also { idle() }

    /**
     * Asserts that the last started intent targets the connect screen, so a tap that opened
     * nothing fails here; the password is typed before returning.
     */
    private fun connectWith(scan: ScanEquipmentActivity, password: String): ConnectEquipmentActivity {
        val intent = shadowOf(scan).nextStartedActivity
        assertEquals(ConnectEquipmentActivity::class.java.name, intent.component!!.className)
        val connect = Robolectric.buildActivity(ConnectEquipmentActivity::class.java, intent).setup().get()
        connect.findViewById<EditText>(R.id.ed_pwd).setText(password)
        return connect
    }

    @Test
    fun scanFromTheLocationTabTurnsWifiOnListsEachNetworkOnceAndJoinsASavedOne() {
        val main = LocationTests.startMainOnLocationTab()
        // Wi-Fi is off at the start, and four results are offered: EQ-1 twice under two BSSIDs,
        // Home, and one more with no SSID.
        wifi.isWifiEnabled = false
        shadowOf(wifi).setScanResults(listOf(network("EQ-1", "aa:01"), network("EQ-1", "aa:02"),
            network("Home", "bb:01", "[WPA-PSK-TKIP]"), network("", "cc:01", "[ESS]")))
        // WifiConfiguration SSIDs are quoted strings; addNetwork returns the network id that the
        // enable check below expects.
        val saved = wifi.addNetwork(WifiConfiguration().apply { SSID = "\"Home\"" })
        val scan = openScan(main)
        // Opened from the main screen, the scan screen has no "connect later" link.
        assertEquals(View.GONE, scan.findViewById<View>(R.id.ll_connect_late).visibility)

        // Wi-Fi is off: closing the dialog turns it on, and the system's "enabled" starts the scan.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_right_action).performClick()
        // idle runs the dialog's action, which switches Wi-Fi on through the manager.
        idle()
        assertTrue(wifi.isWifiEnabled)
        // The enabled-state broadcast is sent explicitly; the screen starts its scan when it
        // receives it.
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED))
        idle()
        // Only two names are listed, because the EQ-1 pair shows once; sorted() keeps the check
        // independent of list order.
        assertEquals(listOf("EQ-1", "Home"), list(scan).texts(R.id.tv_name).sorted())
        assertEquals(View.VISIBLE, scan.findViewById<View>(R.id.cl_scan).visibility)

        // A saved network is joined at once: the equipment is stored, the location tab says connected, back to main.
        tap(scan, "Home")
        // The saved network is enabled with disableOthers set to true, which the shadow records as
        // this id and flag pair.
        assertEquals(android.util.Pair(saved, true), shadowOf(wifi).lastEnabledNetwork)
        // The stored equipment takes Home's BSSID as its address.
        assertEquals(listOf("bb:01"), equipments.all.map { it.address })
        assertEquals(ConnectEquipment("Home", "bb:01"), ConnectEquipmentHolder.connectEquipment)
        assertTrue(toast(R.string.check_for_scan_or_connect_equipment_resp_success))
        assertTrue(scan.isFinishing)
        // The location tab of the main activity, still running, now shows the connected text.
        assertEquals(app.getString(R.string.equipmentConnect), LocationTests.locationTab(main).requireView()
            .findViewById<TextView>(R.id.tv_equipment_state).text.toString())
    }

    @Test
    fun anUnsavedNetworkIsJoinedWithItsPasswordAndTheScanCloses() {
        val main = LocationTests.startMainOnLocationTab()
        shadowOf(wifi).setScanResults(listOf(network("EQ-1", "aa:01")))
        val scan = openScan(main)
        tap(scan, "EQ-1")
        // connectWith types an empty password, so the finish button starts disabled.
        val connect = connectWith(scan, "")
        assertEquals("EQ-1", connect.findViewById<TextView>(R.id.tv_equipment_name).text.toString())
        val finish = connect.findViewById<View>(R.id.btn_finish)
        assertFalse(finish.isEnabled)
        val password = connect.findViewById<EditText>(R.id.ed_pwd)
        password.setText("equip123")
        // The finish button follows the field: disabled while empty, enabled once a password is
        // typed.
        assertTrue(finish.isEnabled)

        // The eye shows the password and hides it again.
        connect.findViewById<View>(R.id.fl_encryption).performClick()
        // Visible mode is the text class with the visible-password variation; hidden mode is the
        // text class with the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        connect.findViewById<View>(R.id.fl_encryption).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)

        finish.performClick()
        // The test polls for the success toast instead of asserting straight after the click.
        LocationTests.waitFor("the join") { toast(R.string.connect_equipment_successfully) }
        val joined = wifi.configuredNetworks.single()
        assertEquals("\"EQ-1\"", joined.SSID)
        // Both SSID and preSharedKey are stored in the quoted form that WifiConfiguration uses for
        // text values.
        assertEquals("\"equip123\"", joined.preSharedKey)
        // The new network is then enabled with the others disabled, as for a saved one.
        assertEquals(android.util.Pair(joined.networkId, true), shadowOf(wifi).lastEnabledNetwork)
        assertEquals(listOf("aa:01"), equipments.all.map { it.address })
        assertEquals(ConnectEquipment("EQ-1", "aa:01"), ConnectEquipmentHolder.connectEquipment)
        assertTrue(connect.isFinishing)
        // Success closes both the connect screen and the scan screen beneath it.
        assertTrue(scan.isFinishing)
    }

    @Test
    fun settingsFromTheMenuTabRenameTheEquipmentAndTakeTheOldThenTheNewPassword() {
        TestApp.loggedIn()
        // The holder is set directly, so the settings screen has a connected equipment to rename.
        ConnectEquipmentHolder.connectEquipment = ConnectEquipment("EQ-1", "aa:01")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The mine tab is shown first, and idle lets it appear before its equipment entry is
        // clicked.
        main.findViewById<View>(R.id.ll_mine).performClick()
        idle()
        main.findViewById<View>(R.id.ll_equipment).performClick()
        val settings = Robolectric.buildActivity(EquipmentSettingActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()

        // Name: at most 12 characters, the counter shows what is left; saved, it names the connected equipment.
        settings.findViewById<View>(R.id.fl_equipment_name).performClick()
        // Renaming is started for a result, so its intent is taken from
        // nextStartedActivityForResult, and the reply is handed back below.
        val asked = shadowOf(settings).nextStartedActivityForResult
        val rename = Robolectric.buildActivity(ModifyEquipmentNameActivity::class.java, asked.intent).setup().get()
        val name = rename.findViewById<EditText>(R.id.ed_signature)
        val count = rename.findViewById<TextView>(R.id.tv_count)
        val save = rename.findViewById<View>(R.id.fl_action)
        // The counter shows how many characters are left, 12 for an empty field, and save stays
        // disabled until a name is typed.
        assertEquals("12", count.text.toString())
        assertFalse(save.isEnabled)
        name.setText("Rescue station 07")
        // "Rescue station 07" has 17 characters; the field keeps the first 12, and the counter
        // drops to 0.
        assertEquals("Rescue stati", name.text.toString())
        assertEquals("0", count.text.toString())
        name.setText("Station A")
        // "Station A" has 9 characters, leaving 12 - 9 = 3.
        assertEquals("3", count.text.toString())
        save.performClick()
        assertTrue(rename.isFinishing)
        // receiveResult hands the settings screen the result code and intent that rename set, and
        // that result is what updates the holder's name.
        shadowOf(settings).receiveResult(asked.intent, shadowOf(rename).resultCode, shadowOf(rename).resultIntent)
        // Only the name changes; the address aa:01 is kept.
        assertEquals(ConnectEquipment("Station A", "aa:01"), ConnectEquipmentHolder.connectEquipment)

        // Password: the old one first (8 characters, spaces around not counted), then the new one.
        settings.findViewById<View>(R.id.fl_equipment_pwd).performClick()
        // The old and new password steps share VerifyEquipmentPwdActivity, and its hint and action
        // label show which step is open.
        val old = Robolectric.buildActivity(VerifyEquipmentPwdActivity::class.java, shadowOf(settings).nextStartedActivity)
            .setup().get()
        val oldPassword = old.findViewById<EditText>(R.id.ed_pwd)
        val next = old.findViewById<View>(R.id.fl_action)
        assertEquals(app.getString(R.string.hint_old_password), oldPassword.hint.toString())
        assertEquals(app.getString(R.string.next), old.findViewById<TextView>(R.id.tv_action).text.toString())
        oldPassword.setText("  1234567 ")
        // "  1234567 " trims to 7 characters, so next stays disabled, while "12345678" has 8 and
        // enables it.
        assertFalse(next.isEnabled)
        oldPassword.setText("12345678")
        assertTrue(next.isEnabled)
        next.performClick()
        // Going on finishes the old-password step and starts the new-password step from it.
        assertTrue(old.isFinishing)
        val new = Robolectric.buildActivity(VerifyEquipmentPwdActivity::class.java, shadowOf(old).nextStartedActivity)
            .setup().get()
        assertEquals(app.getString(R.string.set_new_password_hint), new.findViewById<EditText>(R.id.ed_pwd).hint.toString())
        assertEquals(app.getString(R.string.confirm), new.findViewById<TextView>(R.id.tv_action).text.toString())
        new.findViewById<EditText>(R.id.ed_pwd).setText("newpass99")
        new.findViewById<View>(R.id.fl_action).performClick()
        // A 9-character new password is accepted, and confirming closes the screen.
        assertTrue(new.isFinishing)
    }

    @Test
    fun emptyScanOffersScanAgainAndTheIntroductionAndIgnoresResultsNobodyAskedFor() {
        val main = LocationTests.startMainOnLocationTab()
        // The first scan finds nothing.
        shadowOf(wifi).setScanResults(emptyList())
        val scan = openScan(main)
        // The system reports the scan done with nothing found: the bottom dialog (no "later" from main).
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        // idle lets the screen handle the broadcast and show its bottom dialog.
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Because the scan was opened from main, the dialog's "later" entry is hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_scan_late).visibility)
        dialog.findViewById<View>(R.id.tv_scan_equipment_introduction).performClick()
        assertFalse(dialog.isShowing)
        // The introduction entry closes the dialog and opens HelpActivity.
        assertEquals(HelpActivity::class.java.name, shadowOf(scan).nextStartedActivity.component!!.className)

        // Scan again (from the screen, then from the same dialog) finds the equipment.
        scan.findViewById<View>(R.id.fl_scan).performClick()
        // Scanning again from the screen, with results still empty, shows the same dialog again.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        idle()
        assertTrue(dialog.isShowing)
        // The results are set before the dialog's scan-again is clicked, so that scan finds EQ-1
        // and the dialog closes.
        shadowOf(wifi).setScanResults(listOf(network("EQ-1", "aa:01")))
        dialog.findViewById<View>(R.id.tv_scan_again).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("EQ-1"), list(scan).texts(R.id.tv_name))

        // Results of a scan this screen did not start leave the list as it is.
        shadowOf(wifi).setScanResults(listOf(network("EQ-1", "aa:01"), network("Other", "dd:01")))
        // This broadcast follows no scan started by the screen, so the list keeps its single EQ-1
        // entry and Other is not added.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        idle()
        assertEquals(listOf("EQ-1"), list(scan).texts(R.id.tv_name))
    }

    @Test
    fun fromAnEntryThatIsNotMainAFailedJoinStaysAndASuccessfulOneOpensMain() {
        TestApp.loggedIn()
        // Started directly rather than through main, this test grants the location permissions
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(wifi).setScanResults(listOf(network("EQ-1", "aa:01")))
        // The from-where extra marks an entry other than main, and with it the "connect later"
        // link is visible.
        val scan = Robolectric.buildActivity(ScanEquipmentActivity::class.java, Intent(app, ScanEquipmentActivity::class.java)
            .putExtra(AppConstants.keyScanEquipmentFromWhere, "scan_equipment_from_start")).setup().get()
        idle()
        assertEquals(View.VISIBLE, scan.findViewById<View>(R.id.ll_connect_late).visibility)
        tap(scan, "EQ-1")
        val connect = connectWith(scan, "equip123")

        // Wi-Fi switched off meanwhile and cannot be turned on: the join fails, nothing is stored.
        wifi.isWifiEnabled = false
        // With Wi-Fi off and not modifiable, the join cannot switch it on.
        shadowOf(wifi).setWifiModifiable(false)
        connect.findViewById<View>(R.id.btn_finish).performClick()
        LocationTests.waitFor("the failed join") { toast(R.string.connect_equipment_failed) }
        assertEquals(0, equipments.count())
        assertNull(ConnectEquipmentHolder.connectEquipment)
        // After the failure nothing is stored, the holder stays null, and the connect screen stays
        // open for another try.
        assertFalse(connect.isFinishing)

        shadowOf(wifi).setWifiModifiable(true)
        // Once Wi-Fi can be changed again, the same screen retries with the password already
        // typed.
        connect.findViewById<View>(R.id.btn_finish).performClick()
        LocationTests.waitFor("the join") { toast(R.string.connect_equipment_successfully) }
        // From this entry a successful join starts MainActivity, and one equipment is stored.
        assertEquals(MainActivity::class.java.name, shadowOf(connect).nextStartedActivity.component!!.className)
        assertEquals(1, equipments.count())

        // "Connect later" also leads to the main screen.
        scan.findViewById<View>(R.id.ll_connect_late).performClick()
        // The scan screen's "connect later" link also starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(scan).nextStartedActivity.component!!.className)
    }
}
