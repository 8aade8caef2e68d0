/*
 * Drives the top-level offline map list. Each MKOLSearchRecord row shows either a downloadable
 * city with its size and status, or a group with an arrow that expands a nested
 * CityChildMapListAdapter. Tapping a group toggles its cityID in openList and rebinds the row, and
 * convert then rebuilds the nested list from childCities. Download requests from leaf rows and
 * from nested rows both reach onCityMapListAdapterListener together with the parent row's
 * position. The four status lists are passed as references to each nested adapter when its holder
 * is created.
 */
package com.pribetix.emergency.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baidu.mapapi.map.offline.MKOLSearchRecord
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.SpanUtils
import java.text.DecimalFormat

/**
 * 地图列表适配器
 */
class CityMapListAdapter(context: Context,
                         val listener: onCityMapListAdapterListener,
                         var completeList: List<Int>,
                         var downloadingList: List<Int>,
                         var downloadPauseList: List<Int>,
                         var downloadWaitList: List<Int>) : BaseRecyclerAdapter<MKOLSearchRecord, CityMapListAdapter.ViewHolder>(R.layout.item_city_map_list0) {

    val sizeFormat = DecimalFormat("0.0")
    /**
     * Holds the city IDs of expanded groups. It is keyed by ID rather than by position, so
     * expansion is applied whenever convert binds that ID.
     */
    val openList: MutableList<Int> = ArrayList()

    override fun convert(helper: ViewHolder, item: MKOLSearchRecord) {

        helper.tvSize.text = sizeFormat.format(item.dataSize / 1024.0 / 1024.0) + "M"
        // The hint text appears only on the record whose cityID is 1.
        helper.tvHint.visibility = if (item.cityID == 1) View.VISIBLE else View.GONE

        // Uses the same status priority as the nested adapter: complete first, then downloading,
        // paused and waiting.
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

        // A record without children is a leaf that can be downloaded directly, so its size and
        // checkbox are shown. A record with children shows only the expand arrow.
        if (item.childCities == null || item.childCities.isEmpty()) {
            helper.tvSize.visibility = View.VISIBLE
            helper.ivDown.visibility = View.VISIBLE
            helper.ivArrow.visibility = View.GONE
        } else {
            helper.tvSize.visibility = View.GONE
            helper.ivDown.visibility = View.GONE
            helper.ivArrow.visibility = View.VISIBLE
        }

        // onClick adds IDs to openList only for records that have children, so childCities is
        // iterated here only for those records.
        if (openList.contains(item.cityID)) {
            val showList: MutableList<MKOLSearchRecord> = ArrayList()

            val notDown: MutableList<MKOLSearchRecord> = ArrayList()
            for (child: MKOLSearchRecord in item.childCities) {
                if (!completeList.contains(child.cityID)) {
                    notDown.add(child)
                }
            }

            // Sums the sizes of the children that are not yet complete. Children that are
            // downloading, paused or waiting still count toward the total.
            var size = 0L
            for (record: MKOLSearchRecord in notDown) {
                size += record.dataSize
            }

            // A synthetic "all" row is put first only when something is left to download and there
            // are at least two children. For example, children of 10 MB and 20 MB with the first
            // one complete give a 20.0M row. The row reuses the parent's cityID and carries
            // childCities, so the nested adapter can report the whole set.
            if (size > 0 && item.childCities.size > 1) {
                val record: MKOLSearchRecord = MKOLSearchRecord()
                record.cityName = ResourceUtils.getString(R.string.all)
                record.cityID = item.cityID
                record.dataSize = size
                record.childCities = item.childCities
                showList.add(record)
            }

            showList.addAll(item.childCities)

            // The nested list is replaced on every bind of an expanded row, so changes to the
            // shared status lists appear after notifyItemChanged.
            helper.adapter.setNewData(showList)
            helper.rcvChild.visibility = View.VISIBLE
            helper.ivArrow.setImageResource(R.mipmap.ic_check_top)
        } else {
            helper.rcvChild.visibility = View.GONE
            helper.ivArrow.setImageResource(R.mipmap.ic_check_bottom)
        }

    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener, CityChildMapListAdapter.onCityChildMapListAdapterListener {

        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvSize: TextView = itemView.findViewById(R.id.tv_size)
        val ivDown: ImageView = itemView.findViewById(R.id.iv_down)
        val ivArrow: ImageView = itemView.findViewById(R.id.iv_arrow)
        val tvHint: TextView = itemView.findViewById(R.id.tv_hint)
        val rcvChild: RecyclerView = itemView.findViewById(R.id.rcv_child)
        val adapter: CityChildMapListAdapter

        init {
            //RecyclerView的宽高不随适配器内容变化而改变
            rcvChild.setHasFixedSize(true)
            rcvChild.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            // The nested adapter receives the outer adapter's list references as they are when
            // this holder is built. If the vars are later assigned new lists, holders that already
            // exist keep the old ones.
            adapter = CityChildMapListAdapter(this, completeList, downloadingList, downloadPauseList, downloadWaitList)
            rcvChild.adapter = adapter

            itemView.setOnClickListener(this)
        }

        /**
         * Nested taps are forwarded with this holder's adapterPosition, so the host can refresh
         * the parent row that owns the nested list.
         */
        override fun onCityChildMapListAdapterItemAllDown(id: Int, child: List<MKOLSearchRecord>) {
            listener.onCityMaoListAdapterItemAllDown(id, adapterPosition, child)
        }

        override fun onCityChildMapListAdapterItemDown(id: Int) {
            listener.onCityMapListAdapterItemDown(id, adapterPosition)
        }

        override fun onClick(v: View) {
            getItem(adapterPosition)?.let {
                // A leaf row requests a download unless it is already complete. Unlike the nested
                // adapter, this also notifies the listener for a city that is still downloading.
                if (it.childCities == null || it.childCities.isEmpty()) {
                    if (!completeList.contains(it.cityID)) {
                        listener.onCityMapListAdapterItemDown(it.cityID, adapterPosition)
                    }
                } else {
                    if (openList.contains(it.cityID)) {
                        openList.remove(it.cityID)
                    } else {
                        openList.add(it.cityID)
                    }

                    // Rebinds only this row, so convert fills or hides rcvChild and swaps the
                    // arrow icon.
                    notifyItemChanged(adapterPosition)
                }
            }
        }
    }

    interface onCityMapListAdapterListener {
        fun onCityMapListAdapterItemDown(cityId: Int, position: Int)

        fun onCityMaoListAdapterItemAllDown(cityId: Int, position: Int, child: List<MKOLSearchRecord>)
    }
}
