package com.pribetix.emergency.widget.emoji

import android.content.Context
import android.text.Spannable
import android.text.style.ImageSpan
import java.util.regex.Pattern

/**
 * Turns the emoji codes of a text into pictures (ImageSpans) in place.
 */
object EmotionUtils {

    private val codePattern: Pattern = Pattern.compile("\\[[^\\[\\]]+]")

    /** Size of an emoji in the input field, in dp. */
    private const val EDIT_SIZE_DP = 20f

    /** Replaces the codes found in text[start, start + count) of an input field's text with their pictures. */
    fun replaceEmotions(context: Context, editable: Spannable, start: Int, count: Int) {
        val size = (EDIT_SIZE_DP * context.resources.displayMetrics.density).toInt()
        addSpans(context, editable, start, start + count, size, ImageSpan.ALIGN_BOTTOM)
    }

    internal fun addSpans(context: Context, text: Spannable, start: Int, end: Int, size: Int, align: Int) {
        val from = start.coerceIn(0, text.length)
        val to = end.coerceIn(from, text.length)
        // Old spans of the range go first, so a code edited away does not keep its picture.
        text.getSpans(from, to, ImageSpan::class.java).forEach { text.removeSpan(it) }
        val matcher = codePattern.matcher(text.subSequence(from, to))
        while (matcher.find()) {
            val drawable = EmojiManager.getDrawable(context, matcher.group()) ?: continue
            drawable.setBounds(0, 0, size, size)
            text.setSpan(ImageSpan(drawable, align), from + matcher.start(), from + matcher.end(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
