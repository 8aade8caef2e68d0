package com.pribetix.emergency.utils.device

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/**
 * Colours every occurrence of a search keyword in a text (case-insensitive), for the search result lists.
 */
object HighlightUtils {

    fun highlight(text: String?, keyword: String?, color: Int): CharSequence {
        val source = text ?: ""
        val span = SpannableString(source)
        if (keyword.isNullOrEmpty()) return span
        var start = source.indexOf(keyword, 0, true)
        while (start >= 0) {
            span.setSpan(ForegroundColorSpan(color), start, start + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = source.indexOf(keyword, start + keyword.length, true)
        }
        return span
    }

    val Highlighter get() = this
}
