/*
 * Binds group Conversation search results. Each row shows the group name, or a name built from the
 * members when none is set, with the keyword highlighted. An extra line lists the members whose
 * names contain the keyword. Members are parsed from the JSON text in Conversation.members on
 * every bind, and clicks go through the ViewHolder to the supplied listener.
 */
package com.pribetix.emergency.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.device.HighlightUtils

class SearchGroupListAdapter(context: Context, val listener: onSearchGroupListAdapterListener, var keyword: String = "") : BaseRecyclerAdapter<Conversation, SearchGroupListAdapter.ViewHolder>(R.layout.item_search_group) {

    override fun convert(helper: ViewHolder, item: Conversation) {
        helper.iv_head.setImageResource(R.drawable.bg_group_avatar)
        val members = JSON.parseArray(item.members, User::class.java)
        // This first pass only decides whether any member matches. Matching is case-sensitive, and
        // an empty keyword matches every member, so all names are then listed.
        var memberFilter = false
        for (member in members) {
            if (member.userName.contains(keyword)) {
                memberFilter = true
                break
            }
        }

        if (memberFilter) {
            // Example: members Ann, Bob and Anna with keyword "An" give "Ann,Anna". That text is
            // shown after the recently-chatted-members label, with both "An" runs highlighted.
            val matchMemberString = StringBuilder()
            for (member in members) {
                if (member.userName.contains(keyword)) {
                    if (matchMemberString.isNotEmpty()) {
                        matchMemberString.append(",")
                    }
                    matchMemberString.append(member.userName)
                }
            }
            helper.tv_member.text = HighlightUtils.highlight("${ResourceUtils.getString(R.string.recently_chatted_members)}${matchMemberString}", keyword, Color.parseColor("#26C569"))
            helper.tv_member.visibility = View.VISIBLE
        } else {
            // The line is hidden rather than cleared, so a recycled row from a matching group
            // shows nothing here.
            helper.tv_member.visibility = View.GONE
        }

        // An unnamed group is titled with all member names joined by a separator character and
        // followed by a fixed suffix. That built name is what gets highlighted.
        val groupName = if (item.name.isEmpty()) {
            val members = JSON.parseArray(item.members, User::class.java)
            val name = StringBuilder()
            for (member in members) {
                if (name.isNotEmpty()) {
                    name.append("、")
                }
                name.append(member.userName)
            }
            "${name}的群聊"
        } else {
            item.name
        }
        helper.tv_name.text = HighlightUtils.highlight(groupName, keyword, Color.parseColor("#26C569"))
        helper.tv_line.visibility =
                if (helper.adapterPosition == itemCount - 1) View.GONE else View.VISIBLE
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener {
        val iv_head: ImageView = itemView.findViewById(R.id.iv_user_head)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val tv_member: TextView = itemView.findViewById(R.id.tv_matchMember)
        val tv_line: View = itemView.findViewById(R.id.tv_line)

        init {
            itemView.setOnClickListener(this)

        }

        override fun onClick(v: View) {
            // A position out of range, such as -1 during removal, makes getItemOrNull return null,
            // so no click is reported.
            getItemOrNull(adapterPosition)?.let { listener.onSearchGroupListAdapterItemClick(it) }
        }

    }

    interface onSearchGroupListAdapterListener {
        fun onSearchGroupListAdapterItemClick(item: Conversation)
    }
}
