/*
 * Runs one group chat screen: it loads the conversation and its stored messages from ObjectBox for
 * the current account, lists them, and lets the user send text, emoji, voice, location, image and
 * file messages. Each send is saved locally, added to the list, written as the conversation's last
 * message, announced by broadcast, then handed per member to SendMessageCoroutine on the IO
 * dispatcher. Open TCP sockets to members are kept in memberSocketMap, keyed by member sole.
 * Broadcasts about new messages, conversation changes and user changes refresh the same state.
 * initViews must run before initData, because initViews reads chatSole and the conversation.
 * Recording is driven by a press-and-drag gesture under a 60 second countdown, and playback
 * switches between speaker and earpiece from the proximity sensor.
 */
package com.pribetix.emergency.activity.chat

import android.Manifest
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
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Network
import android.net.wifi.WifiManager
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.gyf.immersionbar.ImmersionBar
import com.ralrafen.internal.utils.PathUtils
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
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.Conversation_
import com.pribetix.emergency.data.Coordinate
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.User_
import com.pribetix.emergency.model.ChatLocation
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.FileOpener
import com.pribetix.emergency.utils.KeyboardStateUtils
import com.pribetix.emergency.utils.PickerImageEngine
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.LocationHelper
import com.pribetix.emergency.utils.dialog.DialogUtils
import com.pribetix.emergency.utils.extension.hideSoftInput
import com.pribetix.emergency.utils.extension.registerReceiverCompat
import com.pribetix.emergency.utils.extension.setBackgroundColorWithPadding
import com.pribetix.emergency.utils.extension.setBackgroundResourceWithPadding
import com.pribetix.emergency.utils.extension.showSoftInput
import com.pribetix.emergency.widget.emoji.EmotionKeyboard
import com.pribetix.emergency.widget.emoji.EmojiManager
import com.pribetix.emergency.widget.emoji.EmotionSelectedListener
import com.pribetix.emergency.widget.emoji.EmotionUtils
import com.pribetix.emergency.widget.fileselector.FileSelector
import com.pribetix.emergency.widget.fileselector.adapter.bean.EssFile

import io.objectbox.Box

import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

import kotlinx.android.synthetic.main.activity_group_chat_room.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import luyao.util.ktx.ext.audioManager
import luyao.util.ktx.ext.dp2px
import luyao.util.ktx.ext.logd
import luyao.util.ktx.ext.openAppSettings
import luyao.util.ktx.ext.permission.request
import luyao.util.ktx.ext.sensorManager
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.toast
import luyao.util.ktx.ext.wifiManager

import tech.oom.idealrecorder.IdealRecorder
import tech.oom.idealrecorder.StatusListener

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * The activity implements its own click, text, focus, touch, sensor, media-completion, emoji and
 * keyboard listener interfaces. Views and services are therefore registered with this activity
 * itself, and a single callback such as onClick tells the sources apart by comparing the view.
 */
