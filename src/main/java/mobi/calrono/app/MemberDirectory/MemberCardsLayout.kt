/*
 * Shows a MemberCards section as a two-column grid of cards inside a row of the outer list. The
 * constructor attaches a non-scrolling GridLayoutManager and a MemberCardsAdapter to the row's
 * inner RecyclerView once. Each bind gives the adapter the new cards and then replaces the span
 * lookup so that it matches the new card count.
 */
package mobi.calrono.app.MemberDirectory

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.MemberDirectory.MemberModels.BaseMember
import mobi.calrono.app.MemberDirectory.MemberModels.MemberCards
import mobi.calrono.app.R

class MemberCardsLayout(itemView: View) : MemberBaseViewHolder(itemView) {

    private val gridLayoutManager = object : GridLayoutManager(itemView.context,2){

        // Vertical scrolling is turned off, so the grid does not scroll inside its row.
        override fun canScrollVertically(): Boolean {
            return false
        }
    }

    private val recyclerView: RecyclerView = itemView.findViewById(R.id.rv_memberstat)!!
    private val adapter: MemberCardsAdapter = MemberCardsAdapter()


    init {
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = adapter
    }

    // A last card on an even position spans both columns
    private fun applySpanLookup(fCount: Int) {
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With 5 cards the last index, 4, is even, so it gets span 2 and fills its row
                // alone. With 4 cards the last index, 3, is odd, so it keeps span 1.
                return if (position == fCount - 1 ) if(position % 2 == 0) 2 else 1 else 1
            }
        }
    }

    override fun bind(data: BaseMember) {
        val result:MemberCards = data as MemberCards
        adapter.setMemberCards(result.memberCards.toMutableList())
        applySpanLookup(result.memberCards.size)
    }

}
