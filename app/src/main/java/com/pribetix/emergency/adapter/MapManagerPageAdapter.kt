/*
 * Serves two fragments that the caller creates and passes in. The adapter builds none itself, so
 * every getItem call returns those same instances.
 */
package com.pribetix.emergency.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.pribetix.emergency.activity.map.CityManagerFragment
import com.pribetix.emergency.activity.map.DownloadManagerFragment

class MapManagerPageAdapter(
    fm: FragmentManager,
    val downloadManagerFragment: DownloadManagerFragment,
    val cityManagerFragment: CityManagerFragment
) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        // Page order is city manager, then download manager, the reverse of the constructor
        // parameter order.
        return when (position) {
            0 -> cityManagerFragment
            else -> downloadManagerFragment
        }
    }

    /**
     * With only positions 0 and 1, the else branch in getItem only ever sees 1.
     */
    override fun getCount() = 2
}
