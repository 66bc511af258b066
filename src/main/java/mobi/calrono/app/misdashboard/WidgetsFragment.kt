/*
 * Shows a dashboard's widgets in a pull-to-refresh RecyclerView and re-fetches single widgets with
 * new filters when a drill-down screen returns a result. The view model's dashboardName LiveData
 * supplies a JSON array of dashboard entries, and the observer flattens it into adapter rows:
 * graph and critical_number entries stay grouped as one row each, a lone table becomes a header
 * row followed by its data rows, and several tables become table_summary rows. On request code 23,
 * handleDrillDownResult marks the target widget as downloading and posts the filter through a
 * LeaderboardRequestTask. handleFetchResult then splices the returned widget back into the
 * adapter's item list at the same positions. The public loading and scrolling flags are set true
 * while that request is pending and cleared when it succeeds or is reset.
 */
package mobi.calrono.app.misdashboard

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import mobi.calrono.app.R
import mobi.calrono.app.databinding.RecyclerRefreshBinding
import mobi.calrono.app.feeds.PostCallback
import mobi.calrono.app.helpers.AppConstants
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.leaderboard.LeaderboardRequestTask
import mobi.calrono.app.misdashboard.adapters.DashboardRecyclerAdapter
import mobi.calrono.app.misdashboard.viewholder.CriticalViewHolder
import mobi.calrono.app.misdashboard.viewholder.DashboardViewHolder
import mobi.calrono.app.misdashboard.viewholder.GraphViewHolder
import mobi.calrono.app.misdashboard.viewholder.TableSummaryViewHolder
import mobi.calrono.appsv2.theme.DrawableTheme
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection

class WidgetsFragment : Fragment() {
    /**
     * Filled from the fragment arguments in onCreate; accountId and appId are also passed to the
     * view model and sent with each drill-down request.
     */
    private var accountId: String? = null
    private var appId: String? = null
    private var userId: String? = null
    /**
     * Read from the "dashboardID" argument, then copied into the view model and into every
     * drill-down filter object.
     */
    @JvmField
    var dashboardId: String? = null
    /**
     * Set from the "dashboard_name" argument. The local dashboardName in onViewCreated is a
     * different variable that shadows this field.
     */
    @JvmField
    var dashboardName: String? = null
    private lateinit var viewModel: WidgetsViewModel
    private lateinit var binding: RecyclerRefreshBinding
    /**
     * Created once in setupRecyclerView. Its items list is the mutable row model that the
     * drill-down handlers edit in place, addressed by adapter position.
     */
    private var adapter: DashboardRecyclerAdapter? = null
    /**
     * Created in onCreate. Until then smoothScrollToPosition posts nothing, because the call is
     * made through a null-checked reference.
     */
    private var handler: Handler? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Stops onCreateView from inflating again when the view is recreated, so the first binding,
     * adapter and scroll listener are reused.
     */
    private var viewInflated = false
    /**
     * Holds only the drill-down request. The swipe-refresh listener checks its status and cancels
     * it.
     */
    private var dataTask: LeaderboardRequestTask? = null
    @JvmField
    var apiClient: DrawableTheme? = null

    /**
     * Set true when a drill-down request starts. It is set false after a successful result or in
     * resetDownloadingState.
     */
    @JvmField
    var loading: Boolean? = false
    /**
     * True while the list is dragging or settling. It is also forced true for the length of a
     * drill-down request.
     */
    @JvmField
    var scrolling: Boolean? = false

