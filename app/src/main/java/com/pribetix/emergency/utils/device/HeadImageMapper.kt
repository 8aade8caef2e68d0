package com.pribetix.emergency.utils.device

import com.pribetix.emergency.R

/**
 * Maps a head-image index (1..6, as picked in HeadListActivity and stored in Account/User.headImage)
 * to its avatar mipmap. An index outside 1..6 (e.g. 0, not chosen yet) gets the first avatar.
 */
object HeadImageMapper {

    fun getHeadResId(index: Int): Int = when (index) {
        2 -> R.mipmap.ic_head_2
        3 -> R.mipmap.ic_head_3
        4 -> R.mipmap.ic_head_4
        5 -> R.mipmap.ic_head_5
        6 -> R.mipmap.ic_head_6
        else -> R.mipmap.ic_head_1
    }
}
