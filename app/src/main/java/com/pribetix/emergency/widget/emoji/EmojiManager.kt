package com.pribetix.emergency.widget.emoji

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.pribetix.emergency.R

/**
 * Holds the emoji set (code -> picture) and the application context the emoji helpers draw with.
 * MyApplication calls init once; the rooms reach the context as EmojiManager.getContext().
 */
@SuppressLint("StaticFieldLeak")
object EmojiManager {

    /** Code that the panel's delete cell reports instead of an emoji. */
    const val DELETE_KEY = "/DEL"

    /** The emoji a pick can insert, in panel order; each code is shown as its own picture. */
    val emojis: LinkedHashMap<String, Int> = linkedMapOf(
        "[微笑]" to R.drawable.emoji_00,
        "[撇嘴]" to R.drawable.emoji_01,
        "[色]" to R.drawable.emoji_02,
        "[发呆]" to R.drawable.emoji_03,
        "[得意]" to R.drawable.emoji_04,
        "[流泪]" to R.drawable.emoji_05,
        "[害羞]" to R.drawable.emoji_06,
        "[闭嘴]" to R.drawable.emoji_07,
        "[睡]" to R.drawable.emoji_08,
        "[大哭]" to R.drawable.emoji_09,
        "[尴尬]" to R.drawable.emoji_10,
        "[发怒]" to R.drawable.emoji_11
    )

    private var appContext: Context? = null

    var imageLoader: ImageLoader? = null
        private set

    fun init(context: Context, imageLoader: ImageLoader) {
        appContext = context.applicationContext
        this.imageLoader = imageLoader
    }

    fun getContext(): Context = appContext ?: throw IllegalStateException("EmojiManager.init was not called")

    /** The picture of an emoji code, or null when the text is no known code. */
    fun getDrawable(context: Context, code: String): Drawable? =
        emojis[code]?.let { ContextCompat.getDrawable(context, it) }
}
