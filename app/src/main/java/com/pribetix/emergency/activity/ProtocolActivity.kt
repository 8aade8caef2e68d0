/*
 * Shows the protocol or privacy text screen, picked by an int intent extra that is read in
 * initViews and used to choose the title. In initData, each paragraph TextView gets a hidden
 * two-character prefix so that its first line appears indented.
 */
package com.pribetix.emergency.activity

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.utils.chat.AppConstants

class ProtocolActivity : ToolbarActivity() {

    /**
     * Stays listCodeZero, which selects the protocol title, until initViews reads the intent
     * extra.
     */
    private var protocolType: Int = AppConstants.listCodeZero

    /** ToolbarActivity 提供的 contentLayoutId 覆盖 */
    override fun getLayoutId(): Int = R.layout.activity_protocol

    override fun getContentBackground(): Int = -1

    /**
     * Reads protocolType, so the title follows the extra only if the base class calls this after
     * initViews.
     */
    override fun getTitleId(): Int =
        if (protocolType == AppConstants.listCodeZero)
            R.string.title_protocol
        else
            R.string.title_privacy

    override fun initViews() {
        super.initViews()
        // A missing extra falls back to listCodeZero, so the screen defaults to the protocol
        // title.
        protocolType = intent.getIntExtra(
            AppConstants.keyType,
            AppConstants.listCodeZero
        )
    }

    override fun initData() {
        super.initData()

        findViewById<TextView>(R.id.tv1).indentParagraph()
        findViewById<TextView>(R.id.tv11).indentParagraph()
        findViewById<TextView>(R.id.tv2).indentParagraph()
        findViewById<TextView>(R.id.tv3).indentParagraph()
        findViewById<TextView>(R.id.tv4).indentParagraph()
        findViewById<TextView>(R.id.tv5).indentParagraph()
        findViewById<TextView>(R.id.tv6).indentParagraph()
        findViewById<TextView>(R.id.tv7).indentParagraph()
    }

    /**
     * Not idempotent: each call prepends two more characters, so calling it twice on a view
     * doubles the indent.
     */
    private fun TextView.indentParagraph() {
        val builder = SpannableStringBuilder("缩进$text").apply {
            // The range 0..2 covers exactly the two prepended characters; painting them
            // transparent keeps their width but hides the glyphs.
            setSpan(ForegroundColorSpan(Color.TRANSPARENT), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        text = builder
    }

    override fun getActionTextId(): Int = 0
    override fun getToolbarTitleId(): Int = 0
}
