package com.pribetix.emergency.location

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.model.LatLng
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.activity.main.MainMenuFragment
import com.pribetix.emergency.activity.map.CityListFragment
import com.pribetix.emergency.activity.map.CityManagerFragment
import com.pribetix.emergency.activity.map.DownloadManagerFragment
import com.pribetix.emergency.activity.map.OffLineMapActivity
import com.pribetix.emergency.activity.map.ShowCityMapActivity
import com.pribetix.emergency.location.LocationTests.rows
import com.pribetix.emergency.location.LocationTests.text
import com.pribetix.emergency.utils.NetworkSettings
import com.pribetix.emergency.utils.chat.AppConstants
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Job 5: offline maps, from the main menu's map entry. */
@RunWith(RobolectricTestRunner::class)
class OfflineMapTest {
    /** The screen relays the download progress with an Rx timer: the test turns it as it does the looper. */
    private val rx = TestScheduler()

    @Before
    fun setUp() {
        LocationTests.reset()
        // Both handlers return the same TestScheduler, so timers scheduled on them fire only when
        // the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler { rx }
        RxJavaPlugins.setNewThreadSchedulerHandler { rx }
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * Each poll advances Rx time 200 ms, idles the looper and then checks; with advance, the
     * shared helper also moves the looper clock 200 ms a turn, which the download steps need.
     */
    private fun waitFor(what: String, advance: Boolean = false, condition: () -> Boolean) =
        LocationTests.waitFor(what, advance) {
            rx.advanceTimeBy(200, TimeUnit.MILLISECONDS)
            LocationTests.idle()
            condition()
        }

    private lateinit var screen: OffLineMapActivity

    /**
     * The map entry sits in the main menu fragment behind the mine tab; the intent it starts is
     * built into OffLineMapActivity.
     */
    private fun openOfflineMaps() {
        TestApp.loggedIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.ll_mine).performClick()
        main.supportFragmentManager.fragments.first { it is MainMenuFragment }.requireView()
            .findViewById<View>(R.id.fl_map).performClick()
        // Assigns screen, which cityList, manager and every assertion read.
        screen = Robolectric.buildActivity(OffLineMapActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * The city manager holds one child fragment per tab, told apart by its keyCityType argument; a
     * child without arguments makes !! throw.
     */
    private fun cityList(tab: Int): RecyclerView = screen.supportFragmentManager.fragments.first { it is CityManagerFragment }
        .childFragmentManager.fragments.first { it.arguments!!.getInt(AppConstants.keyCityType) == tab }
        .requireView().findViewById(R.id.recyclerView)

    /**
     * A getter, so each access finds the fragment and its current view again.
     */
    private val manager get() = screen.supportFragmentManager.fragments.first { it is DownloadManagerFragment }.requireView()

    /**
     * Fails with the names of all rows when no row, or more than one, has that name.
     */
    private fun row(list: RecyclerView, name: String) =
        rows(list).let { all -> all.singleOrNull { text(it) == name } ?: error("no one row $name in ${all.map { text(it) }}") }

    private fun status(list: RecyclerView, name: String) = text(row(list, name), R.id.tv_down_status)

    @Test
    fun cityListsExpandDownloadWithProgressAndSearch() {
        openOfflineMaps()
        val first = cityList(CityListFragment.TAB_DOWNLOADED)
        // The downloaded tab has 32 rows and the updating tab has 3.
        assertEquals(32, first.adapter!!.itemCount)
        assertEquals(3, cityList(CityListFragment.TAB_UPDATING).adapter!!.itemCount)

        // A province opens its cities under an "all cities" row.
        rows(first)[7].performClick()
        // Row 7 opens a nested child list whose first row is the "all cities" row; hebei() is a
        // function, so each call lays out and reads the current child rows.
        fun hebei() = rows(rows(first)[7].findViewById(R.id.rcv_child))
        assertEquals(listOf("所有城市", "石家庄市", "唐山市", "保定市", "秦皇岛市", "邯郸市"), hebei().map { text(it) })

        // A city downloads (the ping reaches this machine) until it is done.
        rows(first)[1].performClick()
        // The row text gains a status suffix in parentheses; the first wait needs only Rx and
        // looper turns, while the second also steps the looper clock until the done suffix shows.
        waitFor("Beijing downloading") { text(rows(first)[1]) == "北京市 (下载中)" }
        waitFor("Beijing done", advance = true) { text(rows(first)[1]) == "北京市 (已下载)" }

        // "All cities" starts the province's cities: one downloads, the others wait.
        hebei()[0].performClick()
        // Clicking "all cities" queues every city of the province: only the first shows the
        // downloading suffix, and all the rest show the waiting suffix.
        waitFor("Hebei's cities") {
            text(hebei()[1]) == "石家庄市 (下载中)" && hebei().drop(2).all { text(it).endsWith(" (等待下载)") }
        }

        // Typing shows the search list; clearing the text shows ll_list again.
        screen.findViewById<EditText>(R.id.ed_search).setText("唐山")
        val found = screen.findViewById<RecyclerView>(R.id.rcv_search)
        assertEquals(View.VISIBLE, found.visibility)
        // substringBefore(' ') drops any status suffix, so the check does not depend on Tangshan's
        // state.
        assertEquals(listOf("唐山市"), rows(found).map { text(it).substringBefore(' ') })
        screen.findViewById<EditText>(R.id.ed_search).setText("")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_list).visibility)
    }

