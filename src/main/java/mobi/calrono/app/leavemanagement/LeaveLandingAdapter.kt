/*
 * Adapter for the leave landing list. Each LandingItemModel row picks a holder type from its type
 * string, and binding hands the row's data list to that holder. setItems replaces the list and
 * records the size of the graph row's data, which GraphViewHolder receives when it is created. The
 * count is set after notifyDataSetChanged, but holders are created during a later layout pass, so
 * holders created after setItems returns see the new count.
 */
package mobi.calrono.app.leavemanagement

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.model.LandingItemModel

class LeaveLandingAdapter(private val activity: LeaveLandingActivity) : RecyclerView.Adapter<BaseViewHolder>() {

    private var items: List<LandingItemModel> = ArrayList()
    /**
     * Size of the data list of the last "viewPager" row. If no such row exists, it keeps its
     * previous value.
     */
    private var viewPagerCount: Int = 0

    companion object {
        private const val TYPE_LEAVE_USERS = 0
        private const val TYPE_VIEW_PAGER = 1
        private const val TYPE_UPCOMING_HOLIDAYS = 2
        private const val TYPE_REQUEST_CARDS = 3
    }

    private fun updateViewPagerCount() {
        for (value in items.indices) {
            if (items[value].type == "viewPager") {
                // There is no break, so when several "viewPager" rows exist, the last one sets the
                // count.
                viewPagerCount = items[value].data.size
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bindData(items.get(position).data)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        lateinit var viewHolder: BaseViewHolder
        when (viewType) {
            //viewType is the value returned from getItemViewType()
            TYPE_LEAVE_USERS -> viewHolder =
                OnLeaveViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.on_leave_card, parent, false
                    ), activity
                )
            TYPE_VIEW_PAGER -> viewHolder =
                GraphViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.leave_details_viewpager, parent, false
                    ), activity, viewPagerCount
                )
            TYPE_UPCOMING_HOLIDAYS -> viewHolder =
                HolidayViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.upcoming_holidays, parent, false
                    ), activity
                )
            TYPE_REQUEST_CARDS -> viewHolder =
                RequestCardsViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.leave_request_cards_layout, parent, false
                    ), activity
                )
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // component1() is the model's first data-class property. It is matched against the same
        // type names that updateViewPagerCount checks.
        when (items.get(position).component1()) {
            "viewPager" -> return TYPE_VIEW_PAGER
            "upcomingHolidays" -> return TYPE_UPCOMING_HOLIDAYS
            "on_leave_users" -> return TYPE_LEAVE_USERS
            "requestCards" -> return TYPE_REQUEST_CARDS
        }
        // Unknown type strings fall back to 0, so they are shown as an on-leave card. This also
        // means every value reaching onCreateViewHolder matches a branch.
        return 0
    }

    fun setItems(adapterData: List<LandingItemModel>) {
        this.items = adapterData
        notifyDataSetChanged()
        updateViewPagerCount()
    }
}
