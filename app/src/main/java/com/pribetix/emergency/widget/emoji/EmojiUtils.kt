package com.pribetix.emergency.widget.emoji

import android.content.Context
import android.text.SpannableString

/**
 * Text of a chat row with its emoji codes shown as pictures.
 */
object EmojiUtils {

    /** Full size of an emoji in a chat row, in dp, before scale. */
    private const val ROW_SIZE_DP = 32f

    /** align: an ImageSpan alignment (0 = bottom, 1 = baseline); scale: fraction of the full emoji size. */
    fun getEmojiText(context: Context, text: String?, scale: Float, align: Int): CharSequence {
        val spannable = SpannableString(text ?: "")
        val size = (ROW_SIZE_DP * scale * context.resources.displayMetrics.density).toInt()
        EmotionUtils.addSpans(context, spannable, 0, spannable.length, size, align)
        return spannable
    }
}
