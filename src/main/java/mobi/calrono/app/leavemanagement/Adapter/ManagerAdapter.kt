/*
 * Binds a JSONArray of leave requests into rows of the manager inbox list and sends row clicks and
 * the empty state back to the owning ManagerInboxFragment. setData must run before the
 * RecyclerView asks for a count, because data is lateinit and getItemCount reads it directly. Each
 * bind picks a date label: either the compensatory dates or the applied_from/applied_to range. It
 * then fills name, status, day count, last-update time, profile picture and leave type. Last, it
 * maps the status to an icon tint through statusColors.
 */
package mobi.calrono.app.leavemanagement.Adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import mobi.calrono.app.R
import mobi.calrono.app.dates.DateFormatter
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.app.leavemanagement.Fragment.ManagerInboxFragment
import mobi.calrono.app.leavemanagement.LeaveDateUtils
import mobi.calrono.app.views.CalronoTextView
import mobi.calrono.app.views.SemiBoldAutoHideTextView
import org.json.JSONArray

class ManagerAdapter(val fragment: ManagerInboxFragment) : RecyclerView.Adapter<ManagerAdapter.ManagerViewHolder>() {
   
    /**
     * Unset until setData is called; getItemCount throws UninitializedPropertyAccessException if
     * layout happens first.
     */
    lateinit var data: JSONArray
    
    private val approvedColor = fragment.resources.getColor(R.color.approved)
    private val rejectedColor = fragment.resources.getColor(R.color.rejected)
    private val cancelledColor = fragment.resources.getColor(R.color.cancelled)
    private val pendingColor = fragment.resources.getColor(R.color.pending)
    private val approvedCanceledColor = fragment.resources.getColor(R.color.approved_canceled)
    val dateConverter by lazy { LeaveDateUtils() }
    /**
     * Position matters: applyStatusColor reads index 0 approved, 1 rejected, 2 cancelled, 3
     * pending, 4 approved-canceled, so reordering this array changes every tint.
     */
    private val statusColors = intArrayOf(approvedColor, rejectedColor, cancelledColor, pendingColor, approvedCanceledColor)
    
    override fun getItemCount() = data.length()

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ManagerViewHolder, position: Int) {
        val jsonData = data.optJSONObject(position)
        // Compensatory requests show only the first date, converted from dd-MM-yyyy to day and
        // short month, plus a count of the rest: three entries give the first date followed by "
        // +2".
        if (jsonData.has("compensatory_dates")) {
            val array = jsonData.optJSONArray("compensatory_dates")
            val firstDate = array.optJSONObject(0)
            if (firstDate != null) {
                if (array.length() > 1) {
                    val bindText = CalronoHelper.formatDate(CalronoHelper.parseDate(firstDate.optString("date"), "dd-MM-yyyy"), "dd MMM")
                    holder.dateFromText.text = bindText +" +"+(array.length()-1)
                } else {
                    holder.dateFromText.text = CalronoHelper.formatDate(CalronoHelper.parseDate(firstDate.optString("date"), "dd-MM-yyyy"), "dd MMM")
                }
            } else {
                // An empty compensatory array still shows the tag but blanks the date.
                holder.dateFromText.text = ""
            }
            holder.comboTagText.visibility = View.VISIBLE
        } else {
            holder.dateFromText.text = dateConverter.describeLeave(jsonData.optString("applied_from"), jsonData.optString("applied_to"))
            holder.comboTagText.visibility = View.GONE
        }

        // The position captured at bind time is passed on; setData's notifyDataSetChanged rebinds
        // every row, so it stays in step when the whole array is replaced.
        holder.itemView.setOnClickListener {
            fragment.openLeaveDetails(position)
        }

        holder.nameText.text = jsonData.optString("name")
        val status = jsonData.optString("status")
        holder.statusText.text = status
        
        // Durations at or below 1 use the singular form and anything else the plural, but the raw
        // string is inserted: 0.5 gives the singular with "0.5". A missing duration gives NaN,
        // which fails the comparison, so the plural is used with an empty string.
        val noOfDays = fragment.resources.getQuantityString(
                R.plurals.no_of_days,
                if (jsonData.optDouble("duration") <= 1) 1 else 2,
                jsonData.optString("duration"))
        holder.dateCountText.text = noOfDays

        // The status text is set before this call so that applyStatusColor can overwrite it with
        // the withdrawal label.
        applyStatusColor(holder, status)
        val date = CalronoHelper.parseDate(jsonData.optString("last_updated_on"), "dd-MM-yyyy HH:mm:ss")
        holder.timeText.text = DateFormatter.formatOrEmpty(date)

        FeedViewUtils.bindProfilePicOnly(holder.profileSection, jsonData)


        // Both branches clear the text explicitly so a recycled row never keeps the previous
        // request's leave type.
        if (jsonData.optJSONObject("type")!= null) {
            val type =  jsonData.optJSONObject("type").optString("type")
            if (type != "") {
                holder.leaveTypeText.text = FeedViewUtils.capitalize(type)
            } else {
                holder.leaveTypeText.text = ""
            }
        }else{
            holder.leaveTypeText.text = ""
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ManagerViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.approveal_row_item, parent, false))


    @SuppressLint("SetTextI18n")
    fun setData(newData: JSONArray, showEmpty: Boolean = false) {
        this.data = newData
        if (newData.length() == 0 && showEmpty) {
            fragment.showEmptyState(true)
        } else {
            fragment.showEmptyState(false)
        }
        notifyDataSetChanged()

    }

    /**
     * Matching lowercases with the default locale, so "Pending" and "pending" both match. An
     * unlisted status leaves whatever tint the recycled icon last had. Withdrawal and
     * approved-canceled share one colour and also replace the status text.
     */
    private fun applyStatusColor(holder: ManagerViewHolder, s: String) {
        when (s.lowercase(Locale.getDefault())) {
            "withdrawal", "approved-canceled" -> {
                holder.statusIcon.setColorFilter(statusColors[4])
                holder.statusText.setText(R.string.withdrawal)
            }
            "pending" -> holder.statusIcon.setColorFilter(statusColors[3])
            "rejected" -> holder.statusIcon.setColorFilter(statusColors[1])
            "canceled" -> holder.statusIcon.setColorFilter(statusColors[2])
            "approved" -> holder.statusIcon.setColorFilter(statusColors[0])
        }

    }

    /**
     * Looks up every view once per holder; the !! makes inflation fail at creation if the layout
     * lacks any of these ids.
     */
    class ManagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: SemiBoldAutoHideTextView = itemView.findViewById(R.id.txtName)!!
        val dateFromText: CalronoTextView = itemView.findViewById(R.id.txtDateFrom)!!
        val comboTagText: CalronoTextView = itemView.findViewById(R.id.comboTag)!!
        val statusText: CalronoTextView = itemView.findViewById(R.id.txtStatus)!!
        val dateCountText: SemiBoldAutoHideTextView = itemView.findViewById(R.id.txtDateCount)!!
        val timeText: CalronoTextView = itemView.findViewById(R.id.time)!!
        val statusIcon: ImageView = itemView.findViewById(R.id.status)!!
        val profileSection: View = itemView.findViewById(R.id.profileSection)!!
        private val layout: LinearLayout = itemView.findViewById(R.id.content1)!!
        val leaveTypeText: CalronoTextView = itemView.findViewById(R.id.leave_type)!!
    }

}
