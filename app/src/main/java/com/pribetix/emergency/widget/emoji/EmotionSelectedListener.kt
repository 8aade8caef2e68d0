package com.pribetix.emergency.widget.emoji

/**
 * Told what the emoji panel picked. The panel calls onEmojiSelected with an emoji code or "/DEL";
 * its default hands the code on to onEmotionSelected, so a screen overrides whichever of the two names it uses.
 */
interface EmotionSelectedListener {
    fun onEmojiSelected(key: String?) {
        onEmotionSelected(key)
    }

    fun onEmotionSelected(emotion: String?) {}

    fun onStickerSelected(categoryName: String?, stickerName: String?, stickerBitmapPath: String?) {}
}
