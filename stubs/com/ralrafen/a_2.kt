// Stand-in for the picker library (renamed Matisse): obfuscated entry com.ralrafen.a_2 (= Matisse). Companion c:
// c.a(activity) = from(activity), c.b(intent) = obtainResult(intent) (the picked content uris); a(mimeTypes) = choose(...).
package com.ralrafen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ralrafen.ui.activity.matisse.MatisseActivity
import java.lang.ref.WeakReference

class a_2 private constructor(activity: Activity) {
    internal val activityRef = WeakReference(activity)

    fun a(mimeTypes: Set<b_2>): SelectionCreator = SelectionCreator(this, mimeTypes)

    companion object c {
        fun a(activity: Activity): a_2 = a_2(activity)

        fun b(data: Intent): List<Uri> =
            data.getParcelableArrayListExtra<Uri>(MatisseActivity.EXTRA_RESULT_SELECTION) ?: emptyList()
    }
}
