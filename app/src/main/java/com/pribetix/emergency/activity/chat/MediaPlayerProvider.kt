/*
 * Lazily creates a single MediaPlayer on first access and reuses it.
 */
package com.pribetix.emergency.activity.chat

import android.media.MediaPlayer

internal val player: MediaPlayer by lazy { MediaPlayer() }
