package com.pribetix.emergency.activity.chat

import android.media.MediaPlayer
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.service.network.ServiceConfig
import io.objectbox.Box
import io.objectbox.kotlin.boxFor
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import kotlinx.coroutines.launch
import luyao.util.ktx.a.h
import luyao.util.ktx.a.i
import luyao.util.ktx.a.l.c_2

class PersonalChatRoomActivity : ToolbarActivity() {

    private val scope: JobCoroutineScope by lazy(HelperProvider())
    private val player: MediaPlayer by lazy(MediaPlayerProvider())
    private val chatMessageBox: Box<ChatMessage> by lazy(ChatMessageBoxProvider())
    private val userBox: Box<User> by lazy(UserBoxProvider())
    private val conversationBox: Box<Conversation> by lazy(ConversationBoxProvider())
    private val friendRelationBox: Box<FriendRelation> by lazy(FriendRelationBoxProvider())
    private val broadcastBox: Box<Broadcast> by lazy(BroadcastBoxProvider())

    private var socket: Socket? = null
    private var socketWriter: BufferedWriter? = null
    private var relayAddress: String = ""
    private var isSocketConnected = false

    /**
     * Runs on the coroutine scope. Any earlier socket is closed first, so only one connection to a
     * relay is held at a time.
     */
    private fun connectSocket(user: User) {
        scope.launch {
            try {
                socket?.let { it.close() }
                socket = Socket()

                // Address reuse has to be set before the socket is bound or connected, or it has
                // no effect.
                socket!!.reuseAddress = true
                // The socket is bound to the WiFi network before it connects, so traffic leaves
                // over WiFi. If the reflective lookup fails, the error is only printed and the
                // socket connects over the default route.
                if (Build.VERSION.SDK_INT >= 21) {
                    //将套接字绑定到当前WiFi网络
                    try {
                        val getNetworkMethod =
                            WifiManager::class.java.getMethod("getCurrentNetwork")
                        getNetworkMethod.isAccessible = true
                        val network = getNetworkMethod.invoke(i.h(this@PersonalChatRoomActivity)) as Network
                        network.bindSocket(socket)
                    } catch (e: IllegalAccessException) {
                        e.printStackTrace()
                    } catch (e: InvocationTargetException) {
                        e.printStackTrace()
                    } catch (e: NoSuchMethodException) {
                        e.printStackTrace()
                    }
                }
                //连接节点
                socket!!.connect(
                    InetSocketAddress(
                        user.ip,
                        ServiceConfig.instance.groupHeartbeatPort
                    ),
                    3000
                )
                //获取写入流
                socketWriter = BufferedWriter(OutputStreamWriter(socket!!.getOutputStream()))

                // The address is recorded only after connect and writer setup succeed.
                relayAddress = user.ip ?: ""

                // This flag is set last, so it is true only when socketWriter is already usable.
                isSocketConnected = true
            } catch (e: IOException) {
                e.printStackTrace()
                socketWriter = null
                isSocketConnected = false
            }
        }
    }

    /**
     * Sends one broadcast as a single JSON line; the newline marks the end of each payload. If
     * there is no writer, nothing is sent and the stored record stays.
     */
    private fun sendBroadcastToSocket(
        broadcast: Broadcast,
        duration: Long,
        message: ChatMessage
    ) {
        scope.launch {
            try {
                socketWriter?.let {
                    //发送负载
                    it.write(JSON.toJSONString(broadcast))
                    it.newLine()
                    it.flush()
                    //发送后从数据库移除
                    broadcastBox.remove(duration)
                }
            } catch (e: SocketException) {
                // After a socket error, the writer, the socket and the flag are all cleared.
                // connectSocket must run again before anything more is sent.
                socketWriter = null
                socket?.let { it.close() }
                socket = null
                isSocketConnected = false
            }
        }
    }
    companion object {
        class MediaPlayerProvider : () -> MediaPlayer {
            override fun invoke(): MediaPlayer {
                return MediaPlayer()
            }
        }

        class ChatMessageBoxProvider : () -> Box<ChatMessage> {
            override fun invoke(): Box<ChatMessage> {
                return ObjectBox.boxStore.boxFor<ChatMessage>()
            }
        }

        class UserBoxProvider : () -> Box<User> {
            override fun invoke(): Box<User> {
                return ObjectBox.boxStore.boxFor<User>()
            }
        }

        class ConversationBoxProvider : () -> Box<Conversation> {
            override fun invoke(): Box<Conversation> {
                return ObjectBox.boxStore.boxFor<Conversation>()
            }
        }

        class FriendRelationBoxProvider : () -> Box<FriendRelation> {
            override fun invoke(): Box<FriendRelation> {
                return ObjectBox.boxStore.boxFor<FriendRelation>()
            }
        }

        class BroadcastBoxProvider : () -> Box<Broadcast> {
            override fun invoke(): Box<Broadcast> {
                return ObjectBox.boxStore.boxFor<Broadcast>()
            }
        }

        class StopSendAction(private val action: c_2) : () -> Unit {
            override fun invoke() {
                action.a()
            }
        }

        class StopSearchAction(private val action: c_2) : () -> Unit {
            override fun invoke() {
                action.a()
            }
        }

        class StopConnectAction(private val action: c_2) : () -> Unit {
            override fun invoke() {
                action.a()
            }
        }
        class HelperProvider : () -> JobCoroutineScope {
            override fun invoke(): JobCoroutineScope {
                return JobCoroutineScope()
            }
        }

        object BluetoothPermissionGrantedAction : () -> Unit {
            override fun invoke() {
                h.a("onGranted", "checkPermissionForBluetoothScan")
            }
        }
    }
}
