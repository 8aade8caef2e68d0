// Stand-in for the picker library's own R class (com.ralrafen.R): aapt makes R only for the app, so the picker's string
// ids point at the app's resources of the same name (res/values/strings.xml).
package com.ralrafen

object R {
    object string {
        val album_name_all: Int
            get() = com.pribetix.emergency.R.string.album_name_all
    }
}