    @Test
    fun downloadManagerPausesResumesStopsAllDownloadsAllAndDeletes() {
        openOfflineMaps()
        val first = cityList(CityListFragment.TAB_DOWNLOADED)
        // Rows 3 and 4 each start a download, and the second waits; fl_nav_right moves the pager
        // to page 1, the download manager.
        rows(first)[3].performClick()
        screen.findViewById<View>(R.id.fl_nav_right).performClick()
        assertEquals(1, screen.findViewById<ViewPager>(R.id.viewpager).currentItem)
        val downloading = manager.findViewById<RecyclerView>(R.id.rcv_downloading)
        waitFor("Tianjin listed") { downloading.adapter!!.itemCount == 1 }
        rows(first)[4].performClick()
        waitFor("Chongqing listed") { downloading.adapter!!.itemCount == 2 }
        assertEquals("等待下载", status(downloading, "重庆市"))

        // A step of the download shows; pausing it starts the next one.
        fun tianjin() = row(downloading, "天津市")
        // One 200 ms step of the looper clock lets the first download move before its progress bar
        // is polled.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
        waitFor("Tianjin progressing") { tianjin().findViewById<ProgressBar>(R.id.progress).progress > 0 }
        // Clicking the row reveals its actions; tv_down pauses the download at its current
        // percentage, and the waiting Chongqing then starts.
        tianjin().performClick()
        tianjin().findViewById<View>(R.id.tv_down).performClick()
        val at = tianjin().findViewById<ProgressBar>(R.id.progress).progress
        assertEquals("已暂停 $at%", status(downloading, "天津市"))
        assertEquals("下载", text(tianjin(), R.id.tv_down))
        waitFor("Chongqing downloading") { status(downloading, "重庆市").startsWith("正在下载") }

        // Stop-all pauses both rows and turns the download-all label white.
        manager.findViewById<View>(R.id.fl_stop_all).performClick()
        assertEquals(listOf(true, true), rows(downloading).map { text(it, R.id.tv_down_status).startsWith("已暂停") })
        assertEquals(Color.WHITE, manager.findViewById<TextView>(R.id.tv_down_all).currentTextColor)

        // Download-all resumes both; once both are done they are in the completes list and the
        // downloading section is gone.
        manager.findViewById<View>(R.id.fl_down_all).performClick()
        val completes = manager.findViewById<RecyclerView>(R.id.rcv_download_completes)
        waitFor("both done", advance = true) { completes.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, manager.findViewById<View>(R.id.ll_downloading).visibility)
        assertEquals("下载完成", status(completes, "天津市"))

        // Deleting a map clears its mark in the city list, a mark of waiting (Chongqing waited) too.
        waitFor("Chongqing marked") { text(rows(first)[4]) == "重庆市 (已下载)" }
        row(completes, "重庆市").performClick()
        row(completes, "重庆市").findViewById<View>(R.id.tv_delete).performClick()
        assertEquals(listOf("天津市"), rows(completes).map { text(it) })
        // The completes list shrinks at once, but the city list drops its suffix only later, hence
        // the wait.
        waitFor("Chongqing unmarked") { text(rows(first)[4]) == "重庆市" }
    }

