/*
 * Lets the user pick one booking date on an embedded calendar and time slots in a three-column
 * grid, then hands a built request to the host. The arguments written by newInstance are read in
 * onCreate. onCreateView inflates and binds the views, and onViewCreated then runs setupCalendar
 * followed by setupTimeSlots. The continue click relies on selectedDate, startTime, endTime and
 * viewAdapter, which those two setup steps fill in. The host must implement SlotSelectionListener,
 * because onAttach casts it.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.roomorama.caldroid.CaldroidFragment
import com.roomorama.caldroid.CaldroidListener
import mobi.calrono.app.leavemanagement.LeaveCalendarFragment
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.ArrayList
import java.util.Date
import mobi.calrono.app.R
import mobi.calrono.app.resourcemanagement.BookingHelper
import mobi.calrono.app.resourcemanagement.ResourceDisposer
import mobi.calrono.app.resourcemanagement.ResourceManagementAppSchema
import mobi.calrono.app.resourcemanagement.ResourceViewModel
import mobi.calrono.appsv2.validation.DateFieldHandler
import org.json.JSONObject

/**
 * dispose closes the screen the same way the toolbar back arrow does.
 */
class SlotSelectionFragment : Fragment(),
    ResourceDisposer {

    private lateinit var toolbar:  Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var continueButton: Button
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: TimeSlotAdapter
    private lateinit var appSchema: ResourceManagementAppSchema
    /**
     * Assigned in setupCalendar and changed later by calendar taps; reading it before
     * onViewCreated throws UninitializedPropertyAccessException.
     */
    private lateinit var selectedDate:  LocalDate
    /**
     * startTime and endTime are assigned only in setupTimeSlots, which also runs in onViewCreated.
     */
    private lateinit var startTime:  LocalTime
    private lateinit var endTime:  LocalTime
    /**
     * Both stay null when the matching argument is absent; a preselected date outranks the
     * date-range default but not a field date.
     */
    private var preSelectedDate: LocalDate? = null
    private var preSelectedSlots: ArrayList<LocalTime>? = null
    private var listener: SlotSelectionListener? = null
    private lateinit var caldroidFragment: CaldroidFragment
    /**
     * Set to true only when datePickType is "field"; from then on calendar taps are ignored.
     */
    private var fieldBasedDate:  Boolean = false
    /**
     * Defaults to true when the argument is missing, which makes back navigation finish the
     * activity.
     */
    private var fromActivity:  Boolean = true
    private lateinit var guideline: Guideline
    private lateinit var shadowView: View
    private lateinit var timeSlotTextHeader: TextView

    private fun bindViews(view: View) {
        // The !! throws if the layout lacks one of these ids.
        toolbar = view.findViewById(R.id.toolbar)!!
        recyclerView = view.findViewById(R.id.time_list)!!
        continueButton = view.findViewById(R.id.submitButton)!!
        guideline = view.findViewById(R.id.guideline6)!!
        shadowView = view.findViewById(R.id.view)!!
        timeSlotTextHeader = view.findViewById(R.id.timeSlotTitle)!!
        // A standalone screen finishes its activity; an embedded one pops itself off the
        // activity's back stack.
        toolbar.setNavigationOnClickListener {
            if (this.fromActivity) {
                this.activity?.finish()
            } else {
                this.activity?.supportFragmentManager?.popBackStack()
            }
        }
        continueButton.setOnClickListener {
            // When timeSlotSettings is absent, duration falls back to 0 and format to an empty
            // string. The same adapter list goes both into the request and to the listener.
            val bookingData = BookingHelper.buildServiceRequest(
                viewAdapter.selectedTimes,
                this.selectedDate,
                this.appSchema.timeSlotSettings?.duration?.toLong() ?: 0,
                    this.appSchema.timeSlotSettings?.format ?: "",
                    this.startTime,
                    this.endTime
                )
            // A detached fragment has a null listener, so the click then does nothing.
            this.listener?.onSlotsSelected(bookingData, this.selectedDate, viewAdapter.selectedTimes)
        }
    }

    /**
     * Caldroid gets a one-element list in yyyy-MM-dd form, so only the current date is
     * highlighted.
     */
    private fun putSelectedDates(outputFormatter: DateTimeFormatter, bundle: Bundle) {
        val date = ArrayList<String>().apply {
            add(this@SlotSelectionFragment.selectedDate.format(outputFormatter))
        }
        bundle.putStringArrayList("selectedDates", date)
    }

    private fun setupCalendar() {
        val bundle= Bundle()
        caldroidFragment = LeaveCalendarFragment()
        // dd-MM-yyyy reads field values and formats the toast; yyyy-MM-dd formats every calendar
        // argument.
        val inputFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")
        val outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val today: LocalDate
        var minDate:  LocalDate? = null
        var maxDate:  LocalDate? = null
        bundle.putBoolean("enableSwipe", true)
        bundle.putBoolean("sixWeeksInCalendar", true)
        if(this.appSchema.dateRangeSettings) {
            // The range conditions map is wrapped as JSON for DateFieldHandler, and the returned
            // Dates are turned into LocalDates in the device time zone.
            val handler= DateFieldHandler(this.context, JSONObject(this.appSchema.dateRangeSettingsConditions as Map<*, *>))
            minDate = handler.getFromDate().toInstant().atZone(ZoneId.systemDefault())
                .toLocalDate()
            maxDate = handler.getToDate().toInstant().atZone(ZoneId.systemDefault())
                .toLocalDate()
            bundle.putString("minDate", minDate.format(outputFormatter))
            bundle.putString("maxDate", maxDate.format(outputFormatter))
        }
        today = LocalDate.now()
        // Priority order is field date, then preselected date, then date-range default, then
        // today.
        this.selectedDate = when {
            (this.appSchema.datePickType.type == "field") -> {
                this.fieldBasedDate = true
                // A field value is tried as a bare dd-MM-yyyy date first, then with an HH:mm:ss
                // time appended. A value matching neither pattern throws out of this method.
                try {
                    LocalDate.parse(this.appSchema.datePickType.value,  inputFormatter)
                } catch (ex: DateTimeParseException) {
                    val inputFormatter2 = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
                    LocalDate.parse(this.appSchema.datePickType.value,  inputFormatter2)
                }

            }
            this.preSelectedDate != null -> this.preSelectedDate!!
            this.appSchema.dateRangeSettings -> {
                // Today is used only when it lies strictly between minDate and maxDate. If today
                // equals either bound or falls outside the range, minDate is chosen.
                val smallest= if (today.isAfter(minDate!!)) {
                    if (today.isBefore(maxDate!!)) {
                        LocalDate.now()
                    } else {
                        minDate
                    }
                } else {
                    minDate
                }
                smallest
            }
            else -> LocalDate.now()
        }
        // A date taken from a form field fixes the calendar to that single day
        if (this.fieldBasedDate) {
            this.caldroidFragment.setEnableSwipe(false)
            // These override any range bounds already put in the bundle, since later puts replace
            // earlier ones.
            bundle.putString("minDate", selectedDate.format(outputFormatter))
            bundle.putString("maxDate", selectedDate.format(outputFormatter))
        }
        // Only a field date can fall outside the range here, because the other branches pick dates
        // inside it. Calling finish does not return from this method, so the calendar is still set
        // up.
        if (this.appSchema.datePickType.type == "field"
            && this.appSchema.dateRangeSettings
            && (selectedDate.isBefore(minDate!!) || selectedDate.isAfter(maxDate!!) )
        ) {
            Toast.makeText(context, getString(R.string.date_out_of_bound,
                selectedDate.format(inputFormatter),
                minDate.format(inputFormatter),
                maxDate!!.format(inputFormatter)),
                Toast.LENGTH_SHORT).show()
            this.activity?.finish()
        }
        putSelectedDates(outputFormatter,bundle)

        // Taps are ignored for a field date. Otherwise the tapped day becomes selectedDate and is
        // highlighted alone.
        val caldroidListener: CaldroidListener = object : CaldroidListener() {
            override fun onSelectDate(date: Date, view: View?) {
                if (!fieldBasedDate) {
                    this@SlotSelectionFragment.selectedDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                    this@SlotSelectionFragment.caldroidFragment.setSelectedDates(date, date)
                    this@SlotSelectionFragment.caldroidFragment.refreshView()
                }
            }
        }

        // This is a class-level Caldroid setting, so it applies to every CaldroidFragment
        // instance, not just this one.
        CaldroidFragment.disabledBackgroundDrawable = R.drawable.calender_selected_date_background
        caldroidFragment.setCaldroidListener(caldroidListener)

        // The arguments are attached before the transaction, so the calendar reads them when it is
        // created inside R.id.calendar.
        caldroidFragment.setArguments(bundle)
        caldroidFragment.refreshView()
        val t = childFragmentManager.beginTransaction()
        t.replace(R.id.calendar, this.caldroidFragment)
        t.commit()
    }
    private fun setupTimeSlots() {
        var duration= 0L
        var format= ""
        var timeSlots: List<LocalTime> = ArrayList()
        // A "24hr" availability, or from/to values that are missing or not ISO times such as
        // "09:00", fall back to the whole day MIN..MAX. The !! throws NullPointerException, which
        // the catch also handles.
        if (appSchema.timeSlotAvailability?.type != "24hr") {
            try {
                this.startTime= LocalTime
                    .parse(this.appSchema.timeSlotAvailability?.from!!)
                this.endTime= LocalTime
                    .parse(this.appSchema.timeSlotAvailability?.to!!)
            } catch(e: Exception) {
                startTime = LocalTime.MIN
                endTime = LocalTime.MAX
            }
        } else {
            startTime= LocalTime.MIN
            endTime= LocalTime.MAX
        }
        duration= this.appSchema.timeSlotSettings?.duration?.toLong() ?: 0L
        format= this.appSchema.timeSlotSettings?.format ?: ""
        // Slots are generated between startTime and endTime using the configured duration and
        // format.
        timeSlots= BookingHelper.generateTimeSlots(startTime, endTime, duration, format)
        viewManager= GridLayoutManager(requireContext(), 3)
        // The preselected slots go to the adapter, so choices kept from an earlier visit show as
        // selected.
        viewAdapter= TimeSlotAdapter(preSelectedSlots)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager= viewManager
        recyclerView.adapter = viewAdapter
        viewAdapter.setTimeSlots(timeSlots)
        // Only an explicit false hides the slot list, its shadow and its header; null leaves them
        // shown. The guideline moves to percent 1.0.
        if (this.appSchema.showTimeSlot != null && this.appSchema.showTimeSlot == false){
            this.recyclerView.visibility = View.GONE
            this.shadowView.visibility = View.GONE
            this.timeSlotTextHeader.visibility = View.GONE
            this.guideline.setGuidelinePercent(1.0f)
        }

    }

    override fun dispose() {
        // Same branch as the toolbar back arrow, so outside callers close the screen consistently.
        if (fromActivity) activity?.finish() else activity?.supportFragmentManager?.popBackStack()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement SlotSelectionListener.
        this.listener = context as SlotSelectionListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If appSchema is missing, the property stays uninitialized and the setup steps throw on
        // first use.
        arguments?.getParcelable<ResourceManagementAppSchema>("appSchema")?.let { appSchema = it }
        this.fromActivity = arguments?.getBoolean("fromActivity") ?: true
        // The casts accept null, so absent keys leave both fields null.
        this.preSelectedDate= arguments?.getSerializable("preSelectedDate") as LocalDate?
        this.preSelectedSlots= arguments?.getSerializable("preSelectedSlots") as ArrayList<LocalTime>?
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.slot_selection_fragment, container, false)
        activity?.let {
            it.run {
                ViewModelProvider(activity!!).get(ResourceViewModel::class.java)
            }
        }
        bindViews(view)
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference keeps clicks after detachment from reaching the old host.
        this.listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The calendar runs first because it fixes selectedDate; the slot grid then sets the times
        // the continue button needs.
        setupCalendar()
        setupTimeSlots()
    }
    /**
     * Receives the built request JSON together with the date and the times it was built from.
     */
    interface SlotSelectionListener {
        fun onSlotsSelected(bookingData: JSONObject, date: LocalDate,
                            timeSlots: List<LocalTime>)
    }

     companion object {
        /**
         * The date and slots are stored only when non-null, so onCreate reads null for them rather
         * than a placeholder.
         */
        fun newInstance(appSchema: ResourceManagementAppSchema, fromActivity: Boolean,
                        date: LocalDate?, timeSlots: ArrayList<LocalTime>?): SlotSelectionFragment =
                SlotSelectionFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("appSchema", appSchema)
                        putBoolean("fromActivity", fromActivity)
                        if (date != null) putSerializable("preSelectedDate", date)
                        if(timeSlots != null) putSerializable("preSelectedSlots", timeSlots)
                    }
                }
    }
}
