/*
 * Shows a NewUsers section as a horizontal strip inside a row of the outer list. The inner
 * RecyclerView gets a layout manager that scrolls only sideways and a MemberAdapter built with the
 * MemberDirectory activity. bind expects NewUsers data and passes it straight to that adapter.
 */
package mobi.calrono.app.MemberDirectory

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.MemberDirectory.MemberModels.BaseMember
import mobi.calrono.app.MemberDirectory.MemberModels.NewUsers
import mobi.calrono.app.R

class NewMemberLayout(itemView: View, private val memberDirectory: MemberDirectory) : MemberBaseViewHolder(itemView) {

    private val linearLayoutManager = object : LinearLayoutManager(itemView.context, HORIZONTAL, false){
        override fun canScrollVertically(): Boolean {
            return false
        }
        override fun canScrollHorizontally(): Boolean {
            return true
        }
    }

    private val recyclerView: RecyclerView = itemView.findViewById(R.id.rv_new_members)!!
    private val adapter: MemberAdapter = MemberAdapter(memberDirectory)


    init {
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter
    }

    override fun bind(data: BaseMember) {
        adapter.setData(data as NewUsers)
    }
}
