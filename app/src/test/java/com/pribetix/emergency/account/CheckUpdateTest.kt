/*
 * Runs a real HTTP server on the loopback interface and points NetworkSettings.updateUrl at its
 * version file. The tests then drive CheckUpdateActivity and pump the main looper until OkHttp's
 * answers land. Changing newest and broken mid-test changes what the server sends next. The
 * downloads counter records every request for a package file.
 */
package com.pribetix.emergency.account

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.view.View
import androidx.core.content.FileProvider
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.CheckUpdateActivity
import com.pribetix.emergency.activity.main.*
import com.pribetix.emergency.utils.NetworkSettings
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class CheckUpdateTest {
    /**
     * Port 0 lets the system choose a free port, and backlog 0 takes the default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Built from the bound port, so DownloadUrl in the JSON points back at this same server.
     */
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * Volatile because the server's handler threads read it while the test thread changes it.
     */
    @Volatile private var newest = "1.0"
    /** When set, the version check answers this page (status 200) and the download answers 404. */
    @Volatile private var broken: String? = null
    /**
     * Bytes 0, 1, … wrap around every 256, giving a non-trivial pattern to compare the saved file
     * against.
     */
    private val apk = ByteArray(20000) { it.toByte() }
    /**
     * Atomic because the increment happens on a server thread and the test reads it on its own
     * thread.
     */
    private val downloads = AtomicInteger()

    init {
        server.createContext("/checkver.json") { ex ->
            val body = (broken ?: """{"NewVer":"$newest","DownloadUrl":"$base/files/app-$newest.apk"}""").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        // The context matches every path under /files/, so any package name is served by this
        // handler.
        server.createContext("/files/") { ex ->
            downloads.incrementAndGet()
            val body = if (broken != null) "Not Found".toByteArray() else apk
            ex.sendResponseHeaders(if (broken != null) 404 else 200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        // JUnit builds a new instance for each test, so each test gets a fresh server on its own
        // port.
        NetworkSettings.updateUrl = "$base/checkver.json"
    }

    @After
    fun stop() {
        // Cleared so later tests do not reach a server that is being stopped.
        NetworkSettings.updateUrl = null
        server.stop(0)
    }

    /** Runs the main looper until [done] holds (the HTTP answers come from OkHttp's threads), for at most 10 s. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The assertion fails the test once the 10 s deadline passes. Until then it sleeps 20 ms
        // and drains the main looper.
        while (!done()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20); idle() }
    }

    @Test
    fun checkUpdateSaysNewestOrDownloadsOnceAndInstalls() {
        TestApp.loggedIn()
        // The download is saved under external storage, so both storage permissions are granted
        // first.
        shadowOf(TestApp.app as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = launch().opens<MainActivity>()
        main.findViewById<View>(R.id.ll_mine).performClick()
        idle()
        main.supportFragmentManager.fragments.filterIsInstance<MainMenuFragment>().single().requireView()
            .findViewById<View>(R.id.cl_update).performClick()
        val check = main.next().opens<CheckUpdateActivity>()
        // The installed version equals the server's "1.0", so the check ends with the
        // already-newest hint.
        assertEquals("1.0", check.text(R.id.tv_version))
        val newestText = check.getString(R.string.hint_already_newest)
        until { check.text(R.id.tv_new_version) == newestText }

        // A newer version on the server: checking again offers it, and the button downloads it.
        newest = "2.0"
        check.click(R.id.btn_check)
        until { check.text(R.id.tv_new_version) == check.getString(R.string.hint_new_version, "2.0") }
        // The file name is the last segment of DownloadUrl, saved under Emergency/file.
        val file = File(Environment.getExternalStorageDirectory(), "Emergency/file/app-2.0.apk")
        val uri = FileProvider.getUriForFile(check, "com.example.emergency.fileprovider", file)
        val install = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
        // Registers an installer so the install intent resolves and the activity can start it.
        shadowOf(check.packageManager).addResolveInfoForIntent(install,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "installer"; name = "Install" } })
        check.click(R.id.btn_check)
        var started: Intent? = null
        until { check.next()?.also { started = it } != null }
        assertEquals(listOf(uri, install.type), listOf(started!!.data, started!!.type))
        // The progress text reaches 100% before the install intent is started.
        assertEquals("100%", check.text(R.id.tv_progress))
        assertTrue(apk.contentEquals(file.readBytes()))

        // The downloaded file is installed again without a second download.
        check.click(R.id.btn_check)
        // The file already exists, so this click starts the install at once; the counter stays at
        // 1.
        assertEquals(uri, check.next()!!.data)
        assertEquals(1, downloads.get())
    }

    @Test
    fun anErrorPageFailsTheCheckAndAFailedDownloadSavesNothing() {
        TestApp.loggedIn()
        shadowOf(TestApp.app as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE)
        // An HTML error page with status 200: the check fails, and the button checks again.
        broken = "<html><body>502 Bad Gateway</body></html>"
        // Built directly, without a click: creating the screen runs the check by itself.
        val check = Robolectric.buildActivity(CheckUpdateActivity::class.java).setup().get()
        until { toast() == check.getString(R.string.check_update_fail) }
        broken = null
        newest = "2.0"
        check.click(R.id.btn_check)
        until { check.text(R.id.tv_new_version) == check.getString(R.string.hint_new_version, "2.0") }

        // The package's address answers 404: no file is kept, nothing is installed, the button is back.
        broken = "<html>404</html>"
        check.click(R.id.btn_check)
        // Waits until the single failed request has happened and the check button is shown again.
        until { downloads.get() == 1 && check.findViewById<View>(R.id.btn_check).isShown }
        assertEquals(View.GONE, check.findViewById<View>(R.id.ll_progress).visibility)
        assertFalse(File(Environment.getExternalStorageDirectory(), "Emergency/file/app-2.0.apk").exists())
        assertNull(check.next())
    }
}
