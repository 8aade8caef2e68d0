/*
 * Factories for the app's dialogs. Each one starts from createDialog, inflates a layout and wires
 * click listeners on its views, and most place the window at the bottom of the screen. Dialogs are
 * returned unshown, so callers must call show. createMessageDialog is the core of the message
 * dialogs: the overloads with their own JVM names only remap their parameters onto it and add
 * nothing but, in one case, a dismiss listener.
 */
package com.pribetix.emergency.utils.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.DialogSelectAdapter
import luyao.util.ktx.ext.dp2px

object DialogUtils {

    /**
     * Every dialog here starts from this: the center_dialog style, closed by a touch outside the
     * window.
     */
    fun createDialog(context: Context): Dialog {
        val dialog = AppCompatDialog(context, R.style.center_dialog)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    fun createBottomDialog(context: Context): Dialog {
        val dialog = createDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_bottom, null, false)
        dialog.setContentView(view)
        dialog.window?.setGravity(Gravity.BOTTOM)
        // dialog_bottom holds the rows of every screen's id set: show only the rows the caller
        // gave click listeners to.
        dialog.setOnShowListener {
            // The layout root must be a ViewGroup whose direct children are the rows. Rows are
            // checked again on every show, so listeners set after creation but before show still
            // count.
            val rows = view as ViewGroup
            for (i in 0 until rows.childCount) {
                val row = rows.getChildAt(i)
                row.visibility = if (row.hasClickListenerInside()) View.VISIBLE else View.GONE
            }
        }
        return dialog
    }

