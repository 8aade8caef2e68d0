package com.pribetix.emergency.activity.chat

import android.media.MediaPlayer

/**
 * Factory that creates a MediaPlayer instance on demand.
 */
val mediaPlayerFactory = { MediaPlayer() }
