// Stand-in for the picker library (renamed Matisse): SelectionCreator, the settings of one pick; forResult(requestCode)
// opens MatisseActivity for a result.
package com.ralrafen

import android.content.Intent
import androidx.annotation.StyleRes
import com.ralrafen.engine.ImageEngine
import com.ralrafen.ui.activity.matisse.MatisseActivity

class SelectionCreator internal constructor(private val matisse: Matisse, mimeTypes: Set<MimeType>) {
    init {
        SelectionSpec.reset(mimeTypes)
    }

    fun theme(@StyleRes themeId: Int): SelectionCreator {
        SelectionSpec.themeId = themeId
        return this
    }

    fun countable(countable: Boolean): SelectionCreator {
        SelectionSpec.countable = countable
        return this
    }

    fun capture(capture: Boolean): SelectionCreator {
        SelectionSpec.capture = capture
        return this
    }

    /**
     * Unlike Matisse, whose maxSelectable throws IllegalArgumentException for a value below one,
     * this stub stores any value, zero or negative included.
     */
    fun maxSelectable(maxSelectable: Int): SelectionCreator {
        SelectionSpec.maxSelectable = maxSelectable
        return this
    }

    fun gridExpectedSize(gridExpectedSize: Int): SelectionCreator {
        SelectionSpec.gridExpectedSize = gridExpectedSize
        return this
    }

    fun restrictOrientation(orientation: Int): SelectionCreator {
        SelectionSpec.orientation = orientation
        return this
    }

    fun imageEngine(imageEngine: ImageEngine): SelectionCreator {
        SelectionSpec.imageEngine = imageEngine
        return this
    }

    fun setOnCheckedListener(listener: (Boolean) -> Unit): SelectionCreator {
        SelectionSpec.onCheckedListener = listener
        return this
    }

    fun forResult(requestCode: Int) {
        val activity = matisse.activityRef.get() ?: return
        activity.startActivityForResult(Intent(activity, MatisseActivity::class.java), requestCode)
    }
}
