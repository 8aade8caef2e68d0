/*
 * Lists Wi-Fi scan results by SSID and passes the tapped ScanResult to the listener. Rows are
 * shown as given, with no filtering or deduplication here.
 */
package com.pribetix.emergency.adapter

import android.net.wifi.ScanResult
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter

class ScanWifiAdapter(val listener: onScanWifiAdapterListener) : BaseRecyclerAdapter<ScanResult, ScanWifiAdapter.ViewHolder>(R.layout.item_wifi_list) {


    override fun convert(helper: ViewHolder, item: ScanResult) {
        // The SSID string is shown as the scan reports it, so a hidden network may show an empty
        // row.
        helper.tvName.text = item.SSID
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)

        override fun onClick(v: View) {
            // getItemOrNull returns null for a position that no longer exists, so a tap during a
            // list update is ignored and does not throw.
            val item = getItemOrNull(adapterPosition)
            item?.let {
                listener.onScanWifiAdapterItemClick(item)
            }

        }

        init {
            itemView.setOnClickListener(this)
        }

    }


    interface onScanWifiAdapterListener {
        fun onScanWifiAdapterItemClick(item: ScanResult)
    }
}
