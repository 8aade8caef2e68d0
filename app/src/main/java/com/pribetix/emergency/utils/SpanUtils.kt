package com.pribetix.emergency.utils

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/**
 * Builds styled text piece by piece: append adds a piece, and a style setter applies to the piece
 * appended last. With [with], create also puts the text on that TextView (and makes its click spans
 * work).
 */
class SpanUtils() {

    private val builder = SpannableStringBuilder()
    private var start = 0
    private var textView: TextView? = null

    constructor(textView: TextView) : this() {
        this.textView = textView
    }

    fun append(text: CharSequence): SpanUtils {
        start = builder.length
        builder.append(text)
        return this
    }

    fun setForegroundColor(color: Int): SpanUtils {
        builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun setClickSpan(span: ClickableSpan): SpanUtils {
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun create(): SpannableStringBuilder {
        textView?.let {
            it.text = builder
            it.movementMethod = LinkMovementMethod.getInstance()
        }
        return builder
    }

    fun build(): SpannableStringBuilder = create()

    companion object {
        fun with(textView: TextView): SpanUtils = SpanUtils(textView)
    }
}
