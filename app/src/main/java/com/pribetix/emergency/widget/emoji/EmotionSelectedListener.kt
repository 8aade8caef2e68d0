package com.pribetix.emergency.widget.emoji

/**
 * Told what the emoji panel picked. The panel calls onEmojiSelected with an emoji code or "/DEL".
 */
interface EmotionSelectedListener {
    fun onEmojiSelected(key: String?) {}

    fun onStickerSelected(categoryName: String?, stickerName: String?, stickerBitmapPath: String?) {}
}
