/*
 * Serves one accepted peer socket on its own thread. run reads text lines, parses each
 * brace-wrapped line as a Broadcast with fastjson, and dispatches on its type to handlers for
 * friend relations, conversations, chat messages and conversation closure. The handlers reconcile
 * the incoming entity with the matching local ObjectBox row, often keeping whichever side has the
 * newer updateTimeMills. They then send app-wide Intents so screens can refresh, and a
 * notification sound may play. Attachment messages are first downloaded from the sender's file
 * service over a second socket before being stored, and every handler except
 * handleChatMessageBroadcast runs on this reading thread.
 */
package com.pribetix.emergency.service

import android.content.Intent
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment

import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ChatMessage_
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.Conversation_
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.FriendRelation_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.User_
import com.pribetix.emergency.model.AddMember
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import com.pribetix.emergency.utils.device.NotificationPlayer
import com.pribetix.emergency.service.network.ServiceConfig

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.LinkedList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import luyao.util.ktx.ext.wifiManager
import luyao.util.ktx.ext.logd
import luyao.util.ktx.ext.sp.getSpValue

/**
 * Owns the given socket: run closes it in its finally block, so callers must not reuse it after
 * start.
 */
class MessageSocketThread(private val socket: Socket) : Thread() {
    /**
     * Boxes are looked up lazily, so constructing the thread touches no database.
     */
    private val friendRelationBox by lazy { ObjectBox.boxStore.boxFor(FriendRelation::class.java) }
    private val conversationBox by lazy { ObjectBox.boxStore.boxFor(Conversation::class.java) }
    private val chatMessageBox by lazy { ObjectBox.boxStore.boxFor(ChatMessage::class.java) }
    private val userBox by lazy { ObjectBox.boxStore.boxFor(User::class.java) }
    private val broadcastBox by lazy { ObjectBox.boxStore.boxFor(Broadcast::class.java) }
    /**
     * Sole of the logged-in account, read once from shared preferences and cached for this
     * connection's life, so a later account switch is not seen here. Handlers compare owners or
     * receivers against it to decide whether the local user is notified.
     */
    private val currentUserSole: String by lazy {
        ResourceUtils.getContext().getSpValue(
            AppConstants.prefAccountSole,
            ""
        )
    }

    /**
     * Used only by handleChatMessageBroadcast to move its work onto Dispatchers.IO; exceptions
     * thrown there do not reach run's catch blocks.
     */
    private val baseHelper: JobCoroutineScope by lazy { JobCoroutineScope() }

    /**
     * Registers the socket in the shared list as soon as the object is built, before run starts.
     */
    init {
        sockets.add(socket)
    }

