/*
 * Shows member group cards, each with a name, a count and a background colour, and opens a member
 * list screen when a non-empty card is tapped. setMemberCards supplies the list and redraws
 * everything. onBindViewHolder fills each card through its holder and attaches a tap handler that
 * reads the same card object the row was bound with.
 */
package mobi.calrono.app.MemberDirectory

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.MemberDirectory.MemberModels.MemberCard
import mobi.calrono.app.R
import mobi.calrono.app.views.SemiBoldAutoHideTextView

class MemberCardsAdapter:RecyclerView.Adapter<MemberCardsAdapter.MemberCardViewHolder>() {

    private var memberCards:MutableList<MemberCard> = mutableListOf()

    override fun onBindViewHolder(holder: MemberCardViewHolder, position: Int) {
        val memberCard = memberCards[position]
        holder.bind(memberCard,position)
        holder.itemView.setOnClickListener {
            // A zero count means there is nothing to list, so the tap only shows a toast; a card
            // with a count of 5 would open the list screen instead.
            if (memberCard.value == 0){
                Toast.makeText(holder.itemView.context,"This group is empty",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The card's type, id and name travel to the list screen as extras keyed type, _id and
            // name.
            val intent = Intent(holder.itemView.context,MemberListActivity::class.java)
            intent.putExtra("type",memberCard.type)
            intent.putExtra("_id",memberCard.id)
            intent.putExtra("name",memberCard.name)
            holder.itemView.context.startActivity(intent)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberCardViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.member_stat_card,parent,false)
        return MemberCardViewHolder(v)
    }

    override fun getItemCount(): Int {
        return memberCards.size
    }

    /**
     * Keeps the passed list itself rather than a copy, and redraws all rows because no finer
     * change information is given.
     */
    fun setMemberCards(data:MutableList<MemberCard>){
        memberCards = data
        notifyDataSetChanged()
    }
    class MemberCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(memberCard: MemberCard, position: Int){
            val tileName :SemiBoldAutoHideTextView = itemView.findViewById(R.id.request_heading)!!
            tileName.text = memberCard.name
            val value :SemiBoldAutoHideTextView = itemView.findViewById(R.id.value)!!
            value.text = memberCard.value.toString()
            // A colour string that parseColor rejects is caught and logged, and the card keeps its
            // previous background; a null or empty string falls back to white.
            try {
                val background_color = memberCard.background_color
                if (background_color != null && background_color.isNotEmpty()) {
                    (itemView as CardView).setCardBackgroundColor(Color.parseColor(background_color))
                } else {
                    (itemView as CardView).setCardBackgroundColor(Color.parseColor("#ffffff"))
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }
}