class GroupChatRoomActivity : NoToolbarActivity(), View.OnClickListener, TextWatcher, View.OnFocusChangeListener,
	ChatContentListAdapter.ChatContentListAdapterListener, MediaPlayer.OnCompletionListener, SensorEventListener,
	View.OnTouchListener, EmotionSelectedListener, KeyboardStateUtils.OnKeyboardHeightChangedListener {

	/**
	 * This is the conversation row for chatSole owned by the current account, queried again
	 * whenever a broadcast concerns this chat. When no row matches it stays null, and
	 * read-marking, the title, the bottom bar and last-message updates are all skipped, while the
	 * settings menu item stays hidden.
	 */
	private var currentConversation: Conversation? = null

	/**
	 * The three dialogs are each built on first need and then reused. permissionDeniedDialog is
	 * shared by the record-audio and storage permission flows, so whichever flow builds it first
	 * supplies the instance that both of them show.
	 */
	private var recordRationaleDialog: Dialog? = null
	private var storageRationaleDialog: Dialog? = null
	private var permissionDeniedDialog: Dialog? = null

	/**
	 * 录音使用
	 */
	//开始时间
	private var recordStartMillis: Long = 0

	//结束时间
	private var recordEndMillis: Long = 0

	/**
	 * Guards startVoiceRecording and stopVoiceRecording so each runs once per recording. The start
	 * and end times above are set in those two methods, and their difference gives the length of
	 * the voice message.
	 */
	private var isRecording = false
	/**
	 * Both lateinit fields are assigned in initRecorder from initData. Starting a recording before
	 * initData has run would throw UninitializedPropertyAccessException.
	 */
	private lateinit var idealRecorder: IdealRecorder
	private lateinit var recordConfig: IdealRecorder.RecordConfig  //录音参数

	/**
	 * Becomes true once the countdown has fewer than 10 seconds left, and is cleared in
	 * stopVoiceRecording. While it is true the send and cancel states keep the digit countdown in
	 * place of the microphone or return icon.
	 */
	private var isVoiceTiming = false //是否录音倒计时
	/**
	 * Holds the y position of the ACTION_DOWN on tv_say. Each ACTION_MOVE measures how far the
	 * finger has risen above it.
	 */
	private var touchStartY = 0f

	/**
	 * 语音播放使用
	 */
	private var currentVoiceView: ImageView? = null
	/**
	 * Together with currentVoiceView above, this is the voice message whose bubble last started
	 * playing. Its senderSole decides whether the right-facing or the left-facing icon is used
	 * when the animation is stopped or restarted.
	 */
	private var currentVoiceMessage: ChatMessage? = null
	/**
	 * True when the proximity sensor reports a distance above 0. It selects the speaker, while
	 * false selects the earpiece.
	 */
	private var isSensorFar = false

	/**
	 * 表情键盘
	 */
	private lateinit var emotionKeyboard: EmotionKeyboard

	/**
	 * The file message last tapped in the list. When DownFileActivity returns, its filePath is
	 * filled in from the result.
	 */
	private var pendingFileMessage: ChatMessage? = null


	/**
	 * The conversation sole taken from the launching intent. Every message and conversation query,
	 * and every outgoing broadcast, is filtered by it.
	 */
	private lateinit var chatSole: String//聊天唯一标识

	private lateinit var chatAdapter: ChatContentListAdapter
	/**
	 * This is the same list instance that is given to chatAdapter, so reloads clear and refill it
	 * in place rather than assigning a new list.
	 */
	private val messageList: MutableList<ChatMessage> = ArrayList()

	private val conversationBox: Box<Conversation> by lazy {
		ObjectBox.boxStore.boxFor(Conversation::class.java)
	}

	internal val broadcastBox: Box<Broadcast> by lazy {
		ObjectBox.boxStore.boxFor(Broadcast::class.java)
	}
	/**
	 * The group members parsed from the conversation's members JSON. It decides who gets sockets,
	 * who receives each sent message, and the text of the toolbar title.
	 */
	private var memberList: MutableList<User> = ArrayList()
	/**
	 * A ConcurrentHashMap, because IO coroutines insert into it with putIfAbsent while the main
	 * thread reads it.
	 */
	internal val memberSocketMap: MutableMap<String, Socket> = ConcurrentHashMap()

	/**
	 * One player is reused for every voice message. It must be reset to idle before a new data
	 * source is set, which stopVoicePlayback and onCompletion both do.
	 */
	private val mediaPlayer: MediaPlayer by lazy {
		MediaPlayer()
	}

	internal val userBox: Box<User> by lazy {
		ObjectBox.boxStore.boxFor(User::class.java)
	}

	/**
	 * Loads the Account whose id is stored in preferences under prefAccountId, with -1 as the
	 * default. It is read on first use and kept for the life of the activity.
	 */
	internal val account by lazy {
		ObjectBox.boxStore.boxFor(Account::class.java).get(
			getSpValue(AppConstants.prefAccountId, -1L)
		)
	}

	/**
	 * Every socket and send coroutine is launched here, and the whole scope is cancelled in
	 * onDestroy.
	 */
	private val scope: JobCoroutineScope by lazy {
		JobCoroutineScope()
	}

	private val chatMessageBox: Box<ChatMessage> by lazy {
		ObjectBox.boxStore.boxFor(ChatMessage::class.java)
	}

	/**
	 * The upward drag, 44 dp converted to pixels, past which releasing tv_say discards the
	 * recording instead of sending it.
	 */
	private val cancelDistance: Int by lazy {
		dp2px(44f)
	}

	/**
	 * Set to true on each press and updated on every move. onFileSaveSuccess reads it to decide
	 * whether the saved file is sent or deleted.
	 */
	private var shouldSendVoice = true

	/**
	 * Stays true after the first bindListeners call, so later calls return early.
	 */
	private var listenersBound = false

	/**
	 * Counts down 60 seconds in 1 second ticks, and when it finishes it ends the recording as if
	 * the finger had been lifted.
	 */
	private val voiceCountDownTimer = object : CountDownTimer(60000, 1000) {
		override fun onFinish() {
			stopVoiceRecording()
		}

		override fun onTick(l1: Long) {
			// Only the last ten seconds change the UI. For example, a tick with 8600 ms left shows
			// "8" in place of the microphone icon.
			if (l1 < 10000) {
				isVoiceTiming = true

				tv_down_time.text = (l1 / 1000).toString()
				iv_return.visibility = View.GONE
				tv_down_time.visibility = View.VISIBLE
				iv_microphone.visibility = View.GONE
				// Keeps the hint text in line with the current drag. It reads "release to stop"
				// while sending and shows the red cancel style once the drag has passed
				// cancelDistance.
				if (shouldSendVoice) {
					tv_microphone_hint.text = getString(R.string.release_stop)
					tv_microphone_hint.setBackgroundColorWithPadding(0)
				} else {
					tv_microphone_hint.text = getString(R.string.release_cancel)
					tv_microphone_hint.setBackgroundResourceWithPadding(R.drawable.shape_square_circle_btn_solid_common_red)
				}
			}
		}
	}

	/**
	 * Handles three actions. A new message in this chat is appended to the list; a change to this
	 * conversation reloads members, title, menu, sockets, messages and the bottom bar; a user
	 * change tries to open a socket to that user.
	 */
	private val broadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			intent?.apply {
				val action = this.action
				if (action == AppConstants.broadcastPersonalNewMessageCopy) {//新消息
					val conversationSole = this.getStringExtra(AppConstants.keyConversationSole)
					if (chatSole == conversationSole) {
						// The conversation is queried again rather than reusing the cached object,
						// so fields changed elsewhere are picked up before unread is zeroed.
						currentConversation =
							conversationBox.query().equal(Conversation_.ownerSole, account.sole)
								.equal(Conversation_.sole, conversationSole).build().findFirst()
						currentConversation?.apply {
							unRead = 0
							updateTimeMills = System.currentTimeMillis()
							conversationBox.put(this)
							// broadcastConversationUpdate sends the very action that the
							// conversation-change branch below handles.
							broadcastConversationUpdate()
						}
						// An id of -1 means the extra was missing, and nothing is appended. If an
						// id has no stored row, chatMessageBox.get returns null and nothing is
						// appended either.
						val id = this.getLongExtra(AppConstants.keyId, -1)
						if (id != -1L) {
							chatMessageBox.get(id)?.apply {
								chatAdapter.addData(this)
								scrollToBottom()
							}
						}
					}
				} else if (action == AppConstants.broadcastPersonalConversationChangeCopy) {//会话更新
					val conversationSole = this.getStringExtra(AppConstants.keyConversationSole)
					if (conversationSole == chatSole) {
						currentConversation =
							conversationBox.query().equal(Conversation_.ownerSole, account.sole)
								.equal(Conversation_.sole, conversationSole).build().findFirst()
						// Members are reloaded first, so that the title, the member count and the
						// socket connections below all use the new list.
						loadMembers()
						updateToolbarTitle()
						invalidateOptionsMenu()
						// connectAllMembers only connects members that hold no socket yet.
						connectAllMembers()
						loadChatMessages()
						updateBottomBarVisibility()
					}
				} else if (action == AppConstants.broadcastUserChange) {//用户连接发生了改变
					// The user id comes from the extra; connectMemberSocket only acts if that user
					// is in memberList and has no socket yet.
					val userId = this.getLongExtra(AppConstants.keyId, -1)
					val user = userBox.get(userId)
					connectMemberSocket(user)
				}
			}
		}
	}

	/**
	 * IdealRecorder callbacks for the current recording. This listener is attached in
	 * startVoiceRecording, before start is called.
	 */
	private
	//录音监听器
	val recorderListener = object : StatusListener() {
		override fun onVoiceVolume(i1: Int) {
			super.onVoiceVolume(i1)
			// Maps the reported volume to one of five microphone frames. For example, 58 falls in
			// 56..60 and shows yy03, while anything above 70 or below 0 shows the selected-voice
			// icon.
			when (i1) {
				in 0..50 -> {
					findViewById<ImageView>(R.id.iv_microphone).setImageResource(R.mipmap.yy01)
				}
				in 51..55 -> {
					findViewById<ImageView>(R.id.iv_microphone).setImageResource(R.mipmap.yy02)
				}
				in 56..60 -> {
					findViewById<ImageView>(R.id.iv_microphone).setImageResource(R.mipmap.yy03)
				}
				in 61..65 -> {
					findViewById<ImageView>(R.id.iv_microphone).setImageResource(R.mipmap.yy04)
				}
				in 66..70 -> {
					findViewById<ImageView>(R.id.iv_microphone).setImageResource(R.mipmap.yy05)
				}
				else -> findViewById<ImageView>(R.id.iv_microphone).setImageResource(R.mipmap.skin_tab_new_voice_selected)
			}
		}

		// Runs when the recorder has written its file. The file is sent only if the user did not
		// drag to cancel and the recording lasted at least one whole second.
		override fun onFileSaveSuccess(s1: String?) {
			super.onFileSaveSuccess(s1)
			s1?.apply {
				val file = File(this)
				if (file.exists()) {
					if (shouldSendVoice) {
						// The division is whole seconds, rounded down. For example, 1800 ms gives
						// 1 and the file is sent, while 900 ms gives 0 and only a too-short toast
						// appears.
						val recordSeconds = (recordEndMillis - recordStartMillis) / 1000
						if (recordSeconds >= 1) {
							sendVoiceMessage(file, recordSeconds)
						} else {
							this@GroupChatRoomActivity.toast(R.string.voice_message_is_too_short)
						}
					} else {
						// A recording cancelled by dragging up is removed from storage.
						file.delete()
					}
				}
			}
		}
	}

	/**
	 * The send button replaces the more-actions button only while the input both has focus and
	 * holds text. Otherwise the action button is shown.
	 */
	private fun updateSendButtonVisibility() {
		if (ed_content.hasFocus() && ed_content.text.isNotEmpty()) {
			tv_send.visibility = View.VISIBLE
			fl_action.visibility = View.GONE
		} else {
			tv_send.visibility = View.GONE
			fl_action.visibility = View.VISIBLE
		}
	}

	/**
	 * Zeroes the unread count, saves it, and tells other screens about the change. It does nothing
	 * when no conversation row was found.
	 */
	private fun markConversationRead() {
		currentConversation?.apply {
			unRead = 0
			conversationBox.put(this)
			broadcastConversationUpdate()
		}
	}

	/**
	 * 关闭套接字
	 */
	private fun closeMemberSockets() {
		// Each close runs on the IO dispatcher so the UI thread never blocks on a socket. Close
		// failures are only printed.
		memberSocketMap.values.forEach { socket ->
			scope.launch(Dispatchers.IO) {
				try {
					socket.close()
				} catch (e: IOException) {
					e.printStackTrace()
				}
			}
		}
	}

	/**
	 * Hides the more-actions panel together with the shade that covers the list while the panel is
	 * open.
	 */
	private fun hideFunctionPanel() {
		ll_function.visibility = View.GONE
		shade.visibility = View.GONE
	}

	/**
	 * Replaces the shown messages with every stored message for this chat sole and this owner,
	 * then scrolls to the last one.
	 */
	private fun loadChatMessages() {
		val messageList = chatMessageBox.query()
			.equal(ChatMessage_.conversationSole, chatSole)
			.equal(ChatMessage_.ownerSole, account.sole)
			.build()
			.find()
		// The local messageList shadows the field. The this-qualified field is the list the
		// adapter holds, so it is refilled in place before the adapter is notified.
		this.messageList.clear()
		this.messageList.addAll(messageList)
		chatAdapter.notifyDataSetChanged()
		scrollToBottom()
	}

	/**
	 * Binds the emoji keyboard to the content layout, the expression button, the input field and
	 * the emoji panel. It runs after the views exist, from initData.
	 */
	private fun initEmotionKeyboard() {
		emotionKeyboard = EmotionKeyboard.with(this)
		this.emotionKeyboard.apply {
			bindToContent(findViewById<LinearLayout?>(R.id.ll_content))
			bindToEmotionButton(
				arrayOf<View>(
					findViewById<FrameLayout>(R.id.fl_expression)
				)
			)
			bindToEditText(ed_content)
			setEmotionLayout(elEmotion)
		}
	}

	/**
	 * 加载成员
	 */
	private fun loadMembers() {
		// Replaces memberList with the conversation's members JSON parsed as User objects. With no
		// conversation the old list is left as it is.
		currentConversation?.run {
			memberList.clear()
			memberList.addAll(JSON.parseArray(members, User::class.java))
		}
	}

	private fun connectAllMembers() {
		memberList.forEach { member ->
			if (memberSocketMap[member.sole] != null) return@forEach
			// Each missing member gets its own IO coroutine, so one slow or unreachable address
			// does not hold up the others.
			scope.launch(Dispatchers.IO) {
				try {
					val socket = Socket()
					// The connect waits up to 5000 ms. A timeout, an unknown host or a refused
					// connection all arrive as IOException and leave that member without a socket,
					// so a later call tries again.
					socket.connect(
						InetSocketAddress(
							InetAddress.getByName(member.ip),
							ServiceConfig.getPort()
						),
						5000
					)
					// A connect started while another was under way keeps the first socket.
					if (memberSocketMap.putIfAbsent(member.sole, socket) != null) socket.close()
				} catch (e: IOException) {
					e.printStackTrace()
				}
			}
		}

	}


	/**
	 * Registers this activity for proximity events at normal rate; onResume calls it and onPause
	 * reverses it.
	 */
	private fun registerProximitySensor() {
		sensorManager?.run {
			val sensor = getDefaultSensor(Sensor.TYPE_PROXIMITY)
			this@GroupChatRoomActivity.sensorManager?.registerListener(
				this@GroupChatRoomActivity,
				sensor, SensorManager.SENSOR_DELAY_NORMAL
			)
		}

	}

	/**
	 * Gets the shared IdealRecorder and builds a config that records from the device microphone at
	 * 44100, passing the other two numbers straight to the library's record config.
	 */
	private fun initRecorder() {
		idealRecorder = IdealRecorder.getInstance()
		recordConfig =
			IdealRecorder.RecordConfig(
				MediaRecorder.AudioSource.MIC,
				44100,
				16,
				2
			)

	}

	/**
	 * With no group name, the title joins member user names with "、" and adds a fixed suffix, so
	 * members Ann and Bo give "Ann、Bo" followed by that suffix. The subtitle then shows the member
	 * count.
	 */
	private fun updateToolbarTitle() {
		currentConversation?.run {
			if (this.name.isEmpty()) {
				StringBuilder()?.apply {
					memberList.forEach {
						if (this.isNotEmpty()) {
							this.append("、")
						}
						this.append(it.userName)
					}
					toolbar_title.text = this.toString() + "的群聊"
				}
			} else {
				toolbar_title.text = this.name
			}
			toolbar_sub.visibility
			toolbar_sub.text = getString(R.string.text_member_count, memberList.size)
		}

	}

	/**
	 * The toolbar's own title is blanked before it becomes the action bar, so only toolbar_title
	 * shows the name.
	 */
	private fun initToolbar() {
		toolbar.title = ""
		updateToolbarTitle()
		setSupportActionBar(toolbar)
		setupToolbarNavigation()
	}

	/**
	 * The input bar is shown only while the conversation status equals loginCodeZero.
	 * onPrepareOptionsMenu applies the same test to the settings item.
	 */
	private fun updateBottomBarVisibility() {
		currentConversation?.run {
			ll_bottom.visibility =
				if (this.status == AppConstants.loginCodeZero) View.VISIBLE else View.GONE
		}
	}

	/**
	 * Announces that this chat's conversation row changed, carrying chatSole. Every read-mark and
	 * every sent message goes through here.
	 */
	private fun broadcastConversationUpdate() {
		val intent = Intent(AppConstants.broadcastPersonalConversationChangeCopy)
		intent.putExtra(
			AppConstants.keyConversationSole,
			chatSole
		)
		sendBroadcast(intent)
	}

	/**
	 * Opens the picker for one image or video, with no capture and no counting, and the result
	 * comes back to onActivityResult under requestCode10006.
	 */
	private fun openMediaPicker() {
		val selectionCreator = com.ralrafen.Matisse.from(this)
			.choose(
				com.ralrafen.MimeType.of(
					com.ralrafen.MimeType.JPEG,
					com.ralrafen.MimeType.JPG, com.ralrafen.MimeType.PNG, com.ralrafen.MimeType.GIF, com.ralrafen.MimeType.BMP,
					com.ralrafen.MimeType.WEBP, com.ralrafen.MimeType.MPEG, com.ralrafen.MimeType.MP4, com.ralrafen.MimeType.QUICKTIME,
					com.ralrafen.MimeType.THREEGPP, com.ralrafen.MimeType.THREEGPP2, com.ralrafen.MimeType.MKV, com.ralrafen.MimeType.WEBM,
					com.ralrafen.MimeType.TS, com.ralrafen.MimeType.AVI
				)
			)
		selectionCreator.theme(R.style.Matisse_Dracula)
		selectionCreator.countable(false)
		selectionCreator.capture(false)
		selectionCreator.maxSelectable(1)
		selectionCreator.gridExpectedSize(0)
		selectionCreator.restrictOrientation(-1)
		selectionCreator.imageEngine(PickerImageEngine())
		selectionCreator.forResult(AppConstants.requestCode10006)
	}

	/**
	 * Scrolls to the last adapter position, so with 5 items the list moves to position 4.
	 */
	private fun scrollToBottom() {
		recyclerView.scrollToPosition(chatAdapter.itemCount - 1)
	}

	/**
	 * Sends the current coordinate as ChatLocation JSON. When LocationHelper has no coordinate,
	 * only a toast appears and nothing is sent.
	 */
	private fun sendLocationMessage() {
		val coordinate: Coordinate? = LocationHelper.getCoordinate()
		if (coordinate != null) {
			val chatLocation =
				ChatLocation(
					coordinate.lat,
					coordinate.lng
				)
			val currentTime = System.currentTimeMillis()
			val type: Int = AppConstants.selectCodeTwoAlt
			val content = JSON.toJSONString(chatLocation)
			val senderSole: String = account.sole
			val senderAccount = JSON.toJSONString(account.toUser())
			val ownerSole: String = account.sole
			// 发送聊天信息，包括文字emoji、图片、语音、视频、位置、文件等信息
			sendMessage(
				ChatMessage(
					type = type,
					content = content,
					conversationSole = chatSole,
					senderSole = senderSole,
					senderUser = senderAccount,
					createTimeMills = currentTime,
					updateTimeMills = currentTime,
					ownerSole = ownerSole
				)
			)
		} else {
			toast(R.string.cannot_get_coordinate_info)
		}
	}

	/**
	 * The back arrow hides the keyboard first and then goes through onBackPressed, so member
	 * sockets are closed on this path too.
	 */
	private fun setupToolbarNavigation() {
		toolbar.setNavigationIcon(R.mipmap.navi_back_white)
		toolbar.setNavigationOnClickListener {
			hideSoftInput(this)
			onBackPressed()
		}
	}

	/**
	 * The cancel state keeps the countdown digits during the last ten seconds and otherwise shows
	 * the return icon. In both cases the hint turns red with the release-to-cancel text.
	 */
	private fun showVoiceCancelState() {
		if (isVoiceTiming) {
			iv_return.visibility = View.GONE
			tv_down_time.visibility = View.VISIBLE
			iv_microphone.visibility = View.GONE
		} else {
			iv_return.visibility = View.VISIBLE
			tv_down_time.visibility = View.GONE
			iv_microphone.visibility = View.GONE
		}
		tv_microphone_hint.text = getString(R.string.release_cancel)
		tv_microphone_hint.setBackgroundResourceWithPadding(R.drawable.shape_square_circle_btn_solid_common_red)
	}

	/**
	 * The send state shows the countdown with "release to stop" during the last ten seconds, and
	 * otherwise the microphone with "press to speak" on a plain background.
	 */
	private fun showVoiceSendState() {
		if (isVoiceTiming) {
			iv_return.visibility = View.GONE
			tv_down_time.visibility = View.VISIBLE
			iv_microphone.visibility = View.GONE
			tv_microphone_hint.text = getString(R.string.release_stop)
		} else {
			iv_microphone.visibility = View.VISIBLE
			iv_return.visibility = View.GONE
			tv_down_time.visibility = View.GONE
			tv_microphone_hint.text = getString(R.string.press_speak)
		}
		tv_microphone_hint.setBackgroundColorWithPadding(0)
	}

	/**
	 * Starts at most one recording, writing into a voice folder on external storage. It then shows
	 * the recorder overlay and restarts the 60 second countdown.
	 */
	private fun startVoiceRecording() {
		if (!isRecording) {
			isRecording = true
			val directory =
				File(Environment.getExternalStorageDirectory().path + "/Emergency/voice")
			if (!directory.exists()) {
				directory.mkdirs()
			}
			// The file is named only by the current time in milliseconds, with no extension, so
			// each recording gets a new name.
			val path =
				directory.absolutePath + "/" + System.currentTimeMillis()

			idealRecorder.setRecordFilePath(path)
			idealRecorder.setRecordConfig(recordConfig)
			// The recorder's own time limit is set to the largest value, which leaves the
			// countdown as the only thing that ends a recording.
			idealRecorder.setMaxRecordTime(Int.MAX_VALUE.toLong()) //设置录音时长
			idealRecorder.setVolumeInterval(200) // 设置录音声波的回调间隔
			idealRecorder.setStatusListener(recorderListener)  //设置监听器
			idealRecorder.start()
			recordStartMillis = System.currentTimeMillis()
			fl_recorder.visibility = View.VISIBLE
			showVoiceSendState()
			voiceCountDownTimer.start()
		}

	}

	private fun unregisterProximitySensor() {
		sensorManager?.unregisterListener(this)
	}

	/**
	 * Hides the overlay, restores the microphone hint, and stops the recorder and the countdown.
	 * It does nothing when no recording is running.
	 */
	private fun stopVoiceRecording() {
		if (isRecording) {
			isRecording = false
			fl_recorder.visibility = View.GONE
			iv_microphone.visibility = View.VISIBLE
			iv_return.visibility = View.GONE
			tv_down_time.visibility = View.GONE
			tv_microphone_hint.text = getString(R.string.press_speak)

			// The end time is taken before the recorder is stopped, and the length check in
			// onFileSaveSuccess uses it.
			recordEndMillis = System.currentTimeMillis()
			idealRecorder.stop()
			voiceCountDownTimer.cancel()
			isVoiceTiming = false
			tv_say.isFocusable = false
		}
	}

	/**
	 * After stop, reset returns the player to idle so that the next playVoiceMessage can set a new
	 * data source.
	 */
	private fun stopVoicePlayback() {
		mediaPlayer.stop()
		mediaPlayer.reset()
	}

	/**
	 * Handles three results, and only when data is present and the result is OK. A media pick
	 * sends its first item, a file-selector pick sends every chosen file, and a finished download
	 * stores the local path on pendingFileMessage.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (data != null) {
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == AppConstants.requestCode10006) {
					val uris = com.ralrafen.Matisse.obtainResult(data)
					uris?.apply {
						// Only the first uri is used; the picker allows a single selection.
						val uri = uris[0]
						uri?.apply {
							val path =
								PathUtils.getPath(
									this@GroupChatRoomActivity,
									uri
								)
							val file = File(path)
							handleSelectedFile(file)
						}
					}
				} else if (requestCode == AppConstants.requestCode10009) {
					// Throws if the selector returns without the selection extra. Each chosen file
					// then goes through the same type and size rules as a media pick.
					val selection: ArrayList<EssFile> =
						data.getParcelableArrayListExtra("extra_result_selection")!!
					selection.forEach {
						handleSelectedFile(File(it.absolutePath))
					}
				} else if (requestCode == AppConstants.requestCode10010) {
					val filePath =
						data.getStringExtra(AppConstants.keyFilePath)
					// Only the in-memory message saved at the last file tap is updated here, and
					// nothing is written to chatMessageBox at this point.
					pendingFileMessage?.filePath = filePath
				}
			}
		}
	}

	/**
	 * Closes every member socket before the activity leaves, then removes this activity through
	 * ActivityNavigator.
	 */
	override fun onBackPressed() {
		closeMemberSockets()
		super.onBackPressed()
		ActivityNavigator.finishActivity(this)
	}

	override fun getLayoutId(): Int {
		return R.layout.activity_group_chat_room
	}

	override fun onChatContentListAdapterSendAddFriendInvitation(sole: String) {

	}

	/**
	 * Opens the profile of the sender whose head was tapped, if a User with that sole is stored.
	 * Otherwise nothing happens.
	 */
	override fun onChatContentListAdapterHeadClick(sole: String) {
		val user = userBox.query().equal(User_.sole, sole).build().findFirst()
		user?.run {
			val intent = Intent(this@GroupChatRoomActivity, FriendInformationActivity::class.java)
			intent.putExtra(AppConstants.keyId, user.id)
			ActivityNavigator.startActivityWithTransition(this@GroupChatRoomActivity, FriendInformationActivity::class.java, intent)
		}

	}

	/**
	 * For messages this account sent, the image path comes from the SendFile JSON in content; for
	 * received ones it comes from filePath.
	 */
	override fun onChatContentListAdapterImageItemClick(chat: ChatMessage) {
		var filePath: String? = null
		filePath = if (chat.senderSole == account.sole) {
			JSON.parseObject(chat.content, SendFile::class.java).path
		} else {
			chat.filePath
		}
		val intent = Intent(this@GroupChatRoomActivity, ImageActivity::class.java)
		intent.putExtra(
			AppConstants.keyImagePath,
			filePath
		)
		ActivityNavigator.startActivityWithTransition(this@GroupChatRoomActivity, ImageActivity::class.java, intent)
	}

	/**
	 * Opens a file locally when a complete copy exists; otherwise it starts DownFileActivity and
	 * waits for the path on requestCode10010.
	 */
	override fun onChatContentListAdapterFileItemClick(chat: ChatMessage) {
		pendingFileMessage = chat
		val file = JSON.parseObject(chat.content, SendFile::class.java)
		var path: String? = null
		path = if (chat.senderSole == account.sole) {
			file.path
		} else {
			chat.filePath
		}
		// When no path is known, a default under the external-storage Emergency/file folder plus
		// the file name is tried.
		if (path.isNullOrEmpty()) {
			path =
				Environment.getExternalStorageDirectory().path + "/Emergency/file/" + file.name
		}
		val fileA = File(path)
		// A copy counts as complete only when its length equals the recorded size. For example, a
		// recorded 2048 against 1024 bytes on disk opens the download screen. If the file exists
		// but no app opens it, a toast shows where it is saved.
		if (fileA.exists() && file.size == fileA.length()) {
			if (!FileOpener.openFile(this@GroupChatRoomActivity, path)) {
				this@GroupChatRoomActivity.toast(getString(R.string.save_file_in, path))
			}
		} else {
			val intent = Intent(this@GroupChatRoomActivity, DownFileActivity::class.java)
			intent.putExtra(
				AppConstants.keyChatMessageId,
				chat.id
			)
			ActivityNavigator.startActivityForResult(
				this@GroupChatRoomActivity, DownFileActivity::class.java,
				intent, AppConstants.requestCode10010
			)
		}


	}

	/**
	 * Marks the voice message read first. A second tap on the playing bubble stops it, a tap on an
	 * idle bubble plays it, and a tap on another bubble while one is playing switches playback to
	 * the new one.
	 */
	override fun onChatContentListAdapterVoiceItemClick(iv: ImageView, chat: ChatMessage, position: Int) {
		if (!chat.isRead) {
			chat.isRead = true
			chatMessageBox.put(chat)
			chatAdapter.notifyItemChanged(position)
		}
		if (iv == currentVoiceView) {
			val animation: Boolean = chat.senderSole == account.sole
			if (mediaPlayer.isPlaying) {
				stopVoiceAnimation(iv, animation)
				stopVoicePlayback()
			} else {
				startVoiceAnimation(iv, animation)
				playVoiceMessage(chat)
			}
		} else if (mediaPlayer.isPlaying) {
			// The old bubble's animation is stopped with the old message's direction before the
			// current view and message are replaced.
			stopVoiceAnimation(
				currentVoiceView,
				currentVoiceMessage?.senderSole == account.sole
			)
			currentVoiceMessage = chat
			currentVoiceView = iv
			startVoiceAnimation(iv, chat.senderSole == account.sole)
			stopVoicePlayback()
			playVoiceMessage(chat)
		} else {
			currentVoiceMessage = chat
			currentVoiceView = iv
			startVoiceAnimation(iv, chat.senderSole == account.sole)
			playVoiceMessage(chat)
		}
	}

	override fun onChatContentListAdapterLocationItemClick(item: ChatMessage) {
		val location = JSON.parseObject(item.content, ChatLocation::class.java)
		val intent = Intent(this@GroupChatRoomActivity, SearchLocationActivity::class.java)
		intent.putExtra(
			AppConstants.keyLatitude,
			location.lat
		)
		intent.putExtra(
			AppConstants.keyLongitude,
			location.lng
		)
		ActivityNavigator.startActivityWithTransition(this@GroupChatRoomActivity, SearchLocationActivity::class.java, intent)
	}

	override fun onStickerSelected(categoryName: String?, stickerName: String?, stickerPath: String?) {

	}

	/**
	 * The player is reset at the end of playback so the next setDataSource is allowed, and the
	 * current bubble goes back to its still icon.
	 */
	override fun onCompletion(mp: MediaPlayer?) {
		mediaPlayer.reset()
		stopVoiceAnimation(currentVoiceView, currentVoiceMessage?.senderSole == account.sole)
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.menu_chat, menu)
		return true
	}

	/**
	 * Cancelling the scope stops any socket or send coroutine that is still running.
	 */
	override fun onDestroy() {
		super.onDestroy()
		scope.cancel()
	}

	/**
	 * Gaining focus closes the more-actions panel, and any focus change re-evaluates the send
	 * button.
	 */
	override fun onFocusChange(v: View, hasFocus: Boolean) {
		updateSendButtonVisibility()
		if (hasFocus) {
			hideFunctionPanel()
		}
	}

	override fun bindListeners() {
		super.bindListeners()
		// bindListeners runs on every resume; the receiver and the keyboard listener are bound once.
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
		// Keyboard height changes are reported to onKeyboardHeightChanged, which keeps the last
		// message in view.
		KeyboardStateUtils.register(
			this,
			this
		)

		//接受广播
		val intentFilter = IntentFilter()
		intentFilter.addAction(AppConstants.broadcastPersonalNewMessageCopy)
		intentFilter.addAction(AppConstants.broadcastPersonalConversationChangeCopy)
		intentFilter.addAction(AppConstants.broadcastUserChange)
		// Registers for new messages, conversation changes and user changes. unbindListeners
		// removes the registration.
		registerReceiverCompat(broadcastReceiver, intentFilter)

		elEmotion.setEmotionSelectedListener(this)

	}

	/**
	 * Must run before initData, because chatSole and currentConversation are read there. A missing
	 * conversation extra throws here.
	 */
	override fun initViews() {
		super.initViews()
		chatSole = intent.getStringExtra(AppConstants.keyConversationSole)!!
		//查找数据库数据
		currentConversation = conversationBox.query().equal(Conversation_.ownerSole, account.sole)
			.equal(Conversation_.sole, chatSole).build().findFirst()
	}

	/**
	 * The order matters here. Members are loaded before the toolbar title and before the sockets,
	 * and the adapter is created before loadChatMessages notifies it.
	 */
	override fun initData() {
		super.initData()
		ImmersionBar
			.with(this)
			.statusBarColorInt(Color.parseColor("#F9F8FD"))//状态栏颜色
			.autoStatusBarDarkModeEnable(true, 0.2f)//自动状态栏字体变色
			.init()
		markConversationRead()
		loadMembers()
		initToolbar()
		updateBottomBarVisibility()
		recyclerView.setHasFixedSize(false)
		recyclerView.layoutManager = LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false)
		chatAdapter = ChatContentListAdapter(messageList, this)
		recyclerView.adapter = chatAdapter
		// An add duration of 0 makes newly sent or received items appear at once, without the add
		// animation.
		recyclerView.itemAnimator?.apply {
			addDuration = 0L
		}
		loadChatMessages()
		connectAllMembers()
		//初始化录音
		initRecorder()
		initEmotionKeyboard()
	}

	/**
	 * Detaches the view listeners set in bindListeners, unregisters the broadcast receiver and
	 * stops proximity updates.
	 */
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
		unregisterProximitySensor()
	}

	override fun onClick(v: View) {
		when (v) {
			// Toggles between the hold-to-talk button and the text field, showing the keyboard
			// only in text mode and closing both panels either way.
			fl_voice -> {//发送语音
				ll_function.visibility = View.GONE
				elEmotion.visibility = View.GONE
				if (tv_say.visibility == View.VISIBLE) {
					tv_say.visibility = View.GONE
					ed_content.visibility = View.VISIBLE
					ed_content.showSoftInput()
					iv_keybroad2.visibility = View.GONE
					iv_voice1.visibility = View.VISIBLE
				} else {
					tv_say.visibility = View.VISIBLE
					ed_content.visibility = View.GONE
					iv_keybroad2.visibility = View.VISIBLE
					iv_voice1.visibility = View.GONE
					ed_content.hideSoftInput()
				}
			}
			// Toggles the emoji panel, hiding the keyboard while the panel is open. If
			// hold-to-talk was showing, it switches back to the text field first.
			fl_expression -> {//发送表情
				ll_function.visibility = View.GONE
				if (ll_function.visibility == View.VISIBLE) {
					ll_function.visibility = View.GONE
				}
				if (elEmotion.visibility == View.VISIBLE) {
					elEmotion.visibility = View.GONE
					ed_content.showSoftInput()
				} else {
					elEmotion.visibility = View.VISIBLE
					ed_content.hideSoftInput()
				}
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
			// Toggles the more-actions panel. Closing it returns focus and the keyboard to the
			// text field, opening it hides the keyboard, and both cases scroll to the latest
			// message.
			fl_action -> {//点击更多
				elEmotion.visibility = View.GONE
				if (ll_function.visibility == View.VISIBLE) {
					if (ed_content.visibility == View.VISIBLE) {
						ed_content.requestFocus()
						ed_content.showSoftInput()
					}
					hideFunctionPanel()
				} else {
					if (ed_content.visibility == View.VISIBLE) {
						ed_content.hideSoftInput()
					}
					ll_function.visibility = View.VISIBLE
				}
				if (elEmotion.visibility == View.VISIBLE) {
					elEmotion.visibility = View.GONE
				}
				scrollToBottom()
			}
			// After confirmation, passes every member sole joined by commas, such as "a,b,c", to
			// the member selection screen.
			ll_video -> {//视频会议
				val title = getString(R.string.only_online_user_can_use_video)
				val confirmText = getString(R.string.confirm)
				DialogUtils.createMessageDialog(
					this@GroupChatRoomActivity,
					title = title,
					confirmText = confirmText,
					onConfirm = {
						val intent = Intent(activityContext, SelectVideoMemberActivity::class.java)
						StringBuilder()?.apply {
							memberList.forEach {
								if (this.isNotEmpty()) {
									this.append(",")
								}
								this.append(it.sole)
							}
							intent.putExtra(AppConstants.keyUserList, this.toString())
						}
						startActivity(intent)
						overridePendingTransition(
							R.anim.activity_slide_from_right_to_left,
							R.anim.activity_slide_to_no_out
						)
					}
				).show()
			}
			shade -> {
				hideFunctionPanel()
			}
			// Sends the current text; sendTextMessage ignores an empty field.
			tv_send -> { // 发送文本,表情信息
				sendTextMessage(ed_content.text.toString())
			}
			// The picker opens only after storage permission is granted. Rationale and denial
			// instead show the cached dialogs.
			ll_photo -> requestStoragePermission {
				openMediaPicker()
			}
			ll_location -> {//发送位置
				sendLocationMessage()
			}
			// Opens the file selector for the listed extensions, and results come back on
			// requestCode10009.
			ll_file -> requestStoragePermission {
				FileSelector.from(this@GroupChatRoomActivity)
					.withDefaults()
					.setFileTypes(
						"zip", "wps", "txt", "tgz", "tar", "rar", "ppt",
						"pps", "pdf", "java", "jar", "html", "gz",
						"exe", "xlsx", "xls", "docx", "doc", "cpp", "class", "c",
						"apk", "mp3", "wav", "wma", "wmv", "mid", "amr", "flac", "ape", "mp2", "ra",
						"ogg", "mpga", "m4p", "m4b", "m4a", "m3u"
					)
					.setSortType(0)
					.requestCode(AppConstants.requestCode10009)
					.start()

			}
			ed_content -> {//点击edittext
				ll_function.visibility = View.GONE
				elEmotion.visibility = View.GONE
			}
		}
	}

	/**
	 * Each edit rechecks whether the send button should show.
	 */
	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		updateSendButtonVisibility()
	}

	override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
	}

	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
	}

	override fun afterTextChanged(s: Editable?) {
	}

	/**
	 * The settings item opens group settings for this chat. Every item returns true.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.menu_more) {
			val intent = Intent(this@GroupChatRoomActivity, GroupSettingActivity::class.java)
			intent.putExtra(
				AppConstants.keyConversationSole,
				chatSole
			)
			ActivityNavigator.startActivityWithTransition(this@GroupChatRoomActivity, GroupSettingActivity::class.java, intent)
		}
		return true
	}

	override fun onKeyboardHeightChanged(height: Int) {
		scrollToBottom()
	}

	override fun onPause() {
		super.onPause()
		unregisterProximitySensor()
	}

	/**
	 * Shows the settings item only for an existing conversation whose status equals loginCodeZero.
	 * invalidateOptionsMenu in the receiver re-runs this check.
	 */
	override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
		menu?.run {
			val settingItem = this.findItem(R.id.menu_more)
			settingItem.isVisible =
				currentConversation != null
						&& currentConversation?.status == AppConstants.loginCodeZero

		}
		return true
	}

	override fun onResume() {
		super.onResume()
		registerProximitySensor()
	}

	/**
	 * When the phone moves toward or away from the face during playback, the clip restarts from
	 * the beginning on the new route and a toast names that route. When nothing is playing, only
	 * the route is switched.
	 */
	override fun onSensorChanged(event: SensorEvent) {
		val sensor = event.sensor
		if (sensor.type == Sensor.TYPE_PROXIMITY) {
			val distance = event.values[0]
			// Any reading above 0 counts as far, and far uses the speaker.
			isSensorFar = distance > 0
			if (mediaPlayer.isPlaying) {
				mediaPlayer.pause()
				stopVoiceAnimation(
					currentVoiceView,
					currentVoiceMessage?.senderSole == account.sole
				)
				mediaPlayer.seekTo(0)
				switchAudioRoute(isSensorFar)
				mediaPlayer.start()
				startVoiceAnimation(
					currentVoiceView,
					currentVoiceMessage?.senderSole == account.sole
				)
				toast(if (isSensorFar) R.string.toast_use_speaker else R.string.toast_use_ear_piece)
			} else {
				switchAudioRoute(isSensorFar)
			}
		}
	}

	/**
	 * Press starts recording, drag above cancelDistance marks it for discarding, and release stops
	 * it. Whether the file is sent is decided later in onFileSaveSuccess.
	 */
	override fun onTouch(v: View, event: MotionEvent): Boolean {
		when (event.action) {
			// Returning true claims the gesture so later MOVE and UP events reach this listener.
			// Recording starts only after the permission check passes.
			MotionEvent.ACTION_DOWN -> {
				shouldSendVoice = true
				touchStartY = event.y
				voiceCountDownTimer.start()
				checkRecordAudioPermission()
				// Turning off motion event splitting on the root keeps a second finger from going
				// to another view while the button is held.
				findViewById<FrameLayout>(R.id.main_root).setMotionEventSplittingEnabled(false)
				return true
			}

			MotionEvent.ACTION_UP -> {
				voiceCountDownTimer.cancel()
				stopVoiceRecording()
				findViewById<FrameLayout>(R.id.main_root).setMotionEventSplittingEnabled(true)
				return false
			}

			// The drag is measured upward. For example, a press at y 900 that moves to y 760 has
			// risen 140 px, which cancels when cancelDistance is smaller, while moving back down
			// restores the send state.
			MotionEvent.ACTION_MOVE -> {
				val distance = touchStartY - event.y
				if (distance > cancelDistance) {
					shouldSendVoice = false
					showVoiceCancelState()
				} else {
					shouldSendVoice = true
					showVoiceSendState()
				}
				return false
			}
		}
		return false
	}

	/**
	 * Builds a text message from the current account and this chat and sends it, then clears the
	 * field. Empty text sends nothing.
	 */
	private fun sendTextMessage(text: String) {
		if (text.isNotEmpty()) {
			val currentTime = System.currentTimeMillis()
			val type: Int = AppConstants.selectCodeOneAlt
			val content = text
			val conversationSole = chatSole
			val senderSole: String = account.sole
			val senderAccount = JSON.toJSONString(account.toUser())
			val ownerSole: String = account.sole
			sendMessage(
				ChatMessage(
					type = type, content = content,
					conversationSole = conversationSole,
					senderSole = senderSole,
					senderUser = senderAccount,
					createTimeMills = currentTime, updateTimeMills = currentTime,
					ownerSole = ownerSole
				)
			)
			// Clearing the field fires onTextChanged, which hides the send button again.
			ed_content.text.clear()
		}
	}

	/**
	 * 录音前检查录音权限
	 */
	private fun checkRecordAudioPermission() {
		// With permission already held the recording starts at once. Otherwise the permission is
		// requested and the rationale or denied dialogs are shown as needed.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
			request(Manifest.permission.RECORD_AUDIO) {
				onShowRationale { request ->
					if (recordRationaleDialog == null) {
						recordRationaleDialog =
							DialogUtils.createMessageDialog(
								this@GroupChatRoomActivity,
								title = ResourceUtils.getString(R.string.title_record_audio_permission_required),
								content = ResourceUtils.getString(R.string.message_external_storage_permission_rationale),
								confirmText = ResourceUtils.getString(R.string.btn_text_retry),
								onConfirm = { request.retryRequestPermissions() }
							)
					}
					recordRationaleDialog?.show()
				}
				// Nothing starts here, so after a grant the next press takes the branch that
				// starts recording.
				onGranted { }
				onNeverAskAgain {
					if (permissionDeniedDialog == null) {
						permissionDeniedDialog =
							DialogUtils.createMessageDialog(
								this@GroupChatRoomActivity,
								title = ResourceUtils.getString(R.string.title_storage_permission_required),
								content = ResourceUtils.getString(R.string.message_storage_permission_required),
								confirmText = ResourceUtils.getString(R.string.btn_text_cancel),
								onConfirm = { this@GroupChatRoomActivity.openAppSettings() }
							)
					}
					permissionDeniedDialog?.show()
				}
				onDenied { denied: List<String> ->
					"onDenied".logd("checkPermissionForBluetoothScan")
					if (denied.isNotEmpty()) {
						if (permissionDeniedDialog == null) {
							permissionDeniedDialog =
								DialogUtils.createMessageDialog(
									this@GroupChatRoomActivity,
									title = ResourceUtils.getString(R.string.title_storage_permission_required),
									content = ResourceUtils.getString(R.string.message_storage_permission_required),
									confirmText = ResourceUtils.getString(R.string.btn_text_cancel),
									onConfirm = { this@GroupChatRoomActivity.openAppSettings() }
								)
						}
						permissionDeniedDialog?.show()
					}
				}
			}
		} else {
			startVoiceRecording()
		}
	}

	/**
	 * Opens a socket to one user, but only when that user is in memberList and has none yet. On
	 * Wi-Fi the socket is first bound to the current network when that can be found.
	 */
	private fun connectMemberSocket(user: User) {
		var index: Int = -1
		// return@forEachIndexed only ends the current lambda call, so the loop carries on and
		// index ends as the last matching position. Only whether it is -1 is used.
		memberList.forEachIndexed { i, item ->
			if (item.sole == user.sole) {
				index = i
				return@forEachIndexed
			}
		}
		if (index != -1 && memberSocketMap[user.sole] == null) {
			scope.launch(Dispatchers.IO) {
				try {
					val socket = Socket()
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						try {
							// The getCurrentNetwork method is looked up on WifiManager by
							// reflection. If it is missing or fails, the error is printed and the
							// socket connects without being bound.
							val method = WifiManager::class.java.getMethod("getCurrentNetwork")
							method.isAccessible = true
							val network = method.invoke(ResourceUtils.getContext().wifiManager) as Network?
							network?.bindSocket(socket)
						} catch (e: IllegalAccessException) {
							e.printStackTrace()
						} catch (e: InvocationTargetException) {
							e.printStackTrace()
						} catch (e: NoSuchMethodException) {
							e.printStackTrace()
						}
					}
					socket.connect(
						InetSocketAddress(
							InetAddress.getByName(user.ip),
							ServiceConfig.getPort()
						),
						5000
					)
					// A connect started while another was under way keeps the first socket.
					if (memberSocketMap.putIfAbsent(user.sole, socket) != null) socket.close()
				} catch (e: IOException) {
					e.printStackTrace()
				}
			}
		}
	}

	/**
	 * The third SendFile value holds the recorded length in whole seconds for voice messages,
	 * while sendFileMessage puts the byte length there.
	 */
	private fun sendVoiceMessage(file: File, seconds: Long) {
		val currentTime = System.currentTimeMillis()
		val type: Int = AppConstants.selectCodeFour
		val content = JSON.toJSONString(
			SendFile(
				file.name,
				file.absolutePath, seconds
			)
		)
		val senderSole: String = account.sole
		val senderAccount = JSON.toJSONString(account.toUser())
		val ownerSole: String = account.sole
		sendMessage(
			ChatMessage(
				type = type, content = content, conversationSole = chatSole, senderSole = senderSole,
				senderUser = senderAccount, createTimeMills = currentTime, updateTimeMills = currentTime, ownerSole = ownerSole
			)
		)
	}

	/**
	 * The content carries the name, the absolute path and the byte length of the file sent.
	 * thumbPath goes into filePath, and for compressed images this is the original, uncompressed
	 * file.
	 */
	private fun sendFileMessage(file: File, thumbPath: String, type: Int) {
		val currentTime = System.currentTimeMillis()
		val content = JSON.toJSONString(
			SendFile(
				file.name,
				file.absolutePath, file.length()
			)
		)
		val senderSole: String = account.sole
		val senderAccount = JSON.toJSONString(account.toUser())
		val ownerSole: String = account.sole
		// 发送聊天信息，包括文字emoji、图片、语音、视频、位置、文件等信息
		sendMessage(
			ChatMessage(
				type = type, content = content, conversationSole = chatSole, senderSole = senderSole,
				senderUser = senderAccount, createTimeMills = currentTime, updateTimeMills = currentTime, ownerSole = ownerSole,
				filePath = thumbPath
			)
		)
	}

	/**
	 * 停止语音播放动画
	 *
	 * @param view
	 */
	private fun stopVoiceAnimation(view: ImageView?, isSelf: Boolean) {
		// Stops any running frame animation and then sets the still icon, the right-facing one for
		// own messages and the left-facing one for others.
		view?.apply {
			val drawable = this.drawable
			if (drawable is AnimationDrawable) {
				drawable.stop()
			}
			setImageResource(
				if (isSelf) {
					R.mipmap.voice_play_right3
				} else {
					R.mipmap.voice_play_left3
				}
			)
		}
	}

	/**
	 * 播放语音
	 *
	 * @param message
	 */
	private fun playVoiceMessage(message: ChatMessage) {
		// Own messages play from the SendFile path in content, and received ones play from
		// filePath. The player must be idle here, which is why every caller has either reset it or
		// not yet used it.
		mediaPlayer.setOnCompletionListener(this) //播放完监听
		if (message.senderSole == account.sole) {//自己发送的消息
			mediaPlayer.setDataSource(
				JSON.parseObject(message.content, SendFile::class.java).path
			)
		} else {//他人发送的消息
			mediaPlayer.setDataSource(message.filePath)
		}
		// prepare runs synchronously on the UI thread before playback starts.
		mediaPlayer.prepare()
		mediaPlayer.start()
	}

	/**
	 * Saves the message, shows it, and records it as the conversation's last message before the
	 * broadcast, so listeners read the new value. Then one send per other member follows.
	 */
	private fun sendMessage(message: ChatMessage) {
		chatMessageBox.put(message)
		chatAdapter.addData(message)
		currentConversation?.apply {
			this.lastMessage = JSON.toJSONString(message)
			this.updateTimeMills = System.currentTimeMillis()
			conversationBox.put(this)
			broadcastConversationUpdate()
			scrollToBottom()
		}
		// Written once per member, leaving out the sender, each on the IO dispatcher; for a member
		// with no socket the queued Broadcast row stays for the service to deliver.
		memberList.forEach {
			if (it.sole != account.sole) {
				scope.launch(Dispatchers.IO) {
					try {
						SendMessageCoroutine(it, this@GroupChatRoomActivity, message).run()
					} catch (e: IOException) {
						e.printStackTrace()
					}
				}
			}
		}
	}


	/**
	 * The speaker route uses normal mode and sets the system stream to its own current volume. The
	 * earpiece route uses communication mode, or in-call mode before Lollipop, with the voice-call
	 * stream at maximum. A SecurityException from a volume change is printed and the mode change
	 * is kept.
	 */
	private fun switchAudioRoute(speakerOn: Boolean) {
		val audioManager = this@GroupChatRoomActivity.audioManager
		audioManager?.run {
			if (speakerOn) {
				isSpeakerphoneOn = true
				mode = AudioManager.MODE_NORMAL
				try {
					val currentVolume = getStreamVolume(AudioManager.STREAM_SYSTEM)
					setStreamVolume(AudioManager.STREAM_SYSTEM, currentVolume, 0)
				} catch (e: SecurityException) {
					e.printStackTrace()
				}
			} else {
				isSpeakerphoneOn = false
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mode = AudioManager.MODE_IN_COMMUNICATION
						setStreamVolume(
							AudioManager.STREAM_VOICE_CALL,
							getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
							0
						)
					} else {
						mode = AudioManager.MODE_IN_CALL
						setStreamVolume(
							AudioManager.STREAM_VOICE_CALL,
							getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
							0
						)
					}
				} catch (e: SecurityException) {
					e.printStackTrace()
				}
			}
		}
	}

	/**
	 * 处理选择的文件
	 */
	private fun handleSelectedFile(file: File) {
		// Picks the message type by file name. Still images are compressed first, GIFs are sent
		// unchanged as the image type, and anything else is sent as a file. Files that do not
		// exist are ignored.
		if (file.exists()) {
			val filename = file.name
			// The suffix test is case-sensitive, so "photo.JPG" is treated as a plain file rather
			// than compressed.
			if (filename.endsWith("jpeg") ||
				filename.endsWith("png") ||
				filename.endsWith("jpg") ||
				filename.endsWith("bmp") ||
				filename.endsWith("webp")
			) {
				compressAndSendImage(file)
			} else if (filename.endsWith("gif")) {
				sendFileMessage(
					file,
					file.absolutePath,
					AppConstants.selectCodeThree
				)
			} else {
				// The limit is 100 × 1024 × 1024 = 104857600 bytes. A file one byte larger only
				// shows the too-large toast.
				if (file.length() <= 100 * 1024 * 1024) {
					sendFileMessage(
						file,
						file.absolutePath,
						AppConstants.selectCodeFive
					)
				} else {
					this@GroupChatRoomActivity.toast(R.string.file_too_large)
				}
			}
		}
	}

	/**
	 * Compresses the image with Luban into an Emergency/luban folder and sends the result once
	 * compression succeeds. Errors are only printed.
	 */
	private fun compressAndSendImage(sourceFile: File) {
		val lubanPath = Environment.getExternalStorageDirectory().path + "/Emergency/luban"
		val directory = File(lubanPath)
		if (!directory.exists()) {
			directory.mkdirs()
		}
		Luban.with(this@GroupChatRoomActivity)
			.load(sourceFile)
			.setTargetDir(directory.absolutePath)
			.setCompressListener(
				object : OnCompressListener {
					override fun onSuccess(file: File?) {
						file?.apply {
							// The compressed file becomes the message content, and the original
							// image path is kept as filePath.
							sendFileMessage(
								this,
								sourceFile.absolutePath,
								AppConstants.selectCodeThree
							)
						}
					}

					override fun onError(e: Throwable?) {
						e?.printStackTrace()
					}

					override fun onStart() {

					}
				}
			)
			.launch()
	}

	/**
	 * A new frame animation is loaded and started for each play, facing right for own messages and
	 * left for others.
	 */
	private fun startVoiceAnimation(view: ImageView?, isSelf: Boolean) {
		view?.apply {
			val drawable = resources.getDrawable(
				if (isSelf) {
					R.drawable.cell_app_chat_animation_voice_right
				} else {
					R.drawable.cell_app_chat_animation_voice_left
				}
			) as AnimationDrawable
			setImageDrawable(drawable)
			drawable.start()
		}
	}

	/**
	 * Requests read and write storage together and runs callback only on grant. Rationale offers a
	 * retry, while never-ask-again and denial offer app settings.
	 */
	private fun requestStoragePermission(callback: () -> Unit) {
		request(
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
		) {
			onShowRationale { request ->
				if (storageRationaleDialog == null) {
					storageRationaleDialog =
						DialogUtils.createMessageDialog(
							this@GroupChatRoomActivity,
							title = ResourceUtils.getString(R.string.title_external_storage_permission_required),
							content = ResourceUtils.getString(R.string.message_external_storage_permission_rationale),
							confirmText = ResourceUtils.getString(R.string.btn_text_retry),
							onConfirm = { request.retryRequestPermissions() }
						)
				}
				storageRationaleDialog?.show()
			}
			onGranted {
				"onGranted".logd("checkPermissionForBluetoothScan")
				callback.invoke()
			}
			onNeverAskAgain {
				if (permissionDeniedDialog == null) {
					permissionDeniedDialog =
						DialogUtils.createMessageDialog(
							this@GroupChatRoomActivity,
							title = ResourceUtils.getString(R.string.title_storage_permission_required),
							content = ResourceUtils.getString(R.string.message_storage_permission_required),
							confirmText = ResourceUtils.getString(R.string.btn_text_cancel),
							onConfirm = { this@GroupChatRoomActivity.openAppSettings() }
						)
				}
				permissionDeniedDialog?.show()
			}
			onDenied { denied: List<String> ->
				"onDenied".logd("checkPermissionForBluetoothScan")
				if (denied.isNotEmpty()) {
					if (permissionDeniedDialog == null) {
						permissionDeniedDialog =
							DialogUtils.createMessageDialog(
								this@GroupChatRoomActivity,
								title = ResourceUtils.getString(R.string.title_storage_permission_required),
								content = ResourceUtils.getString(R.string.message_storage_permission_required),
								confirmText = ResourceUtils.getString(R.string.btn_text_cancel),
								onConfirm = { this@GroupChatRoomActivity.openAppSettings() }
							)
					}
					permissionDeniedDialog?.show()
				}
			}
		}
	}

	/**
	 * Inserts the chosen emoji text over the current selection, or deletes one character when the
	 * marker for delete is chosen.
	 */
	override fun onEmojiSelected(emotion: String?) {
		val editable: Editable = ed_content.text
		// The delete marker sends a delete key press to the field instead of inserting text.
		if (emotion.equals("/DEL")) {
			ed_content.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
		} else {
			val start: Int = ed_content.selectionStart
			val end: Int = ed_content.selectionEnd
			// A negative selection start inserts at position 0. Otherwise the text between start
			// and end is replaced, so a selection of 3..5 loses those two characters to the emoji.
			editable.replace(if (start < 0) 0 else start, if (start < 0) 0 else end, emotion)
			val editEnd: Int = ed_content.selectionEnd
			// The whole text is scanned again so that every emoji code, the new one included, is
			// shown as its image, and the cursor is put back after the insert.
			EmotionUtils.replaceEmotions(EmojiManager.getContext(), editable, 0, editable.toString().length)
			ed_content.setSelection(editEnd)
		}
	}

}
