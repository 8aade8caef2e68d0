/*
 * Receives a file offered in a chat message by fetching it over a plain TCP socket from the
 * sender's device and saving it under external storage. initViews loads the ChatMessage whose id
 * came in the intent. initData parses the message's JSON content into a SendFile, looks up the
 * sender User and picks the target folder. A click on the circular button in status 0 starts
 * downloadFile on an IO coroutine, and a click in status 2 stops it by closing the socket. On
 * success the saved path is written to the message, the message is stored, and the path is set as
 * the activity result.
 */
package com.pribetix.emergency.activity.chat

import android.app.Activity
import android.content.Intent
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.view.View

import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ChatMessage_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.User_
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.FileOpener
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.extension.formatFileSize

import io.objectbox.Box

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.android.synthetic.main.activity_down_file.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import luyao.util.ktx.ext.loge
import luyao.util.ktx.ext.toast
import luyao.util.ktx.ext.wifiManager

/**
 * 下载文件
 *
 */
class DownFileActivity : ToolbarActivity(), View.OnClickListener {
    /**
     * The boxes are opened lazily on first use through the chatBox and userBox getters at the end
     * of the class.
     */
    private val chatBoxLazy: Box<ChatMessage> by lazy {
        ObjectBox.boxStore.boxFor(ChatMessage::class.java)
    }
    private val userBoxLazy: Box<User> by lazy {
        ObjectBox.boxStore.boxFor(User::class.java)
    }
    /**
     * -1 means the intent carried no id, so chatMessage stays null and initData sets nothing.
     */
    private var messageId: Long = -1
    private var chatMessage: ChatMessage? = null
    private var sender: User? = null
    /**
     * sendFile, folderFile and saveFile are assigned only in initData, and only when chatMessage
     * was found.
     */
    private lateinit var sendFile: SendFile
    private lateinit var folderFile: File
    private lateinit var saveFile: File
    /**
     * Kept so the UI thread can close it. This makes a blocked read in downloadFile throw
     * IOException and end the transfer.
     */
    private var socket: Socket? = null
    private var downloadJob: Job? = null

    override fun getLayoutId(): Int =
        R.layout.activity_down_file
    override fun getTitleId(): Int =
        R.string.receive_file
    override fun getToolbarTitleId(): Int =
        0
    override fun getActionTextId(): Int =
        0
    val menuId: Int
        get() = 0


    override fun initViews() {
        super.initViews()
        messageId = intent.getLongExtra(AppConstants.keyChatMessageId, -1)
        if (messageId != -1L) {
            chatMessage = chatBox.query().equal(ChatMessage_.id, messageId).build().findFirst()
        }
    }

    override fun initData() {
        super.initData()
        chatMessage?.let { message ->
            sendFile = JSON.parseObject(message.content, SendFile::class.java)
            tv_file_name.text = sendFile.name
            tv_file_size.text = getString(R.string.size_mb, sendFile.size.formatFileSize())

            // Matched by the sole field and may be null. downloadFile checks this before
            // connecting.
            sender = userBox.query().equal(User_.sole, message.senderSole).build().findFirst()

            // The message type picks the subfolder: selectCodeThree maps to image, selectCodeFour
            // to voice, and every other type to file.
            val filePath: String = when (message.type) {
                AppConstants.selectCodeThree -> "/Emergency/image"
                AppConstants.selectCodeFour -> "/Emergency/voice"
                else -> "/Emergency/file"
            }
            folderFile = File(Environment.getExternalStorageDirectory().path + filePath)
            if (!folderFile.exists()) {
                folderFile.mkdirs()
            }
            // The name comes from the peer's message, so downloadFile checks that it stays inside
            // folderFile before writing.
            saveFile = File(folderFile.path + "/" + sendFile.name)
            // Status 0 is the idle state that onClick reads as ready to start.
            circularButton.setStatue(0)
        }
    }

    override fun bindListeners() {
        super.bindListeners()
        circularButton.setOnClickListener(this)
        tv_open.setOnClickListener(this)
    }

    override fun unbindListeners() {
        super.unbindListeners()
        circularButton.setOnClickListener(null)
        tv_open.setOnClickListener(null)
    }

    override fun onClick(v: View) {
        if (v == circularButton) {
            // onClick acts on two statuses, 0 (idle) and 2 (downloading). It ignores any other
            // value.
            when (circularButton.getStatue()) {
                0 -> {
                    chatMessage?.let {
                        circularButton.setStatue(2)
                        circularButton.setProgress(0)
                        // Any earlier job is cancelled first, so only one download writes to
                        // saveFile.
                        downloadJob?.cancel()
                        downloadJob = GlobalScope.launch(Dispatchers.IO) {
                            downloadFile(it)
                        }
                    }
                }
                2 -> {
                    // downloadFile never checks for cancellation, so cancel alone would not
                    // interrupt a blocking read. Closing the socket does.
                    socket?.close()
                    downloadJob?.cancel()
                }
            }
        } else if (v == tv_open) {
            // If nothing has been saved yet, the click does nothing.
            if (saveFile.exists()) {
                if (!FileOpener.openFile(this, saveFile.absolutePath)) {
                    toast(getString(R.string.no_open_hint, saveFile.absolutePath))
                }
            }
        }
    }