    /**
     * Searches depth-first. It is true when this view or any descendant has a click listener, so a
     * row whose clickable view is nested stays visible.
     */
    private fun View.hasClickListenerInside(): Boolean =
        hasOnClickListeners() || (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasClickListenerInside() })

    fun createSelectDialog(
        context: Context,
        listener: DialogSelectAdapter.onDialogSelectAdapterListener
    ): Dialog {
        val dialog = createDialog(context)
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.dialog_recycler_view, null, false)

        contentView.findViewById<RecyclerView>(R.id.recyclerview).let {
            it.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // The adapter gets the caller's listener; nothing in this method dismisses the dialog
            // when an item is picked.
            it.adapter = DialogSelectAdapter(listener,"")
        }
        dialog.setContentView(contentView)
        return dialog
    }

    /**
     * Builds the title, content and two-button dialog that every message overload below delegates
     * to, placed at the bottom of the screen.
     */
    fun createMessageDialog(
        context: Context,
        content: String,
        title: String? = "",
        cancel_str: String? = "",
        confirm_str: String = "",
        color: Int = Color.parseColor("#999999"),
        color_confirm: Int = Color.parseColor("#089AE1"),
        negativeCallback: () -> Unit = {},
        positiveCallback: () -> Unit = {}
    ): Dialog {
        val dialog = createDialog(context)
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_message, null, false)
        contentView.run {
            val tv_title = findViewById<TextView>(R.id.tv_title)
            val tv_content = findViewById<TextView>(R.id.tv_content)
            val tv_cancel = findViewById<TextView>(R.id.tv_left_action)
            val v_line1 = findViewById<View>(R.id.v_action_line)
            val tv_confirm = findViewById<TextView>(R.id.tv_right_action)

            tv_content.text = content

            // The content's top margin depends on the title: 12dp below a shown title, or 34dp
            // when the title is hidden.
            val layoutParams = tv_content.layoutParams as LinearLayout.LayoutParams
            if (!title.isNullOrEmpty()) {
                tv_title.visibility = View.VISIBLE
                tv_title.text = title
                layoutParams.setMargins(0, context.dp2px(12f), 0, 0)
            } else {
                tv_title.visibility = View.GONE
                layoutParams.setMargins(0, context.dp2px(34f), 0, 0)

            }

            // A null or empty cancel_str hides the left button and its divider line, leaving only
            // the confirm button.
            if (!cancel_str.isNullOrEmpty()) {
                tv_cancel.text = cancel_str
                tv_cancel.setTextColor(color)
                tv_cancel.visibility = View.VISIBLE
                v_line1.visibility = View.VISIBLE
                tv_cancel.setOnClickListener {
                    // The callback runs before dismiss, so any dismiss listener runs after it.
                    negativeCallback()
                    dialog.dismiss()
                }
            } else {
                tv_cancel.visibility = View.GONE
                v_line1.visibility = View.GONE
            }

            // The confirm button gets its text, color and listener whatever confirm_str is, even
            // when it is empty.
            tv_confirm.text = confirm_str
            tv_confirm.setTextColor(color_confirm)
            tv_confirm.setOnClickListener {
                positiveCallback()
                dialog.dismiss()
            }

        }
        dialog.setContentView(contentView)
        dialog.window?.setGravity(Gravity.BOTTOM)
        return dialog
    }

    /**
     * The "no equipment found" bottom dialog of ScanEquipmentActivity; one listener serves its five
     * buttons. (Generic, so a caller that is also a DialogSelectAdapter listener gets the select dialog.)
     */
    @JvmName("createScanEquipmentDialog")
    fun <T : View.OnClickListener> createSelectDialog(context: Context, listener: T): Dialog {
        val dialog = createDialog(context)
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_scan_equipment, null, false)
        // All five buttons share one listener, which must tell them apart by the clicked view's
        // id.
        for (id in intArrayOf(R.id.tv_back, R.id.tv_scan_late, R.id.tv_scan_again, R.id.tv_scan_equipment_introduction, R.id.tv_confirm)) {
            contentView.findViewById<View>(id).setOnClickListener(listener)
        }
        dialog.setContentView(contentView)
        dialog.window?.setGravity(Gravity.BOTTOM)
        return dialog
    }

    /**
     * Four buttons share onClick. None of them closes the dialog here, so closing is left to
     * onClick or a touch outside.
     */
    fun createActionDialog(
        context: Context,
        onClick: View.OnClickListener
    ): Dialog {
        val dialog = createDialog(context)
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.dialog_action, null, false).apply {
                findViewById<TextView>(R.id.btnShortMsg).setOnClickListener(onClick)
                findViewById<TextView>(R.id.btnPosition).setOnClickListener(onClick)
                findViewById<TextView>(R.id.btnCancel).setOnClickListener(onClick)
                findViewById<TextView>(R.id.btnVideo).setOnClickListener(onClick)
            }
        dialog.setContentView(contentView)
        dialog.window?.setGravity(Gravity.BOTTOM)
        return dialog
    }

    // The message dialog under the other parameter names its callers use. Each form has its own
    // JVM name; in each, the last lambda is the right-hand (confirm) button's action.

    @JvmName("createTitledMessageDialog")
    fun createMessageDialog(context: Context, title: String, content: String? = "", confirmText: String, onConfirm: () -> Unit) =
        createMessageDialog(context, content ?: "", title, "", confirmText, positiveCallback = onConfirm)

    @JvmName("createButtonTextDialog")
    fun createMessageDialog(activity: Activity, message: String, okButtonText: String, cancelButtonText: String, onPositiveClick: () -> Unit) =
        createMessageDialog(activity, message, "", okButtonText, cancelButtonText, positiveCallback = onPositiveClick)

    /** onDisMiss runs whenever the dialog closes, whichever button (or an outside tap) closed it. */
    @JvmName("createOkCancelDialog")
    fun createMessageDialog(
        context: Context, message: String, okText: String, cancelText: String,
        onCancel: () -> Unit = {}, onOkAction: () -> Unit = {}, onDisMiss: () -> Unit = {}
    ) = createMessageDialog(context, message, "", cancelText, okText, negativeCallback = onCancel, positiveCallback = onOkAction)
        .apply { setOnDismissListener { onDisMiss() } }

    /**
     * negativeText labels the left button, which only dismisses. positiveText labels the right
     * button, which runs onPositive first.
     */
    @JvmName("createPositiveNegativeDialog")
    fun createMessageDialog(context: Context, content: String, negativeText: String, positiveText: String, onPositive: () -> Unit) =
        createMessageDialog(context, content, "", negativeText, positiveText, positiveCallback = onPositive)

    /** A message dialog whose text is passed as title. */
    @JvmName("createConfirmDialog")
    fun createDialog(context: Context, title: String, cancelText: String, confirmText: String, onConfirm: () -> Unit) =
        createMessageDialog(context, title, "", cancelText, confirmText, positiveCallback = onConfirm)

    /**
     * The parameters come positive-first but are handed on negative-first, so positiveText still
     * labels the right button that runs onPositive.
     */
    @JvmName("createPositiveDialog")
    fun createDialog(activity: Activity, message: String, positiveText: String, negativeText: String, onPositive: () -> Unit) =
        createMessageDialog(activity, message, "", negativeText, positiveText, positiveCallback = onPositive)

    /** For a possibly absent context (a detached fragment): no dialog then. */
    @JvmName("createBottomDialogOrNull")
    fun createBottomDialog(context: Context?): Dialog? = context?.let { createBottomDialog(it) }
}
