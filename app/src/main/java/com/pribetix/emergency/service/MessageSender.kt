/*
 * Handles the device's side of LAN messaging. It saves incoming chat messages and fetches their
 * attached files over TCP from the sender's stored IP. It also merges user presence broadcasts and
 * pushes queued Broadcast rows to one peer over TCP. Finally, it stores location updates and sends
 * this account's online status by UDP broadcast. Each entry point works on ObjectBox boxes passed
 * in or opened through ObjectBox.boxStore and reads shared preferences through the ResourceUtils
 * context. Each save ends by sending an Intent, so the UI only hears about a row after it is
 * written.
 */
package com.pribetix.emergency.service

import android.content.Intent
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.Broadcast_
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.Location
import com.pribetix.emergency.data.Location_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.User_
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.NotificationPlayer
import io.objectbox.Box
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.lang.reflect.InvocationTargetException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import luyao.util.ktx.ext.loge
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.sp.putSpValue
import luyao.util.ktx.ext.wifiManager

object MessageSender {

    /**
     * Buffer size in bytes, 1024 * 1024 = 1,048,576, read by callers through getBufferSize.
     */
    private var BUFFER_SIZE = 1024 * 1024

    fun getBufferSize(): Int {
        return BUFFER_SIZE
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved before the prefix test.
     * Requiring base plus a separator keeps the directory itself and siblings such as ".../image2"
     * against ".../image" from counting as inside. For example, base "/sdcard/Emergency/file" and
     * name "../x" resolve to "/sdcard/Emergency/x", which gives false. Any IOException also yields
     * false, so callers reject the path.
     */
    private fun isInsideDir(dir: File, path: String): Boolean {
        return try {
            val base = dir.canonicalPath
            File(path).canonicalPath.startsWith(base + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * 保存消息并广播通知界面刷新
     * @param accountSole 当前登录用户 sole
     * @param chatMessageBox ChatMessage 数据库操作对象
     * @param data ChatMessage 对象
     */
    private fun saveChatMessage(accountSole: String, chatMessageBox: Box<ChatMessage>, data: ChatMessage) {
        // A message of type selectCodeEight is stored with type selectCodeFour, so readers of the
        // box only see the latter.
        if (data.type == AppConstants.selectCodeEight) {
            data.type = AppConstants.selectCodeFour
        }

        // Zeroing the id makes ObjectBox insert a new row and assign a fresh id, instead of
        // overwriting a row that has the id carried in from the sender.
        data.id = 0
        data.ownerSole = accountSole
        val id = chatMessageBox.put(data)

        // 获取广播未读消息数
        var broadcastGroupUnRead = ResourceUtils.getContext().getSpValue(AppConstants.prefBroadcastGroupUnRead, 0)
        // The group unread counter grows by one per saved message, for example 3 becomes 4,
        // whatever the message type.
        broadcastGroupUnRead++
        ResourceUtils.getContext().putSpValue(AppConstants.prefBroadcastGroupUnRead, broadcastGroupUnRead)

        // 发送广播，界面刷新消息内容和广播未读消息数
        val intent = Intent(AppConstants.broadcastGroupNewMessage)
        // Receivers get the id of the new row so they can load exactly that message.
        intent.putExtra(AppConstants.keyId, id)
        ResourceUtils.getContext().sendBroadcast(intent)

        // The preference defaults to false, so the sound plays unless the user has turned
        // reminders off.
        val notReminder = ResourceUtils.getContext().getSpValue(AppConstants.prefBroadcastGroupNotReminder, false)
        if (!notReminder) {
            // 提醒
            NotificationPlayer.playNotificationSound()
        }
    }

    /**
     * 文件接收（有保存消息）
     * @param userBox User 数据库操作对象
     * @param accountSole 当前登录用户 sole
     * @param chatMessageBox ChatMessage 数据库操作对象
     * @param data ChatMessage 对象
     */
    private fun receiveFile(
        userBox: Box<User>,
        accountSole: String,
        chatMessageBox: Box<ChatMessage>,
        data: ChatMessage
    ) {
        // The sender is looked up by sole to get its IP. If no such user is stored, nothing is
        // downloaded and the message is never saved.
        var query = userBox.query()
        query.equal(User_.sole, data.senderSole)
        val user = query.build().findFirst()
        // The content is JSON describing the remote file; its path is sent as the request and its
        // name becomes the local file name.
        val sendFile = JSON.parseObject(data.content, SendFile::class.java)
        if (user != null) {
            val socket = Socket()
            //绑定到wifi网络进行通信（API 21 开始）
            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.LOLLIPOP
            ) {
                try {
                    // getCurrentNetwork is reached by reflection to bind the socket to the Wi-Fi
                    // network. If any reflective step fails, the trace is printed and the socket
                    // connects unbound over the default route.
                    val getNetworkMethod =
                        WifiManager::class.java.getMethod("getCurrentNetwork")
                    getNetworkMethod.isAccessible = true
                    val network =
                        getNetworkMethod.invoke(
                            ResourceUtils.getContext().wifiManager
                        ) as Network?
                    network?.bindSocket(socket)
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: InvocationTargetException) {
                    e.printStackTrace()
                } catch (e: NoSuchMethodException) {
                    e.printStackTrace()
                }
            }
            var `in`: InputStream? = null
            var fileOutputStream: FileOutputStream? = null
            try {
                // The transfer uses a short protocol: connect to the sender's file port with a
                // 5000 ms timeout, write the requested path as one line, then read bytes until the
                // peer closes its side.
                val inetAddress = InetAddress.getByName(user.ip)
                val sockaddr = InetSocketAddress(inetAddress, ServiceConfig.getFilePort())
                socket.connect(sockaddr, 5000)
                val out = socket.getOutputStream()
                val outputStreamWriter = OutputStreamWriter(out)
                val bufferedWriter = BufferedWriter(outputStreamWriter)
                val sendData = sendFile.path
                bufferedWriter.write(sendData)
                bufferedWriter.newLine()
                bufferedWriter.flush()

                `in` = socket.getInputStream()
                val fileDir: String
                // The folder depends on type: selectCodeThree goes to image, selectCodeFour to
                // voice, and every other type, selectCodeEight included, goes to file.
                if (data.type == AppConstants.selectCodeThree) {
                    fileDir = "/Emergency/image"
                } else if (data.type == AppConstants.selectCodeFour) {
                    fileDir = "/Emergency/voice"
                } else {
                    fileDir = "/Emergency/file"
                }
                val file =
                    File(Environment.getExternalStorageDirectory().path + fileDir)
                if (!file.exists()) {
                    file.mkdirs()
                }
                // The name comes from the remote sender. A name escaping the folder throws here,
                // the catch below swallows it, and no message is saved.
                val filePath = file.path + "/" + sendFile.name
                if (!isInsideDir(file, filePath)) {
                    throw IOException("Invalid file name: " + sendFile.name)
                }
                // Append is false, so an existing file with the same name is overwritten.
                fileOutputStream = FileOutputStream(filePath, false)
                val buffer = ByteArray(1024 * 4)
                var read = 0
                // A read of 0 bytes keeps the loop going; only -1, meaning the stream ended, stops
                // it.
                while (read != -1) {
                    read = `in`.read(buffer, 0, buffer.size)
                    if (read != -1) {
                        fileOutputStream.write(buffer, 0, read)
                    }
                }
                // Saving happens only after the whole stream is written, so the UI is notified
                // once the file is on disk. An IOException during the copy skips the save.
                data.filePath = filePath
                data.updateTimeMills = System.currentTimeMillis()
                saveChatMessage(accountSole, chatMessageBox, data)
                fileOutputStream.close()
                `in`.close()
                socket.close()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // This runs after any exception thrown before the explicit closes above, so the
                // socket and streams are released on the failure path as well.
                `in`?.close()
                fileOutputStream?.close()
                socket.close()
            }
        }
    }

    /**
     * 处理收到的消息，支持所有消息类型
     * @param myCoroutinesContext MyCoroutinesContext 对象
     * @param accountSole 当前登录用户 sole
     * @param chatMessageBox ChatMessage 数据库操作对象
     * @param userBox User 数据库操作对象
     * @param chat ChatMessage 对象
     */
    fun receiveChatMessage(
        myCoroutinesContext: JobCoroutineScope,
        accountSole: String,
        chatMessageBox: Box<ChatMessage>,
        userBox: Box<User>,
        chat: ChatMessage
    ) {
        // Work is launched on the IO dispatcher in the caller's scope, so this returns at once and
        // database and network calls stay off the caller's thread.
        myCoroutinesContext.launch(Dispatchers.IO) {
            when(chat.type) {
                AppConstants.selectCodeFour-> {
                    // The incoming path is cleared, so a message whose download fails or never
                    // starts keeps an empty path. receiveFile sets it on success.
                    chat.filePath = ""
                    receiveFile(userBox, accountSole, chatMessageBox, chat)
                }
                AppConstants.selectCodeThree-> {
                    chat.filePath = ""
                    receiveFile(userBox, accountSole, chatMessageBox, chat)
                }
                AppConstants.selectCodeEight-> {
                    chat.filePath = ""
                    // The preference defaults to true. In that case a selectCodeEight message is
                    // neither downloaded nor saved; only when it is false is the file fetched.
                    if (!ResourceUtils.getContext().getSpValue(AppConstants.prefBroadcastGroupRealTimeAnswer, true)) {
                        receiveFile(userBox, accountSole, chatMessageBox, chat)
                    }
                }
                AppConstants.selectCodeFive-> {
                    if (chat.type == AppConstants.selectCodeFive) {
                        // No transfer happens for this type. If a file with this name already
                        // exists in the Emergency/file folder and its length equals the announced
                        // size, that local path is attached. The message is saved either way.
                        val sendFile = JSON.parseObject(chat.content, SendFile::class.java)
                        val currentFilePath =
                            (Environment.getExternalStorageDirectory().path + "/" + "Emergency" + "/" + "file" + "/" +
                                    sendFile.name)
                        val file = File(currentFilePath)
                        val fileDir = File(Environment.getExternalStorageDirectory().path + "/" + "Emergency" + "/" + "file")
                        if (isInsideDir(fileDir, currentFilePath) && file.exists() && file.length() == sendFile.size) {
                            chat.filePath = currentFilePath
                        }
                        saveChatMessage(accountSole, chatMessageBox, chat)
                    }
                }
                else-> saveChatMessage(accountSole, chatMessageBox, chat)
            }
        }
    }

    /**
     * 有新用户加入时操作保存
     * @param ip 接受 ip
     */
    fun updateOnlineUser(myCoroutinesContext: JobCoroutineScope, userBox: Box<User>, data: Broadcast, ip: String) {
        myCoroutinesContext.launch(Dispatchers.IO) {
            // The payload is parsed as a User, but the stored row is matched by the broadcast's
            // ownersSole.
            val new_user = JSON.parseObject<User>(data.data, User::class.java)
            val query = userBox.query()
            query.equal(User_.sole, data.ownersSole)
            val box = query.build().findFirst()
            var id: Long
            // A first-seen user is inserted with the packet's source IP, and both online and
            // heartbeat times are set to now.
            if (box == null) {
                new_user.ip = ip
                new_user.onlineTimeMills = System.currentTimeMillis()
                new_user.heartbeatTimeMills = System.currentTimeMillis()
                id = userBox.put(new_user)
            } else {
                // This must run before the heartbeat is refreshed below, since it measures the gap
                // from the stored heartbeat.
                handleStaleLocations(box, new_user)
                box.userName = new_user.userName
                box.city = new_user.city
                box.gender = new_user.gender
                box.headImage = new_user.headImage
                box.signature = new_user.signature
                box.ip = ip
                // 有在线状态
                if (new_user.isOnline) {
                    if (box.isOnline) {
                        // 上次已在线，但超过1分钟无响应，说明已经离线，重置上线时间
                        if (System.currentTimeMillis() - box.heartbeatTimeMills > 1000 * 60 * 1) {
                            box.onlineTimeMills = System.currentTimeMillis()
                        }
                    }
                } else {
                    // 已离线，重置上线时间
                    box.onlineTimeMills = System.currentTimeMillis()
                }
                box.isOnline = new_user.isOnline
                // The heartbeat is refreshed on every presence packet, offline ones included.
                box.heartbeatTimeMills = System.currentTimeMillis()
                id = userBox.put(box)
            }

            // 发送广播，更新用户列表界面
            val intent = Intent(AppConstants.broadcastUserChange)
            intent.putExtra(AppConstants.keyId, id)
            ResourceUtils.getContext().sendBroadcast(intent)
        }
    }

    /**
     * 上次心跳超过10分钟时，处理该用户的位置记录
     * @param box 已保存的用户
     * @param user 新收到的用户
     */
    private fun handleStaleLocations(box: User, user: User) {
        // If more than 600,000 ms (10 minutes) passed since the stored heartbeat, every Location
        // row with the incoming user's sole is deleted.
        if (System.currentTimeMillis() - box.heartbeatTimeMills > 1000 * 60 * 10) {
            val locationBox = ObjectBox.boxStore.boxFor(Location::class.java)
            val locationQuery = locationBox.query()
            locationQuery.equal(Location_.sole, user.sole)
            val locationList = locationQuery.build().find()
            locationBox.remove(locationList)
        }
    }

    /**
     * Socket 群发接口
     * @param toSole 接受方 sole
     * @param address 接受者 InetAddress
     * @param broadcastBox Broadcast 数据库操作对象
     */
    fun syncBroadcasts(myCoroutinesContext: JobCoroutineScope, toSole: String, address: InetAddress, broadcastBox: Box<Broadcast>) {
        // Pending broadcasts addressed to toSole are loaded first; if there are none, no
        // connection is opened.
        myCoroutinesContext.launch(Dispatchers.IO) {
            val query = broadcastBox.query()
            query.equal(Broadcast_.toSole, toSole)
            val broadcastList = query.build().find()
            if (broadcastList.isEmpty()) {
                return@launch
            }

            val socketClient =
                Socket()
            socketClient.setReuseAddress(true)
            //绑定到wifi网络进行通信（API 21 开始）
            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.LOLLIPOP
            ) {
                try {
                    val getNetworkMethod =
                        WifiManager::class.java.getMethod("getCurrentNetwork")
                    getNetworkMethod.isAccessible = true
                    val network =
                        getNetworkMethod.invoke(
                            ResourceUtils.getContext().wifiManager
                                ) as Network?
                    network?.bindSocket(socketClient)
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: InvocationTargetException) {
                    e.printStackTrace()
                } catch (e: NoSuchMethodException) {
                    e.printStackTrace()
                }
            }
            try {
                val sockaddr =
                    InetSocketAddress(address, ServiceConfig.getSocketPort())
                // Each broadcast is sent as one JSON line and flushed. It is removed from the box
                // right after, and the loop then pauses 100 ms without blocking the thread. If a
                // write fails, rows already sent stay removed and the rest stay queued for a later
                // sync.
                socketClient.connect(sockaddr, 5000)
                val writer = BufferedWriter(
                    OutputStreamWriter(
                        socketClient.getOutputStream()
                    )
                )
                // 发送广播数据
                for (broadcast in broadcastList) {
                    writer.write(JSON.toJSONString(broadcast))
                    writer.newLine()
                    writer.flush()
                    broadcastBox.remove(broadcast)
                    delay(100)
                }
                // 发出断开连接指令
                delay(100)
                // "socket_close" on its own line tells the peer the batch is over; it is written
                // after a further 100 ms pause.
                writer.write("socket_close")
                writer.newLine()
                writer.flush()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // 关闭Socket
                socketClient.close()
            }
        }
    }

    /**
     * 保存当前位置信息，并发送广播，刷新界面
     * @param locationBox Location 数据库操作对象
     * @param location Location 对象
     */
    fun saveLocation(locationBox: Box<Location>, location: Location) {
        // Latitude 0.0, longitude 0.0 and angle 0 together mean the user left. Nothing is stored;
        // only the exit Intent is sent.
        if (location.lat == 0.0 && location.lng == 0.0 && location.angle == 0) {
            // 用户已离线，广播通知
            val intent = Intent(AppConstants.broadcastUserLocationExit)
            intent.putExtra(AppConstants.keySole, location.sole)
            ResourceUtils.getContext().sendBroadcast(intent)
        } else {
            //保存用户位置
            val query = locationBox.query()
            query.equal(Location_.sole, location.sole)
            query.equal(Location_.md5, location.md5)
            // Rows are keyed by sole plus md5. findUnique returns null when nothing matches and
            // throws when more than one row matches.
            val savedLocation = query.build().findUnique()
            if (savedLocation == null) {
                locationBox.put(location)
            } else {
                // Only name, angle and send time are refreshed; the saved row keeps its own
                // coordinates.
                savedLocation.name = location.name
                savedLocation.angle = location.angle
                savedLocation.sendTimeMills = location.sendTimeMills
                locationBox.put(savedLocation)
            }
            // 发送广播，更新位置
            val intent = Intent(AppConstants.broadcastUserLocationChange)
            intent.putExtra(AppConstants.keySole, location.sole)
            ResourceUtils.getContext().sendBroadcast(intent)
        }
    }

    /**
     * UDP 发送，局域网广播
     * @param datagramSocket DatagramSocket Socket 实例
     * @param message 要发送的内容
     */
    fun sendUdpMessage(datagramSocket: DatagramSocket?, message: String) {
        // With a null socket, nothing is sent and no error is raised.
        if (datagramSocket != null) {
            // Kotlin's toByteArray encodes UTF-8, so the packet length is the byte count, not the
            // character count.
            val sendData = message.toByteArray()
            val ip = ResourceUtils.getBroadcastAddress()
            ip.loge("ip=")
            val sendPacket = DatagramPacket(
                sendData,
                sendData.size,
                InetAddress.getByName(ip),
                ServiceConfig.getUdpPort()
            )
            try {
                datagramSocket.send(sendPacket)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 广播在线状态
     * @param account Current Account 对象
     * @param datagramSocket DatagramSocket Socket 实例
     * @param isOnline 是否在线
     */
    fun broadcastOnlineStatus(account: Account?, datagramSocket: DatagramSocket?, isOnline: Boolean) {
        // With a null account, nothing is sent. The User gets id 0 and both timestamps set to now,
        // and it is serialized and wrapped in a Broadcast tagged conversationCodeOne with the
        // account's sole.
        if (account != null) {
            val user = User(
                0,
                account.userName,
                account.headImage,
                account.gender,
                account.city,
                account.signature,
                account.sole,
                isOnline,
                System.currentTimeMillis(),
                System.currentTimeMillis()
            )
            val broadcast = Broadcast(
                0,
                account.sole,
                "",
                AppConstants.conversationCodeOne,
                JSON.toJSONString(user)
            )
            val message = JSON.toJSONString(broadcast)
            sendUdpMessage(datagramSocket, message)
        }
    }
}
