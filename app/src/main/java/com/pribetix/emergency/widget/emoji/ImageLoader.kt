package com.pribetix.emergency.widget.emoji

import android.content.Context
import android.widget.ImageView

/**
 * Loads a picture of the emoji panel into a view; MyApplication hands a Glide-based one to EmojiManager.init.
 */
interface ImageLoader {
    fun loadImage(context: Context, imageUrl: String, imageView: ImageView)
}