    @Test
    fun aDownloadedCityIsShownCentredWithItsOutline() {
        openOfflineMaps()
        // Row 2 is downloaded and then opened from the completes list through tv_look, which
        // starts ShowCityMapActivity.
        rows(cityList(CityListFragment.TAB_DOWNLOADED))[2].performClick()
        screen.findViewById<View>(R.id.fl_nav_right).performClick()
        val completes = manager.findViewById<RecyclerView>(R.id.rcv_download_completes)
        waitFor("Shanghai done", advance = true) { completes.adapter!!.itemCount == 1 }
        row(completes, "上海市").performClick()
        row(completes, "上海市").findViewById<View>(R.id.tv_look).performClick()
        val city = Robolectric.buildActivity(ShowCityMapActivity::class.java, shadowOf(screen).nextStartedActivity)
            .setup().get()
        val map = LocationTests.map(city.window.decorView)
        LocationTests.idle()

        // The outline is a single Polyline of 5 points, and the map is centred on 31.2304,
        // 121.4737 at zoom 11.
        val outline = map.overlays.filterIsInstance<Polyline>().single()
        assertEquals(5, outline.points.size)
        assertEquals(LatLng(31.2304, 121.4737), map.mapStatus.target)
        assertEquals(11f, map.mapStatus.zoom)
        // Half a second on, on the main thread as every map call, the map fits the outline: a zoom out before is undone.
        city.findViewById<View>(R.id.fl_shrink).performClick()
        // The shrink button lowers the zoom to 10; once the looper clock passes 500 ms, the
        // delayed fit restores both the centre and zoom 11.
        assertEquals(10f, map.mapStatus.zoom)
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
        assertEquals(LatLng(31.2304, 121.4737), map.mapStatus.target)
        assertEquals(11f, map.mapStatus.zoom)

        // The map types: the chosen one is highlighted, background and text alike.
        val button = city.findViewById<View>(R.id.fl_map_type)
        // Each pair is a row frame and its text; indexes 0, 1 and 2 are the 2D, building-2D and
        // building-3D choices.
        val rows = listOf(R.id.fl_2D to R.id.fl_tv_2D, R.id.fl_b_2D to R.id.fl_tv_b_2D, R.id.fl_b_3D to R.id.fl_tv_b_3D)
        val highlight = TestApp.app.getColor(R.color.colorA5)
        // Building 3D sets the satellite type, and building 2D enables buildings.
        LocationTests.assertHighlighted(LocationTests.pickMapType(button, R.id.ll_b_3D), rows, rows[2], highlight)
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.mapType)
        LocationTests.assertHighlighted(LocationTests.pickMapType(button, R.id.ll_b_2D), rows, rows[1], highlight)
        assertTrue(map.isBuildingsEnabled)
        LocationTests.assertHighlighted(LocationTests.pickMapType(button, R.id.ll_2D), rows, rows[0], highlight)
    }

    @Test
    fun offlineTheScreenWarnsAndNothingDownloads() {
        // A ping with no address fails at once (nothing is sent): the phone counts as offline.
        NetworkSettings.host = ""
        // An empty host is set before the screen opens, so its first network check already fails.
        openOfflineMaps()
        waitFor("the offline tip") { ShadowToast.getTextOfLatestToast() == TestApp.app.getString(R.string.tip_no_network) }

        val first = cityList(CityListFragment.TAB_DOWNLOADED)
        // A click while offline gives the network-error toast, leaves the row without a suffix and
        // adds nothing to the downloading list.
        rows(first)[1].performClick()
        waitFor("the network error") { ShadowToast.getTextOfLatestToast() == TestApp.app.getString(R.string.network_error) }
        assertEquals("北京市", text(rows(first)[1]))
        assertEquals(0, manager.findViewById<RecyclerView>(R.id.rcv_downloading).adapter!!.itemCount)
    }
}
