package com.pribetix.emergency.activity.chat

/** No-op action: does nothing. */
val noOpA = {}
