package com.pribetix.emergency.base

import android.content.Context
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * Thin alias over BaseQuickAdapter so adapters share one base class.
 */
abstract class BaseRecyclerAdapter<T, R : BaseViewHolder> (@LayoutRes val layout: Int) :
    BaseQuickAdapter<T, R>(layout) {

    /** The adapter's context under the name the adapters use (the RecyclerView's context). */
    val mContext: Context get() = context
}
