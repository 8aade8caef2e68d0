package com.pribetix.emergency.service

import com.pribetix.emergency.data.VideoInvitationMessage

/** The pending video invitation is CallService.pendingMessage; callers that open a call set it here. */
object ChatMessageStore {
    fun setPendingMessage(message: VideoInvitationMessage?) {
        CallService.pendingMessage = message
    }
}
