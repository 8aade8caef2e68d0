package com.pribetix.emergency.activity.chat

import com.pribetix.emergency.base.JobCoroutineScope

/**
 * Factory that creates a new JobCoroutineScope.
 */
val activityHelperFactory = { JobCoroutineScope() }
