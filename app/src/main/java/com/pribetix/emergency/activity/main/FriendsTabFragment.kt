/*
 * Hosts a two-page friends tab: one page for in-service contacts and one for friends, with a
 * header whose two labels switch pages and show which one is selected. Header clicks and page
 * swipes both end in highlightTab, which restyles the labels and, on the friends page, hides the
 * count badge through setFriendCountVisible. The fragment passes itself to the pager adapter as a
 * FriendCountListener and forwards every visibility change to an optional
 * ConversationCountListener. The search and add buttons open other activities; the add button also
 * passes extras built from the stored account.
 */
package com.pribetix.emergency.activity.main

import android.content.Intent
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.chat.SelectFriendActivity
import com.pribetix.emergency.activity.search.SearchFriendActivity
import com.pribetix.emergency.adapter.FriendPageAdapter
import com.pribetix.emergency.base.BaseFragment
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.extension.getStatusBarHeight
import kotlinx.android.synthetic.main.fragment_friend_tab.*
import luyao.util.ktx.ext.sp.getSpValue

class FriendsTabFragment : BaseFragment(), View.OnClickListener, ViewPager.OnPageChangeListener,
    FriendCountListener {

    override fun getLayoutId(): Int = R.layout.fragment_friend_tab

    /**
     * Loaded on first access from ObjectBox, using the account id saved in shared preferences, or
     * -1L when none is saved. The add click dereferences it with !!, so it needs a matching stored
     * Account.
     */
    private val account by lazy {
        ObjectBox.boxStore.boxFor(Account::class.java)
            .get(context!!.getSpValue(AppConstants.prefAccountId, -1L))
    }

    /**
     * Optional, so setFriendCountVisible still toggles the badge when no listener has been set.
     */
    private var friendCountListener: ConversationCountListener? = null

    override fun initViews() {
        super.initViews()
        // Sets the placeholder view to the system status bar height so the header is drawn below
        // the status bar.
        val layoutParams = status_bar_view.layoutParams
        layoutParams.height = getStatusBarHeight(context!!)
        // Passes this fragment to the adapter, so the adapter receives a FriendCountListener.
        viewpager.adapter = FriendPageAdapter(childFragmentManager, this)
    }

    override fun initData() {
        super.initData()
        fl_in_service.setOnClickListener(this)
        fl_friends.setOnClickListener(this)
        fl_search.setOnClickListener(this)
        fl_add.setOnClickListener(this)
        viewpager.addOnPageChangeListener(this)
    }

    override fun onClick(v: View) {
        // Compares the clicked view with each synthetic view reference, so each branch handles
        // only its own button.
        when (v) {
            fl_in_service -> {
                // highlightTab is also called directly, so the header updates even when this page
                // is already showing; when the page does change, onPageSelected applies the same
                // styling again.
                viewpager.currentItem = 0
                highlightTab(0)
            }
            fl_friends -> {
                viewpager.currentItem = 1
                highlightTab(1)
            }
            fl_search -> {
                ActivityNavigator.startActivity(activity!!, SearchFriendActivity::class.java)
            }
            fl_add -> {
                val intent = Intent(activity!!, SelectFriendActivity::class.java)
                // Opens the picker in create-text mode, with the account's sole value as the
                // preselected list and an empty select list.
                intent.putExtra(
                    AppConstants.keySelectType,
                    AppConstants.selectFriendTypeCreateText
                )
                intent.putExtra(
                    AppConstants.keySelectedList, account!!.sole
                )
                intent.putExtra(
                    AppConstants.keySelectList, ""
                )
                ActivityNavigator.startActivityWithTransition(
                    activity!!,
                    SelectFriendActivity::class.java,
                    intent
                )
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Covers swipes, which do not go through onClick.
     */
    override fun onPageSelected(position: Int) {
        highlightTab(position)
    }

    /**
     * The selected label is black at 18sp with its underline shown; the other label is 14sp in the
     * secondary colour with its line gone. An index other than 0 or 1 changes nothing.
     */
    private fun highlightTab(index: Int) {
        when (index) {
            0 -> {
                tv_in_service.setTextColor(Color.BLACK)
                tv_in_service.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                line_in_service.visibility = View.VISIBLE
                line_friends.visibility = View.GONE
                tv_friends.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                tv_friends.setTextColor(ResourceUtils.getColor(R.color.text_black_level_2))
            }
            1 -> {
                tv_friends.setTextColor(Color.BLACK)
                tv_friends.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                line_in_service.visibility = View.GONE
                line_friends.visibility = View.VISIBLE
                tv_in_service.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                tv_in_service.setTextColor(ResourceUtils.getColor(R.color.text_black_level_2))
                // Only opening the friends page hides the count; returning to page 0 does not show
                // it again.
                setFriendCountVisible(false)
            }
        }
    }

    fun setFriendCountListener(listener: ConversationCountListener) {
        this.friendCountListener = listener
    }

    override fun setFriendCountVisible(visible: Boolean) {
        // INVISIBLE keeps the badge's layout space, so the header does not shift when the count is
        // hidden.
        tv_friend_count.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        this.friendCountListener?.setMenuVisible(visible)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
