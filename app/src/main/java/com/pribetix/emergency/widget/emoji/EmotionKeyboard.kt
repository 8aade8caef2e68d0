package com.pribetix.emergency.widget.emoji

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

/**
 * Ties a room's content area, emoji button(s), input field and emoji panel together. The rooms toggle the
 * panel from their own click handlers; this keeps the references and closes the panel when the input field
 * is touched, so the soft keyboard and the panel never show at once.
 */
class EmotionKeyboard private constructor(private val activity: Activity) {

    private var contentView: View? = null
    private var editText: EditText? = null
    private var emotionLayout: View? = null
    private val emotionButtons = mutableListOf<View>()

    companion object {
        @JvmStatic
        fun with(activity: Activity): EmotionKeyboard = EmotionKeyboard(activity)
    }

    fun bindToContent(contentView: View?): EmotionKeyboard {
        this.contentView = contentView
        return this
    }

    fun bindToEmotionButton(vararg emotionButtons: View): EmotionKeyboard {
        this.emotionButtons.addAll(emotionButtons)
        return this
    }

    @JvmName("bindToEmotionButtonArray")
    fun bindToEmotionButton(emotionButtons: Array<View>): EmotionKeyboard = bindToEmotionButton(*emotionButtons)

    @SuppressLint("ClickableViewAccessibility")
    fun bindToEditText(editText: EditText): EmotionKeyboard {
        this.editText = editText
        editText.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && emotionLayout?.visibility == View.VISIBLE) {
                emotionLayout?.visibility = View.GONE
            }
            false
        }
        return this
    }

    fun setEmotionLayout(emotionLayout: View): EmotionKeyboard {
        this.emotionLayout = emotionLayout
        return this
    }
}
