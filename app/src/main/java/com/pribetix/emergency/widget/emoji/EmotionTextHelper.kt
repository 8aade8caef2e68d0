package com.pribetix.emergency.widget.emoji

/** GroupChatRoomActivity names EmotionUtils EmotionTextHelper: one helper, two names. */
typealias EmotionTextHelper = EmotionUtils
