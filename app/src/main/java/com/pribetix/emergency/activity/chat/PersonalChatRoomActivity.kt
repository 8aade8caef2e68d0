/*
 * Shows one personal conversation between the signed-in account and one friend: stored messages
 * are loaded from ObjectBox, and new ones announced by a local broadcast are appended. Sending a
 * text stores it, updates the conversation and queues a Broadcast record holding the friend's
 * copy. Every record queued for that friend is then written as a JSON line over a TCP socket to
 * the friend's address on the personal port. Socket work runs on a one-thread IO scope, so
 * connect, sends and close never run at the same time. A record leaves the queue only after its
 * write and flush succeed.
 */
package com.pribetix.emergency.activity.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.friend.FriendInformationActivity
import com.pribetix.emergency.activity.location.SearchLocationActivity
import com.pribetix.emergency.adapter.ChatContentListAdapter
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.Broadcast_
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ChatMessage_
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.Conversation_
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.User_
import com.pribetix.emergency.model.ChatLocation
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.FileOpener
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import com.pribetix.emergency.utils.extension.registerReceiverCompat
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
import kotlinx.android.synthetic.main.activity_personal_chat_room.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import luyao.util.ktx.ext.logd
import luyao.util.ktx.ext.wifiManager
import luyao.util.ktx.ext.permission.PermissionRequest
import luyao.util.ktx.ext.sp.getSpValue

