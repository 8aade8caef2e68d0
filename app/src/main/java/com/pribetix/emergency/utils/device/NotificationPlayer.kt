package com.pribetix.emergency.utils.device

import android.media.MediaPlayer
import android.provider.Settings
import com.pribetix.emergency.utils.ResourceUtils
import luyao.util.ktx.ext.audioManager

object NotificationPlayer {
    /**
     * Created once, when the object is first used; MediaPlayer.create returns null if the default
     * sound can't be prepared, and then no sound is played.
     */
    private val player =
        MediaPlayer.create(ResourceUtils.getContext(), Settings.System.DEFAULT_NOTIFICATION_URI)?.apply {
            isLooping = false//设置为不循环播放
        }

    fun playNotificationSound() {
        val audioManager = ResourceUtils.getContext().audioManager
        // A sound already playing is not restarted, so quick repeated calls play it once.
        if (player?.isPlaying == false) {
            // Routes to the wired headset when one is plugged in, otherwise to the loudspeaker.
            if (audioManager?.isWiredHeadsetOn == true) {
                audioManager.isSpeakerphoneOn = false
            } else {
                audioManager?.isSpeakerphoneOn = true
            }
            player?.start()
        }
    }
}
