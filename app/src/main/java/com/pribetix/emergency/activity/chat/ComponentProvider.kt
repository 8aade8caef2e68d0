/*
 * Lazily creates one shared JobCoroutineScope on first access and reuses it afterwards.
 */
package com.pribetix.emergency.activity.chat

import com.pribetix.emergency.base.JobCoroutineScope

internal val componentScope: JobCoroutineScope by lazy { JobCoroutineScope() }
