/*
 * Shows offline map entries as rows that expand one at a time, each listing a name, a size and a
 * status text. A tap on the row body toggles which cityID is open. Taps on the look or delete
 * views go to the listener instead, and delete also passes the position. Clicks only change openId
 * and notify the affected rows. convert then reads openId to show or hide the detail panel and to
 * swap the arrow icon.
 */
package com.pribetix.emergency.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.baidu.mapapi.map.offline.MKOLUpdateElement
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.utils.ResourceUtils

import java.text.DecimalFormat

/**
 * openId holds the cityID of the single expanded row, and -1 means no row is expanded. It is
 * shared by the click handler and convert.
 */
class DownloadCompleteMapListAdapter(
    val listener: onDownloadCompleteMapListAdapter,
    var openId: Int = -1
) :
    BaseRecyclerAdapter<MKOLUpdateElement, DownloadCompleteMapListAdapter.ViewHolder>(R.layout.item_download_complete_map_list) {

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView),
        View.OnClickListener {
        val ivArrow: ImageView = itemView.findViewById(R.id.iv_arrow)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvSize: TextView = itemView.findViewById(R.id.tv_size)
        val tvDownStatus: TextView = itemView.findViewById(R.id.tv_down_status)
        val llDetail: LinearLayout = itemView.findViewById(R.id.ll_detail)
        val tvLook: TextView = itemView.findViewById(R.id.tv_look)
        val tvDelete: TextView = itemView.findViewById(R.id.tv_delete)

        init {
            itemView.setOnClickListener(this)
            tvLook.setOnClickListener(this)
            tvDelete.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The click is ignored unless the lookup by adapter position gives a non-null item.
            val item = getItem(adapterPosition)
            item?.let {
                if (v == tvLook) {
                    listener.onDownloadCompleteMapListAdapterItemClickLook(item)
                } else if (v == tvDelete) {
                    listener.onDownloadCompleteMapListAdapterItemClickDelete(item, adapterPosition)
                } else {
                    // cityID 为 1 的条目不能展开
                    if (item.cityID == 1) {
                        return
                    }

                    // Toggle trace: with openId -1, tapping cityID 5 sets openId to 5 and redraws
                    // that row. Tapping cityID 7 next finds the row for 5, sets openId to 7 and
                    // redraws both rows, so the old row collapses. Tapping 7 again resets openId
                    // to -1.
                    if (openId != -1) {
                        if (openId != item.cityID) {
                            val preIndex =
                                data.indexOfFirst {
                                    it.cityID == openId
                                }
                            openId = item.cityID
                            notifyItemChanged(preIndex)
                            notifyItemChanged(adapterPosition)
                        } else {
                            openId = -1
                            notifyItemChanged(adapterPosition)
                        }
                    } else {
                        openId = item.cityID
                        notifyItemChanged(adapterPosition)
                    }

                }
            }


        }
    }

    val sizeFormat = DecimalFormat("0.0")

    override fun convert(helper: ViewHolder, item: MKOLUpdateElement) {
        if (openId == item.cityID) {
            helper.llDetail.visibility = View.VISIBLE
            helper.ivArrow.setImageResource(R.drawable.ic_cell_opening)
        } else {
            helper.llDetail.visibility = View.GONE
            helper.ivArrow.setImageResource(R.drawable.ic_cell_closing)
        }
        helper.tvName.text = item.cityName
        // serversize is divided by 1024 twice and formatted to one decimal, so 1572864 shows
        // "1.5M".
        helper.tvSize.text = sizeFormat.format(item.serversize.toDouble() / 1024 / 1024) + "M"
        // FINISHED and DOWNLOADING have their own strings, and status 2 shows R.string.unzip. Any
        // other status shows the download_water_test text with the ratio and a "%" sign.
        helper.tvDownStatus.text = when (item.status) {
            MKOLUpdateElement.FINISHED -> ResourceUtils.getString(R.string.unzip_success)
            MKOLUpdateElement.DOWNLOADING -> ResourceUtils.getFormattedString(
                R.string.download_percentage,
                item.ratio
            ) + "%"
            2 -> ResourceUtils.getString(R.string.unzip)
            else -> ResourceUtils.getFormattedString(R.string.download_water_test, item.ratio) + "%"

        }

        // The arrow is hidden for cityID 1, which matches the click handler refusing to expand
        // that row.
        helper.ivArrow.visibility = if (item.cityID == 1) View.GONE else View.VISIBLE
    }

    interface onDownloadCompleteMapListAdapter {
        fun onDownloadCompleteMapListAdapterItemClickLook(item: MKOLUpdateElement)
        fun onDownloadCompleteMapListAdapterItemClickDelete(
            item: MKOLUpdateElement,
            position: Int
        )
    }

}
