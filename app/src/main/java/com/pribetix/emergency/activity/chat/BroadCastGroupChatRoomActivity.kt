/*
 * Runs the group broadcast chat screen, where every message belongs to conversation "0" and is
 * both stored locally and sent out as a UDP broadcast. Text, images, general files, voice clips
 * and the last known location all become ChatMessage objects that pass through
 * saveAndBroadcastMessage, which writes them to the ObjectBox store, appends them to the list
 * adapter and sends a serialized Broadcast on a background coroutine. Incoming messages arrive
 * through a registered broadcast receiver that carries a stored message id. Voice input is a
 * press-and-hold gesture on tv_say that drives the recorder, a 60-second countdown and the hint
 * overlay. Playback shares one MediaPlayer whose audio route follows the proximity sensor, and the
 * click handler toggles the emoji, function and keyboard panels against each other.
 */
package com.pribetix.emergency.activity.chat

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.CountDownTimer
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.gyf.immersionbar.ImmersionBar
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.friend.FriendInformationActivity
import com.pribetix.emergency.activity.location.SearchLocationActivity
import com.pribetix.emergency.adapter.ChatContentListAdapter
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.base.NoToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ChatMessage_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.User_
import com.pribetix.emergency.model.ChatLocation
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.service.CommunicationService
import com.pribetix.emergency.service.MessageSender
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.FileOpener
import com.pribetix.emergency.utils.KeyboardStateUtils
import com.pribetix.emergency.utils.PickerImageEngine
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.dialog.DialogUtils
import com.pribetix.emergency.utils.extension.hideSoftInput
import com.pribetix.emergency.utils.extension.setBackgroundColorWithPadding
import com.pribetix.emergency.utils.extension.setBackgroundResourceWithPadding
import com.pribetix.emergency.utils.extension.showSoftInput
import com.pribetix.emergency.utils.device.LocationHelper
import com.pribetix.emergency.widget.emoji.EmotionKeyboard
import com.pribetix.emergency.widget.emoji.EmojiManager
import com.pribetix.emergency.widget.emoji.EmotionSelectedListener
import com.pribetix.emergency.widget.emoji.EmotionUtils
import com.pribetix.emergency.widget.fileselector.FileSelector
import com.pribetix.emergency.widget.fileselector.adapter.bean.EssFile

import io.objectbox.Box
import io.objectbox.kotlin.boxFor

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_broad_cast_group_chat_room.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import luyao.util.ktx.ext.audioManager
import luyao.util.ktx.ext.dp2px
import luyao.util.ktx.ext.logd
import luyao.util.ktx.ext.openAppSettings
import luyao.util.ktx.ext.permission.request
import luyao.util.ktx.ext.sensorManager
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.sp.putSpValue
import luyao.util.ktx.ext.toast

import tech.oom.idealrecorder.IdealRecorder
import tech.oom.idealrecorder.StatusListener

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * Deprecation warnings are suppressed for the whole class, which covers calls such as
 * resources.getDrawable(int) and Environment.getExternalStorageDirectory().
 */
@Suppress("DEPRECATION")
class BroadCastGroupChatRoomActivity : NoToolbarActivity(), View.OnClickListener, TextWatcher, View.OnFocusChangeListener, ChatContentListAdapter.ChatContentListAdapterListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, SensorEventListener, EmotionSelectedListener, KeyboardStateUtils.OnKeyboardHeightChangedListener {

    /**
     * Upward drag distance, measured from touchStartY, beyond which onTouch puts the hold-to-talk
     * gesture into cancel mode; it is computed lazily from this activity and 44F on first use.
     */
    private val touchSlop: Int by lazy { this@BroadCastGroupChatRoomActivity.dp2px(44F) }

    /**
     * Assigned by initRecorder, which initView calls, and read by every startRecording; as a
     * lateinit it must be set before the first recording starts.
     */
    private lateinit var recordConfig: IdealRecorder.RecordConfig

    /**
     * Microphone permission dialog, created on first need in createLoadingDialog and shown again
     * on later requests.
     */
    private var permissionDialog: Dialog? = null
    /**
     * Storage permission dialog for checkStoragePermission, built once and then reshown.
     */
    private var storageDialog: Dialog? = null
    /**
     * Despite its name, this dialog is shared by the storage and the microphone permission flows.
     * Both build it with the same text and the same settings action, so whichever flow creates it
     * first, the later flows only show it again.
     */
    private var recordDialog: Dialog? = null

    /**
     * Wall-clock start and stop of the current recording in milliseconds. recorderListener.onFileSaveSuccess
     * divides their difference by 1000 to get whole seconds, so 3700 ms becomes 3.
     */
    private var recordStartTime: Long = 0
    private var recordEndTime: Long = 0
    /**
     * True while the finger stays within touchSlop of where it went down. When the recorder
     * reports its file, true means the clip is sent and false means it is deleted.
     */
    private var micMode: Boolean = true
    /**
     * Set only by the countdown once fewer than 10 seconds remain, and cleared in stopRecording.
     * It changes which hint views appear, not whether the clip is kept.
     */
    private var cancelRecord: Boolean = false

    /**
     * Y coordinate of the ACTION_DOWN event, used as the reference for the upward drag test in
     * ACTION_MOVE.
     */
    private var touchStartY: Float = 0F

    /**
     * Shared recorder obtained from IdealRecorder.getInstance() in initRecorder.
     */
    private lateinit var idealRecorder: IdealRecorder

    /**
     * Caps one recording at 60 seconds and ticks once per second. onFinish stops the recording
     * exactly as lifting the finger would.
     */
    private val countDownTimer = object : CountDownTimer(60000L, 1000L) {
        override fun onFinish() {
            stopRecording()
        }

        override fun onTick(millisUntilFinished: Long) {
            // Only the final ten seconds change the UI. For example, with 7400 ms left the overlay
            // replaces the microphone icon with the number 7, because integer division drops the
            // fraction.
            if (millisUntilFinished < 10 * 1000) {
                cancelRecord = true
                tv_down_time.text = (millisUntilFinished / 1000).toString()
                iv_return.visibility = View.GONE
                tv_down_time.visibility = View.VISIBLE
                iv_microphone.visibility = View.GONE
                // The hint wording and its background depend on whether the finger is currently
                // dragged up into cancel mode.
                if (micMode) {
                    tv_microphone_hint.text = getString(R.string.release_finger_cancels)
                    tv_microphone_hint.setBackgroundColorWithPadding(0)
                } else {
                    tv_microphone_hint.text = getString(R.string.release_to_cancel)
                    tv_microphone_hint.setBackgroundResourceWithPadding(R.drawable.robinstyle)
                }
            }
        }
    }

    /**
     * Created in initView over messages. The receiver and saveAndBroadcastMessage both append to
     * it, so both rely on initView having run first.
     */
    private lateinit var adapter: ChatContentListAdapter
    /**
     * Backing list handed to the adapter. loadMessages fills this same instance in place, so the
     * adapter sees the rows without a new list.
     */
    private val messages: MutableList<ChatMessage> = mutableListOf()

