package com.pribetix.emergency.utils.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.DialogSelectAdapter
import luyao.util.ktx.a.b_2

/**
 * Factory for the app's dialogs; every builder starts from createDialog, so all share the
 * center_dialog style and close on an outside tap.
 */
object DialogUtils {

    fun createDialog(context: Context): Dialog {
        val dialog = AppCompatDialog(context, R.style.center_dialog)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    fun createBottomDialog(context: Context): Dialog {
        val dialog = createDialog(context)
        // Inflated with a null parent, so root layout params are dropped and the dialog window
        // sizes the view.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_bottom, null, false)
        dialog.setContentView(view)
        dialog.window?.setGravity(Gravity.BOTTOM)
        return dialog
    }

    fun createSelectDialog(
        context: Context,
        listener: DialogSelectAdapter.onDialogSelectAdapterListener
    ): Dialog {
        val dialog = createDialog(context)
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.dialog_recycler_view, null, false)

        contentView.findViewById<RecyclerView>(R.id.recyclerview).let {
            it.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // The adapter gets an empty string as its second argument, so the list opens with no
            // preset selection value.
            it.adapter = DialogSelectAdapter(listener,"")
        }
        dialog.setContentView(contentView)
        return dialog
    }

    /**
     * Empty title or cancel_str hides that part of the layout; confirm is always shown even when
     * confirm_str is empty.
     */
    fun createMessageDialog(
        context: Context,
        content: String,
        title: String = "",
        cancel_str: String = "",
        confirm_str: String = "",
        color: Int = Color.parseColor("#999999"),
        color_confirm: Int = Color.parseColor("#089AE1"),
        cancel_action: () -> Unit = {},
        confirm_action: () -> Unit = {}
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

            // Cast holds only while tv_content sits directly inside a LinearLayout in
            // dialog_message.
            val layoutParams = tv_content.layoutParams as LinearLayout.LayoutParams
            if (title.isNotEmpty()) {
                tv_title.visibility = View.VISIBLE
                tv_title.text = title
                // A shown title takes the space above the content, so the top margin shrinks from
                // 34 to 12.
                layoutParams.setMargins(0, b_2.a(context, 12f), 0, 0)
            } else {
                tv_title.visibility = View.GONE
                layoutParams.setMargins(0, b_2.a(context, 34f), 0, 0)

            }

            if (cancel_str.isNotEmpty()) {
                tv_cancel.text = cancel_str
                tv_cancel.setTextColor(color)
                tv_cancel.visibility = View.VISIBLE
                // The divider before the confirm button only makes sense beside a cancel button,
                // so it follows cancel's visibility.
                v_line1.visibility = View.VISIBLE
                // The action runs before dismiss, so it still sees the dialog open.
                tv_cancel.setOnClickListener {
                    cancel_action()
                    dialog.dismiss()
                }
            } else {
                tv_cancel.visibility = View.GONE
                v_line1.visibility = View.GONE
            }

            tv_confirm.text = confirm_str
            tv_confirm.setTextColor(color_confirm)
            tv_confirm.setOnClickListener {
                confirm_action()
                dialog.dismiss()
            }

        }
        dialog.setContentView(contentView)
        dialog.window?.setGravity(Gravity.BOTTOM)
        return dialog
    }

    fun createActionDialog(
        context: Context,
        onClick: View.OnClickListener
    ): Dialog {
        val dialog = createDialog(context)
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.dialog_action, null, false).apply {
                // All four buttons share one listener; the caller tells them apart by view id and
                // must dismiss the dialog itself.
                findViewById<TextView>(R.id.btnShortMsg).setOnClickListener(onClick)
                findViewById<TextView>(R.id.btnPosition).setOnClickListener(onClick)
                findViewById<TextView>(R.id.btnCancel).setOnClickListener(onClick)
                findViewById<TextView>(R.id.btnVideo).setOnClickListener(onClick)
            }
        dialog.setContentView(contentView)
        dialog.window?.setGravity(Gravity.BOTTOM)
        return dialog
    }
}
