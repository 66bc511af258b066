/*
 * This fragment shows one step of a multi-step resource booking flow. The step index picks this
 * step's JSON mapping from the activity-scoped ResourceViewModel, and the "bulkData" argument
 * carries the request JSON. It loads pages of resources through the view model, passes them
 * through BookingHelper.excludeSelected, and shows them in a slot-selection adapter when no
 * earlier step has a saved selection, or in a plain list adapter otherwise. Each selection change
 * is written into the view model's slot groups at this step's index, which drives button enabling
 * and, for single-select steps before the last, an immediate advance. Advancing adds a new
 * instance for the next index; the last step builds a booking request and replaces itself with
 * ResourceCartFragment.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import mobi.calrono.app.R
import mobi.calrono.app.resourcemanagement.BookingHelper
import mobi.calrono.app.resourcemanagement.ResourceCleanup
import mobi.calrono.app.resourcemanagement.ResourceDisposer
import mobi.calrono.app.resourcemanagement.ResourceViewModel
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse.ResourceResult.Slot

import org.json.JSONArray
import org.json.JSONObject

/**
 * The host activity must implement both CalendarClickListener and ResourceCleanup, because
 * onAttach casts its context to each of them.
 */
class ResourceFragment : Fragment(), ResourceDisposer {

    /**
     * Index of this step, used for viewModel.resources and the slot groups; 0 is the first step,
     * and the last is viewModel.getLastIndex().
     */
    private var frag_position = 0
    /**
     * Request JSON for this step, passed to every load call and parsed again in proceedToNextPage.
     */
    private lateinit var bulkData: String

    private lateinit var viewModel: ResourceViewModel
    private lateinit var resourceAdapter: ResourceListAdapter
    private lateinit var resourceSlotSelectionAdapter: ResourceSlotSelectionAdapter
    /**
     * This step's JSON config, read for "multiselect", "required", "multiSelectSlot",
     * "summary_fields" and "lbl".
     */
    private lateinit var mapping: JSONObject

    private lateinit var recyclerView: RecyclerView
    private lateinit var nextButton: TextView
    private lateinit var backButton: TextView
    private lateinit var doneButton: TextView
    private lateinit var noResourceLayout: RelativeLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var calenderView: RelativeLayout
    private lateinit var toolbar: Toolbar
    private lateinit var dateTimeTv: TextView

    // First page is always in "selection" mode
    private var isSelectionMode = true

    /**
     * When true, Next and Done start disabled and are enabled only after this step has a saved
     * slot group.
     */
    private var isRequired = true
    private var isMultiSelect = false
    private var isMultiSlotSelect = false

    //load more resource
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Set while a scroll-triggered page load is pending, so further scrolling does not send
     * duplicate requests.
     */
    private var isLoading = false
    private var isLastPage = false
    private val pageSize = 8
    /**
     * Counts the pages consumed so far: the first load asks for page 0, and showPageResources
     * raises the count to 1, so the first scroll load asks for page 1.
     */
    private var pageNumber = 0


    private var calendarClickListener: CalendarClickListener? = null
    private var activityCallbacks: ResourceCleanup? = null

