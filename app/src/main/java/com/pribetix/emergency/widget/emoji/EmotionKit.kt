package com.pribetix.emergency.widget.emoji

/** The rooms name the emoji manager EmotionKit (EmotionKit.getContext()): one object, two names. */
typealias EmotionKit = EmojiManager
