/*
 * Checks a remote JSON file for a newer app version, shows the result, and on a tap downloads and
 * installs the new package. initViews records the installed version name and starts
 * fetchVersionInfo. Its OkHttp callback parses the response into Updata and hands it to
 * showUpdateInfo, or calls notifyCheckFailed; both move their UI work onto the main thread through
 * the shared coroutine scope. Taps on btn_check run the check again when no update is stored. When
 * one is stored, a tap installs an already-downloaded file, or asks for storage permission and
 * then downloads it. onDestroy cancels both the downloader and the scope.
 */
package com.pribetix.emergency.activity

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.pribetix.emergency.R
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Updata
import com.pribetix.emergency.utils.FileDownloader
import com.pribetix.emergency.utils.NetworkSettings
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.dialog.DialogUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import java.io.File
import java.io.IOException
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import luyao.util.ktx.ext.logd
import luyao.util.ktx.ext.openAppSettings
import luyao.util.ktx.ext.toast
import luyao.util.ktx.ext.versionName
import luyao.util.ktx.ext.permission.request

/**
 * The activity is its own click listener, and onClick branches on which view was tapped; only
 * btn_check is registered, in bindListeners.
 */
class CheckUpdateActivity : ToolbarActivity(),
    View.OnClickListener {

    /**
     * Requests are enqueued asynchronously, so their callbacks arrive on OkHttp worker threads,
     * not the main thread.
     */
    private val httpClient = OkHttpClient()
    /**
     * This is assigned in initViews before the first fetch, because showUpdateInfo compares
     * against it and reading a lateinit before assignment throws.
     */
    private lateinit var version: String
    /**
     * This is set only when the remote version differs from the installed one; while it is null,
     * btn_check runs a new check instead of downloading.
     */
    private var updata: Updata? = null
    /**
     * The dialogs are created on first need and reused, so repeated callbacks show the same dialog
     * instead of building new ones; permissionDialog is shared by the never-ask-again and denied
     * branches.
     */
    private var storageDialog: Dialog? = null
    private var permissionDialog: Dialog? = null
    private val scope by lazy { JobCoroutineScope() }
    /**
     * This is true while a version request is in flight; it is cleared on the main thread by
     * showUpdateInfo or notifyCheckFailed.
     */
    private var checking = false
    override fun getTitleId(): Int {
        return R.string.title_check_update
    }

    private fun fetchVersionInfo() {
        // Ignores repeated taps while a request is outstanding, so only one check runs at a time.
        if (checking) return
        checking = true
        showLoading()

        val request = Request.Builder()
            .url(NetworkSettings.updateUrl("https://www.update-host.example/checkver.json"))
            .method("GET", null as RequestBody?)
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                notifyCheckFailed()
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // string() consumes the body, so it can be read only once.
                    val jsonStr: String? = response.body()?.string()
                    if (jsonStr != null) {
                        // An answer that is not the version JSON (an error page, an empty body) fails the check.
                        val updata: Updata? = try { JSON.parseObject(jsonStr, Updata::class.java) } catch (e: JSONException) { null }
                        if (updata != null) showUpdateInfo(updata) else notifyCheckFailed()
                    } else {
                        notifyCheckFailed()
                    }
                } else {
                    // The body is never read on this branch, so the response is closed here to
                    // release the connection.
                    response.close()
                    notifyCheckFailed()
                }
            }

        })
    }

    /**
     * Restores the version text instead of the spinner. It leaves updata untouched, so an update
     * found by an earlier check stays available.
     */
    private fun notifyCheckFailed() {
        scope.launch(Dispatchers.Main) {
            checking = false
            this@CheckUpdateActivity.toast(R.string.check_update_fail)
            progressbar.visibility = View.GONE
            tv_new_version.visibility = View.VISIBLE
        }
    }

    private fun showUpdateInfo(updata: Updata) {
        scope.launch(Dispatchers.Main) {
            checking = false
            // This is a plain string comparison. "1.2" against "1.2.0", or a remote version older
            // than the installed one, both count as different and are offered as an update.
            if (version == updata.newVer) {
                tv_new_version.text = ResourceUtils.getString(R.string.hint_already_newest)
                tv_updata.text = getString(R.string.hint_click_check_new_version)
            } else {
                tv_new_version.text = ResourceUtils.getFormattedString(R.string.hint_new_version, updata.newVer)
                tv_updata.text = getString(R.string.hint_click_update_to_new_version)
                this@CheckUpdateActivity.updata = updata
            }
            progressbar.visibility = View.GONE
            tv_new_version.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        when (v) {
            btn_check -> {
                updata?.let {
                    // The file name is the last path segment of the URL: ".../files/app-2.0.apk"
                    // gives "app-2.0.apk". It is also the name under which startDownload saves the
                    // file.
                    val urlStr = updata!!.downloadUrl
                    val list = urlStr.split("/")
                    val file = File("${Environment.getExternalStorageDirectory().path}/Emergency/file/${list[list.size - 1]}")
                    // A file with the same name already in the download folder is installed as is,
                    // without downloading it again.
                    if (file.exists()) {
                        installApk(this, file)
                    } else {
                        requestStoragePermission {
                            startDownload(it.downloadUrl, list[list.size - 1])
                        }
                    }
                } ?: fetchVersionInfo()
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops an unfinished download before the scope its callbacks post into is cancelled.
        FileDownloader.getInstance().cancel()
        scope.cancel()
    }

    override fun bindListeners() {
        super.bindListeners()
        btn_check.setOnClickListener(this)
    }

    override fun initViews() {
        super.initViews()
        // The version must be set before fetchVersionInfo, since showUpdateInfo reads it.
        version = versionName
        tv_version.text = version
        fetchVersionInfo()
    }

    override fun unbindListeners() {
        super.unbindListeners()
        btn_check.setOnClickListener(null)
    }

    /**
     * 安装程序
     */
    fun installApk(
        context: Context,
        file: File?
    ) {
        // A null or missing file returns silently, with no message to the user.
        if (file == null) return
        if (file.exists()) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                //增加标志 FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    //对sdk>=24的情况做处理
                    //通过FileProvider创建一个content类型的Uri
                    val uri = FileProvider.getUriForFile(
                        context,
                        "com.example.emergency.fileprovider",
                        file
                    )
                    //添加这一句表示对目标应用临时授权该Uri所代表的文件
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    intent.setDataAndType(
                        uri,
                        "application/vnd.android.package-archive"
                    )
                } else {
                    intent.setDataAndType(
                        Uri.parse("file://$file"),
                        "application/vnd.android.package-archive"
                    )
                }
                // Checks that some activity can handle the install intent. If none can, nothing is
                // started and nothing is shown.
                val resolveInfo =
                    context.packageManager.queryIntentActivities(
                        intent,
                        0
                    )
                if (resolveInfo.size > 0) {
                    //如果size大于0，说明存在有能够处理该intent的应用
                    context.startActivity(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun startDownload(url: String, name: String) {
        // Hiding the button while the progress row is visible prevents a second download from
        // starting alongside the first.
        btn_check.visibility = View.GONE
        ll_progress.visibility = View.VISIBLE
        // The download runs on the IO dispatcher. Every listener callback posts its UI changes
        // back to Main.
        scope.launch(Dispatchers.IO) {
            FileDownloader.getInstance()
                .download(
                    url,
                    "${Environment.getExternalStorageDirectory().path}/Emergency/file",
                    name,
                    object : FileDownloader.DownloadListener {
                        override fun onSuccess(file: File?) {
                            scope.launch(Dispatchers.Main) {
                                btn_check.visibility = View.VISIBLE
                                ll_progress.visibility = View.GONE
                                file?.let {
                                    installApk(this@CheckUpdateActivity, it)
                                }
                            }
                        }

                        override fun onProgress(progress: Int) {
                            scope.launch(Dispatchers.Main) {
                                pg_progress.progress = progress
                                // The value goes unchanged to both the bar and the label: 42 shows
                                // as "42%".
                                tv_progress.text = "$progress%"
                            }
                        }

                        override fun onFailure(e: Exception?) {
                            e?.printStackTrace()
                            scope.launch(Dispatchers.Main) {
                                // On failure the button and progress row are swapped back, so the
                                // user can tap to try again.
                                btn_check.visibility = View.VISIBLE
                                ll_progress.visibility = View.GONE
                            }
                        }

                    })
        }
    }

    /**
     * Only the granted branch runs onGranted. The rationale, never-ask-again and denied branches
     * only show dialogs and never start the download.
     */
    private fun requestStoragePermission(onGranted: () -> Unit) {
        request(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
        ) {
            // The rationale dialog's confirm button retries the same permission request.
            onShowRationale {
                if (storageDialog == null) {
                    storageDialog = DialogUtils.createDialog(
                        context = this@CheckUpdateActivity,
                        title = ResourceUtils.getString(R.string.open_storage_permission_title),
                        cancelText = ResourceUtils.getString(R.string.refuse),
                        confirmText = ResourceUtils.getString(R.string.accept),
                        onConfirm = {
                            it.retryRequestPermissions()
                        }
                    )
                }
                storageDialog?.show()
            }
            onGranted {
                "onGranted".logd("checkPermissionForBluetoothScan")
                onGranted()
            }
            onNeverAskAgain {
                if (permissionDialog == null) {
                    permissionDialog = DialogUtils.createDialog(
                        context = this@CheckUpdateActivity,
                        title = ResourceUtils.getString(R.string.open_storage_permission_denied_forever),
                        cancelText = ResourceUtils.getString(R.string.action_cancel),
                        confirmText = ResourceUtils.getString(R.string.open_in_setting),
                        onConfirm = {
                            this@CheckUpdateActivity.openAppSettings()
                        }
                    )
                }
                // Showing only when not already visible keeps a second callback from reopening the
                // same dialog.
                if (permissionDialog?.isShowing != true) permissionDialog?.show()
            }
            onDenied { denied ->
                "onDenied".logd("checkPermissionForBluetoothScan")
                // An empty denied list is ignored, so no settings dialog appears.
                if (denied.isEmpty()) return@onDenied
                if (permissionDialog == null) {
                    permissionDialog = DialogUtils.createDialog(
                        context = this@CheckUpdateActivity,
                        title = ResourceUtils.getString(R.string.open_storage_permission_denied_forever),
                        cancelText = ResourceUtils.getString(R.string.action_cancel),
                        confirmText = ResourceUtils.getString(R.string.open_in_setting),
                        onConfirm = {
                            this@CheckUpdateActivity.openAppSettings()
                        }
                    )
                }
                if (permissionDialog?.isShowing != true) permissionDialog?.show()
            }
        }
    }

    override fun getActionTextId(): Int {
        return 0
    }

    override fun getToolbarTitleId(): Int {
        return 0
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_check_update
    }

    /**
     * These are the reverse of the end states set by showUpdateInfo and notifyCheckFailed: the
     * spinner is shown and the version text hidden.
     */
    private fun showLoading() {
        progressbar.visibility = View.VISIBLE
        tv_new_version.visibility = View.GONE
    }

    override fun getContentBackground(): Int {
        return -1
    }

    /**
     * The cache is created on first lookup. Each id is then found once with findViewById and
     * served from the map afterwards. A null result is stored but looked up again next time,
     * because get returns null for it.
     */
    private var viewCache: HashMap<Int, View>? = null
    private fun getCachedView(id: Int): View? {
        if (viewCache == null) viewCache = hashMapOf()
        var v = viewCache?.get(id)
        if (v == null) {
            v = findViewById<View>(id)
            viewCache?.put(id, v)
        }
        return v
    }

    /**
     * Each getter casts the cached view to its widget type, so an id missing from the layout makes
     * the cast throw.
     */
    private val ll_progress: LinearLayout
        private inline get() = getCachedView(R.id.ll_progress) as LinearLayout
    private val pg_progress: ProgressBar
        private inline get() = getCachedView(R.id.pg_progress) as ProgressBar
    private val tv_progress: TextView
        private inline get() = getCachedView(R.id.tv_progress) as TextView
    private val btn_check: FrameLayout
        private inline get() = getCachedView(R.id.btn_check) as FrameLayout
    private val tv_version: TextView
        private inline get() = getCachedView(R.id.tv_version) as TextView
    private val tv_new_version: TextView
        private inline get() = getCachedView(R.id.tv_new_version) as TextView
    private val tv_updata: TextView
        private inline get() = getCachedView(R.id.tv_updata) as TextView
    private val progressbar: ProgressBar
        private inline get() = getCachedView(R.id.progressbar) as ProgressBar
}
