/*
 * Supplies four guidance pages, each a GuidancePageFragment whose arguments hold a guidance type
 * chosen by page position. FragmentPagerAdapter keeps fragments it has already added and calls
 * getItem only for pages it does not yet have.
 */
package com.pribetix.emergency.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.pribetix.emergency.activity.guidance.GuidancePageFragment
import com.pribetix.emergency.utils.chat.AppConstants

class GuidancePageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        val f = GuidancePageFragment()
        val b = Bundle()
        // Positions 0 to 3 map to network, wifi, location and document. The else value is never
        // reached through the pager because getCount is 4.
        when(position) {
            0 -> AppConstants.guidanceTypeNetwork
            1 -> AppConstants.guidanceTypeWifi
            2 -> AppConstants.guidanceTypeLocation
            3 -> AppConstants.guidanceTypeDocument
            else -> ""
        }.also {
            b.putString(AppConstants.keyGuidanceType, it)
        }
        f.arguments = b
        return f
    }

    override fun getCount() = 4
}
