/*
 * Feeds a two-page pager with two ready-made CityListFragment instances. Position 0 returns the
 * domestic one and every other position returns the international one, and getCount fixes the page
 * count at 2.
 */
package com.pribetix.emergency.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.pribetix.emergency.activity.map.CityListFragment

/**
 * 离线地图城市列表布局适配器
 */
class CityListPageAdapter(fm: FragmentManager,
                          val domesticFragment: CityListFragment,
                          val internationalFragment: CityListFragment) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return domesticFragment
            else -> return internationalFragment
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
