// Stand-in for the picker library (renamed Matisse): SelectionSpec, the settings of the pick in progress.
package com.ralrafen

import android.content.pm.ActivityInfo

object SelectionSpec {
    var mimeTypes: Set<b_2> = emptySet()
    var themeId = 0
    var countable = false
    var capture = false
    var maxSelectable = 1
    var gridExpectedSize = 0
    var orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    var imageEngine: com.ralrafen.e.a_2? = null
    var onCheckedListener: ((Boolean) -> Unit)? = null

    fun reset(mimeTypes: Set<b_2>) {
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
