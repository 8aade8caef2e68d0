// Stand-in for the picker library (renamed Matisse): SelectionSpec, the settings of the pick in progress.
package com.ralrafen

import android.content.pm.ActivityInfo
import com.ralrafen.engine.ImageEngine

object SelectionSpec {
    var mimeTypes: Set<MimeType> = emptySet()
    var themeId = 0
    var countable = false
    var capture = false
    var maxSelectable = 1
    var gridExpectedSize = 0
    var orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    var imageEngine: ImageEngine? = null
    var onCheckedListener: ((Boolean) -> Unit)? = null

    /**
     * Sets themeId to 0 and imageEngine to null, whereas the library's reset puts in its own
     * default theme and image engine.
     */
    fun reset(mimeTypes: Set<MimeType>) {
        this.mimeTypes = mimeTypes
        themeId = 0
        countable = false
        capture = false
        maxSelectable = 1
        gridExpectedSize = 0
        orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        imageEngine = null
        onCheckedListener = null
    }
}