    private lateinit var emotionKeyboard: EmotionKeyboard

    /**
     * Current user, looked up lazily by the id stored under AppConstants.prefAccountId, with -1L
     * as the fallback. Every sent message uses its sole as both sender and owner.
     */
    private val account: Account by lazy {
        ObjectBox.boxStore.boxFor<Account>().get(getSpValue(AppConstants.prefAccountId, -1L))
    }

    private val chatMessageBox: Box<ChatMessage> by lazy {
        ObjectBox.boxStore.boxFor<ChatMessage>()
    }

    /**
     * Used only to resolve a tapped avatar's sole to a stored User.
     */
    private val userBox: Box<User> by lazy {
        ObjectBox.boxStore.boxFor<User>()
    }

    /**
     * One player serves all voice clips. Every play path resets it before calling setDataSource
     * again, because MediaPlayer accepts a data source only in its idle state.
     */
    private val mediaPlayer: MediaPlayer by lazy { MediaPlayer() }
    /**
     * View and message of the clip started last. They are used to stop that clip's animation and
     * to pick the left or right icon, depending on whether the current account sent it.
     */
    private var playingView: ImageView? = null
    private var playingMessage: ChatMessage? = null

    /**
     * Coroutine scope for UDP sends; onDestroy cancels it.
     */
    private val scope: JobCoroutineScope by lazy { JobCoroutineScope(Dispatchers.Default) }


    /**
     * Last proximity reading reduced to a flag. It is true when the sensor reports a value above 0
     * and is passed unchanged to setSpeakerMode.
     */
    private var earpieceMode: Boolean = false

    /**
     * Guards startRecording and stopRecording so each runs once per gesture, even though both
     * ACTION_UP and the countdown's onFinish can call stopRecording.
     */
    private var recording: Boolean = false

    /**
     * Message whose attachment was last opened from the list. The download result in
     * onActivityResult writes its local file path here.
     */
    private var pendingFileMessage: ChatMessage? = null

    /** Set by the first bindListeners; see there. */
    private var listenersBound = false

