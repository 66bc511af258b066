/*
 * Lists the account's optional holidays that fall on workdays, reading cached holiday and workday
 * profiles keyed by the ApplyLeaveActivity's accountId. onCreateView first fills holidayDates from
 * the workday cache. It then keeps each holiday with at least one optional type whose weekday is a
 * workday, and hands them to OptionalHolidayAdapter with the toDate argument as the selected date.
 * setListener has to run before the view is created, since the listener only reaches the adapter
 * there.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.util.Strings
import com.google.gson.Gson
import mobi.calrono.app.R
import mobi.calrono.app.helpers.CacheStore
import mobi.calrono.app.leavemanagement.ApplyLeaveActivity
import mobi.calrono.app.leavemanagement.model.OptionalHolidayData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Optional Holiday selector fragment
 */
class OptionalLeaveSelectFragment : Fragment() {

    private var listener: OnDateSelectedListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var noOptionalText: TextView
    /**
     * Holds the day strings of the first workday profile. isWorkday matches lowercased English
     * weekday names, so only lowercase entries such as monday can match. The list is never
     * cleared, so repeat views append duplicates, which do not change contains.
     */
    private val holidayDates = ArrayList<String>()

    private fun loadWorkdays() {
        val workdaysJson = CacheStore.getJsonArray(context, "workdayProfiles_" + (activity as ApplyLeaveActivity).accountId)
        // Only the first profile is read; a missing object or workdays array makes the chained
        // calls throw NullPointerException.
        val object_daywork = workdaysJson.optJSONObject(0)
        val workdays = object_daywork.optJSONArray("workdays")
        val count = workdays.length()
        for (i in 0 until count) {
            val workdayObject = workdays.getJSONObject(i)
            holidayDates.add(workdayObject.optString("day"))
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_optional_leave_select_list, container, false)
        val gson = Gson()
        // The first cached holiday profile is turned back into a JSON string for Gson.
        val holidayJson = CacheStore.getJsonArray(context, "holidayProfiles_" + (activity as ApplyLeaveActivity).accountId).get(0).toString()
        val holidayData = gson.fromJson(holidayJson, OptionalHolidayData::class.java)
        loadWorkdays()
        // Null when newInstance got a blank date, so no row is marked.
        val date = arguments?.getString("toDate")
        val leaveList: ArrayList<OptionalHolidayData.Holiday> = ArrayList()
        //filter out only optional holdays
        for (holiday in holidayData.holidays) {
            //check if its optional
            if (holiday.type.isNotEmpty() && isWorkday(holiday.fromDate)) {
                for (type in holiday.type) {
                    // The break adds a holiday once even when several of its types are optional.
                    if (type.isOptionalHoliday) {
                        leaveList.add(holiday)
                        break
                    }
                }
            }
        }
        // Set the adapter
        with(view) {
            recyclerView = findViewById(R.id.list)!!
            noOptionalText = findViewById(R.id.no_optional_text)!!
            if (leaveList.isEmpty())
                noOptionalText.visibility = View.VISIBLE
            else {
                noOptionalText.visibility = View.GONE
                with(recyclerView) {
                    layoutManager = LinearLayoutManager(context)
                    adapter = OptionalHolidayAdapter(date, leaveList, listener)
                }
            }

        }
        return view
    }

    fun isWorkday(fromDate: String): Boolean {
        // For example, a fromDate falling on a Saturday formats to Saturday, is lowercased to
        // saturday, and counts as a workday only if that string was loaded.
        val date: Date = SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(fromDate)
        val dayFormatter = SimpleDateFormat("EEEE", Locale.US).format(date)
        return holidayDates.contains(dayFormatter.lowercase(Locale.getDefault()))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setListener(listner: OnDateSelectedListener) {
        listener = listner
    }

    interface OnDateSelectedListener {
        fun onDateSelected(date: Date)
    }

    companion object {

        /**
         * lets other components instantiate this fragment.
         */
        @JvmStatic
        fun newInstance(date: String): OptionalLeaveSelectFragment {
            val fragment = OptionalLeaveSelectFragment()
            val args = Bundle()
            // toDate is stored only when date is not blank. Otherwise the adapter gets null and
            // marks no row as selected.
            if (!Strings.isEmptyOrWhitespace(date))
                args.putString("toDate", date)
            fragment.arguments = args
            return fragment
        }
    }
}
