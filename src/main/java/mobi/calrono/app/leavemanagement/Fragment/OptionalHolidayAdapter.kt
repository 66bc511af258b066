/*
 * Binds optional holiday rows that show a name and a long-form date, and marks the row whose raw
 * fromDate equals selectedDate. Taps are reported to the listener as a Date. Each row root carries
 * its parsed Date as its tag, and the single shared click listener reads it back.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.leavemanagement.Fragment.OptionalLeaveSelectFragment.OnDateSelectedListener
import mobi.calrono.app.leavemanagement.model.OptionalHolidayData
import mobi.calrono.appsv2.theme.TabUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OptionalHolidayAdapter(
        private val selectedDate: String?,
        private val mValues: List<OptionalHolidayData.Holiday>, private val listener: OnDateSelectedListener?
) : RecyclerView.Adapter<OptionalHolidayAdapter.HolidayViewHolder>() {


    /**
     * The tag is always the Date set in onBindViewHolder; with no listener a tap does nothing.
     */
    private val clickListener = View.OnClickListener { v ->
        val date = v.tag as Date
        listener?.onDateSelected(date)
    }

    override fun onBindViewHolder(holder: HolidayViewHolder, position: Int) {
        val holiday = mValues[position]
        // fromDate must be day-month-year with dashes; any other text makes parse throw
        // ParseException.
        val date: Date = SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(holiday.fromDate)
        // Compares raw strings, so selectedDate must use the same dd-MM-yyyy text to match.
        if(selectedDate!=null && holiday.fromDate==selectedDate){
            holder.selectedIcon.visibility = View.VISIBLE
        }else{
            holder.selectedIcon.visibility = View.GONE
        }
        // Reformats the parsed date as a two-digit day, full month name and full weekday name, in
        // English.
        val dayFormatter = SimpleDateFormat("dd MMMM, EEEE", Locale.US).format(date)
        holder.leaveName.text = holiday.name
        holder.leaveDate.text = dayFormatter
        with(holder.itemRoot) {
            tag = date
            setOnClickListener(clickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolidayViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.optional_leave_select_item, parent, false)
        return HolidayViewHolder(view)
    }

    inner class HolidayViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val leaveName: TextView = mView.findViewById(R.id.leave_name)!!
        val leaveDate: TextView = mView.findViewById(R.id.leave_date)!!
        val itemRoot: View = mView
        val selectedIcon: ImageView = mView.findViewById(R.id.selectedDate)!!

        init {
            // The bold font is applied once per holder, not on every bind.
            val fonts = TabUtils.FontProvider.getInstance(mView.context)
            leaveDate.typeface = fonts.boldFont
        }
    }
}