    /** True while a press streams live voice (real-time mode) instead of recording a clip. */
    private var liveTalking = false

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only intents that carry a message id are acted on. The intents this class sends
            // itself, here and in saveAndBroadcastMessage and loadMessages, carry no id. They read
            // back as -1L and are ignored, so re-broadcasting below does not loop.
            if (intent != null && intent.action == AppConstants.broadcastGroupNewMessage) {
                val chatMessageId = intent.getLongExtra(AppConstants.keyId, -1L)
                if (chatMessageId != -1L) {
                    // The message is read back from the store, so whoever broadcasts the id must
                    // have saved the message first.
                    val chatMessage = chatMessageBox.get(chatMessageId)
                    adapter.addData(chatMessage)
                    scrollToBottom()
                    // While this screen is open, new messages count as read. The unread counter
                    // preference is reset to 0, and an id-less broadcast tells other listeners to
                    // refresh.
                    this@BroadCastGroupChatRoomActivity.putSpValue(AppConstants.prefBroadcastGroupUnRead, 0)
                    sendBroadcast(Intent(AppConstants.broadcastGroupNewMessage))
                }
            }
        }
    }

    /**
     * Receives callbacks from idealRecorder: onVoiceVolume receives a volume value and
     * onFileSaveSuccess receives a result path.
     */
    private val recorderListener = object : StatusListener() {
        override fun onVoiceVolume(volume: Int) {
            super.onVoiceVolume(volume)
            with(iv_microphone) {
                // Maps the volume to one of six microphone frames in steps of five. For example,
                // 57 falls in 56..60 and shows ic_microphone_2, and anything above 70 shows
                // ic_microphone_5.
                when(volume) {
                    in 0..50 -> setImageResource(R.drawable.ic_microphone_0)
                    in 51..55 -> setImageResource(R.drawable.ic_microphone_1)
                    in 56..60 -> setImageResource(R.drawable.ic_microphone_2)
                    in 61..65 -> setImageResource(R.drawable.ic_microphone_3)
                    in 66..70 -> setImageResource(R.drawable.ic_microphone_4)
                    else -> setImageResource(R.drawable.ic_microphone_5)
                }
            }
        }

        override fun onFileSaveSuccess(ret: String?) {
            super.onFileSaveSuccess(ret)
            // ret is treated as the path of the finished recording. Nothing happens if it is null
            // or if the file does not exist.
            ret?.let {
                val voiceFile = File(it)
                if (voiceFile.exists()) {
                    // A clip is sent only if the finger ended inside the slop zone and the clip
                    // lasted at least one whole second. For example, 999 ms gives 0 and triggers
                    // the time_short message, while 1500 ms gives 1 and is sent. A clip released
                    // in cancel mode is deleted.
                    if (micMode) {
                        val duration = ((recordEndTime - recordStartTime) / 1000)
                        if (duration >= 1) {
                            sendVoiceMessage(voiceFile, duration)
                        } else {
                            this@BroadCastGroupChatRoomActivity.toast(R.string.time_short)
                        }
                    } else {
                        voiceFile.delete()
                    }
                }
            }
        }
    }

    private fun updateSendButton() {
        // The send button appears only while the editor has focus and contains text; otherwise the
        // action button returns. The two are never visible together.
        if (ed_content.hasFocus() && ed_content.text.isNotEmpty()) {
            tv_send.visibility = View.VISIBLE
            fl_action.visibility = View.GONE
        } else {
            tv_send.visibility = View.GONE
            fl_action.visibility = View.VISIBLE
        }
    }

    override fun afterTextChanged(editable: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs on every edit, so the send button tracks whether the editor is empty.
        updateSendButton()
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Focus changes also affect the send-button rule, and gaining focus closes the function
        // panel and its shade.
        updateSendButton()
        if (hasFocus) {
            hideFunctionPanel()
        }
    }

    // 发送文本消息
    private fun sendTextMessage(text: String) {
        // Empty text is ignored. Text messages go to conversation "0", with the account's user
        // serialized as senderDetail.
        if (text.isNotEmpty()) {
            val timestamp = System.currentTimeMillis()
            // The editor is cleared only in onSuccess, which runs after the UDP send succeeds.
            // After an IOException, the message is already stored and shown, but the text stays in
            // the editor.
            saveAndBroadcastMessage(
                ChatMessage(
                    type = AppConstants.selectCodeOneAlt,
                    content = text,
                    conversationSole = "0",
                    senderSole = account.sole,
                    senderUser = JSON.toJSONString(account.toUser()),
                    createTimeMills = timestamp,
                    updateTimeMills = timestamp,
                    ownerSole = account.sole
                ),
                onSuccess = { ed_content.text.clear() }
            )
        }
    }

    private fun openImagePicker() {
        // Opens the media picker with these image and video types; the settings below configure it
        // before launch.
        val selectionCreator = com.ralrafen.Matisse.from(this@BroadCastGroupChatRoomActivity).choose(
            com.ralrafen.MimeType.of(
                com.ralrafen.MimeType.JPEG,
                com.ralrafen.MimeType.JPG,
                com.ralrafen.MimeType.PNG,
                com.ralrafen.MimeType.GIF,
                com.ralrafen.MimeType.BMP,
                com.ralrafen.MimeType.WEBP,
                com.ralrafen.MimeType.MPEG,
                com.ralrafen.MimeType.MP4,
                com.ralrafen.MimeType.QUICKTIME,
                com.ralrafen.MimeType.THREEGPP,
                com.ralrafen.MimeType.THREEGPP2,
                com.ralrafen.MimeType.MKV,
                com.ralrafen.MimeType.WEBM,
                com.ralrafen.MimeType.TS,
                com.ralrafen.MimeType.AVI
            )
        )
        selectionCreator.theme(R.style.Matisse_Custom_Zhihu)
        selectionCreator.countable(false)
        selectionCreator.capture(false)
        selectionCreator.maxSelectable(1)
        selectionCreator.gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
        selectionCreator.restrictOrientation(-1)
        selectionCreator.imageEngine(PickerImageEngine())
        selectionCreator.setOnCheckedListener { }
        // onActivityResult matches this request code to recognise the picker's result.
        selectionCreator.forResult(AppConstants.requestCode10006)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a null intent is ignored for all three request codes.
        if (data != null && resultCode == Activity.RESULT_OK) {
            if (requestCode == AppConstants.requestCode10006) {
                val result = com.ralrafen.Matisse.obtainResult(data)
                result?.let {
                    // Only the first picked item is used, even if the result holds more.
                    val uri = it[0]
                    if (uri != null) {
                        // The content uri is turned into a file path, so the picked item goes
                        // through the same sendChosenFile routing as other files.
                        val imageFileName = com.ralrafen.internal.utils.PathUtils.getPath(this@BroadCastGroupChatRoomActivity, uri)
                        val imageFile = File(imageFileName)
                        sendChosenFile(imageFile)
                    }
                }
            } else if (requestCode == AppConstants.requestCode10009) {
                // The file selector returns its picks under "extra_result_selection", and each
                // pick is sent separately through sendChosenFile.
                val result: ArrayList<EssFile> = data.getParcelableArrayListExtra(
                    "extra_result_selection"
                )
                result.forEach {
                    val normalFile = File(it.absolutePath)
                    sendChosenFile(normalFile)
                }
            } else if (requestCode == AppConstants.requestCode10010) {
                // On return from DownFileActivity, the downloaded path is set on the in-memory
                // pendingFileMessage that onChatContentListAdapterFileItemClick chose.
                val filePath = data.getStringExtra(AppConstants.keyFilePath)
                pendingFileMessage?.filePath = filePath
            }
        }
    }

    override fun onBackPressed() {
        // The base class handles back first, and then ActivityNavigator is also asked to finish
        // this activity.
        super.onBackPressed()
        ActivityNavigator.finishActivity(this@BroadCastGroupChatRoomActivity)
    }

    override fun onChatContentListAdapterFileItemClick(chat: ChatMessage) {
        stopPlayback()
        // Remembered so the DownFileActivity result can attach its file path to this message.
        pendingFileMessage = chat
        val sendFile = JSON.parseObject(chat.content, SendFile::class.java)
        // Own messages point at the original file recorded in SendFile.path, and received ones use
        // the local filePath. If that is null or empty, the default download location
        // Emergency/file/<name> on external storage is assumed.
        val filePath = (if (chat.senderSole == account.sole) {
            sendFile.path
        } else {
            chat.filePath
        }).let {
            if (it.isNullOrEmpty()) {
                Environment.getExternalStorageDirectory().path +
                        "/Emergency/file/${sendFile.name}"
            } else {
                it
            }
        }
        val file = File(filePath)
        // A size mismatch counts as an unfinished download. For example, SendFile.size 2048
        // against a 1024-byte local file opens the download screen instead of the file.
        if (!file.exists() || sendFile.size != file.length()) {
            // 文件不存在或未下载完成
            val downFileIntent = Intent(this@BroadCastGroupChatRoomActivity, DownFileActivity::class.java).apply {
                // Only the local message id is passed. DownFileActivity is started for a result,
                // so the path comes back under getRequestDownFile().
                putExtra(AppConstants.keyChatMessageId, chat.id)
            }
            ActivityNavigator.startActivityForResult(
                this@BroadCastGroupChatRoomActivity,
                DownFileActivity::class.java,
                downFileIntent,
                AppConstants.requestCode10010
            )
        } else {
            // When openFile returns false, the user is shown the path where the file was saved.
            if (!FileOpener.openFile(this@BroadCastGroupChatRoomActivity, filePath)) {
                toast(getString(R.string.save_file_in, filePath))
            }
        }
    }

    private fun stopPlayback() {
        // Does nothing while idle. Otherwise it resets the player and restores the playing clip's
        // icon. Most click handlers and onStop call it first, so playback ends when the user moves
        // on.
        if (mediaPlayer.isPlaying) {
            mediaPlayer.reset()
            stopPlayAnimation(playingView, playingMessage?.senderSole == account.sole)
        }
    }

    override fun onChatContentListAdapterHeadClick(sole: String) {
        // Looks up the tapped sole in userBox, and an unknown sender opens nothing. The user's id
        // is passed under the getChatMessageId() key.
        val user = userBox.query().equal(User_.sole, sole).build().findFirst()
        user?.let {
            val intent = Intent(this@BroadCastGroupChatRoomActivity, FriendInformationActivity::class.java).apply {
                putExtra(AppConstants.keyId, user.id)
            }
            ActivityNavigator.startActivityWithTransition(this@BroadCastGroupChatRoomActivity, FriendInformationActivity::class.java, intent)
        }
    }

    override fun onChatContentListAdapterImageItemClick(chat: ChatMessage) {
        stopPlayback()
        // Image paths follow the same rule as files: SendFile.path for own messages and filePath
        // otherwise.
        val filePath = if (chat.senderSole == account.sole) {
            JSON.parseObject(chat.content, SendFile::class.java).path
        } else {
            chat.filePath
        }
        val intent = Intent(this@BroadCastGroupChatRoomActivity, ImageActivity::class.java).apply {
            putExtra(AppConstants.keyImagePath, filePath)
        }
        ActivityNavigator.startActivityWithTransition(this@BroadCastGroupChatRoomActivity, ImageActivity::class.java, intent)
    }

    override fun onChatContentListAdapterLocationItemClick(item: ChatMessage) {
        stopPlayback()
        // Location content is ChatLocation JSON as written by shareLocation, and its lat and lng
        // are handed to SearchLocationActivity.
        val location = JSON.parseObject(item.content, ChatLocation::class.java)
        val intent = Intent(this@BroadCastGroupChatRoomActivity, SearchLocationActivity::class.java).apply {
            putExtra(AppConstants.keyLatitude, location.lat)
            putExtra(AppConstants.keyLongitude, location.lng)
        }
        ActivityNavigator.startActivityWithTransition(this@BroadCastGroupChatRoomActivity, SearchLocationActivity::class.java, intent)
    }

    override fun onChatContentListAdapterVoiceItemClick(iv: ImageView, chat: ChatMessage, position: Int) {
        // The first play marks a voice message as read, persists it and refreshes only that row
        // with the "notify" payload.
        if (!chat.isRead) {
            chat.isRead = true
            chatMessageBox.put(chat)
            adapter.notifyItemChanged(position, "notify")
        }
        // Tapping the same bubble again toggles it: a playing clip stops, and an idle one plays
        // from the start.
        if (iv == playingView) {
            val isOwner = chat.senderSole == account.sole
            if (mediaPlayer.isPlaying) {
                stopPlayAnimation(iv, isOwner)
                stopPlayer()
            } else {
                startPlayAnimation(iv, isOwner)
                playVoiceMessage(chat)
            }
        } else {
            // Tapping a different bubble while one is playing stops the old animation and makes
            // the new message and view current. The player is then stopped and reset before the
            // new data source is set.
            if (mediaPlayer.isPlaying) {
                stopPlayAnimation(playingView, playingMessage?.senderSole == account.sole)
                playingMessage = chat
                playingView = iv
                startPlayAnimation(iv, chat.senderSole == account.sole)
                stopPlayer()
                playVoiceMessage(chat)
            } else {
                playingMessage = chat
                playingView = iv
                startPlayAnimation(iv, chat.senderSole == account.sole)
                playVoiceMessage(chat)
            }
        }
    }

    override fun onChatContentListAdapterSendAddFriendInvitation(sole: String) {}

    override fun onClick(v: View) {
        // Every click first stops voice playback.
        stopPlayback()
        when (v) {
            fl_voice -> { // 按钮切换语音和键盘
                elEmotion.visibility = View.GONE
                ll_function.visibility = View.GONE
                // A visible tv_say means voice mode is on. This branch switches to text input and
                // raises the keyboard; the other branch switches to voice mode and hides the
                // keyboard.
                if (tv_say.visibility == View.VISIBLE) {
                    iv_keybroad2.visibility = View.GONE
                    iv_voice1.visibility = View.VISIBLE
                    tv_say.visibility = View.GONE
                    ed_content.visibility = View.VISIBLE
                    ed_content.showSoftInput()
                } else {
                    iv_keybroad2.visibility = View.VISIBLE
                    iv_voice1.visibility = View.GONE
                    tv_say.visibility = View.VISIBLE
                    ed_content.visibility = View.GONE
                    ed_content.hideSoftInput()
                }
            }
            fl_expression -> { // 表情面板
                ll_function.visibility = View.GONE
                if (ll_function.visibility == View.VISIBLE) {
                    ll_function.visibility = View.GONE
                }
                // The emoji panel and the soft keyboard alternate: showing the panel hides the
                // keyboard, and closing it brings the keyboard back.
                if (elEmotion.visibility == View.VISIBLE) {
                    elEmotion.visibility = View.GONE
                    ed_content.showSoftInput()
                } else {
                    elEmotion.visibility = View.VISIBLE
                    ed_content.hideSoftInput()
                }
                // Opening the emoji panel from voice mode first restores the text editor, and
                // shows the keyboard only if the panel ended up closed.
                if (tv_say.visibility == View.VISIBLE) {
                    tv_say.visibility = View.GONE
                    ed_content.visibility = View.VISIBLE
                    if (elEmotion.visibility == View.GONE) {
                        ed_content.showSoftInput()
                    } else {
                        ed_content.hideSoftInput()
                    }
                    iv_keybroad2.visibility = View.GONE
                    iv_voice1.visibility = View.VISIBLE
                }
            }
            fl_action -> { // 功能面板
                if (ll_function.visibility == View.VISIBLE) { // 关闭功能面板恢复EditText焦点
                    if (ed_content.visibility == View.VISIBLE) {
                        ed_content.requestFocus()
                        ed_content.showSoftInput()
                    }
                    hideFunctionPanel()
                } else {
                    // Opening the panel hides the keyboard only when the editor is showing.
                    if (ed_content.visibility == View.VISIBLE) ed_content.hideSoftInput()
                    ll_function.visibility = View.VISIBLE
                }
                if (elEmotion.visibility == View.VISIBLE) {
                    elEmotion.visibility = View.GONE
                }
                // Keeps the newest message in view after the panel area changes.
                scrollToBottom()
            }
            ll_video -> {
                // Starts SelectFriendActivity with the share-location business type, type "1" and
                // an empty initial data string, using a left slide transition.
                val intent = Intent(activityContext, SelectFriendActivity::class.java)
                intent.putExtra(AppConstants.keySelectType, AppConstants.selectFriendTypeCreateVideo)
                intent.putExtra(AppConstants.keySelectedList, account.sole)
                intent.putExtra(AppConstants.keySelectList, "")
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            }
            shade -> { // 遮罩
                hideFunctionPanel()
            }
            tv_send -> { // 发送
                sendTextMessage(ed_content.text.toString())
            }
            ll_photo -> { // 图片
                // Both the image picker and the file selector open only from the callback that
                // checkStoragePermission runs once storage access is granted.
                checkStoragePermission {
                    openImagePicker()
                }
            }
            ll_location -> { // 分享位置
                shareLocation()
            }
            ll_file -> { // 文件
                checkStoragePermission {
                    val fileSelector = FileSelector.builder(this@BroadCastGroupChatRoomActivity)
                    fileSelector.useDefaultConfig()
                    // The selector is limited to these extensions; photos are reached through
                    // ll_photo.
                    fileSelector.setFileTypes(
                        "zip", "wps", "txt", "tgz", "tar", "rar", "ppt", "pps", "pdf", "java", "jar", "html", "gz",
                        "exe", "xlsx", "xls", "docx", "doc", "cpp", "class", "c", "apk", "mp3", "wav", "wma", "wmv",
                        "mid", "amr", "flac", "ape", "mp2", "ra", "ogg", "mpga", "m4p", "m4b", "m4a", "m3u"
                    )
                    fileSelector.setMaxCount(0)
                    fileSelector.setRequestCode(AppConstants.requestCode10009)
                    fileSelector.start()
                }
            }
            ed_content -> {// 点击聊天输入框时隐藏其他面板
                ll_function.visibility = View.GONE
                elEmotion.visibility = View.GONE
            }
        }
    }

    /**
     * Routes a chosen file by how its name ends. jpeg, png, jpg, bmp and webp files are compressed
     * first. gif files are sent as images without compression. Anything else is a general file
     * capped at 100 * 1024 * 1024 = 104,857,600 bytes. A missing file is skipped without notice.
     */
    private fun sendChosenFile(normalFile: File) {
        if (normalFile.exists()) {
            val fileName = normalFile.name
            if (fileName.endsWith("jpeg") || fileName.endsWith("png") || fileName.endsWith("jpg") || fileName.endsWith(
                    "bmp"
                ) || fileName.endsWith("webp")
            ) {
                compressAndSendImage(normalFile)
            } else if (fileName.endsWith("gif")) {
                sendFileMessage(normalFile, normalFile.absolutePath, AppConstants.selectCodeThree)
            } else {
                if (normalFile.length() > 100 * 1024 * 1024) {
                    toast(R.string.file_too_large)
                } else {
                    sendFileMessage(normalFile, normalFile.absolutePath, AppConstants.selectCodeFive)
                }
            }
        }
    }

    override fun onCompletion(mp: MediaPlayer?) {
        // When a clip finishes, the player is reset to idle for the next setDataSource and the
        // bubble's static icon is restored.
        mediaPlayer.reset()
        stopPlayAnimation(playingView, playingMessage?.senderSole == account.sole)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_broad_cast_group_chat_room, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scope used by sendUdpBroadcast after the base teardown.
        scope.cancel()
        mediaPlayer.release()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only broadcast_setting has an action, but every item is reported as handled.
        when (item.itemId) {
            R.id.broadcast_setting -> {
                ActivityNavigator.startActivity(this@BroadCastGroupChatRoomActivity, BroadcastSettingActivity::class.java)
            }
        }
        return true
    }

    override fun onPause() {
        // Sensor listening is tied to the foreground: the listener is registered in onResume and
        // removed here.
        super.onPause()
        unregisterSensor()
    }

    override fun onResume() {
        super.onResume()
        registerSensor()
    }

    // 距离传感器变化时切换外放与听筒，正在播放的语音从头重播
    override fun onSensorChanged(event: SensorEvent) {
        val sensor = event.sensor
        if (sensor.type == Sensor.TYPE_PROXIMITY) {
            // A reading above 0 sets earpieceMode, which setSpeakerMode turns into speakerphone
            // on. A reading of 0 routes audio to the earpiece.
            earpieceMode = event.values[0] > 0
            // A playing clip is paused, rewound to 0 and restarted after the route change, so it
            // replays from the start on the new output, and its animation restarts with it.
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                stopPlayAnimation(playingView, playingMessage?.senderSole == account.sole)
                mediaPlayer.seekTo(0)
                setSpeakerMode(earpieceMode)
                mediaPlayer.start()
                startPlayAnimation(playingView, playingMessage?.senderSole == account.sole)
                toast(if (earpieceMode) R.string.speaker_mode else R.string.earpiece_mode)
            } else {
                // When nothing is playing, only the route changes, ready for the next clip.
                setSpeakerMode(earpieceMode)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen stops any playing clip.
        stopPlayback()
    }

    // 按住录音，上滑超过阈值后松开取消
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Every new press starts in keep mode. Returning true claims the gesture, so the
                // MOVE and UP events reach this listener.
                micMode = true
                touchStartY = event.y
                countDownTimer.start()
                // createLoadingDialog either starts recording or, without microphone permission,
                // only requests it.
                createLoadingDialog()
                // Stops the root layout from splitting later touches to other children while the
                // button is held; ACTION_UP turns splitting back on.
                main_root.isMotionEventSplittingEnabled = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Screen y grows downward, so touchStartY - event.y is how far the finger has
                // moved up. For example, a press at 900 that is now at 800 gives 100, which enters
                // cancel mode if it exceeds touchSlop.
                if (touchStartY - event.y > touchSlop) {
                    micMode = false
                    showCancelRecordHint()
                } else {
                    micMode = true
                    showRecordHint()
                }
            }
            MotionEvent.ACTION_UP -> {
                // Lifting the finger stops the timer and the recording. Whether the file is sent
                // is decided later, in recorderListener.onFileSaveSuccess, from micMode.
                countDownTimer.cancel()
                stopRecording()
                main_root.isMotionEventSplittingEnabled = true
            }
        }
        // Returns false for the move and up events.
        return false
    }

    private fun showRecordHint() {
        // Normal hint. During the last ten seconds, the countdown number replaces the microphone
        // icon.
        if (cancelRecord) {
            iv_return.visibility = View.GONE
            tv_down_time.visibility = View.VISIBLE
            iv_microphone.visibility = View.GONE
            tv_microphone_hint.text = getString(R.string.release_finger_cancels)
        } else {
            iv_microphone.visibility = View.VISIBLE
            iv_return.visibility = View.GONE
            tv_down_time.visibility = View.GONE
            tv_microphone_hint.text = getString(R.string.finger_cancels)
        }
        tv_microphone_hint.setBackgroundColorWithPadding(0)
    }

    private fun showCancelRecordHint() {
        // Cancel hint. It shows the return icon, or the countdown number once cancelRecord is set,
        // with the release_to_cancel text on the robinstyle background.
        if (cancelRecord) {
            iv_return.visibility = View.GONE
            tv_down_time.visibility = View.VISIBLE
            iv_microphone.visibility = View.GONE
        } else {
            iv_return.visibility = View.VISIBLE
            tv_down_time.visibility = View.GONE
            iv_microphone.visibility = View.GONE
        }
        tv_microphone_hint.text = getString(R.string.release_to_cancel)
        tv_microphone_hint.setBackgroundResourceWithPadding(R.drawable.robinstyle)
    }

    private fun startRecording() {
        // Does nothing if a recording is already running.
        if (!recording) {
            recording = true
            // Each clip gets its own file in Emergency/voice on external storage, named by the
            // current time in milliseconds and without an extension.
            val recordFilePath = "${Environment.getExternalStorageDirectory().path}/Emergency/voice"
            val recordDir = File(recordFilePath)
            if (!recordDir.exists()) {
                recordDir.mkdirs()
            }
            val recordFile = recordDir.absolutePath + "/" + System.currentTimeMillis()
            // The recorder is given the path, recordConfig, recorderListener and the values below
            // before start() is called. recordStartTime is taken right after that call.
            // Real-time mode (broadcast setting): the press is streamed live to the LAN by the service
            // instead of being recorded here as a clip.
            liveTalking = isRealTimeMode()
            if (liveTalking) CommunicationService.startTalk() else {
            idealRecorder.setRecordFilePath(recordFile)
            idealRecorder.setRecordConfig(recordConfig)
            idealRecorder.setMaxRecordTime(Integer.MAX_VALUE.toLong())
            idealRecorder.setVolumeInterval(200L)

            idealRecorder.setStatusListener(recorderListener)

            idealRecorder.start()
            }
            recordStartTime = System.currentTimeMillis()
            // Shows the recording overlay with the normal hint and starts the countdown.
            fl_recorder.visibility = View.VISIBLE
            showRecordHint()
            countDownTimer.start()
        }
    }

    private fun stopRecording() {
        // Does nothing unless a recording is running, so an ACTION_UP that follows onFinish's stop
        // has no effect.
        if (recording) {
            recording = false
            fl_recorder.visibility = View.GONE
            iv_microphone.visibility = View.VISIBLE
            iv_return.visibility = View.GONE
            tv_down_time.visibility = View.GONE
            tv_microphone_hint.text = getString(R.string.finger_cancels)
            // recordEndTime is stamped before idealRecorder.stop(). recorderListener.onFileSaveSuccess later uses it
            // with recordStartTime for the one-second check.
            recordEndTime = System.currentTimeMillis()
            if (liveTalking) stopLiveTalk() else
            idealRecorder.stop()
            countDownTimer.cancel()
            // Resets cancelRecord and the overlay views, so the next press starts from the normal
            // hint.
            cancelRecord = false
            tv_say.isFocusable = false
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_broad_cast_group_chat_room
    }

    override fun bindListeners() {
        // Wires the controls to this activity's own handlers, registers the keyboard height
        // listener and registers the message receiver. unbindListeners clears most of these
        // listeners and unregisters the receiver.
        super.bindListeners()
        // The base runs this on every onResume but unbindListeners only in onDestroy: wire once, so the
        // receiver is not registered twice (which would add each new message twice).
        if (listenersBound) return
        listenersBound = true
        fl_voice.setOnClickListener(this)
        fl_expression.setOnClickListener(this)
        fl_action.setOnClickListener(this)
        ed_content.addTextChangedListener(this)
        ed_content.onFocusChangeListener = this
        ed_content.setOnClickListener(this)
        ll_video.setOnClickListener(this)
        shade.setOnClickListener(this)
        tv_send.setOnClickListener(this)
        ll_photo.setOnClickListener(this)
        ll_location.setOnClickListener(this)
        ll_file.setOnClickListener(this)
        tv_say.setOnTouchListener(this)

        KeyboardStateUtils.register(this, this)

        val intentFilter = IntentFilter()
        intentFilter.addAction(AppConstants.broadcastGroupNewMessage)
        // Registered for the local message-received action; the matching unregisterReceiver call
        // is in unbindListeners.
        registerReceiver(broadcastReceiver, intentFilter)
        elEmotion.setEmotionSelectedListener(this)
    }

    override fun onStickerSelected(categoryName: String?, stickerName: String?, stickerBitmapPath: String?) {
    }

    override fun initView() {
        super.initView()
        ImmersionBar.with(this).statusBarColorInt(Color.parseColor("#F9F8FD"))
                .autoStatusBarDarkModeEnable(true, 0.2F)
                .init()
        initToolbar()
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false)
        // The adapter must exist before loadMessages, which notifies it, and before the receiver
        // can append to it.
        adapter = ChatContentListAdapter(messages, this@BroadCastGroupChatRoomActivity)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator?.changeDuration = 0L
        // Stored messages are loaded first, then the recorder and the emoji keyboard are set up.
        loadMessages()
        initRecorder()
        initEmotionKeyboard()
    }

    override fun unbindListeners() {
        super.unbindListeners()
        fl_voice.setOnClickListener(null)
        fl_expression.setOnClickListener(null)
        fl_action.setOnClickListener(null)
        ed_content.removeTextChangedListener(this)
        ed_content.onFocusChangeListener = null
        ll_video.setOnClickListener(null)
        shade.setOnClickListener(null)
        tv_send.setOnClickListener(null)
        ll_photo.setOnClickListener(null)
        ll_location.setOnClickListener(null)
        ll_file.setOnClickListener(null)
        tv_say.setOnTouchListener(null)

        unregisterReceiver(broadcastReceiver)
    }

    private fun hideFunctionPanel() {
        // Hides both the function panel and the shade behind it.
        ll_function.visibility = View.GONE
        shade.visibility = View.GONE
    }

    private fun initToolbar() {
        // Clears the toolbar's own title in favour of toolbar_title, then installs the toolbar as
        // the action bar so onCreateOptionsMenu inflates into it.
        toolbar.title = ""
        toolbar_title.text = ResourceUtils.getString(R.string.emergency_chat)
        toolbar_sub.visibility
        setSupportActionBar(toolbar)
        initNavigation()
    }

    private fun initNavigation() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        // The navigation arrow hides the keyboard and then runs the same back handling as the
        // system key.
        toolbar.setNavigationOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View) {
                this@BroadCastGroupChatRoomActivity.hideSoftInput()
                this@BroadCastGroupChatRoomActivity.onBackPressed()
            }
        })
    }

    private fun loadMessages() {
        // Loads every stored message of conversation "0" owned by the current account, in the
        // order the query returns them, then scrolls to the newest.
        val messageQuery = chatMessageBox.query().equal(ChatMessage_.conversationSole, "0")
                .equal(ChatMessage_.ownerSole, account.sole).build()
        messages.addAll(messageQuery.find())
        adapter.notifyDataSetChanged()
        scrollToBottom()
        // Opening the room clears the unread counter and sends an id-less broadcast, which this
        // class's own receiver ignores.
        this@BroadCastGroupChatRoomActivity.putSpValue(AppConstants.prefBroadcastGroupUnRead, 0)
        sendBroadcast(Intent(AppConstants.broadcastGroupNewMessage))
    }

    private fun scrollToBottom() {
        // Scrolls to the last adapter position. It is called after each append and after each
        // keyboard height change.
        recyclerView.scrollToPosition(adapter.itemCount - 1)
    }

    override fun onEmojiSelected(key: String?) {
        val editable: Editable = ed_content.text
        // The "/DEL" key is not inserted as text. It sends a delete key-down event, so the editor
        // removes text as a keyboard delete would.
        if (key.equals("/DEL")) {
            ed_content.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        } else {
            // Any other key replaces the current selection, or is inserted at the cursor when
            // nothing is selected. For example, "ab" with the cursor at 1 becomes "a", then the
            // key, then "b".
            var start = ed_content.selectionStart

            val end = ed_content.selectionEnd
            if (start < 0) {
                start = 0
            }
            editable.replace(start, if (start < 0) 0 else end, key)
            // The cursor position after insertion is saved before the whole text is run through
            // EmotionUtils.replaceEmotions again, and is then restored with setSelection.
            val index = ed_content.selectionEnd
            EmotionUtils.replaceEmotions(EmojiManager.getContext(), editable, 0, editable.toString().length)
            ed_content.setSelection(index)
        }
    }

    override fun onKeyboardHeightChanged(height: Int) {
        // Keeps the newest message visible when the keyboard opens or closes.
        scrollToBottom()
    }

    private fun initEmotionKeyboard() {
        // Binds the emoji keyboard helper to the content area, the emoji button, the editor and
        // the emoji layout.
        emotionKeyboard = EmotionKeyboard.with(this)
        emotionKeyboard.bindToContent(ll_content)
        emotionKeyboard.bindToEmotionButton(fl_expression)
        emotionKeyboard.bindToEditText(ed_content)
        emotionKeyboard.setEmotionLayout(elEmotion)
    }

    private fun registerSensor() {
        // Registers for the default proximity sensor of the sensorManager, and skips
        // registration when it is null.
        sensorManager?.let {
            val sensor = it.getDefaultSensor(Sensor.TYPE_PROXIMITY)
            sensorManager?.registerListener(this, sensor, 3)
        }
    }

    private fun unregisterSensor() {
        sensorManager?.unregisterListener(this)
    }

    private fun sendFileMessage(normalFile: File, fileAbsolutePath: String, fileMessageType: Int) {
        val timestamp = System.currentTimeMillis()
        // The content holds the name, absolute path and byte length of normalFile, while filePath
        // stores fileAbsolutePath separately. For compressed images the two differ: the content
        // points at the compressed copy and filePath at the original.
        saveAndBroadcastMessage(
            ChatMessage(
                type = fileMessageType,
                content = JSON.toJSONString(SendFile(normalFile.name, normalFile.absolutePath, normalFile.length())),
                conversationSole = "0",
                senderSole = account.sole,
                senderUser = JSON.toJSONString(account.toUser()),
                filePath = fileAbsolutePath,
                createTimeMills = timestamp,
                updateTimeMills = timestamp,
                ownerSole = account.sole
            )
        )
    }

    private fun startPlayAnimation(iv: ImageView?, fromSelf: Boolean) {
        // Own clips use the right-facing animation and received clips the left-facing one; a null
        // view is ignored.
        if (iv != null) {
            val drawable = resources.getDrawable(if (fromSelf) R.drawable.play_anime_right else R.drawable.play_anime_left) as AnimationDrawable
            iv.setImageDrawable(drawable)
            drawable.start()
        }
    }

    private fun stopPlayAnimation(iv: ImageView?, fromSelf: Boolean) {
        // Stops the frame animation if one is running, then sets the static voice icon for the
        // sender's side.
        val drawable = iv?.drawable
        if (drawable is AnimationDrawable) {
            drawable.stop()
        }
        iv?.setImageResource(if (fromSelf) R.drawable.icon_voice_sendfrom else R.drawable.icon_voice_receive)
    }

    private fun stopPlayer() {
        // Stopping and then resetting returns the player to idle, so a new data source can be set.
        mediaPlayer.stop()
        mediaPlayer.reset()
    }

    private fun setSpeakerMode(modeEar: Boolean) {
        // modeEar true turns the speakerphone on in MODE_NORMAL. false turns it off and sets
        // communication mode, or call mode before Lollipop, with the voice-call stream at its
        // maximum volume.
        val audioManager = this@BroadCastGroupChatRoomActivity.audioManager
        audioManager?.let {
            if (modeEar) {
                it.isSpeakerphoneOn = true
                it.mode = AudioManager.MODE_NORMAL
                try {
                    it.setStreamVolume(
                        AudioManager.STREAM_SYSTEM,
                        it.getStreamVolume(AudioManager.STREAM_SYSTEM), 0
                    )
                } catch (e: SecurityException) {
                    // setStreamVolume can throw SecurityException. The exception is only logged,
                    // so the mode switch made before it still stands.
                    e.printStackTrace()
                }

            } else {
                it.isSpeakerphoneOn = false// 关闭扬声器
                // 把声音设定成Earpiece（听筒）出来，设定为正在通话中
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        it.mode = AudioManager.MODE_IN_COMMUNICATION
                        it.setStreamVolume(
                            AudioManager.STREAM_VOICE_CALL,
                            it.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0
                        )
                    } else {
                        it.mode = AudioManager.MODE_IN_CALL
                        it.setStreamVolume(
                            AudioManager.STREAM_VOICE_CALL,
                            it.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0
                        )
                    }
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }

            }
        }
    }

    private fun compressAndSendImage(file: File) {
        // Compressed copies go to Emergency/luban on external storage, and the folder is created
        // when it is missing.
        val lubanCachePath = "${Environment.getExternalStorageDirectory().path}/Emergency/luban"
        val lubanCacheDir = File(lubanCachePath)
        if (!lubanCacheDir.exists()) {
            lubanCacheDir.mkdirs()
        }
        Luban.with(this@BroadCastGroupChatRoomActivity)
                .load(file)
                .setTargetDir(lubanCacheDir.absolutePath)
                .setCompressListener(object: OnCompressListener {
                    override fun onError(e: Throwable?) {
                        // Compression errors are only logged, so no message is sent for that
                        // image.
                        e?.printStackTrace()
                    }

                    override fun onSuccess(compressedFile: File?) {
                        // A null result sends nothing.
                        if (compressedFile != null) {
                            sendFileMessage(compressedFile, file.absolutePath, AppConstants.selectCodeThree)
                        }
                    }

                    override fun onStart() {
                    }
                }).launch()
    }

    private fun sendUdpBroadcast(broadCastMessage: String, onSuccess: () -> Unit, onError: () -> Unit) {
        // Sends the JSON text on the IO dispatcher through CommunicationService's group socket. onSuccess or onError is then posted back to the main dispatcher, because
        // callers touch views in them. Only an IOException leads to onError.
        scope.launch(Dispatchers.IO) {
            try {
                MessageSender.sendUdpMessage(CommunicationService.groupSocket, broadCastMessage)
                scope.launch(Dispatchers.Main) {
                    onSuccess()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                scope.launch(Dispatchers.Main) {
                    onError()
                }
            }
        }
    }

    private fun saveAndBroadcastMessage(chatMessage: ChatMessage, onSuccess: () -> Unit = {}, onError: () -> Unit = {}) {
        // Central send path for every message type. The order is store, show, then broadcast: the
        // message is saved and appended before the network send finishes, so it stays visible and
        // stored even if the send fails. The UDP payload is a Broadcast whose commandContent is
        // the message's own JSON, nested as a string inside the outer JSON.
        chatMessageBox.put(chatMessage)
        adapter.addData(chatMessage)
        broadcastMessage(chatMessage, onSuccess, onError)
        // This local broadcast carries no id, so other listeners can refresh while this activity's
        // receiver ignores it instead of adding the message twice.
        sendBroadcast(Intent(AppConstants.broadcastGroupNewMessage))
        scrollToBottom()
    }

    private fun broadcastMessage(chatMessage: ChatMessage, onSuccess: () -> Unit = {}, onError: () -> Unit = {}) {
        sendUdpBroadcast(JSON.toJSONString(Broadcast(
            ownersSole = account.sole,
            type = AppConstants.mediaCodeFive,
            data = JSON.toJSONString(chatMessage)
        )), onSuccess, onError)
    }

    private fun playVoiceMessage(voiceMessage: ChatMessage) {
        with(mediaPlayer) {
            setOnCompletionListener(this@BroadCastGroupChatRoomActivity)
            // Own clips play from SendFile.path and received clips from filePath. prepare() runs
            // synchronously before start(), and the player must already be idle, which callers
            // ensure with a reset.
            if (voiceMessage.senderSole == account.sole) {
                val sendFile = JSON.parseObject(voiceMessage.content, SendFile::class.java)
                setDataSource(sendFile.path)
            } else {
                setDataSource(voiceMessage.filePath)
            }
            prepare()
            start()
        }
    }

    private fun sendVoiceMessage(voiceFile: File, duration: Long, type: Int = AppConstants.selectCodeFour) {
        val timestamp = System.currentTimeMillis()
        val voiceMessage =
            ChatMessage(
                type = type,
                content = JSON.toJSONString(SendFile(voiceFile.name, voiceFile.absolutePath, duration)),
                conversationSole = "0",
                senderSole = account.sole,
                senderUser = JSON.toJSONString(account.toUser()),
                createTimeMills = timestamp,
                updateTimeMills = timestamp,
                ownerSole = account.sole
            )
        // A live talk's recording (type 8) only goes to the LAN: this phone keeps and shows nothing of it.
        if (type == AppConstants.selectCodeEight) broadcastMessage(voiceMessage) else saveAndBroadcastMessage(voiceMessage)
    }

    private fun checkStoragePermission(onSuccess: () -> Unit) {
        // Requests both storage permissions and runs onSuccess only from the onGranted block below.
        // The other blocks show the permission dialogs.
        request(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE) {
            // This block shows storageDialog, built once, whose positive action calls
            // request.retryRequestPermissions().
            onShowRationale { request ->
                if (storageDialog == null) {
                    storageDialog = DialogUtils.createDialog(
                        this@BroadCastGroupChatRoomActivity,
                        ResourceUtils.getString(R.string.storage_permission_rationale),
                        positiveText = ResourceUtils.getString(R.string.authorize),
                        negativeText = ResourceUtils.getString(R.string.cancel)
                    ) { request.retryRequestPermissions() }
                }
                storageDialog?.show()
            }
            onGranted {
                "onGranted".logd("checkPermissionForBluetoothScan")
                onSuccess()
            }
            // This block and the list-taking block below both show recordDialog, whose positive
            // action calls openAppSettings on this activity.
            onNeverAskAgain {
                if (recordDialog == null) {
                    recordDialog = DialogUtils.createDialog(
                        this@BroadCastGroupChatRoomActivity,
                        ResourceUtils.getString(R.string.permission_denied_forever),
                        positiveText = ResourceUtils.getString(R.string.go_to_settings),
                        negativeText = ResourceUtils.getString(R.string.give_up)
                    ) { this@BroadCastGroupChatRoomActivity.openAppSettings() }
                }
                recordDialog?.show()
            }
            onDenied { deniedList: List<String> ->
                "onDenied".logd("checkPermissionForBluetoothScan")
                // The dialog is shown only when the denied list is non-empty.
                if (deniedList.isNotEmpty()) {
                    if (recordDialog == null) {
                        recordDialog = DialogUtils.createDialog(
                            this@BroadCastGroupChatRoomActivity,
                            ResourceUtils.getString(R.string.permission_denied_forever),
                            positiveText = ResourceUtils.getString(R.string.go_to_settings),
                            negativeText = ResourceUtils.getString(R.string.give_up)
                        ) { this@BroadCastGroupChatRoomActivity.openAppSettings() }
                    }
                    recordDialog?.show()
                }
            }
        }
    }

    private fun shareLocation() {
        // Takes LocationHelper.getCoordinate(). When it is null, nothing is sent and a toast
        // shows location_information_not_available.
        val location = LocationHelper.getCoordinate()

        if (location != null) {
            // The content is ChatLocation JSON with lat and lng, which
            // onChatContentListAdapterLocationItemClick reads back.
            val locationMessage = ChatLocation(location.lat, location.lng)
            val timestamp = System.currentTimeMillis()
            saveAndBroadcastMessage(
                ChatMessage(
                    type = AppConstants.selectCodeTwoAlt,
                    content = JSON.toJSONString(locationMessage),
                    conversationSole = "0",
                    senderSole = account.sole,
                    senderUser = JSON.toJSONString(account.toUser()),
                    createTimeMills = timestamp,
                    updateTimeMills = timestamp,
                    ownerSole = account.sole
                )
            )
        } else {
            toast(R.string.location_information_not_available)
        }
    }

    private fun isRealTimeMode(): Boolean =
        getSpValue(AppConstants.prefBroadcastGroupRealTimeAnswer, true)

    /**
     * Ends a live talk (real-time mode). This phone stores and shows nothing; a talk kept under the
     * clips' rules goes to the LAN as type 8, which only listeners in voice-message mode fetch and keep.
     */
    private fun stopLiveTalk() {
        val duration = (recordEndTime - recordStartTime) / 1000
        val talk = File("${Environment.getExternalStorageDirectory().path}/Emergency/voice/$recordStartTime")
        if (CommunicationService.stopTalk(talk.takeIf { micMode && duration >= 1 })) {
            sendVoiceMessage(talk, duration, AppConstants.selectCodeEight)
        }
        liveTalking = false
    }

    private fun initRecorder() {
        idealRecorder = IdealRecorder.getInstance()
        // Records from the microphone at 44100 Hz, mono, as 16-bit PCM.
        recordConfig = IdealRecorder.RecordConfig(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    }

    private fun createLoadingDialog() {
        // Despite its name, this method is the record-permission gate. With RECORD_AUDIO denied,
        // it only runs the request flow, whose granted block is empty, so recording starts on the
        // next press. With the permission held, it starts recording at once.
        if (ContextCompat.checkSelfPermission(this@BroadCastGroupChatRoomActivity, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            request(android.Manifest.permission.RECORD_AUDIO) {
                // This block uses permissionDialog, built once, whose positive action retries the
                // permission request.
                onShowRationale { request ->
                    if (permissionDialog == null) {
                        permissionDialog = DialogUtils.createDialog(
                            this@BroadCastGroupChatRoomActivity,
                            ResourceUtils.getString(R.string.record_permission_rationale),
                            positiveText = ResourceUtils.getString(R.string.authorize),
                            negativeText = ResourceUtils.getString(R.string.cancel)
                        ) { request.retryRequestPermissions() }
                    }
                    permissionDialog?.show()
                }
                onGranted { }
                onNeverAskAgain {
                    if (recordDialog == null) {
                        recordDialog = DialogUtils.createDialog(
                            this@BroadCastGroupChatRoomActivity,
                            ResourceUtils.getString(R.string.permission_denied_forever),
                            positiveText = ResourceUtils.getString(R.string.go_to_settings),
                            negativeText = ResourceUtils.getString(R.string.give_up)
                        ) { this@BroadCastGroupChatRoomActivity.openAppSettings() }
                    }
                    recordDialog?.show()
                }
                onDenied { deniedList: List<String> ->
                    "onDenied".logd("checkPermissionForBluetoothScan")
                    if (deniedList.isNotEmpty()) {
                        if (recordDialog == null) {
                            recordDialog = DialogUtils.createDialog(
                                this@BroadCastGroupChatRoomActivity,
                                ResourceUtils.getString(R.string.permission_denied_forever),
                                positiveText = ResourceUtils.getString(R.string.go_to_settings),
                                negativeText = ResourceUtils.getString(R.string.give_up)
                            ) { this@BroadCastGroupChatRoomActivity.openAppSettings() }
                        }
                        recordDialog?.show()
                    }
                }
            }
        } else {
            // With the permission already held, recording starts within this same touch.
            startRecording()
        }
    }

}
