/*
 * Renders the member directory as a mixed list whose row layout is chosen by each item's id.
 * getItemViewType maps the id to a view type, onCreateViewHolder inflates the matching layout and
 * holder, and onBindViewHolder hands the item to that holder's bind.
 */
package mobi.calrono.app.MemberDirectory

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.MemberDirectory.MemberModels.BaseMember
import mobi.calrono.app.R

/**
 * The memberDirectory object is passed only to holders of the new-user row.
 */
class MemberDirectoryAdapter(
    private val memberDirectory: MemberDirectory
) : RecyclerView.Adapter<MemberBaseViewHolder>() {

    private val newUserViewType = 0
    private val membersGridViewType = 1
    private val defaultViewType = 3
    private var memberList = mutableListOf<BaseMember>()

    override fun onBindViewHolder(holder: MemberBaseViewHolder, position: Int) {
        holder.bind(memberList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberBaseViewHolder {
        lateinit var viewHolder: MemberBaseViewHolder
        when (viewType) {
            newUserViewType -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.new_member_directory, parent, false)
                viewHolder = NewMemberLayout(v, memberDirectory)
            }
            membersGridViewType -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.member_card_holder, parent, false)
                viewHolder = MemberCardsLayout(v)
            }
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return memberList.size
    }

    /**
     * An item with id new_user gets type 0 and one with members_grid gets 1; any other id gets 3.
     */
    override fun getItemViewType(position: Int): Int {
        val id = memberList[position].id
        return when (id) {
            "new_user" -> newUserViewType
            "members_grid" -> membersGridViewType
            else -> defaultViewType
        }
    }

    /**
     * Swaps in the caller's list by reference and redraws every row.
     */
    fun setMemberList(newMemberList: MutableList<BaseMember>) {
        memberList = newMemberList
        notifyDataSetChanged()
    }
}
