/*
 * Adapter for the grid of request summary cards on the leave landing screen. Each card shows its
 * type as the heading and its count. A tap opens the matching screen through the activity's
 * switchScreen, with a Bundle that flags the request-card origin and carries the account id. The
 * "My Team" and "Organization" cards also pass the card's _id under "type".
 */
package mobi.calrono.app.leavemanagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.helpers.CacheStore
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.model.RequestCardModel
import mobi.calrono.app.views.SemiBoldAutoHideTextView

class RequestCardAdapter(private val activity: LeaveLandingActivity) : RecyclerView.Adapter<RequestCardAdapter.RequestCardViewHolder>() {

    private var cards: List<RequestCardModel> = ArrayList()

    init {
        isManager()
    }

    // True when the cached details of the current account mark the user as a manager
    fun isManager(): Boolean {
        // The key is "userDetails_" followed by the cached currentAccountId. Any "isManager" value
        // other than the string "1", including a missing one, gives false.
        return CacheStore.getJsonObject(
            activity,
            "userDetails_" + CacheStore.getString(activity, "currentAccountId")
        ).optString("isManager") == "1"
    }

    private fun openInbox(screen: String, model: RequestCardModel? = null) {
        val bundle = Bundle()
        bundle.putBoolean("requestCards", true)
        bundle.putString("accountId", activity.accountId)
        // Only the team and organization cards pass a model, so only those screens receive "type".
        if (model != null) {
            bundle.putString("type", model._id)
        }
        activity.switchScreen(screen, bundle)
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    override fun onBindViewHolder(holder: RequestCardViewHolder, position: Int) {
        val model = cards.get(position)
        holder.bindCard(model)
        // A new listener is set on every bind and replaces the old one, so a recycled view opens
        // the screen for the card it shows now. Card types that match no branch do nothing when
        // tapped.
        holder.itemView.setOnClickListener(View.OnClickListener {
            when (model.type) {
                "My Team" ->
                    it.postDelayed({
                        openInbox("my_team", model)
                    }, 50)
                "Team's Request" ->
                    it.postDelayed({
                        openInbox("ManagerLeaveInbox")
                    }, 50)
                "My Request" ->
                    it.postDelayed({
                        openInbox("UserLeaveInbox")
                    }, 50)
                "Organization" ->
                    it.postDelayed({
                        openInbox("Organization", model)
                    }, 50)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RequestCardViewHolder {
        return RequestCardViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.request_cards_grid_item,
                parent,
                false
            )
        )
    }

    fun setCards(data: List<RequestCardModel>) {
        this.cards = data
        notifyDataSetChanged()
    }

    class RequestCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindCard(requestCardModel: RequestCardModel) {
            itemView.findViewById<SemiBoldAutoHideTextView>(R.id.requestHeading)!!.text = requestCardModel.type
            // Zero or negative values are shown as "0".
            itemView.findViewById<SemiBoldAutoHideTextView>(R.id.value)!!.text = if (requestCardModel.value > 0) requestCardModel.value.toString() else "0"
        }
    }
}
