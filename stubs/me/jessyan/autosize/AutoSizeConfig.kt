// Stand-in for AndroidAutoSize (me.jessyan.autosize.AutoSizeConfig): holds the setting the app sets; nothing is rescaled.
package me.jessyan.autosize

class AutoSizeConfig private constructor() {
    var isExcludeFontScale: Boolean = false

    companion object {
        private val instance = AutoSizeConfig()

        @JvmStatic
        fun getInstance(): AutoSizeConfig = instance
    }
}