    /**
     * Must run after binding is inflated, which is why onCreateView calls it only on the first
     * inflate.
     */
    private fun setupRecyclerView() {
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                scrolling = newState != RecyclerView.SCROLL_STATE_IDLE
            }
        })
        layoutManager = LinearLayoutManager(context)
        binding.recyclerView.setLayoutManager(layoutManager)
        // Starts with an empty array; real rows arrive through resetData in the dashboardName
        // observer.
        adapter = DashboardRecyclerAdapter(JSONArray(), this)
        binding.recyclerView.setAdapter(adapter)
        binding.swiperefresh.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue)
        binding.swiperefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A null dataTask makes both comparisons true, so a plain reload runs. Otherwise a
                // pending or running drill-down task is cancelled with interruption allowed before
                // the full reload starts.
                if (dataTask?.status != AsyncTask.Status.RUNNING && dataTask?.status != AsyncTask.Status.PENDING) {
                    viewModel.makeNetworkCall()
                } else {
                    dataTask?.cancel(true)
                    viewModel.makeNetworkCall()
                }
            }
        })
    }

    /**
     * Keeps only the entry's "widgets" array and sets the given type; every other key of the entry
     * is dropped. If obj is null or has no widgets, the put receives null and the result has no
     * widgets key.
     */
    private fun buildRequestObject(obj: JSONObject?, type: String): JSONObject {
        val requestObject = JSONObject()
        try {
            requestObject.put("widgets", obj?.optJSONArray("widgets"))
            requestObject.put("type", type)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return requestObject
    }

    /**
     * Clears the downloading flag after a failed or skipped request. For graph and critical_number
     * the flag sits on the nested widget at position inside the row's widgets array, and position
     * -1 skips the work. For table rows the flag sits on the row itself.
     */
    private fun resetDownloadingState(viewHolderPosition: Int, position: Int, type: String) {
        try {
            when (type) {
                "graph" -> if (position != -1) {
                    adapter!!.items[viewHolderPosition].optJSONArray("widgets").optJSONObject(position)
                        .remove("downloading")
                    val viewHolder =
                        binding.recyclerView.findViewHolderForAdapterPosition(viewHolderPosition) as GraphViewHolder
                    // The cast requires a GraphViewHolder to be bound at that position;
                    // refreshPage gets the widget index inside the row.
                    viewHolder.refreshPage(position)
                }
                "table_summary", "table" -> {
                    // Table and table_summary rows carry the flag at top level, so rebinding that
                    // one row is enough.
                    adapter!!.items[viewHolderPosition].remove("downloading")
                    adapter!!.notifyItemChanged(viewHolderPosition)
                }
                "critical_number" -> if (position != -1) {
                    adapter!!.items[viewHolderPosition].optJSONArray("widgets").optJSONObject(position)
                        .remove("downloading")
                    val viewHolder =
                        binding.recyclerView.findViewHolderForAdapterPosition(viewHolderPosition) as CriticalViewHolder
                    // Critical numbers are drawn by an inner adapter on the holder, so only that
                    // inner item is rebound.
                    viewHolder.adapter.notifyItemChanged(position)
                }
            }
            // Reached only if nothing above threw; on an exception the flags keep their current
            // values.
            loading = false
            scrolling = false
        } catch (ex: Exception) {
            ex.printStackTrace()
            // The stack trace is sent to Crashlytics as a log line, not as a recorded non-fatal
            // exception.
            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(ex))
        }
    }

    /**
     * Exposes the private appId; the adapter receives this fragment in its constructor.
     */
    fun getAppId(): String? {
        return appId
    }

    /**
     * The scroll starts 100 ms after the call, through handler. context!! throws if the fragment
     * is not attached.
     */
    fun smoothScrollToPosition(position: Int, top: Int) {
        val scroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(context!!) {
            // align the target item with the start of the list
            override fun getVerticalSnapPreference(): Int {
                return -1
            }
        }
        handler?.postDelayed(object : Runnable {
            override fun run() {
                scroller.targetPosition = position
                layoutManager?.startSmoothScroll(scroller)
            }
        }, 100)
    }

    /**
     * Only request code 23 with a non-null intent is handled; the result code is checked inside
     * handleDrillDownResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 23 && intent != null) {
            handleDrillDownResult(intent, resultCode)
        }
    }

    /**
     * Extras default to -1 when missing. Flow: mark the widget as downloading, build the filter,
     * then either start the request or undo the mark when offline. Any exception along the way is
     * logged, not thrown.
     */
    private fun handleDrillDownResult(intent: Intent, resultCode: Int) {
        try {
            val viewHolderPosition = intent.getIntExtra("viewHolderPosition", -1)
            val position = intent.getIntExtra("position", -1)
            val type = intent.getStringExtra("type")
            // A cancelled drill-down leaves the list untouched, even though the extras were
            // already read.
            if (resultCode != Activity.RESULT_OK) return
            // With no type, no row is marked, but the request below is still built.
            if (type != null) {
                try {
                    when (type) {
                        "graph" -> {
                            // Graph widgets keep the flag on the nested widget object. The holder
                            // is cast to the DashboardViewHolder base type and is given the whole
                            // widgets array plus the index.
                            CalronoHelper.putSafe(
                                adapter!!.items[viewHolderPosition].optJSONArray("widgets").optJSONObject(position),
                                "downloading", true)
                            val holder =
                                binding.recyclerView.findViewHolderForAdapterPosition(viewHolderPosition) as DashboardViewHolder
                            holder.markDownloading(
                                adapter!!.items[viewHolderPosition].optJSONArray("widgets"),
                                position
                            )
                        }
                        "table_summary" -> markTableDownloading(viewHolderPosition)
                        "critical_number" -> {
                            CalronoHelper.putSafe(
                                adapter!!.items[viewHolderPosition].optJSONArray("widgets").optJSONObject(position),
                                "downloading", true)
                            val holder =
                                binding.recyclerView.findViewHolderForAdapterPosition(viewHolderPosition) as DashboardViewHolder
                            holder.markDownloading(
                                adapter!!.items[viewHolderPosition].optJSONArray("widgets"),
                                position
                            )
                        }
                        "table" -> markTableDownloading(viewHolderPosition)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The drill-down's "data" extra becomes the request body; dashboardId and app_id are
            // added to it. For example {"region":"north"} is sent as
            // {"region":"north","dashboardId":…,"app_id":…}.
            val filterObject = CalronoHelper.parseJson(intent.getStringExtra("data"))
            CalronoHelper.putSafe(filterObject, "dashboardId", dashboardId)
            CalronoHelper.putSafe(filterObject, "app_id", appId)
            // The widget's _id becomes the last path segment, e.g. "mis/dashboard-data/abc/" for
            // _id "abc".
            val url = AppConstants.baseUrl + "mis/dashboard-data/" + intent.getStringExtra("_id") + "/"
            // Set before the task exists. They are cleared on success only when viewHolderPosition
            // > -1, and otherwise through resetDownloadingState.
            loading = true
            scrolling = true
            dataTask = LeaderboardRequestTask(context, 2, object : PostCallback {
                override fun onResult(data: String?, statusCode: Int) {
                    // The result can arrive after the fragment is detached; returning here avoids
                    // touching the adapter, context and string resources then.
                    if (!isAdded) return
                    // Only HTTP 200 with "success": true is applied. A 200 with success false
                    // shows the server's "error" text, and any other status shows the generic
                    // server error; both paths clear the downloading flag.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        val response = CalronoHelper.parseJson(data)
                        if (response.optBoolean("success")) {
                            handleFetchResult(
                                filterObject,
                                response,
                                viewHolderPosition,
                                position,
                                type!!
                            )
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_LONG).show()
                            resetDownloadingState(viewHolderPosition, position, type!!)
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.server_error_msg), Toast.LENGTH_LONG).show()
                        resetDownloadingState(viewHolderPosition, position, type!!)
                    }
                }
            })
            val filters = JSONObject()
            CalronoHelper.putSafe(filters, "accountId", accountId)
            CalronoHelper.putSafe(filters, "userId", userId)
            // The flags were already raised above. The offline branch clears them again through
            // resetDownloadingState.
            if (NetworkUtils.isNetworkAvailable(context)) {
                // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of on
                // the default serial executor. Parameters are passed in the order url, accountId,
                // filter JSON.
                dataTask!!.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    url,
                    accountId,
                    filterObject.toString()
                )
            } else {
                resetDownloadingState(viewHolderPosition, position, type!!)
                Toast.makeText(context, R.string.no_connectivity, Toast.LENGTH_LONG).show()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(ex))
        }
    }

    /**
     * Replaces the row with a re-parsed copy that carries downloading = true, so the original
     * JSONObject instance is left unmodified. Only that position is then rebound.
     */
    private fun markTableDownloading(viewHolderPosition: Int) {
        try {
            val item = CalronoHelper.parseJson(adapter!!.items[viewHolderPosition].toString())
            CalronoHelper.putSafe(item, "downloading", true)
            adapter!!.items.removeAt(viewHolderPosition)
            adapter!!.items.add(viewHolderPosition, item)
            adapter!!.notifyItemChanged(viewHolderPosition)
        } catch (ex: Exception) {
            ex.printStackTrace()
            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(ex))
        }
    }

    /**
     * Does nothing when viewHolderPosition is -1. graph and critical_number replace one widget
     * inside a grouped row, table_summary rebuilds an expanded summary, and table rebuilds a
     * header plus its data rows.
     */
    private fun handleFetchResult(filterObject: JSONObject, response: JSONObject, viewHolderPosition: Int, position: Int, type: String) {
        if (viewHolderPosition > -1) {
            val result = response.optJSONObject("result")
            when (type) {
                "graph" -> updateGraphWidget(filterObject, position, viewHolderPosition, type, result)
                "table_summary" -> collapseTable(filterObject, viewHolderPosition, result)
                "critical_number" -> updateGraphWidget(filterObject, position, viewHolderPosition, type, result)
                "table" -> updateTableWidget(filterObject, viewHolderPosition, result)
            }
            loading = false
            scrolling = false
        }
    }

    /**
     * Position -1 skips everything. Otherwise the row is rebuilt as a new object whose widgets
     * array has result at the given index; for example, widgets [A, B, C] with position 1 become
     * [A, result, C]. The new row holds only "widgets" and "type", so any other keys of the old
     * row are dropped.
     */
    private fun updateGraphWidget(filterObject: JSONObject, position: Int, viewHolderPosition: Int, type: String, result: JSONObject) {
        if (position > -1) {
            CalronoHelper.putSafe(result, "downloading", false)
            CalronoHelper.putSafe(result, "filter_applied", true)
            CalronoHelper.putSafe(result, "filter", filterObject)
            try {
                // Clears the flag on the previous widget object as well, even though it is
                // replaced below.
                adapter!!.items[viewHolderPosition].optJSONArray("widgets")
                    .optJSONObject(position).remove("downloading")
                val obj = JSONObject()
                val widgets = adapter!!.items[viewHolderPosition].optJSONArray("widgets")
                val newArray = JSONArray()
                for (i in 0 until widgets.length()) {
                    if (i == position) {
                        newArray.put(i, result)
                    } else {
                        newArray.put(i, widgets.optJSONObject(i))
                    }
                }
                obj.put("widgets", newArray)
                obj.put("type", type)
                adapter!!.items.removeAt(viewHolderPosition)
                adapter!!.items.add(viewHolderPosition, obj)
                // The as? cast gives null when the row has no bound holder. In that case only the
                // model changes, and the next bind shows the new values.
                val viewHolder =
                    binding.recyclerView.findViewHolderForAdapterPosition(viewHolderPosition) as? DashboardViewHolder

                //notify dashboard viewHolder to update values
                viewHolder?.updateItem(result, position)
                // adapter.data is rebuilt from items after each structural edit so both views of
                // the rows stay in step.
                adapter!!.data = ThemeColors.toJsonArray(adapter!!.items)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Assumes every row after the table belongs to it. Removing the same index repeatedly works
     * because each removal shifts the next row down. For example, with 10 items and the table at
     * 3, the loop removes index 4 six times and leaves 4 items.
     */
    private fun updateTableWidget(filterObject: JSONObject, viewHolderPosition: Int, result: JSONObject) {
        var viewHolderPosition = viewHolderPosition
        // remove every item below the table
        val size = adapter!!.items.size
        for (i in viewHolderPosition + 1 until size) {
            adapter!!.items.removeAt(viewHolderPosition + 1)
        }
        adapter!!.items[viewHolderPosition].remove("downloading")
        // The new header is built from the response, and the applied filter is stored on it
        // together with filter_applied.
        val table: JSONObject = Companion.toTableObject(result)
        adapter!!.items.removeAt(viewHolderPosition)
        CalronoHelper.putSafe(table, "filter_applied", true)
        CalronoHelper.putSafe(table, "filter", filterObject)
        adapter!!.items.add(viewHolderPosition, table)
        // Each data row gets the header's "headers" array and is inserted after the previous one;
        // the counter advances so the order is kept. For a table at 3 with rows r0 and r1, r0
        // lands at 4 and r1 at 5.
        val data = result.optJSONArray("data")
        for (i in 0 until data.length()) {
            val row = data.optJSONObject(i)
            CalronoHelper.putSafe(row, "headers", table.optJSONArray("headers"))
            adapter!!.items.add(viewHolderPosition + 1, row)
            viewHolderPosition += 1
        }
        // A full refresh is used because the item count changed.
        adapter!!.notifyDataSetChanged()
        adapter!!.data = ThemeColors.toJsonArray(adapter!!.items)
    }

    /**
     * Requires the summary to be expanded already: expandedSections is keyed by the index of the
     * first sub-row (summary index + 1), and the !! throws otherwise. Example: a summary at 2 with
     * 3 sub-rows has key 3. Index 3 is removed three times, row 2 is replaced by result, the new
     * sub-rows are inserted from 3 on, and expandedSections[3] is set to their count.
     */
    private fun collapseTable(filterObject: JSONObject, viewHolderPosition: Int, result: JSONObject) {
        val viewHolderPosition = viewHolderPosition + 1
        val expandedCount = adapter!!.expandedSections[viewHolderPosition]!!
        for (i in 0 until expandedCount) {
            adapter!!.items.removeAt(viewHolderPosition)
        }
        adapter!!.expandedSections.remove(viewHolderPosition)
        // shiftExpanded is called with mode "collapse" after the removal and with "expand" after
        // the insertion, each time with the first sub-row index and the row count.
        adapter!!.shiftExpanded(viewHolderPosition, expandedCount, "collapse")
        adapter!!.items[viewHolderPosition - 1].remove("downloading")
        adapter!!.items[viewHolderPosition - 1].remove("expanded")
        CalronoHelper.putSafe(result, "type", "table_summary")
        CalronoHelper.putSafe(result, "filter_applied", true)
        CalronoHelper.putSafe(result, "expanded", true)
        CalronoHelper.putSafe(result, "filter", filterObject)
        adapter!!.items.removeAt(viewHolderPosition - 1)
        adapter!!.items.add(viewHolderPosition - 1, result)
        // The new sub-rows come from the summary view holder's builder, applied to the filtered
        // result.
        val subRows: JSONArray = TableSummaryViewHolder.buildSubRows(result)
        var subRowPosition = viewHolderPosition
        for (i in 0 until subRows.length()) {
            adapter!!.items.add(subRowPosition, subRows.optJSONObject(i))
            subRowPosition += 1
        }
        adapter!!.shiftExpanded(viewHolderPosition, subRows.length(), "expand")
        adapter!!.expandedSections[viewHolderPosition] = subRows.length()
        adapter!!.notifyDataSetChanged()
        adapter!!.data = ThemeColors.toJsonArray(adapter!!.items)
    }

    /**
     * The argument keys must match newInstance exactly, including the capitalised "dashboardID".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dashboardId = arguments?.getString("dashboardID")
        appId = arguments?.getString("app_id")
        accountId = arguments?.getString("accountId")
        dashboardName = arguments?.getString("dashboard_name")
        userId = arguments?.getString("user_id")
        apiClient = DrawableTheme(context, 1)
        handler = Handler()
        // The view model is scoped to this fragment, so it outlives recreation of the fragment's
        // view.
        viewModel = ViewModelProviders.of(this).get(WidgetsViewModel::class.java)
    }

    /**
     * After the first call, the same binding root is returned each time the view is recreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!viewInflated) {
            binding = DataBindingUtil.inflate(inflater, R.layout.widgets_fragment, container, false)
            setupRecyclerView()
        }
        viewInflated = true
        return binding.root
    }

    /**
     * Pushes the ids into the view model before starting the load. Observers are bound to
     * viewLifecycleOwner, so they are dropped when the view is destroyed. observeDashboardName is
     * started only when appId is null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.accountId = accountId
        viewModel.dashboardId = dashboardId
        viewModel.appId = appId
        if (appId == null) {
            viewModel.observeDashboardName()
        }
        viewModel.makeNetworkCall()
        val status: LiveData<RequestStatus>? = viewModel.requestStatus
        if (status != null) {
            status.observe(viewLifecycleOwner, object : Observer<RequestStatus> {
                override fun onChanged(status: RequestStatus?) {
                    // Every emitted status is assumed non-null; the !! throws on a null value.
                    when (status!!.networkState) {
                        RequestStatus.NetworkStates.LOADING -> binding.swiperefresh.setRefreshing(true)
                        RequestStatus.NetworkStates.LOADED -> binding.swiperefresh.setRefreshing(false)
                        RequestStatus.NetworkStates.FAILED -> {
                            binding.swiperefresh.setRefreshing(false)
                            Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT).show()
                        }
                        else -> {}
                    }
                }
            })
        }
        // This local shadows the dashboardName field; it is the view model's LiveData of the raw
        // dashboard JSON.
        val dashboardName: LiveData<String>? = viewModel.dashboardName
        if (dashboardName != null) {
            dashboardName.observe(viewLifecycleOwner, object : Observer<String?> {
                override fun onChanged(s: String?) {
                    if (s != null) {
                        val requestArray = JSONArray()
                        val dashboards = JSONArray(s)
                        // An empty array hides the list, shows the empty image and clears the
                        // adapter.
                        if (dashboards.length() > 0) {
                            for (i in 0 until dashboards.length()) {
                                val widgetObject = dashboards.getJSONObject(i)
                                // Entries with any other type are skipped.
                                when (widgetObject.optString("type")) {
                                    "graph" -> requestArray.put(buildRequestObject(widgetObject, "graph"))
                                    "table" -> {
                                        try {
                                            val tables: JSONArray = widgetObject.optJSONArray("widgets")
                                            // With more than one table, each table is retyped to
                                            // table_summary on the original object and added as
                                            // one row, with no data rows. With exactly one, a
                                            // header row is added followed by its data rows. For
                                            // example, one table with 3 rows gives 4 adapter rows,
                                            // and two tables give 2 rows.
                                            if (tables.length() > 1) {
                                                for (a in 0 until tables.length()) {
                                                    tables.optJSONObject(a).put("type", "table_summary")
                                                    requestArray.put(tables.optJSONObject(a))
                                                }
                                            } else {
                                                for (b in 0 until tables.length()) {
                                                    val table = tables.optJSONObject(b)
                                                    val tableSummary = Companion.toTableObject(table)

                                                    //add table header to dashboard
                                                    requestArray.put(tableSummary)
                                                    val data = table.optJSONArray("data") //array of rows
                                                    for (i in 0 until data.length()) {
                                                        val row = data.optJSONObject(i)
                                                        row.put("headers", tableSummary.optJSONArray("headers"))

                                                        //add table rows to dashboard
                                                        requestArray.put(row)
                                                    }
                                                }
                                            }
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }
                                    }
                                    "critical_number" -> requestArray.put(
                                        buildRequestObject(
                                            widgetObject,
                                            "critical_number"
                                        )
                                    )
                                }
                            }
                            // resetData replaces all rows, then a full refresh redraws the list.
                            binding.recyclerView.setVisibility(View.VISIBLE)
                            binding.emptyImage.setVisibility(View.INVISIBLE)
                            adapter?.resetData(requestArray)
                            adapter?.notifyDataSetChanged()
                        } else {
                            binding.recyclerView.setVisibility(View.INVISIBLE)
                            binding.emptyImage.setVisibility(View.VISIBLE)
                            adapter?.resetData(JSONArray())
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
            })
        }
    }

    companion object {
        /**
         * Shared by all instances of the fragment through the companion object.
         */
        @JvmStatic val tableCache = HashMap<String, JSONArray>()

        /**
         * Copies only the header fields of a table and forces type "table"; data rows are not
         * copied. Because optString returns an empty string for missing keys, the text fields are
         * always present.
         */
        @JvmStatic
        fun toTableObject(tableObject: JSONObject): JSONObject {
            val table = JSONObject()
            try {
                table.put("headers", tableObject.optJSONArray("headers"))
                table.put("name", tableObject.optString("name"))
                table.put("sub_name", tableObject.optString("sub_name"))
                table.put("app_id", tableObject.optString("app_id"))
                table.put("frequency", tableObject.optString("frequency"))
                table.put("frequency_applicable", tableObject.optString("frequency_applicable"))
                table.put("_id", tableObject.optString("_id"))
                table.put("type", "table")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return table
        }

        /**
         * Argument keys pair with the reads in onCreate. A null appId makes onViewCreated start
         * observeDashboardName.
         */
        fun newInstance(dashboardId: String?, accountId: String, dashboardName: String,
                        userId: String, appId: String?): WidgetsFragment {
            val fragment = WidgetsFragment()
            val args = Bundle()
            args.putString("dashboardID", dashboardId)
            args.putString("accountId", accountId)
            args.putString("dashboard_name", dashboardName)
            args.putString("user_id", userId)
            args.putString("app_id", appId)
            fragment.setArguments(args)
            return fragment
        }
    }
}
