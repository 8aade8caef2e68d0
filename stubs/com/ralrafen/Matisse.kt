// Stand-in for the picker library (renamed Matisse): the entry point. from(activity) starts a pick, choose(mimeTypes)
// gives its SelectionCreator, obtainResult(intent) = the picked content uris.
package com.ralrafen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ralrafen.ui.activity.matisse.MatisseActivity
import java.lang.ref.WeakReference

class Matisse private constructor(activity: Activity) {
    internal val activityRef = WeakReference(activity)

    fun choose(mimeTypes: Set<MimeType>): SelectionCreator = SelectionCreator(this, mimeTypes)

    companion object {
        fun from(activity: Activity): Matisse = Matisse(activity)

        fun obtainResult(data: Intent): List<Uri> =
            data.getParcelableArrayListExtra<Uri>(MatisseActivity.EXTRA_RESULT_SELECTION) ?: emptyList()
    }
}
