/*
 * Renders the child-city rows shown inside an expanded province row of the offline map list. Each
 * MKOLSearchRecord row gets its size in megabytes and a status label picked from four city-ID
 * lists that the caller owns. The lists are kept by reference, so the caller changes a row's
 * status by mutating them and rebinding. Taps on rows that are neither complete nor downloading
 * are reported through onCityChildMapListAdapterListener, and the aggregate row is reported
 * together with its child records.
 */
package com.pribetix.emergency.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.baidu.mapapi.map.offline.MKOLSearchRecord
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.SpanUtils
import java.text.DecimalFormat

/**
 * 子地图列表适配器
 */
class CityChildMapListAdapter(val listener: onCityChildMapListAdapterListener,
                              completeList: List<Int>,
                              downloadingList: List<Int>,
                              downloadPauseList: List<Int>,
                              downloadWaitList: List<Int>) : BaseRecyclerAdapter<MKOLSearchRecord, CityChildMapListAdapter.ViewHolder>(R.layout.item_city_map_list1) {

    /**
     * One decimal place is always printed, and the size is divided by 1024 twice, so 5242880
     * becomes "5.0M" and 1572864 becomes "1.5M".
     */
    val sizeFormat = DecimalFormat("0.0")
    /**
     * These are status lists of city IDs. A city that is in none of them is shown with the
     * unchecked icon and its bare name.
     */
    val completeList: List<Int>;
    val downloadingList: List<Int>;
    val downloadPauseList: List<Int>;
    val downloadWaitList: List<Int>;

    init {
        this.completeList = completeList
        this.downloadingList = downloadingList
        this.downloadPauseList = downloadPauseList
        this.downloadWaitList = downloadWaitList
    }

    override fun convert(helper: ViewHolder, item: MKOLSearchRecord) {

        helper.tvSize.text = sizeFormat.format(item.dataSize / 1024.0 / 1024.0) + "M"

        // Branch order sets the priority when an ID is in several lists: complete beats
        // downloading, which beats paused, which beats waiting. Only the fallback branch shows the
        // unchecked icon.
        when {
            completeList.contains(item.cityID) -> {
                helper.ivDown.setImageResource(R.mipmap.ic_checked)
                helper.tvName.text = item.cityName + " " + ResourceUtils.getString(R.string.downed)
            }
            downloadingList.contains(item.cityID) -> {
                helper.tvName.text = SpanUtils().append(item.cityName + " ").append(ResourceUtils.getString(R.string.downing)).setForegroundColor(Color.parseColor("#89D07B")).build()
                helper.ivDown.setImageResource(R.mipmap.ic_checked)
            }
            downloadPauseList.contains(item.cityID) -> {
                helper.tvName.text = SpanUtils().append(item.cityName + " ").append(ResourceUtils.getString(R.string.download_fail)).setForegroundColor(Color.parseColor("#FF6666")).build()
                helper.ivDown.setImageResource(R.mipmap.ic_checked)
            }
            downloadWaitList.contains(item.cityID) -> {
                helper.tvName.text = SpanUtils().append(item.cityName + " ").append(ResourceUtils.getString(R.string.wait))
                        .setForegroundColor(ResourceUtils.getColor(R.color.wait_hint)).build()
                helper.ivDown.setImageResource(R.mipmap.ic_checked)
            }
            else -> {
                helper.ivDown.setImageResource(R.mipmap.ic_check)
                helper.tvName.text = item.cityName
            }
        }
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvSize: TextView = itemView.findViewById(R.id.tv_size)
        val ivDown: ImageView = itemView.findViewById(R.id.iv_down)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // When getItem gives null for the holder's position, the tap is dropped without
            // notifying anyone.
            getItem(adapterPosition)?.let {
                // Taps on finished or in-progress rows are ignored. Paused, waiting and untouched
                // rows all send a download request.
                if (completeList.contains(it.cityID) || downloadingList.contains(it.cityID)) {
                    return;
                }

                // A row whose name equals this literal is treated as the whole-group entry and
                // passes its own cityID with its childCities. Any other name requests only that
                // city.
                if (it.cityName == "所有城市") {
                    listener.onCityChildMapListAdapterItemAllDown(it.cityID, it.childCities)
                } else {
                    listener.onCityChildMapListAdapterItemDown(it.cityID)
                }
            }
        }
    }

    interface onCityChildMapListAdapterListener {
        fun onCityChildMapListAdapterItemAllDown(id: Int, child: List<MKOLSearchRecord>)

        fun onCityChildMapListAdapterItemDown(id: Int)
    }
}
