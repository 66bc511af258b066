/*
 * Runs a resource-booking flow. It reads the app schema, working report and page nodes from intent
 * extras into a ResourceViewModel, checks required dependent fields, resolves field-driven date
 * and duration settings, and keeps only the mappings whose visibility rules pass. It then shows
 * either the cart fragment or the slot-selection calendar. When slots are chosen, the booking
 * payload is built and shown in ResourceFragment. Calendar clicks and cart date changes reopen
 * slot selection with the earlier choice. Back presses go to the top fragment's dispose(), and
 * cleanup() asks for confirmation before finishing.
 */
package mobi.calrono.app.resourcemanagement

import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import java.time.LocalDate
import java.time.LocalTime
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R
import mobi.calrono.app.helpers.LibHelper
import mobi.calrono.app.resourcemanagement.ui.ResourceCartFragment
import mobi.calrono.app.resourcemanagement.ui.ResourceFragment
import mobi.calrono.app.resourcemanagement.ui.SlotSelectionFragment
import mobi.calrono.appsv2.RuleEvaluator
import mobi.calrono.appsv2.WorkflowFieldResolver
import mobi.calrono.appsv2.fieldholders.BaseFieldViewHolder
import org.json.JSONArray
import org.json.JSONObject

class ResourceManagementActivity : BaseActivity(),
    SlotSelectionFragment.SlotSelectionListener, ResourceFragment.CalendarClickListener,
    ResourceCartFragment.OnDateTimeSelectedListener, ResourceCleanup {

    /**
     * The ViewModel is scoped to this activity, so it survives configuration changes. Every later
     * callback reads selections and resources from it rather than from fields here.
     */
    private lateinit var viewModel: ResourceViewModel
    /**
     * This is parsed from the same JSON as viewModel.appSchemaJson. prefillDependentFields then
     * changes its datePickType and timeSlotSettings in place before it is handed to
     * SlotSelectionFragment.
     */
    private lateinit var appSchema: ResourceManagementAppSchema

    override fun getScreenName(): String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.resource_management_activity)
        viewModel = ViewModelProvider(this)[ResourceViewModel::class.java]

        viewModel.appSchemaJson = LibHelper.prepareJsonObject(intent.getStringExtra("field"))
        viewModel.report = LibHelper.prepareJsonObject(intent.getStringExtra("workingCopy"))
        // The cast to List<JSONObject> is unchecked, so it assumes every element of the "node"
        // array is an object.
        viewModel.currentPage =
            LibHelper.asList(LibHelper.prepareJsonArray(intent.getStringExtra("node"))) as List<JSONObject>
        viewModel.convertedCurrentPage =
            LibHelper.asList(LibHelper.prepareJsonArray(intent.getStringExtra("convertedNode"))) as List<JSONObject>

        appSchema = Gson().fromJson(
            viewModel.appSchemaJson.toString(),
            ResourceManagementAppSchema::class.java
        )

        // On a missing required value, checkRequiredDependentFields has already called finish()
        // and returns false, and prefilling is then skipped.
        if (checkRequiredDependentFields(viewModel.report)) {
            prefillDependentFields(appSchema, viewModel.report)
        }

        // When the schema has no "mappings" array this is null, and filterVisibleMappings returns
        // an empty list.
        val mappings = viewModel.appSchemaJson.optJSONArray("mappings")

        val visibleMappings =
            filterVisibleMappings(mappings, viewModel.report, viewModel.currentPage)

        viewModel.resources = visibleMappings
        viewModel.resizeSlots(visibleMappings.size)

        // With no visible mapping nothing can be booked, so the activity finishes. The return
        // keeps any fragment from being attached.
        if (visibleMappings.size == 0) {
            Toast.makeText(
                this,
                R.string.no_visible_mapping,
                Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }
        applyStatusBarStyle(ContextCompat.getColor(applicationContext, R.color.pure_white))

        // The cart screen uses replace() with no back stack entry, and the return keeps the
        // calendar from also being added.
        if (intent.getBooleanExtra("is_cart_screen", false)) {
            val data = JSONObject(intent.getStringExtra("cart_data"))
            val fragment = ResourceCartFragment.newInstance(data, cartScreen = true)
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.container, fragment)
            transaction.commit()
            return
        }

        // Only a toast marks a view type other than "calendar". The calendar is shown either way.
        if (appSchema.defaultViewType != "calendar") {
            Toast.makeText(this, "defaultViewType not calender", Toast.LENGTH_SHORT).show()
        }
        showCalendar(true, null, null)
    }

    /**
     * Adds slot selection on top of whatever is in the container and records a back stack entry.
     * isFromActivity is true only from onCreate; the other callers pass the earlier date and
     * times, which may be null.
     */
    private fun showCalendar(
        isFromActivity: Boolean,
        selectedDate: LocalDate?,
        selectedTimes: ArrayList<LocalTime>?
    ) {
        val fragment = SlotSelectionFragment.newInstance(appSchema, isFromActivity, selectedDate, selectedTimes)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun dispatchBackPressed() {
        // This requires a fragment in the container, and the topmost one must implement
        // ResourceDisposer. Otherwise last() or the cast throws.
        val activeFragment = supportFragmentManager.fragments.last()
        (activeFragment as ResourceDisposer).dispose()
    }

    /**
     * super is not called, so the system never pops the back stack or finishes on its own; the top
     * fragment's dispose() decides.
     */
    override fun onBackPressed() {
        dispatchBackPressed()
    }

    /**
     * Only entries marked "required" are checked. Values are resolved against the report and
     * current page, and a null value or one that trims to empty fails; for example, "   " shows
     * the field's label in a toast and finishes. A missing or empty dependentData array passes.
     */
    private fun checkRequiredDependentFields(report: JSONObject?): Boolean {
        val dependentDatas = viewModel.appSchemaJson.optJSONArray("dependentData")
        if (dependentDatas != null && dependentDatas.length() > 0) {
            val resolver = WorkflowFieldResolver("field_copy", viewModel.currentPage)
            val size = dependentDatas.length()
            for (index in 0 until size) {
                val required = dependentDatas.optJSONObject(index).optBoolean("required")
                if (required) {
                    val field = dependentDatas.optJSONObject(index).optJSONObject("field")
                    val value = resolver.getFieldValue(field, report)
                    val label = BaseFieldViewHolder.getLabel(field)

                    if (value == null || value.toString().trim().isEmpty()) {
                        Toast.makeText(
                            this,
                            getString(R.string.dependent_fields_fill, label),
                            Toast.LENGTH_SHORT
                        ).show()
                        finish()
                        return false
                    }
                }
            }
        }
        return true
    }

    private fun prefillDependentFields(appSchema: ResourceManagementAppSchema, report: JSONObject) {
        val datePickField = appSchema.datePickType
        if (datePickField.type == "field") {
            // The label and value type are read from the field JSON before value is overwritten
            // with the resolved text. Parsing value as JSON after that line would fail.
            val label = BaseFieldViewHolder.getLabel(JSONObject(datePickField.value))
            datePickField.setValueType(
                BaseFieldViewHolder.getType(JSONObject(datePickField.value)))

            val resolver = WorkflowFieldResolver("field_copy", viewModel.currentPage)
            datePickField.value =
                resolver.getFieldValue(JSONObject(datePickField.value), report)?.toString()?.trim()

            if (datePickField.value.isNullOrBlank()) {
                Toast.makeText(
                    this,
                    getString(R.string.dependent_fields_fill, label),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
                return
            }
        }

        // Prefill duration if dynamic
        val timeSlot = appSchema.timeSlotSettings
        // For field-driven durations, duration holds field JSON until it is replaced by the
        // resolved, trimmed value. Only the exact string "0" is rejected as invalid.
        if (timeSlot != null && timeSlot.type == "field") {
            val resolver = WorkflowFieldResolver("field_copy", viewModel.currentPage)
            timeSlot.duration =
                resolver.getFieldValue(JSONObject(timeSlot.duration), report)?.toString()?.trim()

            if (timeSlot.duration.isNullOrEmpty()) {
                Toast.makeText(this, R.string.app_config_wrong, Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            if (timeSlot.duration == "0") {
                Toast.makeText(this, getString(R.string.duration_invalid, 0), Toast.LENGTH_SHORT)
                    .show()
                finish()
                return
            }
        }
        // This runs for static durations too. If timeSlotSettings is absent, duration is null and
        // the generic fill message is shown.
        val duration = appSchema.timeSlotSettings?.duration
        if (duration.isNullOrEmpty()) {
            Toast.makeText(
                this,
                R.string.dependent_fields_fill_unkwn,
                Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        } else if (duration == "0") {
            Toast.makeText(this, getString(R.string.duration_invalid, 0), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
    }

    /**
     * Keeps mapping order and skips entries marked deleted. A mapping is added unconditionally
     * unless visibilitySettings is true and it has at least one visibility condition, in which
     * case the rules decide.
     */
    private fun filterVisibleMappings(
        mappings: JSONArray?,
        report: JSONObject,
        currentPageNode: List<JSONObject>
    ): ArrayList<JSONObject> {
        val visibleMappings = ArrayList<JSONObject>()
        if (mappings != null && mappings.length() > 0) {
            val size = mappings.length()
            for (i in 0 until size) {
                if (!mappings.optJSONObject(i).optBoolean("deleted", false)) {
                    if (mappings.optJSONObject(i)
                            .optBoolean("visibilitySettings") && mappings.optJSONObject(i)
                            .optJSONArray("visibilityConditions") != null && mappings.optJSONObject(i)
                            .optJSONArray("visibilityConditions").length() > 0
                    ) {
                        if (isVisibilityConditionMet(
                                mappings.optJSONObject(i),
                                report,
                                currentPageNode
                            )
                        ) {
                            visibleMappings.add(mappings.optJSONObject(i))
                        }
                    } else {
                        visibleMappings.add(mappings.optJSONObject(i))
                    }
                }
            }
        }
        return visibleMappings
    }

    /**
     * The last rule that matches sets visibility. For example, with [default show=false, rule A
     * show=true], the mapping is visible if A passes and hidden otherwise. If no rule matches, it
     * is hidden.
     */
    private fun isVisibilityConditionMet(
        mapping: JSONObject,
        report: JSONObject,
        currentPageNode: List<JSONObject>
    ): Boolean {
        val visibilityConditions = mapping.optJSONArray("visibilityConditions")

        // The last rule that is either the default or evaluates to true decides visibility
        var matchedNode: JSONObject? = null
        val ruleEvaluator = RuleEvaluator(report, currentPageNode, accountId)
        val length = visibilityConditions.length()
        for (j in 0 until length) {
            val rule = visibilityConditions.optJSONObject(j)

            // A "default" rule always matches, so one placed after other rules overrides them all.
            if (rule.optString("fieldType") == "default" || ruleEvaluator.evaluateRule(rule)) {
                matchedNode = rule
            }
        }

        return matchedNode != null && matchedNode.optBoolean("show")
    }

    override fun onSlotsSelected(
        bookingSlots: JSONObject,
        selectedDate: LocalDate,
        selectedSlots: List<LocalTime>
    ) {
        // Earlier selections are cleared before the new date is stored. An empty slot list is
        // stored as null rather than as an empty list.
        viewModel.clearFrom(0)
        viewModel.setSelectedDate(selectedDate)
        if (selectedSlots.isNotEmpty()) {
            viewModel.setSelectedTimes(ArrayList(selectedSlots))
        } else {
            viewModel.setSelectedTimes(null)
        }
        // Only the first visible mapping is used. onCreate guarantees the list is not empty, since
        // it finishes otherwise.
        val mapping = viewModel.resources[0] as JSONObject

        // Attach report and conditions only when the mapping defines conditions
        val conditions = mapping.optJSONArray("conditions")
        if (conditions != null) {
            BookingHelper.attachReportAndCondition(
                bookingSlots,
                mapping,
                viewModel.convertedCurrentPage,
                viewModel.report,
                viewModel.appSchemaJson.optString("_id")
            )
        } else {
            // Without conditions, these keys are stripped so the payload never carries report or
            // condition data for this mapping.
            bookingSlots.remove("report")
            bookingSlots.remove("conditions")
            bookingSlots.remove("reportId")

        }

        val (field, value) = BookingHelper.buildMappingPair(mapping)
        val customNodesJson = JSONObject()
        customNodesJson.put(field, value)
        // This overwrites any "custom_nodes" already in the payload with the single pair built
        // from the mapping.
        bookingSlots.put("custom_nodes", customNodesJson)

        showResourceFragment(bookingSlots)
    }

    private fun showResourceFragment(bulkData: JSONObject) {
        // Pops every back stack entry, including each calendar, so ResourceFragment becomes the
        // base fragment. It is added without a back stack entry, so back presses reach it through
        // dispatchBackPressed.
        supportFragmentManager.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        val transaction = supportFragmentManager.beginTransaction()
        val resourceFragment = ResourceFragment.newInstance(0, bulkData.toString())
        transaction.add(R.id.container, resourceFragment)
        transaction.commit()
    }

    override fun onCalendarClick() {
        // Reopens slot selection with the date and times saved in the view model, so the calendar
        // can show the current choice.
        showCalendar(false, viewModel.getSelectedDate(), viewModel.getSelectedTimes())
    }

    /**
     * Asks before leaving. OK finishes the whole activity, and cancel only dismisses the dialog,
     * keeping the current state.
     */
    override fun cleanup() {
        val calertb = AlertDialog.Builder(this)
        calertb.setPositiveButton(
            R.string.ok
        ) { dialog, _ ->
            dialog.dismiss()
            finish()
        }
        calertb.setNegativeButton(
            R.string.cancel,
            DismissClickListener()
        )
        calertb.setMessage(R.string.dialog_resource_reset)
        val calert = calertb.create()
        calert.show()
    }

    private class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Either argument may be null. They are passed straight to slot selection as its initial
     * choice.
     */
    override fun onDateTimeSelected(
        dateTime: LocalDate?,
        timeSlots: ArrayList<LocalTime>?
    ) {
        showCalendar(false, dateTime, timeSlots)
    }
}
