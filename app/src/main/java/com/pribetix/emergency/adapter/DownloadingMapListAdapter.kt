/*
 * Shows offline map entries that are still in progress, each with a progress bar, a status text
 * and an expandable detail panel. The panel has look, start/pause and delete actions. Row-body
 * taps toggle openId, the cityID of the one expanded row, and convert reads openId to lay out each
 * row. Taps on the action views are forwarded to the listener with the item and, except for look,
 * its position. onBindViewHolder takes a shorter path when payloads are given, updating only the
 * progress and percentage. A full rebind goes through convert.
 */
package com.pribetix.emergency.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.baidu.mapapi.map.offline.MKOLUpdateElement
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.utils.ResourceUtils

import java.text.DecimalFormat

class DownloadingMapListAdapter(
    val listener: onDownloadingMapListAdapterListener,
    var openId: Int = -1
) :
    BaseRecyclerAdapter<MKOLUpdateElement, DownloadingMapListAdapter.ViewHolder>(R.layout.item_downloading_map_list) {

    val sizeFormat = DecimalFormat("0.0")

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView),
        View.OnClickListener {
        val ivArrow: ImageView = itemView.findViewById(R.id.iv_arrow)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvSize: TextView = itemView.findViewById(R.id.tv_size)
        val progress: ProgressBar = itemView.findViewById(R.id.progress)
        val tvDownStatus: TextView = itemView.findViewById(R.id.tv_down_status)
        val llDetail: LinearLayout = itemView.findViewById(R.id.ll_detail)
        val tvLook: TextView = itemView.findViewById(R.id.tv_look)
        val tvDown: TextView = itemView.findViewById(R.id.tv_down)
        val tvDelete: TextView = itemView.findViewById(R.id.tv_delete)

        init {
            itemView.setOnClickListener(this)
            tvLook.setOnClickListener(this)
            tvDown.setOnClickListener(this)
            tvDelete.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val item = getItem(adapterPosition)
            item?.let {
                if (v == tvLook) {
                    listener.onDownloadingMapListAdapterItemClickLook(item)
                } else if (v == tvDown) {
                    // The same tvDown view either stops or starts a download, depending on the
                    // item's current status. A DOWNLOADING item is routed to stop, and any other
                    // status is routed to down.
                    if (item.status == MKOLUpdateElement.DOWNLOADING) {
                        listener.onDownloadingMapListAdapterItemClickStop(item, adapterPosition)
                    } else {
                        listener.onDownloadingMapListAdapterItemClickDown(item, adapterPosition)
                    }
                } else if (v == tvDelete) {
                    listener.onDownloadingMapListAdapterItemClickDelete(item, adapterPosition)
                } else {
                    // This toggle has no cityID 1 guard, so that row can expand here. Tapping a
                    // different row collapses the previously open one, and tapping the open row
                    // again resets openId to -1.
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

    override fun convert(helper: ViewHolder, item: MKOLUpdateElement) {
        if (openId == item.cityID) {
            helper.llDetail.visibility = View.VISIBLE
            helper.ivArrow.setImageResource(R.drawable.ic_cell_opening)
        } else {
            helper.llDetail.visibility = View.GONE
            helper.ivArrow.setImageResource(R.drawable.ic_cell_closing)
        }
        helper.tvName.text = item.cityName
        // For example, a serversize of 5242880 shows "5.0M".
        helper.tvSize.text = "${sizeFormat.format(item.serversize.toDouble() / 1024 / 1024)}M"
        // ratio is passed straight to the ProgressBar as its progress value.
        helper.progress.progress = item.ratio
        helper.tvDownStatus.text = when (item.status) {
            MKOLUpdateElement.FINISHED -> ResourceUtils.getString(R.string.unzip_success)
            MKOLUpdateElement.DOWNLOADING -> ResourceUtils.getFormattedString(
                R.string.download_percentage, item.ratio
            ) + "%"
            2 -> ResourceUtils.getString(R.string.unzip)
            else -> ResourceUtils.getFormattedString(R.string.download_water_test, item.ratio) + "%"
        }
        // The label uses the same status test as the tvDown click. A row rebound after a status
        // change therefore shows pause exactly when a click would stop the download.
        helper.tvDown.text =
            ResourceUtils.getString(if (item.status == MKOLUpdateElement.DOWNLOADING) R.string.pause else R.string.downloading)

        // For cityID 1, INVISIBLE hides the look and delete views but keeps their space, so the
        // layout does not shift. tvDown stays usable for that row.
        if (item.cityID == 1) {
            helper.tvLook.visibility = View.INVISIBLE
            helper.tvDelete.visibility = View.INVISIBLE
        } else {
            helper.tvLook.visibility = View.VISIBLE
            helper.tvDelete.visibility = View.VISIBLE
        }
    }

    /**
     * With an empty payload list, this falls back to the full bind through convert. Any non-empty
     * payload updates only the progress bar and the download_percentage text. Arrow, panel, name,
     * size and button label are left as they were. The status text always takes the percentage
     * form here, whatever item.status is.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // 局部刷新只更新进度
            val item = getItem(position)
            item?.let {
                holder.progress.progress = item.ratio
                holder.tvDownStatus.text =
                    ResourceUtils.getFormattedString(R.string.download_percentage, item.ratio) + "%"
            }
        }
    }

    /**
     * Stop, down and delete receive the adapter position alongside the item, but look receives
     * only the item.
     */
    interface onDownloadingMapListAdapterListener {
        fun onDownloadingMapListAdapterItemClickLook(item: MKOLUpdateElement)
        fun onDownloadingMapListAdapterItemClickStop(item: MKOLUpdateElement, position: Int)
        fun onDownloadingMapListAdapterItemClickDown(item: MKOLUpdateElement, position: Int)
        fun onDownloadingMapListAdapterItemClickDelete(item: MKOLUpdateElement, position: Int)
    }

}
