/*
 * Shows a booking response held as JSON as a cart summary: a "Date & Time" row, rows for the
 * booked resources, and "Booked time" rows, all added to one LinearLayout. onCreate parses the
 * arguments written by newInstance. onCreateView reads the activity-scoped ResourceViewModel
 * schema to set editability and whether times are shown, then setupToolbar wires the toolbar and
 * calls populateViews. Tapping edit opens a confirm dialog that reports the date and times to the
 * attached context. Done returns the unchanged response and the schema as the activity result, and
 * close either finishes the activity or asks the host to clean up.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import java.time.LocalDate
import java.time.LocalTime
import mobi.calrono.app.R
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.resourcemanagement.BookingHelper
import mobi.calrono.app.resourcemanagement.ResourceCleanup
import mobi.calrono.app.resourcemanagement.ResourceDisposer
import mobi.calrono.app.resourcemanagement.ResourceViewModel
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse
import mobi.calrono.appsv2.FieldValueConverter
import org.json.JSONObject

class ResourceCartFragment : Fragment(), ResourceDisposer {

    /**
     * Set from the attached context in onAttach and cleared in onDetach. ResetConfirmListener
     * reads it at the moment the dialog is confirmed.
     */
    private var listener: OnDateTimeSelectedListener?= null
    private var host: ResourceCleanup? = null

    private lateinit var viewModel: ResourceViewModel

    /**
     * Chooses what closing does, both from the toolbar and from dispose: true finishes the
     * activity, false calls host cleanup.
     */
    private var isCartScreen = false
    /**
     * Starts true and is only ever switched off in onCreateView. That must happen before
     * setupToolbar, which reads it for the Done item and the Date & Time row.
     */
    private var editable: Boolean = true
        private var hideTimeSlot: Boolean = false

    /**
     * Assigned only when arguments exist, so the fragment has to be built through newInstance. The
     * string is kept verbatim because finishWithResult returns it as is.
     */
    private lateinit var returnResponseString: String
    private lateinit var returnResponse: JSONObject

    private lateinit var toolbar : Toolbar
    private lateinit var parentLinearLayout: LinearLayout

    private val cachedViews: HashMap<*, *>? = null

    interface OnDateTimeSelectedListener {
        fun onDateTimeSelected(date: LocalDate?, times: ArrayList<LocalTime>?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The context must implement both OnDateTimeSelectedListener and ResourceCleanup.
        // Otherwise either cast throws ClassCastException during attach.
        listener = context as OnDateTimeSelectedListener?
        host = context as ResourceCleanup

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            returnResponseString = args.getString(ARG_RETURN_RESPONSE, "")
            isCartScreen = args.getBoolean(ARG_IS_CART_SCREEN)
            returnResponse = JSONObject(returnResponseString)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_resource_cart, container, false)
        val activity = activity
        if (activity != null) {
            // Scoped to the activity, so this fragment reads the same schema instance as other
            // users of that activity's provider.
            viewModel = ViewModelProvider(activity).get(ResourceViewModel::class.java)
        }

        // The checks are ordered: a schema flagged "disabled" or "dataFetchSub" is read-only
        // whatever the booking says. Otherwise only a booking_status of exactly "pending" stays
        // editable. For example, "confirmed", or a missing status (optString gives ""), turns
        // editing off.
        if (viewModel.appSchemaJson.optBoolean("disabled", false)) {
            editable = false
        } else if (viewModel.appSchemaJson.optBoolean("dataFetchSub", false)) {
            editable = false
        } else {
            // Check booking status - only allow edit for pending bookings
            val bookingStatus = returnResponse.optString("booking_status")
            if (bookingStatus != "pending") {
                editable = false
            }
        }

        // A missing showTimeSlot counts as true, so times are hidden only when the schema sets it
        // to false explicitly.
        if (!viewModel.appSchemaJson.optBoolean("showTimeSlot", true)) {
            hideTimeSlot = true
        }

        setupToolbar(view)

        return view
    }

    private fun setupToolbar(view: View) {
        toolbar = view.findViewById(R.id.tool_bar)!!
        toolbar.setSubtitle("Cart")
        toolbar.inflateMenu(R.menu.done_menu)
        // Relies on the first item of done_menu having an action view that contains done_tv. Both
        // lookups are force-unwrapped.
        val item = toolbar.menu.getItem(0)
        val contentView = item.actionView
        val doneTv = contentView!!.findViewById<TextView>(R.id.done_tv)!!
        doneTv.setOnClickListener {
            finishWithResult()
        }
        toolbar.navigationIcon = androidx.core.content.ContextCompat.getDrawable(requireContext(), R.drawable.ic_close_toolbar)
        if (!editable) {
            toolbar.menu.getItem(0).isVisible = false
        }
        // Takes the same branch as dispose, so closing from the toolbar and disposing behave
        // alike.
        toolbar.setNavigationOnClickListener {
            if (isCartScreen) {
                activity?.finish()
            } else {
                host?.cleanup()
            }

        }

        parentLinearLayout = view.findViewById(R.id.parent_linear_layout)!!
        // Runs last because populateViews adds rows to parentLinearLayout, which is looked up on
        // the line above.
        populateViews()
    }

    /**
     * Fills the layout with the date & time row, the booked resources and their booked times.
     */
    private fun populateViews() {
        val bookings = returnResponse.optJSONArray("bookings")

        // A single booking gets the full layout: the date row, every resource in it, then one
        // Booked time row with a duration label. Any other count, including zero, goes to the
        // per-booking layout below.
        if (bookings.length() == 1) {
            val booking = bookings.optJSONObject(0)

            // Parse time slots and format with BookingHelper
            val slotsArray = booking.optJSONArray("slots")
            val slots = BookingHelper.parseTimeSlots(slotsArray)
            val timeSlotsText = BookingHelper.formatSlotsText(slots)

            // Extract date from first slot if available
            val dateString = if (slots.isNotEmpty()) {
                // The date shown comes only from the first parsed slot. Later slots are assumed to
                // share it.
                BookingHelper.formatDateString(slots[0].from)
            } else {
                ""
            }

            // Parse date and time slots for the callback
            val localDate = if (slots.isNotEmpty()) {
                BookingHelper.parseDate(slots[0].from)
            } else {
                null
            }

            // One start time per slot, in parse order. The list is null rather than empty when
            // there are no slots, which is what ResetClickListener passes on.
            val localTimes = if (slots.isNotEmpty()) {
                ArrayList<LocalTime>().apply {
                    for (slot in slots) {
                        add(BookingHelper.parseTime(slot.from))
                    }
                }
            } else {
                null
            }

            // With time slots hidden, the row shows only the date text.
            val dateTimeText = if (hideTimeSlot) dateString else "$dateString - $timeSlotsText"
            val dateTimeView = createRow("Date & Time",
                dateTimeText , editable,
                    localDate,
                    localTimes)
            parentLinearLayout.addView(dateTimeView)
            val resourcesArray = booking.optJSONArray("resources")
            val resourcesCount = resourcesArray.length()
            for (k in 0 until resourcesCount) {
                val resourceToSelect = resourcesArray.optJSONObject(k)
                val title = resourceToSelect.optString("title")
                val mappingId = resourceToSelect.optString("mapping_id")
                val summaryFields = findMappingSummary(mappingId)
                val resourceView = createResourceView(title, summaryFields, resourceToSelect)
                parentLinearLayout.addView(resourceView)
            }

            // The summary row is never editable, whatever the value of editable.
            val timeView = createRow("Booked time", "$timeSlotsText (${BookingHelper.formatDurationLabel(returnResponse)})" , false, null, null)
            parentLinearLayout.addView(timeView)
            return
        }

        // Collects the slots of every booking so one Date & Time row can cover them all. The
        // per-booking rows are buffered in views so that row can be added first even though it is
        // computed last.
        val bookedTimes = ArrayList<ResourceItemResponse.ResourceResult.Slot>()
        val views = ArrayList<View>()

        for (i in 0 until bookings.length()) {
            val booking = bookings.optJSONObject(i)

            val resourcesArray = booking.optJSONArray("resources")
            // Only the first resource of each booking is shown, followed by that booking's own
            // Booked time row.
            val firstResource = resourcesArray.getJSONObject(0)
            val title = firstResource.optString("title")
            val mappingId = firstResource.optString("mapping_id")
            val summaryFields = findMappingSummary(mappingId)

            val resourceView = createResourceView(title, summaryFields, firstResource)

            // Parse time slots and format them with BookingHelper
            val slotsArray = booking.optJSONArray("slots")
            val slots = BookingHelper.parseTimeSlots(slotsArray)
            val slotsText = BookingHelper.formatSlotsText(slots)

            val timeView = createRow("Booked time", slotsText , false, null, null)
            views.add(resourceView)
            views .add(timeView)

            // Collect all booked time slots
            for (slot in slots) {
                // Removes repeats using Slot equality. For example, bookings with slots [A, B] and
                // [B, C] give [A, B, C], and the date comes from A.from.
                if (!bookedTimes.contains(slot)) {
                    bookedTimes.add(slot)
                }
            }
        }

        val timeSlotText = BookingHelper.formatSlotsText(bookedTimes)
        // With zero bookings nothing is collected, so the date text is empty, the date and times
        // are null, and only the Date & Time row is added.
        val dateString = if (bookedTimes.isNotEmpty()) {
            BookingHelper.formatDateString(bookedTimes[0].from)
        } else {
            ""
        }

        // Extract date from first slot if available
        val localDate = if (bookedTimes.isNotEmpty()) {
            BookingHelper.parseDate(bookedTimes[0].from)
        } else {
            null
        }

        val localTimes = if (bookedTimes.isNotEmpty()) {
            ArrayList<LocalTime>().apply {
                for (slot in bookedTimes) {
                    add(BookingHelper.parseTime(slot.from))
                }
            }
        } else {
            null
        }

        val dateTimeText = if (hideTimeSlot) dateString else "$dateString - $timeSlotText"
        val dateTimeView = createRow("Date & Time",
            dateTimeText , editable,
            localDate,
            localTimes)
        parentLinearLayout.addView(dateTimeView)

        for (v in views) {
            parentLinearLayout.addView(v)
        }
    }

    /**
     * The row is inflated without a parent and attached later by the caller's addView. When
     * editable is set, the edit button keeps the date and times for the confirm dialog.
     */
    private fun createRow(key: String, value: String, editable: Boolean,
                          localDate: LocalDate?, localTimes: ArrayList<LocalTime>?): View {
        val inflater = LayoutInflater.from(context)
        val row = inflater.inflate(R.layout.cart_resource_item, null)
        val editTv = row.findViewById<TextView>(R.id.editTv)!!
        val keyTv = row.findViewById<TextView>(R.id.title)!!
        val valueTv = row.findViewById<TextView>(R.id.value)!!
        keyTv.text = key
        valueTv.text = value
        if (editable) {

            editTv.visibility = View.VISIBLE
            editTv.setOnClickListener(ResetClickListener(this, localDate, localTimes))
        } else {
            editTv.visibility = View.GONE
        }

        return row
    }

    /**
     * OnClickListener for the edit button.
     * Opens a dialog to confirm the reset action.
     */
    class ResetClickListener(
        private val fragment: ResourceCartFragment,
        private val date: LocalDate?,
        private val list: ArrayList<LocalTime>?
    ) : View.OnClickListener {

        /**
         * A new confirm dialog is built on each tap. Only the OK button goes on to report the
         * selection.
         */
        override fun onClick(v: View) {
            val builder = androidx.appcompat.app.AlertDialog.Builder(fragment.requireContext())
            builder.setPositiveButton(R.string.ok, ResetConfirmListener(this))
            builder.setNegativeButton(R.string.cancel, DismissListener)
            builder.setMessage(R.string.resource_reset_warning)
            val dialog = builder.create()
            dialog.show()
        }

        /**
         * Listener for the positive button in the reset confirmation dialog.
         * Passes the booked date and times to the fragment's listener.
         */
        class ResetConfirmListener(private val clickListener: ResetClickListener) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // When time slots are hidden, only the date is reported and the times go as null.
                // After detach the listener is null and confirming does nothing.
                clickListener.fragment.listener?.onDateTimeSelected(clickListener.date,
                        if(clickListener.fragment.hideTimeSlot) null else clickListener.list)
            }
        }

        /**
         * Listener for the negative button in the reset confirmation dialog.
         * Dismisses the dialog.
         */
        object DismissListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        }
    }

    private fun createResourceView(title: String, children: JSONObject,
                                   item: JSONObject): View {
        val s = "summary_fields"
        // The converter resolves the leftTopLbl and leftBottom1Lbl entries of the mapping's
        // summary fields against this resource's JSON.
        val fieldValueConverter = FieldValueConverter(s)
        val inflater = LayoutInflater.from(context)
        val row = inflater.inflate(R.layout.cart_resource_item_detail, null)
        val leftBottom1Lbl = row.findViewById<TextView>(R.id.leftBottom1Lbl)!!
        val topLbl = row.findViewById<TextView>(R.id.leftTopLbl)!!
        val keyTv = row.findViewById<TextView>(R.id.title)!!
        val valueTv = row.findViewById<View>(R.id.profilePicSection)

        // The cast requires resolveCompositeId to return a String here. Any other result throws
        // ClassCastException while the row is built.
        topLbl.text = fieldValueConverter.resolveCompositeId(
            children.optJSONObject("leftTopLbl"), item
        ) as String
        leftBottom1Lbl.text = fieldValueConverter.resolveCompositeId(
            children.optJSONObject("leftBottom1Lbl"), item
        ) as String
        keyTv.text = title
        // The profile picture section is bound straight from the resource JSON, independent of the
        // summary fields.
        FeedViewUtils.bindProfilePicOnly(valueTv, item)
        return row
    }

    /**
     * Scans the schema's mappings in order and returns the summary_fields of the first one whose
     * _id equals mappingId. With no match, an empty JSONObject is returned, so both label lookups
     * in createResourceView get null configs.
     */
    private fun findMappingSummary(mappingId: String): JSONObject {
        val appSchemaJson = viewModel.appSchemaJson
        val mappingsArray = appSchemaJson.optJSONArray("mappings")
        val length = mappingsArray.length()
        for (i in 0 until length) {
            val mappingObject = mappingsArray.optJSONObject(i)
            if (mappingObject.optString("_id") == mappingId) {
                return mappingObject.optJSONObject("summary_fields")
            }
        }
        return JSONObject()
    }

    private fun finishWithResult() {
        val resultIntent = Intent()
        // Returns the response string exactly as received, along with the whole schema serialized
        // as text.
        resultIntent.putExtra("booking_field_data", returnResponseString)
        resultIntent.putExtra("field", viewModel.appSchemaJson.toString())
        activity?.setResult(Activity.RESULT_OK, resultIntent)
        activity?.finish()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping both references keeps the fragment from calling back into a context it is no
        // longer attached to.
        listener = null
        host = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    // Clears the cache of looked-up views
    fun clearCachedViews() {
        if (cachedViews != null) {
            cachedViews?.clear()
        }
    }

    /**
     * Finishes the activity on the cart screen, otherwise lets the host clean up.
     * */
    override fun dispose() {
        // Same branching as the toolbar's close button.
        if (isCartScreen) {
            activity?.finish()
        } else {
            host?.cleanup()
        }
    }

    companion object {
        private const val ARG_RETURN_RESPONSE = "return_response"
        private const val ARG_IS_CART_SCREEN = "is_cart_screen"

        /**
         * The JSON is stored as a string because a Bundle cannot hold a JSONObject. The arguments
         * are kept across fragment recreation and parsed again in onCreate.
         */
        fun newInstance(returnResponseJson: JSONObject, cartScreen: Boolean): ResourceCartFragment {
            val fragment = ResourceCartFragment()
            val args = Bundle()
            args.putString(ARG_RETURN_RESPONSE, returnResponseJson.toString())
            args.putBoolean(ARG_IS_CART_SCREEN, cartScreen)
            fragment.arguments = args
            return fragment
        }
    }
}