    /**
     * Called from the IO coroutine. The result only reaches the caller when this activity
     * finishes.
     */
    private fun saveDownloadResult(message: ChatMessage) {
        message.updateTimeMills = System.currentTimeMillis()
        chatBox.put(message)
        val intent = Intent()
        intent.putExtra(AppConstants.keyFilePath, message.filePath)
        this.setResult(Activity.RESULT_OK, intent)
    }

    /**
     * 下载
     */
    private fun downloadFile(message: ChatMessage) {
        // Without a matching sender there is no address to connect to, so the download fails
        // as a lost connection does and the button returns to status 0.
        if (sender == null) {
            runOnUiThread {
                circularButton.setStatue(0)
                circularButton.setProgress(0)
                this@DownFileActivity.toast(R.string.connection_fail)
            }
            return
        }


        // A fresh socket is made on each call. The finally block closes it on every path past the
        // sender check.
        val s = Socket()
        var outputStream: FileOutputStream? = null
        //此处绑定在WIFI热点的网络
        if (Build.VERSION.SDK_INT >= 21) {
            //此处绑定在WIFI热点的网络
            try {
                // Reflection looks up getCurrentNetwork on WifiManager. If the call fails, the
                // exception is printed and the socket stays unbound, so it uses the default route.
                val method =
                    WifiManager::class.java.getMethod("getCurrentNetwork")
                method.isAccessible = true
                val network =
                    method.invoke(ResourceUtils.getContext().wifiManager) as Network?
                network?.bindSocket(s)
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            }

        }

        try {
            // Failing here goes through the same IOException path as a lost connection, so the
            // user sees the connection-failure toast.
            if (!isInsideFolder(saveFile, folderFile)) {
                throw IOException("File name does not resolve inside the download folder")
            }
            //定义接收数据包大小
            val size = 40960
            val ia = InetAddress.getByName(sender!!.ip)
            // The connect waits at most 5000 ms. The port comes from ServiceConfig, not from the
            // message.
            s.connect(InetSocketAddress(ia, ServiceConfig.fileServicePort), 5000)
            socket = s
            //发送要下载的文件路径
            val bufferedWriter = BufferedWriter(OutputStreamWriter(s.getOutputStream()))
            // The request is the remote path followed by a newline. Everything read back
            // afterwards is treated as the raw file bytes.
            bufferedWriter.write(sendFile.path)
            bufferedWriter.newLine()
            bufferedWriter.flush()

            val inputStream: InputStream = s.getInputStream()
            //开始接收数据

            //开始存储获取到的文件以及一个保存它的路径
            outputStream = FileOutputStream(saveFile, false)
            val bytes = ByteArray(size)
            var len: Int
            // A double keeps the percentage fractional. For example, 20480 bytes of 81920 gives
            // 20480 / 81920 * 100 = 25.
            var length = 0.0
            while (true) {
                len = inputStream.read(bytes, 0, size)
                if (len != -1) {
                    outputStream.write(bytes, 0, len)
                    length += len
                    // The lambda captures length by reference, so each posted update shows the
                    // total at the time it runs, not at the time it was posted.
                    runOnUiThread {
                        val value = length / sendFile.size * 100
                        "value = $value".loge(tagName)
                        circularButton.setProgress(value.toInt())
                    }
                } else {
                    // The loop ends only when the peer closes the stream. The byte count is never
                    // compared with sendFile.size, so a short transfer still counts as success.
                    break
                }

            }
            outputStream.close()//输出流关闭

            inputStream.close()//输入流关闭
            runOnUiThread {
                circularButton.visibility = View.GONE
                tv_open.visibility = View.VISIBLE
            }
            // Only after a complete read does the message record the local path that
            // saveDownloadResult stores and returns.
            message.filePath = saveFile.absolutePath
            //回传结果，并处理事件
            saveDownloadResult(message)

        } catch (e: IOException) {
            e.printStackTrace()
            runOnUiThread {
                // Resetting to status 0 lets the user start a new attempt with the same button.
                circularButton.setStatue(0)
                circularButton.setProgress(0)
                this@DownFileActivity.toast(R.string.connection_fail)
            }
        } finally {
            // Closes the file if an exception skipped the close inside the try block.
            outputStream?.close()
            s.close()
        }

    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. With folder
     * /sdcard/Emergency/file, the name "../x" resolves to /sdcard/Emergency/x and is rejected.
     */
    private fun isInsideFolder(file: File, folder: File): Boolean {
        val folderPath = folder.canonicalFile.path
        val filePath = file.canonicalFile.path
        // The trailing separator stops a sibling folder such as /sdcard/Emergency/filex from
        // matching the prefix.
        return filePath.startsWith(folderPath + File.separator)
    }

    private val chatBox: Box<ChatMessage>
        get() = chatBoxLazy

    private val userBox: Box<User>
        get() = userBoxLazy


}
