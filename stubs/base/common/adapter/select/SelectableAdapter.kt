// Stand-in for the selectable list adapter base.common.adapter.select.SelectableAdapter: a BaseRecyclerViewAdapterHelper
// adapter that keeps the picked items in selectData (order of picking), with addSelectData/removeSelectData, getSelectData() and mContext.
package base.common.adapter.select

import android.content.Context
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

abstract class SelectableAdapter<T, VH : BaseViewHolder>(@LayoutRes layoutResId: Int) :
    BaseQuickAdapter<T, VH>(layoutResId) {

    @get:JvmName("selectDataList")
    val selectData: MutableList<T> = ArrayList()

    protected val mContext: Context
        get() = context

    fun getSelectData(): MutableList<T> = selectData

    fun addSelectData(item: T) {
        if (!selectData.contains(item)) selectData.add(item)
    }

    fun removeSelectData(item: T) {
        selectData.remove(item)
    }
}
