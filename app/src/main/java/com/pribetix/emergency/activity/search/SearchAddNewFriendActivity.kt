/*
 * Lets the user look up locally stored users by name and open a chosen user's profile. All users
 * are read once from the ObjectBox User box into allUserList. Each edit of ed_search filters that
 * snapshot and pushes the matches into SearchNewFriendAdapter, whose selection callback starts
 * FriendInformationActivity for the chosen user. The text listener is added in bindListeners and
 * removed in unbindListeners. Both allUserList and adapter must be set before the first text
 * change, or the lateinit access throws.
 */
package com.pribetix.emergency.activity.search

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.friend.FriendInformationActivity
import com.pribetix.emergency.adapter.SearchNewFriendAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.activity_search_add_new_friend.*

class SearchAddNewFriendActivity : ToolbarActivity(), TextWatcher, SearchNewFriendAdapter.onSearchNewFriendAdapterListener {

    private lateinit var adapter: SearchNewFriendAdapter
    private lateinit var allUserList: List<User>

    override fun getTitleId(): Int {
        return R.string.new_friend
    }

    override fun getToolbarTitleId(): Int {
        return 0
    }

    override fun getActionTextId(): Int {
        return 0
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_search_add_new_friend
    }

    override fun bindListeners() {
        super.bindListeners()
        ed_search.addTextChangedListener(this)
    }

    override fun initViews() {
        super.initViews()
        // Users saved after this point do not show up in later searches, because filtering works
        // on this one snapshot and never queries again.
        val userBox = ObjectBox.boxStore.boxFor(User::class.java)
        allUserList = userBox.all
    }

    override fun initData() {
        super.initData()
        adapter = SearchNewFriendAdapter(this)
        recyclerview.setHasFixedSize(true)
        recyclerview.layoutManager = LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false)
        recyclerview.adapter = adapter
    }

    override fun unbindListeners() {
        super.unbindListeners()
        ed_search.removeTextChangedListener(this)
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }

    override fun afterTextChanged(s: Editable?) {
        searchUsers(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    private fun searchUsers(key: String) {
        // An empty field clears the list instead of showing everyone. Otherwise the match is a
        // case-sensitive substring test, so the key "an" keeps "Jane" but drops "ANNA".
        if (key.isNotEmpty()) {
            adapter.keyword = key
            adapter.setList(allUserList.filter { it.userName.contains(key) })
        } else {
            adapter.setNewData(null)
        }
    }

    override fun onSearchNewFriendAdapterSelect(item: User) {
        val intent = Intent(this, FriendInformationActivity::class.java)
        // The profile screen receives only the user's id, under AppConstants.keyId.
        intent.putExtra(AppConstants.keyId, item.id)
        ActivityNavigator.startActivityWithTransition(this, FriendInformationActivity::class.java, intent)
    }
}
