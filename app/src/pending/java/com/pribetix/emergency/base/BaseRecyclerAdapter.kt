package com.pribetix.emergency.base

import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * Thin alias over BaseQuickAdapter so adapters share one base class.
 */
abstract class BaseRecyclerAdapter<T, R : BaseViewHolder> (@LayoutRes val layout: Int) :
    BaseQuickAdapter<T, R>(layout)