    fun interface CalendarClickListener {
        fun onCalendarClick()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both casts throw ClassCastException if the host does not implement the interface.
        calendarClickListener = context as CalendarClickListener
        activityCallbacks = context as ResourceCleanup
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        arguments?.let {
            frag_position = it.getInt("frag_position")
            // Both values come from the Bundle that newInstance builds.
            bulkData = it.getString("bulkData", "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_resource, container, false)

        // Obtain ViewModel
        activity?.let { activity ->
            viewModel = ViewModelProvider(activity)[ResourceViewModel::class.java]
            // The ViewModel is scoped to the activity, so every step fragment reads and writes the
            // same resources and slot groups.
            mapping = viewModel.resources[frag_position] as JSONObject
        }

        // This must be set before setupRecyclerView, which chooses the adapter from it.
        isSelectionMode = hasNoSelections()
        isMultiSelect = mapping.optBoolean("multiselect", false)
        isRequired = mapping.optBoolean("required", true)
        isMultiSlotSelect = mapping.optBoolean("multiSelectSlot", false)

        bindViews(rootView)
        // This runs after bindViews because it needs recyclerView to be bound.
        setupRecyclerView(isMultiSelect)

        return rootView
    }

    override fun onViewCreated(view: View, savedState: Bundle?) {
        super.onViewCreated(view, savedState)
        // Slots already cached for this step, for example on return through the back stack, are
        // shown without reloading, and the buttons are restored from the current selection.
        if (viewModel.getResourceSlots()[frag_position] != null) {
            showPageResources()
            refreshButtons()
        } else {
            pageNumber = 0
            viewModel.loadResourceSlot(bulkData, frag_position, pageSize, 0)
            viewModel.getLoadStatus().observe(viewLifecycleOwner) { status ->
                when (status) {
                    "loaded" -> if (pageNumber == 0 && viewModel.getResourceSlots()[frag_position] != null) showPageResources()
                    "loading" -> progressBar.visibility = View.VISIBLE
                    "server_error" -> {
                        progressBar.visibility = View.GONE
                        Toast.makeText(context, R.string.server_error_msg, Toast.LENGTH_SHORT).show()
                    }

                    "error" -> {
                        progressBar.visibility = View.GONE
                        Snackbar.make(view, R.string.check_internet_conn, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry) {
                                // The retry reuses pageNumber, which is still 0 because no page
                                // has been shown yet.
                                viewModel.loadResourceSlot(
                                    bulkData,
                                    frag_position,
                                    pageSize,
                                    pageNumber
                                )
                            }.apply {
                                show()
                            }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // Pending loads in the view model are disposed together with this view.
        viewModel.disposeLoads()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // The host references are cleared so the fragment does not keep the detached activity.
        calendarClickListener = null
        activityCallbacks = null
    }

    /**
     * True if slots were **not** selected in any previous page
     */
    private fun hasNoSelections(): Boolean {
        // For example, at step 2 slot groups 0 and 1 are checked, and a non-null entry at either
        // index returns false.
        if (frag_position == 0) return true
        for (i in 0 until frag_position) {
            if (viewModel.getSlotGroups()[i] != null)
                return false
        }
        return true
    }

    private fun showPageResources() {
        // Counts this page as consumed, so the next scroll load asks for the following page
        // number.
        pageNumber++
        progressBar.visibility = View.GONE
        val rawList = viewModel.getResourceSlots()[frag_position]?.result.orEmpty()
        // The full-page test below uses rawList, not filtered, so a full server page keeps paging
        // enabled even when filtering leaves fewer items on screen.
        val filtered = BookingHelper.excludeSelected(
            rawList,
            viewModel.getSlotGroups(),
            frag_position
        )

        if (filtered.isEmpty()) {
            // No items to display -> show empty state
            noResourceLayout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            // Items are available -> show list
            noResourceLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE

            if (isSelectionMode) {
                resourceSlotSelectionAdapter.setItems(filtered)
            } else {
                resourceAdapter.replaceItems(filtered)
            }

            // A raw page of exactly 8 items means more may exist, so scroll paging is enabled;
            // with 5 items the list is treated as complete and no listener is added.
            if (rawList.size == pageSize) {
                isLoading = false
                isLastPage = false
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val childCount = linearLayoutManager.childCount
                        val totalItemCount = linearLayoutManager.itemCount
                        val firstVisibleItemPos = linearLayoutManager.findFirstVisibleItemPosition()
                        if (!isLoading && !isLastPage) {
                            // This fires once the last item is on screen: with 5 children, first
                            // visible item at position 3 and 8 items in total, 5 + 3 >= 8 and a
                            // load starts. The check firstVisibleItemPos >= 0 skips the -1
                            // returned when nothing is visible.
                            if (childCount + firstVisibleItemPos >= totalItemCount
                                && firstVisibleItemPos >= 0
                            ) {
                                // Results of this call arrive through getReloadStatus below, not
                                // through the initial load status.
                                viewModel.loadSelectedResource(
                                    bulkData,
                                    pageSize,
                                    pageNumber
                                )
                            }
                        }
                    }
                })

                viewModel.getReloadStatus().observe(
                    viewLifecycleOwner
                ) { status ->
                    if (status != null) {
                        when (status) {
                            "loaded" -> {
                                progressBar.visibility = View.GONE
                                isLoading = false
                                // Each appended page moves the page counter on, so the next scroll
                                // load requests the page after it.
                                pageNumber++
                                val reloadedList =
                                    viewModel.getSelectedResource()?.result.orEmpty()
                                val newItems =
                                    BookingHelper.excludeSelected(
                                        reloadedList,
                                        viewModel.getSlotGroups(), frag_position
                                    )
                                // A short page, for example 3 items when pageSize is 8, ends
                                // paging, so the scroll listener stops loading.
                                if (reloadedList.size < pageSize)
                                    isLastPage = true
                                if (isSelectionMode)
                                    resourceSlotSelectionAdapter.appendItems(newItems)
                                else
                                    resourceAdapter.appendItems(newItems)
                            }

                            "loading" -> {
                                progressBar.visibility = View.VISIBLE
                                // This blocks the scroll listener from starting another request
                                // until this one finishes or fails.
                                isLoading = true
                            }

                            "server_error" -> {
                                progressBar.visibility = View.GONE
                                // Clearing the flag on failure lets a later scroll try the same
                                // page again, because pageNumber was not advanced.
                                isLoading = false
                                Toast.makeText(
                                    context,
                                    R.string.server_error_msg,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                            "error" -> {
                                progressBar.visibility = View.GONE
                                isLoading = false
                                Toast.makeText(
                                    context,
                                    R.string.check_internet_conn,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun bindViews(root: View) {
        recyclerView = root.findViewById(R.id.list)!!
        nextButton = root.findViewById(R.id.nextButton)!!
        backButton = root.findViewById(R.id.backButton)!!
        doneButton = root.findViewById(R.id.doneButton)!!
        progressBar = root.findViewById(R.id.progressBar)!!
        calenderView = root.findViewById(R.id.dateSection)!!
        toolbar = root.findViewById(R.id.tool_bar)!!
        dateTimeTv = root.findViewById(R.id.selectedDate)!!
        noResourceLayout = root.findViewById(R.id.no_resource_layout)!!


        // The date text comes from the shared view model, which onCreateView sets before calling
        // bindViews.
        dateTimeTv.text = BookingHelper.formatDateWithTimes(
            viewModel.getSelectedDate(),
            viewModel.getSelectedTimes()
        )
        toolbar.setTitle(mapping.optString("lbl"))
        context?.let {
            toolbar.navigationIcon =
                ContextCompat.getDrawable(it, R.drawable.ic_close_toolbar)
        }
        toolbar.setNavigationOnClickListener {
            // Closing from the toolbar calls the host's cleanup; dispose() does the same.
            activityCallbacks?.cleanup()
        }
        calenderView.setOnClickListener {
            calendarClickListener?.onCalendarClick()
        }

        // Back / Done / Next visibility
        if (frag_position > 0) backButton.visibility = View.VISIBLE
        else backButton.visibility = View.GONE

        // Only the last step shows Done, which submits; every other step shows Next, which
        // advances.
        if (frag_position == viewModel.getLastIndex()) {
            nextButton.visibility = View.GONE
            doneButton.visibility = View.VISIBLE
        } else {
            nextButton.visibility = View.VISIBLE
            doneButton.visibility = View.GONE
        }

        // Optional steps start with both buttons enabled, so Next can skip the step and go forward
        // with no slots.
        setButtonEnabled(!isRequired, doneButton)
        setButtonEnabled(!isRequired, nextButton)

        backButton.setOnClickListener {
            // Back on the first step finishes the activity; on later steps it pops the back stack
            // to the previous step, which was added on top by proceedToNextPage.
            if (frag_position == 0) {
                activity?.finish()
            } else {
                activity?.supportFragmentManager?.popBackStack()
            }
        }
        doneButton.setOnClickListener { submitSelection() }
        nextButton.setOnClickListener { collectSelectedSlots() }
    }

    override fun dispose() {
        activityCallbacks?.cleanup()
    }

    private fun setButtonEnabled(enabled: Boolean, button: View) {
        if (enabled) {
            button.isEnabled = true
            button.alpha = 1.0f
        } else {
            button.isEnabled = false
            // A disabled button is dimmed to 40% opacity as well as being made non-clickable.
            button.alpha = 0.4f
        }
    }

    private fun refreshButtons() {
        // Saving first writes the adapter's current selection into the slot groups, so the checks
        // below read the latest state.
        saveSlotSelections()

        // Optional steps keep the buttons as bindViews left them, always enabled.
        if (!isRequired) return

        if (frag_position == viewModel.getLastIndex()) {
            setButtonEnabled(viewModel.getSlotGroups()[frag_position] != null, doneButton)
        } else {
            // Enable next if we have a slotGroup for this page
            setButtonEnabled(viewModel.getSlotGroups()[frag_position] != null, nextButton)
        }
    }

    private fun setupRecyclerView(multiSelect: Boolean) {
        // Runs on every selection change; on a single-select step that is not the last, any saved
        // selection advances at once.
        val onSelectionChanged = {
            refreshButtons()
            if (frag_position != viewModel.getLastIndex() && !multiSelect && viewModel.getSlotGroups()[frag_position] != null) {
                collectSelectedSlots()
            }
        }

        if (isSelectionMode) {
            // Builds a map from each saved group's "_id" to its Slot objects, parsed with Gson
            // from the group's "slots" array, so the adapter can show slots picked before. A group
            // without "slots" maps to an empty list, and if two groups share an _id, the later one
            // wins.
            val preSelectedSlotsByResource = viewModel.getSlotGroups()[frag_position]
                ?.let { groups ->
                    groups
                        .associateByTo(
                            HashMap<String, ArrayList<ResourceItemResponse.ResourceResult.Slot>>(),
                            { it.optString("_id") }, { group ->
                            val list: ArrayList<ResourceItemResponse.ResourceResult.Slot> =
                                ArrayList()
                            val gson = Gson()
                            val slots = group.optJSONArray("slots")
                            if (slots != null) {
                                for (index in 0 until slots.length()) {
                                    val slot =
                                        gson.fromJson(
                                            slots.optJSONObject(index).toString(),
                                            Slot::class.java
                                        )
                                    list.add(slot)
                                }
                            }
                            list
                        })
                } //Already selected slots
                ?: HashMap()

            resourceSlotSelectionAdapter = ResourceSlotSelectionAdapter(
                multiSelect,
                isMultiSlotSelect,
                mapping.optJSONObject("summary_fields"),
                preSelectedSlotsByResource,
                onSelectionChanged
            )
        } else {
            // The list adapter needs only the ids of the resources saved before.
            val preSelectedIds = viewModel.getSlotGroups()[frag_position]
                ?.mapTo(ArrayList<String>()) { slot ->
                    slot.optString("_id")
                }
                ?: ArrayList() //Already selected slots
            resourceAdapter = ResourceListAdapter(
                multiSelect,
                mapping.optJSONObject("summary_fields"),
                preSelectedIds, onSelectionChanged
            )
        }

        // The layout manager is kept in a field because the scroll listener reads its child count
        // and positions.
        linearLayoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter =
            if (isSelectionMode) resourceSlotSelectionAdapter
            else resourceAdapter
    }

    private fun saveSlotSelections() {
        if (isSelectionMode) {
            // If every selected resource has an empty slot list, or nothing is selected at all,
            // the step is stored as null, which means no selection.
            if (resourceSlotSelectionAdapter.selectedResourcesWithSlots.values.all { it.isEmpty() }) {
                viewModel.getSlotGroups()[frag_position] = null
            } else {
                val slotGroups = ArrayList<JSONObject>()
                val gson = Gson()
                // store slot pairs
                resourceSlotSelectionAdapter.selectedResourcesWithSlots.keys.forEach { resourceId ->
                    if (!resourceSlotSelectionAdapter.selectedResourcesWithSlots[resourceId].isNullOrEmpty()) {
                        val slots = JSONArray()
                        for (slot in resourceSlotSelectionAdapter.selectedResourcesWithSlots[resourceId]
                            ?: throw IllegalArgumentException("Required value was null.")) {
                            slots.put(JSONObject(slot.let { gson.toJson(it) }))
                        }
                        // Finds the resource among the adapter's items by id; get() throws
                        // NoSuchElementException if no item has that id.
                        val selectedResourceWithSlot =
                            resourceSlotSelectionAdapter.getItems().stream()
                                .filter(SlotNameFilter(resourceId)).findFirst().get()
                        val jsonObject =
                            selectedResourceWithSlot.jsonObject
                        // The resource's "slots" array is replaced with only the chosen slots
                        // before the resource is stored.
                        jsonObject.remove("slots")
                        jsonObject.put("slots", slots)
                        slotGroups.add(jsonObject)
                    }
                }
                // A non-null list at this index is what refreshButtons, hasNoSelections and
                // submitSelection treat as a selection.
                viewModel.getSlotGroups()[frag_position] = slotGroups
            }
        } else {
            if (resourceAdapter.selectedItems.isEmpty()) {
                viewModel.getSlotGroups()[frag_position] = null
            } else {
                val selectedIds = resourceAdapter.selectedItems
                val slotGroups = ArrayList<JSONObject>()
                // Each selected id is turned back into the matching item's JSON; get() throws if
                // no item has that id.
                selectedIds.forEach { selectedId ->
                    slotGroups.add(
                        resourceAdapter.items.stream().filter(
                            SlotIdFilter(selectedId)
                        ).findFirst().get().jsonObject
                    )
                }
                viewModel.getSlotGroups()[frag_position] = slotGroups
            }
        }
    }

    private fun collectSelectedSlots() {
        // With no selection, the next step's request is built from bulkData alone.
        if (viewModel.getSlotGroups()[frag_position] == null) {
            proceedToNextPage(null)
        } else {
            val slots: ArrayList<Slot> = ArrayList()
            val gson = Gson()
            // Slots from all saved groups are combined into one list, and contains() drops any
            // slot equal to one already added.
            requireNotNull(viewModel.getSlotGroups()[frag_position]).forEach { slotGroup ->
                val slotArray = slotGroup.optJSONArray("slots")
                if (slotArray != null) {
                    for (i in 0 until slotArray.length()) {
                        val slot = gson.fromJson(
                            slotArray[i].toString(),
                            Slot::class.java
                        )
                        if (!slots.contains(slot)) {
                            slots.add(slot)
                        }
                    }
                }
            }
            proceedToNextPage(slots)
        }
    }

    private fun proceedToNextPage(selectedSlots: List<Slot>?) {
        // Runs before the next step is built, so view model state from the next index onward is
        // cleared whenever this step moves forward again.
        viewModel.clearFrom(frag_position + 1)
        val param = if (selectedSlots == null) {
            JSONObject(bulkData)
        } else {
            BookingHelper.addBookingDates(bulkData, selectedSlots)
        }
        // There must be a next resource entry; Next is hidden on the last step, and the
        // auto-advance checks the last index, so this is reached only before the last step.
        val nextMapping = viewModel.resources[frag_position + 1] as JSONObject
        // custom_nodes holds the single key and value returned by buildMappingPair for the next
        // step's mapping.
        val custom_nodes = BookingHelper.buildMappingPair(nextMapping).let {
            JSONObject().apply { put(it.first, it.second) }
        }

        val conditions = nextMapping.optJSONArray("conditions")
        // If the next step has "conditions", report data is attached; otherwise "report",
        // "conditions" and "reportId" are removed so they are not carried over from bulkData.
        if (conditions != null) {
            val selectedReportFields = viewModel.convertedCurrentPage
            val sourceName = viewModel.report
            val appSchemaId = viewModel.appSchemaJson.optString("_id")
            BookingHelper.attachReportAndCondition(
                param,
                nextMapping,
                selectedReportFields,
                sourceName,
                appSchemaId
            )
        } else {
            param.remove("report")
            param.remove("conditions")
            param.remove("reportId")
        }
        param.put("custom_nodes", custom_nodes)


        // add is used, not replace, and the transaction goes on the back stack, so popping returns
        // to this step with its view rebuilt.
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            add(
                R.id.container,
                newInstance(
                    frag_position + 1,
                    param.toString()
                )
            )
            addToBackStack(null)
            commit()
        }
    }

    private fun submitSelection() {
        // Done succeeds if any step, not only this one, has a non-null slot group.
        val isResourceSelected =
            viewModel.getSlotGroups().stream().filter(NonNullListFilter.NON_NULL).findAny()
        if (!isResourceSelected.isPresent) {
            Toast.makeText(context, R.string.select_resource, Toast.LENGTH_SHORT).show()
            return
        }

        // Build the booking request
        val request = BookingHelper.buildBookingRequest(
            bulkData,
            viewModel.resources,
            viewModel.getSlotGroups(),
            isMultiSelect
        )
        // The cart replaces this step but is on the back stack, so Back returns to the last step.
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            replace(
                R.id.container,
                ResourceCartFragment.newInstance(request, false)
            )
            addToBackStack(null)
            commit()
        }
    }

    companion object {
        /**
         * Builds the argument Bundle that onCreate reads.
         */
        fun newInstance(frag_position: Int, bulkData: String): ResourceFragment {
            val fragment = ResourceFragment()
            val args = Bundle()
            args.putInt("frag_position", frag_position)
            args.putString("bulkData", bulkData)
            fragment.arguments = args
            return fragment
        }
    }
}
