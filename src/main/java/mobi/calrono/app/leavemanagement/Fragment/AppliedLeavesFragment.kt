/*
 * Shows the signed-in user's applied leaves in a swipe-refreshable list read from the local
 * database and keeps that list in step with the server. onCreateView builds the screen once and
 * calls refreshData, which reloads the local inbox and, when a network is available and the
 * requestCards argument is set, posts buildSyncPayload. The response goes to saveAndSync, which
 * stores it through SaveLeavesTask and either shows it at once or, while a filter is active,
 * reapplies filterData after the write finishes via landingListener. The filter fields
 * (leaveFilter, statusFilter, hasFilter, filterData) are shared by applyFilter, openFilterScreen,
 * onActivityResult and reloadFromDb, and drive the filter icon and empty-state message. When the
 * view model holds another user's profile, filtering and swipe refresh go to targetScreen instead.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R
import mobi.calrono.app.database.AppDatabase
import mobi.calrono.app.feeds.PostCallback
import mobi.calrono.app.feeds.PostToServerTask
import mobi.calrono.app.helpers.AppConstants
import mobi.calrono.app.helpers.CacheStore
import mobi.calrono.app.helpers.LibHelper
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.Adapter.LeaveAdapter
import mobi.calrono.app.leavemanagement.IndividualDetailFragment
import mobi.calrono.app.leavemanagement.LeaveFilterActivity
import mobi.calrono.app.leavemanagement.NetworkUtils
import mobi.calrono.app.leavemanagement.viewmodel.LeaveViewModel
import mobi.calrono.app.leavemanagement.model.UserProfile
import mobi.calrono.app.views.CalronoTextView
import mobi.calrono.appsv2.theme.GreenTheme
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppliedLeavesFragment : Fragment() {
    /**
     * Holds the application context assigned in onCreateView; database, cache and Toast calls read
     * it, so none of them may run before the first onCreateView.
     */
    lateinit var mContext: Context
    /**
     * Inflated only once, so later onCreateView calls return the same view with its list and
     * spinner state intact.
     */
    lateinit var rootView: View
    /**
     * Stays null until setupRecyclerView; displayLeaves and updateFilterMenu do nothing to the
     * list while it is null.
     */
    var adapter: LeaveAdapter? = null
        private set
    private var searchMenuItem: MenuItem? = null
    private var filterMenuItem: MenuItem? = null
    private var appliedLeaves = JSONArray()
    /**
     * The parsed leave and status selections; openFilterScreen sends them back to the filter
     * screen so it opens with the current choice.
     */
    private var leaveFilter = JSONArray()
    private var statusFilter = JSONArray()
    /**
     * Filled by setTempBalance, reloadFromDb and the server's "leaves" array; openFilterScreen
     * dereferences it for another user's profile, so it must be set by then.
     */
    private var balance: JSONArray? = null
    lateinit var baseActivity: BaseActivity
    lateinit var viewModel: LeaveViewModel
    /**
     * False when the fragment has no arguments, which turns off the server sync in refreshData.
     */
    private var requestCards = false
    lateinit var leaveAppTheme: GreenTheme
    /**
     * Chooses the filter icon, the empty-state message, whether saveAndSync shows the server
     * result directly and whether reloadFromDb reapplies filterData.
     */
    var hasFilter = false
        private set
    /**
     * Set only when the target fragment is an IndividualDetailFragment; while non-null, swipe
     * refresh calls its loadLeaves instead of refreshData.
     */
    var targetScreen: IndividualDetailFragment? = null
        private set
    /**
     * Holds the "leave", "status" and "query" strings from the last filter result; before any
     * result it is empty, so applyFilter gets empty strings from optString and queries with no
     * filter.
     */
    var filterData = JSONObject()
        private set

    /**
     * Handed to SaveLeavesTask only when a filter is active; onComplete runs after the insert, so
     * the filtered query sees the rows just written.
     */
    private val landingListener: LeaveLandingActivity.ManagerInboxCallback =
        object : LeaveLandingActivity.ManagerInboxCallback {
            override fun onComplete() {
                applyFilter(filterData)
            }
        }

    /**
     * Reads "requestCards", which getBoolean reports as false when the key is absent.
     */
    private fun loadArguments() {
        val bundle = arguments ?: return

        requestCards =
            bundle.getBoolean("requestCards")

        val userProfile: UserProfile? =
            bundle.getParcelable("user_profile_data")
    }

    /**
     * An empty list shows the empty container with the info text hidden and picks the image and
     * message by hasFilter, so hasFilter must be current before this runs; a non-empty list
     * removes the container with GONE.
     */
    private fun updateEmptyState(data: JSONArray) {
        if (data.length() == 0) {


            if (hasFilter) {
                rootView.findViewById<View>(R.id.empty_data_image)!!.visibility = View.VISIBLE
                rootView.findViewById<View>(R.id.empty_data_image)!!.findViewById<CalronoTextView>(
                    R.id.info
                )!!.visibility = View.INVISIBLE;
                rootView.findViewById<View>(R.id.empty_data_image)!!.findViewById<ImageView>(R.id.emptyImage)!!.visibility =
                    View.VISIBLE
                rootView.findViewById<View>(R.id.empty_data_image)!!.findViewById<ImageView>(R.id.emptyImage)!!
                    .setImageResource(R.drawable.empty_filter)


                rootView.findViewById<View>(R.id.empty_data_image)!!.findViewById<CalronoTextView>(
                    R.id.addInfo
                )!!.text = "Sorry! No data found"
            } else {

                rootView.findViewById<View>(R.id.empty_data_image)!!.visibility = View.VISIBLE
                rootView.findViewById<View>(R.id.empty_data_image)!!.findViewById<CalronoTextView>(
                    R.id.info
                )!!.visibility = View.INVISIBLE;
                rootView.findViewById<View>(R.id.empty_data_image)!!.findViewById<ImageView>(R.id.emptyImage)!!.visibility =
                    View.VISIBLE
                rootView.findViewById<View>(R.id.empty_data_image)!!.findViewById<ImageView>(R.id.emptyImage)!!
                    .setImageResource(R.drawable.empty_leave)
                rootView.findViewById<View>(R.id.empty_data_image)!!.findViewById<CalronoTextView>(
                    R.id.addInfo
                )!!.text = "No leaves applied yet"
            }
        } else {
            rootView.findViewById<View>(R.id.empty_data_image)!!.visibility = View.GONE
        }
    }

    /**
     * Needs the fragment to be attached because of activity!!; the adapter gets a reference to
     * this fragment.
     */
    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(activity!!.applicationContext)
        rootView.findViewById<RecyclerView>(R.id.leaves_recycler)?.layoutManager = layoutManager
        adapter = LeaveAdapter(this)
        rootView.findViewById<RecyclerView>(R.id.leaves_recycler)?.adapter = adapter
    }

    /**
     * Hides the filter item only when the list is empty and no filter is set, so a filter that
     * matched nothing can still be changed.
     */
    private fun updateFilterMenu() {
        val tempAdapter = adapter ?: return
        val data = tempAdapter.leaves!!

        if (data.length() == 0 && !hasFilter)
            filterMenuItem?.isVisible = false
        else
            filterMenuItem?.isVisible = true
    }

    /**
     * Queries the database synchronously on the calling thread, which is the main thread when
     * reached from applyFilter.
     */
    private fun queryInbox(action: String, query: String?): JSONArray {
        val leaves =  AppDatabase.getInstance(mContext).getLeaveRequests(action, query)
        return leaves
    }

    /**
     * Returns until the menu exists; setIcon swaps in a new drawable, so the tint is applied again
     * after each change.
     */
    private fun updateFilterIcon() {
        val item = filterMenuItem ?: return

        if (hasFilter) {
            item.setIcon(R.drawable.ic_filter_selected_24)
        } else {
            item.setIcon(R.drawable.ic_filter_24)
            item.isVisible = true
        }

        item.icon!!.setColorFilter(
            leaveAppTheme.secondaryTextColor,
            PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * Copies the three string extras of the filter result into a new object under the same keys.
     */
    private fun buildFilterData(data: Intent): JSONObject {
        val filterData = JSONObject()
        LibHelper.putSafe(filterData, "leave", data.getStringExtra("leave"))
        LibHelper.putSafe(filterData, "status", data.getStringExtra("status"))
        LibHelper.putSafe(filterData, "query", data.getStringExtra("query"))
        return filterData
    }

    /**
     * Sets hasFilter before renderResults so the empty state shows the filter message rather than
     * the no-leaves one.
     */
    fun applyFilter(data: JSONObject) {

        leaveFilter = LibHelper.prepareJsonArray(data.optString("leave"))
        statusFilter = LibHelper.prepareJsonArray(data.optString("status"))
        val query = data.optString("query")

        val result = queryInbox("UserLeaveInbox",query)
        hasFilter = hasFilterValues(leaveFilter, statusFilter)
        renderResults(result)
    }

    /**
     * displayLeaves already refreshes the empty state and menu when the adapter exists; calling
     * them here also covers a null adapter, and the icon update runs before updateFilterMenu,
     * which can hide the item again.
     */
    fun renderResults(result: JSONArray) {
        displayLeaves(result)
        updateFilterIcon()
        updateEmptyState(result)
        updateFilterMenu()
    }

    /**
     * Builds an object with "url" and "data"; data carries version lists of the three cached
     * profile arrays for this account plus user and account ids. JSONObject.put can throw
     * JSONException, which refreshData catches.
     */
    fun buildSyncPayload(): JSONObject {

        val json = JSONObject()
        val data = JSONObject()
        data.put("leaveProfiles", LibHelper.buildAppVersionList(
            CacheStore.getJsonArray(mContext, "leaveProfiles_${baseActivity.accountId}")
        ))
        data.put("holidayProfiles", LibHelper.buildAppVersionList(
            CacheStore.getJsonArray(mContext, "holidayProfiles_${baseActivity.accountId}")
        ))
        data.put("workdayProfiles", LibHelper.buildAppVersionList(
            CacheStore.getJsonArray(mContext, "workdayProfiles_${baseActivity.accountId}")
        ))

        data.put("profile_id", viewModel.type)
        data.put("version", viewModel.ratio)
        data.put("user_id", baseActivity.userId)
        data.put("accountId", baseActivity.accountId)


        json.put("url", AppConstants.baseUrl + "leave/get-applied-leaves/")
        json.put("data", data)
        return json
    }

    /**
     * Request code 2 is the one onActivityResult checks; the action is ManagerLeaveInbox only when
     * the view model's profile belongs to another user, and filters are sent only when non-empty.
     */
    fun openFilterScreen() {
        val intent = Intent(mContext, LeaveFilterActivity::class.java)
        intent.putExtra(
            "accountDetailsDto",
            baseActivity.accountDetails.toString()
        )

        if (viewModel.userProfile != null &&
            viewModel.userProfile?.id != baseActivity.userId
        ) {
            intent.putExtra("balance", balance!!.toString())
        }

        if (viewModel.userProfile != null &&
            viewModel.userProfile?.id != baseActivity.userId
        ) {

            intent.putExtra("action", "ManagerLeaveInbox")
        } else {
            intent.putExtra("action", "UserLeaveInbox")
        }

        if (statusFilter.length() != 0) {
            intent.putExtra("status", statusFilter.toString())
        }

        if (leaveFilter.length() != 0) {
            intent.putExtra("leave", leaveFilter.toString())
        }

        startActivityForResult(intent, 2)
    }

    /**
     * Before setupRecyclerView the array is only stored; afterwards it also goes to the adapter
     * and refreshes the empty state and menu.
     */
    fun displayLeaves(appliedLeaves: JSONArray) {
        this.appliedLeaves = appliedLeaves
        adapter?.let {
            it.setLeaves(this.appliedLeaves)
            updateEmptyState(this.appliedLeaves)
            updateFilterMenu()
        }
    }

    /**
     * With a filter active the raw server list is not shown; the filter is reapplied once the
     * insert ends. Without one the list appears at once while the insert runs in the background.
     */
    fun saveAndSync(data: JSONArray) {


        if (hasFilter) {
            val id = baseActivity.accountId
            SaveLeavesTask(mContext, id, landingListener).execute(data)
        } else {
            val id = baseActivity.accountId;
            SaveLeavesTask(mContext, id, null).execute(data)
            displayLeaves(data)
        }

    }

    /**
     * Only updates filter state and the icon; the list is left as it is. Unlike hasFilterValues,
     * any non-empty array counts, so status ["all"] gives true here; a null object clears
     * hasFilter but keeps the old arrays.
     */
    fun applyFilterResponse(data: JSONObject?) {
        if (data == null) {
            hasFilter = false
        } else {
            leaveFilter = LibHelper.prepareJsonArray(data.optString("leave"))
            statusFilter = LibHelper.prepareJsonArray(data.optString("status"))
            hasFilter = leaveFilter.length() != 0 || statusFilter.length() != 0
        }

        updateFilterIcon()
    }

    /**
     * A nested, not inner, class, so it holds the application context and account id instead of
     * the fragment; it stores the first array passed to execute under "UserLeaveInbox".
     */
    class SaveLeavesTask(
        private val context: Context,
        private val accountId: String,
        private val listener: LeaveLandingActivity.ManagerInboxCallback?
    ) : AsyncTask<JSONArray, Void, Void>() {
        override fun doInBackground(vararg data: JSONArray): Void? {
            AppDatabase.getInstance(context)
                .insertLeaveData(data[0], "UserLeaveInbox", accountId)
            return null
        }

        /**
         * Runs on the main thread after doInBackground, so the listener can touch views.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            listener?.onComplete()
        }
    }

    fun setTempBalance(balance: JSONArray) {
        this.balance = balance
    }

    /**
     * Reads the database synchronously; a filtered view is rebuilt from filterData, otherwise the
     * whole "UserLeaveInbox" list is shown, and the balance is reloaded in both cases.
     */
    fun reloadFromDb() {
        val db = AppDatabase.getInstance(mContext)
        if (hasFilter) {
            applyFilter(filterData)
        } else {
            val data = db.getLeaveInbox("UserLeaveInbox")
            displayLeaves(data)
        }
        balance = db.getLeaveBalance()
        updateFilterIcon()
    }

    /**
     * Checks rootView first because the server callback can arrive when the view has not been
     * built.
     */
    fun setRefreshing(refreshing: Boolean) {
        if (::rootView.isInitialized) {
            val swipe = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_layout_appliedleave)
            swipe?.isRefreshing = refreshing
        }
    }

    /**
     * The local reload runs with no profile or with the user's own profile; the server sync needs
     * both a network and requestCards.
     */
    fun refreshData() {
        // Another user's leaves are not loaded from the local inbox
        if (viewModel.userProfile != null) {
            if (baseActivity.userId == viewModel.userProfile?.id) {
                reloadFromDb()
            }
        } else {
            reloadFromDb()
        }
        if (NetworkUtils.isNetworkAvailable(mContext) && requestCards) {
            try {
                val payload = buildSyncPayload()
                val callback = object : PostCallback {
                    // The spinner is cleared for any response code; only code 200 with success
                    // true stores data, success false shows a Toast, and other codes show nothing.
                    override fun onResult(response: String, code: Int) {
                        setRefreshing(false)
                        if (code == 200) {
                            val json = LibHelper.parseJson(response)
                            if (json.optBoolean("success")) {
                                val result = json.optJSONArray("result")
                                // The balance comes from this response before saveAndSync, so a
                                // later openFilterScreen sees it.
                                balance = json.optJSONArray("leaves")
                                saveAndSync(result)
                            } else {
                                Toast.makeText(
                                    mContext,
                                    "Failed setting leaves",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
                val task = PostToServerTask(mContext, callback, 2)
                task.execute(payload)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            // The spinner is cleared here only when no profile is set or the profile belongs to
            // the signed-in user.
            if (viewModel.userProfile == null || viewModel.userProfile?.id == baseActivity.userId) {
                rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_layout_appliedleave)?.isRefreshing = false
            }

        }
    }

    /**
     * Everything is set up only on the first call; viewModel comes from the activity's provider so
     * it is shared with the activity's other fragments, and mContext and baseActivity are assigned
     * before loadArguments and refreshData use them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        if (!::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.fragment_applied_leaves, container, false)
            viewModel = ViewModelProviders.of(activity!!).get(LeaveViewModel::class.java)
            mContext = activity!!.applicationContext
            baseActivity = activity as BaseActivity
            leaveAppTheme = GreenTheme(baseActivity.applicationContext)
            loadArguments()

            if (targetFragment is IndividualDetailFragment) {
                targetScreen = targetFragment as IndividualDetailFragment
            }

            // The spinner starts on and is cleared either by a server response or by the no-sync
            // branch of refreshData.
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_layout_appliedleave)!!.isRefreshing = true

            rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_layout_appliedleave)!!.setOnRefreshListener(
                object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        if (targetScreen == null) {
                            refreshData()
                        } else {
                            targetScreen!!.loadLeaves(null)
                        }
                    }
                }
            )

            // Creating the adapter before refreshData lets the first displayLeaves reach the list.
            setupRecyclerView()
            refreshData()
        }
        return rootView
    }

    /**
     * Only request 2 with result code 1 is handled, and that path requires a non-null Intent.
     * filterData is stored in both branches, so a later reloadFromDb can reuse it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2 && resultCode == 1) {
            filterData = buildFilterData(data!!)
            // Another user's leaves are filtered by the detail screen
            if (viewModel.userProfile != null && viewModel.userProfile?.id != baseActivity.userId) {
                targetScreen?.loadLeaves(buildFilterData(data))
            } else {
                applyFilter(filterData)
            }

        }
    }

    /**
     * Without this call the menu callbacks below are not invoked for this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * The search item is hidden and disabled; the filter icon gets the same tint as in
     * updateFilterIcon, and the screen title is set here.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.leave_inbox_menu, menu)
        filterMenuItem = menu.findItem(R.id.action_filter)
        searchMenuItem = menu.findItem(R.id.action_search)
        searchMenuItem?.isEnabled = false
        searchMenuItem?.isVisible = false
        filterMenuItem!!.icon!!.setColorFilter(
            leaveAppTheme.secondaryTextColor,
            PorterDuff.Mode.SRC_IN
        )
        baseActivity.contentHelper.setTitle("My Leave")
    }

    /**
     * Returns true for every item, so no other handler receives a menu selection from this
     * fragment.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_filter) {
            openFilterScreen()
        }
        return true
    }

    /**
     * Skips an empty menu; otherwise syncs the icon and the item's visibility with the current
     * list each time the menu is prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (menu.size() == 0) return

        updateFilterIcon()
        updateFilterMenu()
    }

    /**
     * Looks only at the first status entry, case-insensitively. Examples: leave [] and status
     * ["ALL"] give false; status ["approved"] gives true; status ["all","approved"] gives false;
     * any non-empty leave array gives true.
     */
    fun hasFilterValues(leaveFilter: JSONArray?, statusFilter: JSONArray): Boolean {
        val statusString = statusFilter.optString(0)
        val nonAllStatus = statusString.lowercase()
        return leaveFilter != null && leaveFilter.length() > 0 ||
                statusFilter.length() > 0 && nonAllStatus != "all"
    }
}