class PersonalChatRoomActivity : ToolbarActivity(), ChatContentListAdapter.ChatContentListAdapterListener,
    View.OnClickListener {

    /**
     * The socket, writer and flag below are written only inside coroutines launched on this scope,
     * and its single thread keeps a connect and a send from overlapping.
     */
    private val scope: JobCoroutineScope by lazy(ScopeProvider())
    private val player: MediaPlayer by lazy(MediaPlayerProvider())
    private val chatMessageBox: Box<ChatMessage> by lazy(ChatMessageBoxProvider())
    private val userBox: Box<User> by lazy(UserBoxProvider())
    private val conversationBox: Box<Conversation> by lazy(ConversationBoxProvider())
    private val friendRelationBox: Box<FriendRelation> by lazy(FriendRelationBoxProvider())
    private val broadcastBox: Box<Broadcast> by lazy(BroadcastBoxProvider())

    private var socket: Socket? = null
    private var socketWriter: BufferedWriter? = null
    private var relayAddress: String = ""
    /**
     * Read on the main thread by connectFriend to avoid a second connect, and written from the
     * scope's thread.
     */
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
                        // The WifiManager is the receiver of the reflective call; a null result
                        // leaves the socket unbound.
                        val network = getNetworkMethod.invoke(this@PersonalChatRoomActivity.wifiManager) as Network?
                        network?.bindSocket(socket)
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
                        ServiceConfig.personalRetentionPort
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
                // A refused connect, a connect that takes more than the 3000 ms timeout, or an
                // error closing the old socket all land here. The new socket object is kept, and
                // later sends find no writer, so their records stay queued.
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
        // Each call launches its own coroutine, so a loop of calls becomes one write per record,
        // run one at a time.
        scope.launch {
            try {
                socketWriter?.let {
                    //发送负载
                    it.write(JSON.toJSONString(broadcast))
                    it.newLine()
                    // The flush pushes the line out before the record is removed, so a write that
                    // fails on the socket leaves the record in the box.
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
    // <--------- the room: one conversation with one friend --------->

    private var chatSole = ""
    /**
     * Stays null when nothing is stored under chatSole and no friend can be found; the read marks
     * and conversation updates are then skipped.
     */
    private var conversation: Conversation? = null
    private var friend: User? = null
    /**
     * The adapter is given this same list in initData and it is filled afterwards, which is why a
     * full refresh follows.
     */
    private val messageList: MutableList<ChatMessage> = ArrayList()
    private lateinit var chatAdapter: ChatContentListAdapter
    /**
     * Guards against registering twice, or unregistering when not registered, across repeated bind
     * and unbind cycles.
     */
    private var receiverRegistered = false

    /**
     * Loaded once, on first use, from the account id kept in preferences; every query here filters
     * on its sole.
     */
    private val account: Account by lazy {
        ObjectBox.boxStore.boxFor<Account>().get(getSpValue(AppConstants.prefAccountId, -1L))
    }

    /** A message stored by MessageSocketThread for this conversation is appended; the room counts as read. */
    private val newMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Intents for other conversations are ignored, so an open room only reacts to its own
            // messages.
            if (intent == null || intent.getStringExtra(AppConstants.keyConversationSole) != chatSole) return
            // If no message is stored under the given id, nothing is appended, but the room is
            // still marked read.
            chatMessageBox.get(intent.getLongExtra(AppConstants.keyId, -1L))?.let {
                chatAdapter.addData(it)
                scrollToBottom()
            }
            markConversationRead()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_personal_chat_room

    override fun getContentBackground(): Int = Color.parseColor("#F9F8FD")

    /**
     * Gives an empty title when no friend was found.
     */
    override fun getDefaultTitle(): String = friend?.userName ?: ""

    override fun initViews() {
        super.initViews()
        // A missing extra gives an empty chatSole, so the queries below match only records whose
        // sole is empty.
        chatSole = intent.getStringExtra(AppConstants.keyConversationSole) ?: ""
        // Both owner and sole are matched, so another account's copy of the same conversation is
        // never picked.
        conversation = conversationBox.query().equal(Conversation_.ownerSole, account.sole)
            .equal(Conversation_.sole, chatSole).build().findFirst()
        // This has to run after the lookup above, because findFriend reads the members of the
        // stored conversation.
        friend = findFriend()
        // A room opened for a friend with no stored conversation gets one created and queued here.
        if (conversation == null) friend?.let { conversation = createConversation(it) }
    }

    override fun initData() {
        super.initData()
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        chatAdapter = ChatContentListAdapter(messageList, this)
        recyclerView.adapter = chatAdapter
        // Only this account's copies are loaded, in the order the query returns them, since it
        // sets no ordering.
        messageList.addAll(
            chatMessageBox.query().equal(ChatMessage_.conversationSole, chatSole)
                .equal(ChatMessage_.ownerSole, account.sole).build().find()
        )
        chatAdapter.notifyDataSetChanged()
        scrollToBottom()
        markConversationRead()
        // A connection is tried at once so the first send may find a writer ready.
        friend?.let { connectFriend(it) }
    }

    override fun bindListeners() {
        super.bindListeners()
        tv_send.setOnClickListener(this)
        if (!receiverRegistered) {
            // The receiver is registered only while listeners are bound, so messages that arrive
            // while unbound are not appended live.
            registerReceiverCompat(newMessageReceiver, IntentFilter(AppConstants.broadcastPersonalNewMessage))
            receiverRegistered = true
        }
    }

    override fun unbindListeners() {
        super.unbindListeners()
        tv_send.setOnClickListener(null)
        if (receiverRegistered) unregisterReceiver(newMessageReceiver)
        receiverRegistered = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The friend's reader is told first, then the socket is closed (on the room's own thread).
        socket?.let { openSocket -> scope.launch { SocketCloseCoroutine(openSocket).run() } }
    }

    override fun onClick(v: View) {
        if (v == tv_send) {
            sendTextMessage(ed_content.text.toString())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_chat, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_more) {
            val intent = Intent(this, PersonalSettingActivity::class.java)
            intent.putExtra(AppConstants.keyConversationSole, chatSole)
            ActivityNavigator.startActivityWithTransition(this, PersonalSettingActivity::class.java, intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** The other member of the conversation, read again from the User box for its current address. */
    private fun findFriend(): User? {
        // members holds a JSON array of users; with no conversation the list is empty and the
        // search below is used.
        val members = conversation?.let { JSON.parseArray(it.members, User::class.java) } ?: emptyList<User>()
        val member = members.firstOrNull { it.sole != account.sole }
        if (member != null) {
            // The stored User is preferred because its ip may be newer than the copy saved in the
            // conversation; the parsed copy is the fallback.
            return userBox.query().equal(User_.sole, member.sole).build().findFirst() ?: member
        }
        // No conversation yet (opened from the friend picker): the friend is the user whose pair sole with us is chatSole.
        return userBox.all.firstOrNull {
            it.sole != account.sole && DeviceIdGenerator.hashSortedPair(account.sole, it.sole) == chatSole
        }
    }

    /** As FriendInformationActivity does: the conversation is stored and queued to the friend as the friend's own copy. */
    private fun createConversation(user: User): Conversation {
        val created = Conversation(
            sole = chatSole,
            type = AppConstants.selectCodeOne,
            ownerSole = account.sole,
            members = JSON.toJSONString(listOf(account.toUser(), user)),
            updateTimeMills = System.currentTimeMillis()
        )
        conversationBox.put(created)
        // The copy has id 0 so the receiver stores it as a new record, and its ownerSole is the
        // friend, so the friend's queries find it.
        broadcastBox.put(
            Broadcast(
                ownersSole = account.sole,
                toSole = user.sole,
                type = AppConstants.conversationCodeFour,
                data = JSON.toJSONString(created.copy(id = 0, ownerSole = user.sole))
            )
        )
        return created
    }

    private fun connectFriend(user: User) {
        // For example, after a SocketException clears the flag, the next send reconnects; a friend
        // with no ip is never dialled.
        if (!isSocketConnected && !user.ip.isNullOrEmpty()) {
            connectSocket(user)
        }
    }

    private fun markConversationRead() {
        conversation?.let {
            // The unread count is cleared in the box first, then the change broadcast lets other
            // screens reload it.
            it.unRead = 0
            conversationBox.put(it)
            sendBroadcast(
                Intent(AppConstants.broadcastPersonalConversationChange)
                    .putExtra(AppConstants.keyConversationSole, it.sole)
            )
        }
    }

    private fun scrollToBottom() {
        // With 5 items it scrolls to position 4; with none it does nothing.
        if (chatAdapter.itemCount > 0) recyclerView.scrollToPosition(chatAdapter.itemCount - 1)
    }

    /**
     * The message is stored and shown, then queued as a Broadcast of type mediaCodeSix (the friend's copy, owned by the
     * friend) and everything queued for the friend is written to the friend's personal port, oldest first, so the
     * friend has the conversation before its first message. What cannot be written stays queued for the service.
     */
    private fun sendTextMessage(text: String) {
        // Only an empty string is dropped; whitespace-only text is sent.
        if (text.isEmpty()) return
        val now = System.currentTimeMillis()
        // The sender's own copy is marked read and owned by this account, matching the filter used
        // in initData.
        val message = ChatMessage(
            type = AppConstants.selectCodeOneAlt,
            content = text,
            conversationSole = chatSole,
            senderSole = account.sole,
            senderUser = JSON.toJSONString(account.toUser()),
            createTimeMills = now,
            updateTimeMills = now,
            ownerSole = account.sole,
            isRead = true
        )
        chatMessageBox.put(message)
        chatAdapter.addData(message)
        scrollToBottom()
        // The box is cleared only after the message is stored and shown.
        ed_content.text.clear()
        conversation?.let {
            // The conversation keeps the whole message as JSON for its last-message preview.
            it.lastMessage = JSON.toJSONString(message)
            it.updateTimeMills = now
            conversationBox.put(it)
            sendBroadcast(
                Intent(AppConstants.broadcastPersonalConversationChange)
                    .putExtra(AppConstants.keyConversationSole, it.sole)
            )
        }
        // With no friend, the message is stored and shown locally but nothing is queued.
        val user = friend ?: return
        // The record is queued before the send loop, so the query below includes it together with
        // any earlier unsent records.
        broadcastBox.put(
            Broadcast(
                ownersSole = account.sole,
                toSole = user.sole,
                type = AppConstants.mediaCodeSix,
                data = JSON.toJSONString(message.copy(id = 0, ownerSole = user.sole))
            )
        )
        // The connect coroutine is launched before the sends, so on the one-thread scope it runs
        // ahead of them.
        connectFriend(user)
        // Each record is passed with its own id, which the send uses to remove it from the box
        // after writing it.
        broadcastBox.query().equal(Broadcast_.toSole, user.sole).build().find().forEach {
            sendBroadcastToSocket(it, it.id, message)
        }
    }

    override fun onChatContentListAdapterVoiceItemClick(iv: ImageView, chat: ChatMessage, position: Int) {
        // The single player is reused, so reset clears the previous source; prepare loads it
        // synchronously on the calling thread.
        player.reset()
        player.setDataSource(
            if (chat.senderSole == account.sole) JSON.parseObject(chat.content, SendFile::class.java).path else chat.filePath
        )
        player.prepare()
        player.start()
    }

    override fun onChatContentListAdapterHeadClick(sole: String) {
        // Nothing opens when no stored user has that sole.
        userBox.query().equal(User_.sole, sole).build().findFirst()?.let {
            val intent = Intent(this, FriendInformationActivity::class.java)
            intent.putExtra(AppConstants.keyId, it.id)
            ActivityNavigator.startActivityWithTransition(this, FriendInformationActivity::class.java, intent)
        }
    }

    override fun onChatContentListAdapterImageItemClick(chat: ChatMessage) {
        val intent = Intent(this, ImageActivity::class.java)
        intent.putExtra(
            AppConstants.keyImagePath,
            if (chat.senderSole == account.sole) JSON.parseObject(chat.content, SendFile::class.java).path else chat.filePath
        )
        ActivityNavigator.startActivityWithTransition(this, ImageActivity::class.java, intent)
    }

    override fun onChatContentListAdapterLocationItemClick(chat: ChatMessage) {
        // content has to hold ChatLocation JSON with lat and lng for the map screen.
        val location = JSON.parseObject(chat.content, ChatLocation::class.java)
        val intent = Intent(this, SearchLocationActivity::class.java)
        intent.putExtra(AppConstants.keyLatitude, location.lat)
        intent.putExtra(AppConstants.keyLongitude, location.lng)
        ActivityNavigator.startActivityWithTransition(this, SearchLocationActivity::class.java, intent)
    }

    override fun onChatContentListAdapterFileItemClick(chat: ChatMessage) {
        val path = if (chat.senderSole == account.sole) JSON.parseObject(chat.content, SendFile::class.java).path else chat.filePath
        // A null or empty path opens nothing.
        if (!path.isNullOrEmpty()) FileOpener.openFile(this, path)
    }

    /**
     * Invitations are not handled in this room.
     */
    override fun onChatContentListAdapterSendAddFriendInvitation(sole: String) {
    }

    companion object {
        /**
         * Each provider class is a function object given to lazy, so it runs at most once per
         * activity to build its value.
         */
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

        /**
         * Asks the wrapped permission request to try again; the two classes below do the same.
         */
        class StopSendAction(private val action: PermissionRequest) : () -> Unit {
            override fun invoke() {
                action.retryRequestPermissions()
            }
        }

        class StopSearchAction(private val action: PermissionRequest) : () -> Unit {
            override fun invoke() {
                action.retryRequestPermissions()
            }
        }

        class StopConnectAction(private val action: PermissionRequest) : () -> Unit {
            override fun invoke() {
                action.retryRequestPermissions()
            }
        }
        class ScopeProvider : () -> JobCoroutineScope {
            override fun invoke(): JobCoroutineScope {
                // An IO dispatcher view limited to one thread, giving the socket work its serial
                // order.
                return JobCoroutineScope(Dispatchers.IO.limitedParallelism(1))
            }
        }

        /**
         * Only logs that the permission was granted.
         */
        object BluetoothPermissionGrantedAction : () -> Unit {
            override fun invoke() {
                "onGranted".logd("checkPermissionForBluetoothScan")
            }
        }
    }
}