    override fun run() {
        try {
            // Lines are decoded with the platform default charset; each broadcast must arrive as
            // one complete line.
            val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            while (true) {
                // At end of stream readLine returns null, and assigning that to a non-null String
                // throws NullPointerException, which leaves the loop through the catch below.
                val line: String = reader.readLine()
                "客户端：$line".logd("RetentionMessageService")
                // A close command closes the socket but keeps looping; the next readLine then
                // fails with an IOException, which routes to the cleanup below.
                if (line == "socket_close") {
                    socket.close()
                    continue
                }
                // Only lines that start with { and end with } are parsed, and anything else is
                // logged and ignored. A malformed body makes fastjson throw a runtime exception
                // that ends this connection.
                if (line.startsWith("{") && line.endsWith("}")) {
                    val broadcast = JSON.parseObject(line, Broadcast::class.java)!!
                    // Broadcast types not listed here are dropped without effect. The
                    // mediaCodeEight branch returns before its work is done, because it hands off
                    // to a coroutine.
                    when (broadcast.type) {
                        AppConstants.conversationCodeTwo -> {
                            handleFriendBroadcast(broadcast)
                        }
                        AppConstants.conversationCodeFour -> {
                            handleConversationBroadcast(broadcast)
                        }
                        AppConstants.mediaCodeSix -> {
                            handleIncomingMessage(broadcast)
                        }
                        AppConstants.mediaCodeSeven -> {
                            handleConversationClosed(broadcast)
                        }
                        AppConstants.mediaCodeEight -> {
                            handleChatMessageBroadcast(broadcast)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // Each catch removes the socket from the shared list so it no longer counts as open;
            // the finally block then closes it whichever path was taken.
            sockets.remove(socket)
            e.printStackTrace()
            interrupt()
        } catch (e: IllegalStateException) {
            sockets.remove(socket)
            e.printStackTrace()
            interrupt()
        } catch (e: NullPointerException) {
            sockets.remove(socket)
            e.printStackTrace()
        } catch (e: RuntimeException) {
            sockets.remove(socket)
            e.printStackTrace()
        } finally {
            // Closing again after a socket_close command is harmless, because Socket.close on an
            // already closed socket does nothing.
            try {
                socket.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }



    /**
     * Merges a relation in the generic or levelCodeOne path. An unknown pair is inserted as a
     * fresh unread row, while a known pair is overwritten only when the incoming updateTimeMills
     * is at least as new, so equal timestamps still apply. When the incoming status is
     * levelCodeTwo, it injects a local notice message into the matching selectCodeOne
     * conversation, then notifies listeners.
     */
    private fun handleNewFriendRelation(oldRelation: FriendRelation?, newRelation: FriendRelation) {
        if (oldRelation == null) {
            // Id 0 makes ObjectBox assign a new id on put instead of writing over a row with the
            // sender's id.
            newRelation.id = 0
            newRelation.isRead = false
            friendRelationBox.put(newRelation)
            val owners = newRelation.owners
            // Only the local account's copy raises the new-friend badge; relations owned by other
            // soles are stored silently.
            if (owners == currentUserSole)
                ResourceUtils.getContext().sendBroadcast(Intent(AppConstants.broadcastNotifyNewFriendDot))
        } else {
            if (oldRelation.updateTimeMills <= newRelation.updateTimeMills) {
                oldRelation.updateTimeMills = newRelation.updateTimeMills
                oldRelation.senderSole = newRelation.senderSole
                oldRelation.receiverSole = newRelation.receiverSole
                oldRelation.status = newRelation.status
                friendRelationBox.put(oldRelation)
                // The change Intent fires only when the stored status became levelCodeTwo and the
                // relation's owner is the current user.
                sendFriendUpdate(
                    newRelation,
                    oldRelation.status == AppConstants.levelCodeTwo
                )
            }
        }
        // Checks the incoming status rather than the stored one, so the notice message is added
        // even when the timestamp check above left the stored row unchanged.
        if (newRelation.status == AppConstants.levelCodeTwo) {
            val conversation =
                conversationBox.query()
                    .equal(Conversation_.ownerSole, currentUserSole)
                    .equal(Conversation_.sole, newRelation.sole)
                    .equal(Conversation_.type, AppConstants.selectCodeOne.toLong())
                    .build()
                    .findFirst()
            if (conversation != null) {
                val message = ChatMessage(
                    0L,
                    AppConstants.selectCodeTen,
                    ResourceUtils.getString(R.string.hitherto_have_on_the_friend),
                    conversation.sole,
                    currentUserSole,
                    "",
                    System.currentTimeMillis(),
                    System.currentTimeMillis(),
                    currentUserSole,
                    "",
                    false
                )

                // Wraps the notice in a Broadcast so it passes through the same duplicate and
                // relation checks as a network message. That path stores it only if the pair's
                // relation exists and its status is neither levelCodeThree nor levelCodeSix.
                val newChatMessageBroadcast = Broadcast(
                    0,
                    currentUserSole,
                    currentUserSole,
                    AppConstants.selectCodeTen,
                    JSON.toJSONString(message)
                )
                handleIncomingMessage(newChatMessageBroadcast)
            }
        }
        notifyFriendRelation(newRelation)
    }

    /**
     * Handles levelCodeFour for pairs already stored; an unknown pair is ignored. A stored
     * levelCodeThree row is deleted instead. Otherwise status, time, sender and receiver are
     * copied with no timestamp comparison, and the owner always gets a change Intent.
     */
    private fun updateFriendRelation(oldRelation: FriendRelation?, newRelation: FriendRelation) {
        if (oldRelation != null) {
            if (oldRelation.status == AppConstants.levelCodeThree) {
                removeFriendRelation(oldRelation, newRelation)
            } else {
                oldRelation.status = newRelation.status
                oldRelation.updateTimeMills = newRelation.updateTimeMills
                oldRelation.senderSole = newRelation.senderSole
                oldRelation.receiverSole = newRelation.receiverSole
                friendRelationBox.put(oldRelation)
                sendFriendUpdate(newRelation, true)
                notifyFriendRelation(newRelation)
            }
        }
    }

    /**
     * Handles levelCodeOne requests. When the stored row is also levelCodeOne, the incoming one is
     * promoted to levelCodeTwo with the local clock before the generic merge. Example: stored
     * levelCodeOne at time 100 and incoming levelCodeOne at 90 becomes levelCodeTwo at the current
     * time, which passes the newer-or-equal check.
     */
    private fun handleFriendRequestStatus(oldRelation: FriendRelation?, newRelation: FriendRelation) {
        if (oldRelation != null) {
            if (oldRelation.status == AppConstants.levelCodeOne) {
                newRelation.status = AppConstants.levelCodeTwo
                newRelation.updateTimeMills = System.currentTimeMillis()
            }
        }
        handleNewFriendRelation(oldRelation, newRelation)
    }

    /**
     * Deletes the stored row, either for levelCodeSix broadcasts or when a stored levelCodeThree
     * row receives an update. An unknown pair is left untouched, and no notifyFriendRelation
     * Intent is sent.
     */
    private fun removeFriendRelation(oldRelation: FriendRelation?, newRelation: FriendRelation) {
        if (oldRelation != null) {
            friendRelationBox.remove(oldRelation)
            sendFriendUpdate(newRelation, true)
        }
    }

    /**
     * Tells listeners which relation changed and who the other party is. If the current user is
     * the sender, the friend is the receiver; otherwise it is the sender. Relations with other
     * owners produce no Intent.
     */
    private fun notifyFriendRelation(newRelation: FriendRelation) {
        if (newRelation.owners == currentUserSole) {
            val intent = Intent(AppConstants.broadcastNotifyFriendRelation)
            intent.putExtra(AppConstants.keySole, newRelation.sole)
            intent.putExtra(AppConstants.keyFriendSole, run {
                when (currentUserSole) {
                    newRelation.senderSole -> newRelation.receiverSole
                    else -> newRelation.senderSole
                }
            })
            ResourceUtils.getContext().sendBroadcast(intent)
        }
    }

    /**
     * Only the parameter's owners field is read; the add flag lets callers suppress the Intent
     * when the relation did not become a friendship.
     */
    private fun sendFriendUpdate(oldRelation: FriendRelation, add: Boolean) {
        if (oldRelation.owners == currentUserSole && add) {
            ResourceUtils.getContext().sendBroadcast(Intent(AppConstants.broadcastFriendChange))
        }
    }

    /**
     * Handles levelCodeSeven by turning a stored levelCodeThree relation back into an unread
     * levelCodeOne request with the sender's introduce text. Unknown pairs and other stored
     * statuses are ignored, so no Intent is sent for them.
     */
    private fun acceptFriendRelation(oldRelation: FriendRelation?, newRelation: FriendRelation) {
        if (oldRelation != null) {
            if (oldRelation.status == AppConstants.levelCodeThree) {
                oldRelation.status = AppConstants.levelCodeOne
                oldRelation.updateTimeMills = System.currentTimeMillis()
                oldRelation.isRead = false
                oldRelation.introduce = newRelation.introduce
                oldRelation.receiverSole = newRelation.receiverSole
                oldRelation.senderSole = newRelation.senderSole
                friendRelationBox.put(oldRelation)
                val owners = oldRelation.owners
                if (owners == currentUserSole)
                    ResourceUtils.getContext().sendBroadcast(Intent(AppConstants.broadcastNotifyNewFriendDot))
                notifyFriendRelation(oldRelation)
            }
        }
    }

    /**
     * Handles levelCodeFive. An unknown pair is inserted as an unread levelCodeOne request. A
     * stored pair is reset to levelCodeOne only when the incoming time is strictly newer, and it
     * then takes the local clock as its new time. The update branch raises the badge by comparing
     * the receiver, not the owner, with the current user, and listeners are notified in every
     * case.
     */
    private fun handleFriendAcceptance(oldRelation: FriendRelation?, newRelation: FriendRelation) {
        if (oldRelation == null) {
            newRelation.id = 0
            newRelation.isRead = false
            newRelation.status = AppConstants.levelCodeOne
            friendRelationBox.put(newRelation)
            val owners = newRelation.owners
            if (owners == currentUserSole)
                ResourceUtils.getContext().sendBroadcast(Intent(AppConstants.broadcastNotifyNewFriendDot))
        } else {
            if (newRelation.updateTimeMills > oldRelation.updateTimeMills) {
                oldRelation.status = AppConstants.levelCodeOne
                oldRelation.updateTimeMills = System.currentTimeMillis()
                oldRelation.isRead = false
                oldRelation.introduce = newRelation.introduce
                oldRelation.receiverSole = newRelation.receiverSole
                oldRelation.senderSole = newRelation.senderSole
                friendRelationBox.put(oldRelation)
                sendFriendUpdate(oldRelation, true)
                if (newRelation.receiverSole == currentUserSole)
                    ResourceUtils.getContext().sendBroadcast(Intent(AppConstants.broadcastNotifyNewFriendDot))
            }
        }
        notifyFriendRelation(newRelation)
    }

    private fun handleFriendBroadcast(broadcast: Broadcast) {
        val newRelation = JSON.parseObject(broadcast.data, FriendRelation::class.java)
        // Relations are found by DeviceIdGenerator.hashSortedPair of the two soles, so the stored
        // row's sole field must hold that same value for an existing pair to be found.
        val oldRelation =
            friendRelationBox.query()
                .equal(
                    FriendRelation_.sole, DeviceIdGenerator.hashSortedPair(
                        newRelation.senderSole,
                        newRelation.receiverSole
                    )
                )
                .build()
                .findFirst()
        // Statuses without their own branch fall to handleNewFriendRelation.
        when (newRelation.status) {
            AppConstants.levelCodeOne -> {
                handleFriendRequestStatus(oldRelation, newRelation)
            }
            AppConstants.levelCodeFour -> {
                updateFriendRelation(oldRelation, newRelation)
            }
            AppConstants.levelCodeFive -> {
                handleFriendAcceptance(oldRelation, newRelation)
            }
            AppConstants.levelCodeSix -> {
                removeFriendRelation(oldRelation, newRelation)
            }
            AppConstants.levelCodeSeven -> {
                acceptFriendRelation(oldRelation, newRelation)
                return
            }
            else -> {
                handleNewFriendRelation(oldRelation, newRelation)
            }
        }
    }


    /**
     * Inserts a conversation this device lacks, or refreshes a stored selectCodeTwo conversation
     * when the incoming copy is strictly newer. Stored conversations of other types are never
     * changed here, and the notification sound plays on every call, even when nothing was written.
     */
    private fun handleConversationBroadcast(broadcast: Broadcast) {
        val conversation = JSON.parseObject(broadcast.data, Conversation::class.java)
        val dbConversation =
            conversationBox.query()
                .equal(Conversation_.ownerSole, conversation.ownerSole)
                .equal(Conversation_.sole, conversation.sole)
                .equal(Conversation_.type, conversation.type.toLong())
                .build()
                .findFirst()
        if (dbConversation == null) {
            // A new conversation's unread count starts at the number of messages already stored
            // for its sole and owned by the current user. Example: three earlier messages give
            // unRead 3, and lastMessage becomes the last one in query order.
            val unReadMessage =
                ObjectBox.boxStore.boxFor(ChatMessage::class.java).query()
                    .equal(ChatMessage_.conversationSole, conversation.sole)
                    .equal(ChatMessage_.ownerSole, currentUserSole)
                    .build()
                    .find()
            conversation.unRead = unReadMessage.size
            // Id 0 lets ObjectBox assign a fresh id, and put writes that id back into the object,
            // so the second put below updates the same row.
            conversation.id = 0
            conversationBox.put(conversation)
            if (unReadMessage.size > 0) {
                conversation.lastMessage = JSON.toJSONString(unReadMessage[unReadMessage.size - 1])
                conversationBox.put(conversation)

                val intent = Intent(AppConstants.broadcastPersonalConversationChange)

                intent.putExtra(AppConstants.keyConversationSole, conversation.sole)

                ResourceUtils.getContext().sendBroadcast(intent)
            }
        } else {
            if (conversation.type == AppConstants.selectCodeTwo) {
                if (conversation.updateTimeMills > dbConversation.updateTimeMills) {
                    dbConversation.name = conversation.name
                    dbConversation.members = conversation.members
                    // A stored groupCodeTwo status is kept even when the peer sends a different
                    // one; other statuses follow the incoming copy.
                    if (dbConversation.status != AppConstants.groupCodeTwo) {
                        dbConversation.status = conversation.status
                    }
                    dbConversation.updateTimeMills = conversation.updateTimeMills
                    conversationBox.put(dbConversation)
                    // The query matched on the incoming type, which this branch requires to be
                    // selectCodeTwo, so the Copy action is the one actually sent.
                    val intent =
                        Intent(if (dbConversation.type == AppConstants.selectCodeTwo) AppConstants.broadcastPersonalConversationChangeCopy else AppConstants.broadcastPersonalConversationChange)
                    intent.putExtra(AppConstants.keyConversationSole, dbConversation.sole)
                    ResourceUtils.getContext().sendBroadcast(intent)
                }
            }
        }
        NotificationPlayer.playNotificationSound()
    }

    /**
     * Stores a one-to-one message only when all of these hold: the current user has a conversation
     * for its sole, the pair's relation exists with a status other than levelCodeThree or
     * levelCodeSix, and the same message is not already stored. It runs on the reader thread, so
     * an attachment download delays the next line.
     */
    private fun handleIncomingMessage(broadcast: Broadcast) {
        val chatMessage = JSON.parseObject(broadcast.data, ChatMessage::class.java)
        // Duplicate key is conversation, owner, type and createTimeMills, so a replayed broadcast
        // is stored only once.
        val dbChatMessage =
            chatMessageBox.query()
                .equal(ChatMessage_.conversationSole, chatMessage.conversationSole)
                .equal(ChatMessage_.ownerSole, chatMessage.ownerSole)
                .equal(ChatMessage_.type, chatMessage.type.toLong())
                .equal(
                    ChatMessage_.createTimeMills,
                    chatMessage.createTimeMills
                )
                .build()
                .findFirst()
        val conversation =
            conversationBox.query()
                .equal(Conversation_.sole, chatMessage.conversationSole)
                .equal(Conversation_.ownerSole, currentUserSole)
                .build()
                .findFirst()
        if (conversation != null) {
            // Only the first two members' soles form the relation key. A members list with fewer
            // than two entries throws IndexOutOfBoundsException, which ends this connection
            // through run's catch.
            val userList = JSON.parseArray(conversation.members, User::class.java)
            val usersSole = mutableListOf<String>()
            userList.map {
                usersSole.add(it.sole)
            }
            val relation =
                friendRelationBox.query()
                    .equal(
                        FriendRelation_.sole,
                        DeviceIdGenerator.hashSortedPair(usersSole[0], usersSole[1])
                    )
                    .build()
                    .findFirst()
            if (relation != null) {
                if (relation.status != AppConstants.levelCodeThree
                    && relation.status != AppConstants.levelCodeSix
                ) {
                    if (dbChatMessage == null) {
                        storeMessage(chatMessage, conversation, AppConstants.selectCodeOne)
                    }
                }
            }
        }

    }

    /**
     * Group-message path, run on an IO coroutine so the reader loop continues at once. A new
     * message with no local conversation is still stored, without a conversation update. With a
     * loginCodeZero conversation, the sender must appear in its members; otherwise only a
     * selectCodeSix message whose AddMember list includes the current user is accepted.
     */
    private fun handleChatMessageBroadcast(broadcast: Broadcast) {
        baseHelper.launch(Dispatchers.IO) {
            val chatMessage = JSON.parseObject(broadcast.data, ChatMessage::class.java)
            val dbChatMessage =
                chatMessageBox.query()
                    .equal(ChatMessage_.conversationSole, chatMessage.conversationSole)
                    .equal(ChatMessage_.ownerSole, chatMessage.ownerSole)
                    .equal(ChatMessage_.type, chatMessage.type.toLong())
                    .equal(
                        ChatMessage_.createTimeMills,
                        chatMessage.createTimeMills
                    )
                    .build()
                    .findFirst()
            val conversation =
                conversationBox.query()
                    .equal(Conversation_.sole, chatMessage.conversationSole)
                    .equal(Conversation_.ownerSole, currentUserSole)
                    .build()
                    .findFirst()
            if (dbChatMessage == null) {
                if (conversation == null) {
                    storeMessage(
                        chatMessage,
                        null,
                        AppConstants.selectCodeTwo
                    )
                } else {
                    if (conversation.status == AppConstants.loginCodeZero) {
                        // contains runs on the raw members JSON text, so the sender sole matches
                        // wherever it appears in that string.
                        if (conversation.members.contains(chatMessage.senderSole)) {
                            storeMessage(
                                chatMessage,
                                conversation,
                                AppConstants.selectCodeTwo
                            )
                        }
                    } else {
                        if (chatMessage.type == AppConstants.selectCodeSix) {
                            val addMember =
                                JSON.parseObject(chatMessage.content, AddMember::class.java)
                            if (addMember.membersSole.contains(currentUserSole)) {
                                // The changed status is saved by the conversation put inside
                                // storeGroupMessage, together with the message.
                                conversation.status = AppConstants.loginCodeZero
                                storeMessage(
                                    chatMessage,
                                    conversation,
                                    AppConstants.selectCodeTwo
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The broadcast's data is the conversation sole itself, not JSON. The Copy change Intent is
     * sent even when no matching conversation was found for the current user.
     */
    private fun handleConversationClosed(broadcast: Broadcast) {
        val data = broadcast.data
        if (data != null) {
            val conversation =
                conversationBox.query()
                    .equal(Conversation_.sole, data)
                    .equal(Conversation_.ownerSole, currentUserSole)
                    .build()
                    .findFirst()
            if (conversation != null) {
                conversation.status = AppConstants.conversationStatusClosed
                conversation.updateTimeMills = System.currentTimeMillis()
                conversationBox.put(conversation)
            }

            val intent = Intent(AppConstants.broadcastPersonalConversationChangeCopy)

            intent.putExtra(AppConstants.keyConversationSole, data)

            ResourceUtils.getContext().sendBroadcast(intent)
        }
    }

    /**
     * Routes an accepted message to storage. selectCodeThree and selectCodeFour go through
     * receiveFile, which stores the message only once its file is present. Other types are stored
     * directly, with conversationType selectCodeTwo choosing the group path and any other value
     * the private one.
     */
    private fun storeMessage(
        chatMessage: ChatMessage,
        conversation: Conversation?,
        conversationType: Int
    ) {
        // Cleared first so a path from the sender's device is never kept; it is set again only for
        // a file checked on this device.
        chatMessage.filePath = ""
        when (chatMessage.type) {
            AppConstants.selectCodeThree, AppConstants.selectCodeFour -> {
                receiveFile(chatMessage, conversation, conversationType)
            }
            else -> {
                // For selectCodeFive, a path is linked only if a same-named file already sits
                // under /Emergency/file with exactly the announced size; nothing is downloaded
                // here. Example: announced size 2048 and a local file of 2048 bytes links the
                // path, while 2000 bytes leaves it empty.
                if (chatMessage.type == AppConstants.selectCodeFive) {
                    val sendFile = JSON.parseObject(chatMessage.content, SendFile::class.java)
                    val path =
                        Environment.getExternalStorageDirectory().path + "/Emergency/file/" + sendFile.name
                    val file = File(path)
                    val folder = File(Environment.getExternalStorageDirectory().path + "/Emergency/file")
                    if (isInsideFolder(folder, sendFile.name) && file.exists() && file.length() == sendFile.size) {
                        chatMessage.filePath = path
                    }
                }
                if (conversationType == AppConstants.selectCodeTwo)
                    storeGroupMessage(chatMessage, conversation)
                else
                    storePrivateMessage(chatMessage, conversation)
            }
        }
    }

    /**
     * Fetches an attachment from the sender's file service, then stores the message. The message
     * is not stored at all if the sender is missing from the local user table, the name escapes
     * the folder, or the transfer throws IOException. A file already present with the announced
     * size is reused without any network access.
     */
    private fun receiveFile(
        chatMessage: ChatMessage,
        conversation: Conversation?,
        conversationType: Int
    ) {
        val user =
            userBox
                .query()
                .equal(User_.sole, chatMessage.senderSole)
                .build()
                .findFirst()
        val file = JSON.parseObject(chatMessage.content, SendFile::class.java)
        if (user != null) {
            val parentFile =
                when (chatMessage.type) {
                    AppConstants.selectCodeThree -> File(Environment.getExternalStorageDirectory().path + "/Emergency/image")
                    AppConstants.selectCodeFour -> File(Environment.getExternalStorageDirectory().path + "/Emergency/voice")
                    else -> File(Environment.getExternalStorageDirectory().path + "/Emergency/file")
                }
            parentFile.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
            // Rejects names that resolve outside the target folder, such as ones containing ..,
            // before any file is opened or created.
            if (!isInsideFolder(parentFile, file.name)) {
                return
            }
            val path = parentFile.path + "/" + file.name
            val saveFile = File(path)
            // Name and length are the only checks, so an existing file matching both counts as
            // already received.
            if (saveFile.exists() && saveFile.length() == file.size) {
                chatMessage.filePath = path
                if (conversationType == AppConstants.selectCodeTwo)
                    storeGroupMessage(chatMessage, conversation)
                else
                    storePrivateMessage(chatMessage, conversation)
                return
            }
            var socket: Socket = Socket()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // bind the download socket to the current Wi-Fi network
                try {
                    // Looked up reflectively; if lookup or invocation fails, the error is only
                    // logged and the socket stays unbound while connect proceeds.
                    val getCurrentNetwork = WifiManager::class.java.getMethod("getCurrentNetwork")
                    getCurrentNetwork.isAccessible = true
                    val network = getCurrentNetwork.invoke(ResourceUtils.getContext().wifiManager) as Network?
                    network?.bindSocket(socket)
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: InvocationTargetException) {
                    e.printStackTrace()
                } catch (e: NoSuchMethodException) {
                    e.printStackTrace()
                }
            }
            try {
                // The sender's stored ip is contacted on the shared file service port with a 5000
                // ms connect timeout. No read timeout is set, so a stalled sender blocks this
                // thread until the socket fails.
                val inetAddress = InetAddress.getByName(user.ip)
                val queryPort = ServiceConfig.fileServicePort
                socket.let {
                    socket.connect(
                        InetSocketAddress(inetAddress, queryPort),
                        5000
                    )
                    val out = socket.getOutputStream()
                    val writer = BufferedWriter(OutputStreamWriter(out))
                    // Request is the sender-side path as one line; the reply is the raw file
                    // bytes, ended by the peer closing its side of the stream.
                    writer.write(file.path)
                    writer.newLine()
                    writer.flush()
                    val input = socket.getInputStream()
                    // Opened without append, so any earlier file of the same name is truncated
                    // before writing.
                    val oput = FileOutputStream(saveFile, false)
                    val bytes = ByteArray(40960)
                    var len = -1
                    // Copies in 40960-byte chunks until read returns -1 at end of stream; a
                    // 100000-byte file needs at least three reads.
                    do {
                        len = input.read(bytes, 0, bytes.size)
                        if (len != -1)
                            oput.write(bytes, 0, len)
                    } while (len != -1)
                    oput.close()
                    input.close()
                    // Reached only after the whole stream was copied. An IOException mid-transfer
                    // leaves a partial file and no stored message, and that shorter file fails the
                    // size check on a later attempt.
                    chatMessage.filePath = path
                    if (conversationType == AppConstants.selectCodeTwo) {
                        storeGroupMessage(chatMessage, conversation)
                    } else {
                        storePrivateMessage(chatMessage, conversation)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Closes the download socket on every path, including after a failed connect.
                socket.close()
            }
        }
    }

    /**
     * True only when name, resolved under folder, stays inside it. Canonical paths resolve .. and
     * symbolic links, and the trailing separator stops a sibling such as /Emergency/file2 from
     * matching /Emergency/file. Null or empty names, or an IOException while resolving, give
     * false.
     */
    private fun isInsideFolder(folder: File, name: String?): Boolean {
        if (name.isNullOrEmpty()) return false
        return try {
            val base = folder.canonicalPath + File.separator
            File(folder, name).canonicalPath.startsWith(base)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Inserts the message and, when a conversation is given, makes it the lastMessage, refreshes
     * the conversation time and counts it unread unless its type is selectCodeSix or
     * selectCodeSeven. It then sends the Copy change and new-message Intents and plays a sound
     * unless notReminder is set. Without a conversation, only the message row is written.
     */
    private fun storeGroupMessage(chatMessage: ChatMessage, conversation: Conversation?) {
        chatMessage.updateTimeMills = System.currentTimeMillis()
        // Id 0 forces an insert rather than reusing the sender's id; put returns the new id that
        // the new-message Intent carries.
        chatMessage.id = 0
        val id = chatMessageBox.put(chatMessage)
        if (conversation != null) {
            val lastMessage = JSON.toJSONString(chatMessage)
            conversation.lastMessage = lastMessage
            conversation.updateTimeMills = System.currentTimeMillis()
            if (chatMessage.type != AppConstants.selectCodeSeven && chatMessage.type != AppConstants.selectCodeSix) {
                conversation.unRead = conversation.unRead + 1
            }
            conversationBox.put(conversation)
            val intent = Intent(AppConstants.broadcastPersonalConversationChangeCopy)
            intent.putExtra(AppConstants.keyConversationSole, conversation.sole)
            ResourceUtils.getContext().sendBroadcast(intent)
            val newMessageIntent = Intent(AppConstants.broadcastPersonalNewMessageCopy)
            newMessageIntent.putExtra(AppConstants.keyConversationSole, conversation.sole)
            newMessageIntent.putExtra(AppConstants.keyId, id)
            ResourceUtils.getContext().sendBroadcast(newMessageIntent)
            if (!conversation.notReminder) {
                NotificationPlayer.playNotificationSound()
            }
        }
    }

    /**
     * Same flow as storeGroupMessage, except that every message counts as unread, the non-Copy
     * actions are sent, and the Intents take the conversation sole from the message.
     */
    private fun storePrivateMessage(chatMessage: ChatMessage, conversation: Conversation?) {
        chatMessage.updateTimeMills = System.currentTimeMillis()
        chatMessage.id = 0
        val id = chatMessageBox.put(chatMessage)
        if (conversation != null) {
            val lastMessage = JSON.toJSONString(chatMessage)
            conversation.lastMessage = lastMessage
            conversation.updateTimeMills = System.currentTimeMillis()
            conversation.unRead = conversation.unRead + 1
            conversationBox.put(conversation)
            val intent = Intent(AppConstants.broadcastPersonalConversationChange)
            intent.putExtra(AppConstants.keyConversationSole, chatMessage.conversationSole)
            ResourceUtils.getContext().sendBroadcast(intent)
            val newMessageIntent = Intent(AppConstants.broadcastPersonalNewMessage)
            newMessageIntent.putExtra(
                AppConstants.keyConversationSole,
                chatMessage.conversationSole
            )

            newMessageIntent.putExtra(AppConstants.keyId, id)
            ResourceUtils.getContext().sendBroadcast(newMessageIntent)

            if (!conversation.notReminder)
                NotificationPlayer.playNotificationSound()
        }
    }

    companion object {
        /**
         * Shared by every connection thread: each adds its socket when constructed, and run
         * removes it when it ends through one of its catch blocks.
         */
        private val sockets = LinkedList<Socket>()
    }
}
