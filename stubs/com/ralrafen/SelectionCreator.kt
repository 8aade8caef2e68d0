// Stand-in for the picker library (renamed Matisse): SelectionCreator, the settings of one pick (names as the callers use
// them): e(theme), a(countable), b(capture), c(maxSelectable), b(gridExpectedSize), d(orientation), a(imageEngine),
// a(onChecked listener), a(requestCode) = forResult, which opens MatisseActivity for a result.
package com.ralrafen

import android.content.Intent
import androidx.annotation.StyleRes
import com.ralrafen.ui.activity.matisse.MatisseActivity

class SelectionCreator internal constructor(private val matisse: a_2, mimeTypes: Set<b_2>) {
    init {
        SelectionSpec.reset(mimeTypes)
    }

    fun e(@StyleRes themeId: Int): SelectionCreator {
        SelectionSpec.themeId = themeId
        return this
    }

    fun a(countable: Boolean): SelectionCreator {
        SelectionSpec.countable = countable
        return this
    }

    fun b(capture: Boolean): SelectionCreator {
        SelectionSpec.capture = capture
        return this
    }

    fun c(maxSelectable: Int): SelectionCreator {
        SelectionSpec.maxSelectable = maxSelectable
        return this
    }

    fun b(gridExpectedSize: Int): SelectionCreator {
        SelectionSpec.gridExpectedSize = gridExpectedSize
        return this
    }

    fun d(orientation: Int): SelectionCreator {
        SelectionSpec.orientation = orientation
        return this
    }

    fun a(imageEngine: com.ralrafen.e.a_2): SelectionCreator {
        SelectionSpec.imageEngine = imageEngine
        return this
    }

    fun a(listener: (Boolean) -> Unit): SelectionCreator {
        SelectionSpec.onCheckedListener = listener
        return this
    }

    fun a(requestCode: Int) {
        val activity = matisse.activityRef.get() ?: return
        activity.startActivityForResult(Intent(activity, MatisseActivity::class.java), requestCode)
    }
}
