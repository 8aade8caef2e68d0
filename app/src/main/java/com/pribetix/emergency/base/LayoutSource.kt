package com.pribetix.emergency.base

/**
 * 布局来源
 */
interface LayoutSource {
    /**
     * The layout resource of the screen, read-only here; each implementation decides which layout
     * it shows.
     */
    fun getLayoutId(): Int
}
