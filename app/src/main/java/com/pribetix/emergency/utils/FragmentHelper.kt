package com.pribetix.emergency.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Keeps a set of fragments in one container and shows one of them at a time (the others are
 * hidden, not removed, so their state is kept).
 */
object FragmentHelper {

    fun initFragments(
        fragmentManager: FragmentManager,
        fragments: List<Fragment>,
        containerId: Int,
        tags: Array<String>,
        showIndex: Int
    ) {
        val transaction = fragmentManager.beginTransaction()
        fragments.forEachIndexed { index, fragment ->
            if (!fragment.isAdded) transaction.add(containerId, fragment, tags.getOrNull(index))
            if (index == showIndex) transaction.show(fragment) else transaction.hide(fragment)
        }
        transaction.commitNow()
    }

    fun showFragment(index: Int, fragments: List<Fragment>) {
        val transaction = fragments[index].parentFragmentManager.beginTransaction()
        fragments.forEachIndexed { i, fragment ->
            if (i == index) transaction.show(fragment) else transaction.hide(fragment)
        }
        transaction.commit()
    }
}
