/*
 * Displays the account's apps in a grid that fills from a background load and refreshes when
 * swiped. loadAppList reads the list from the account's preferences off the main thread and swaps
 * it into AppListAdapter. With network access, a swipe instead launches syncCachedResources, which
 * collects the cached resource versions of all accounts and passes them to SyncRequestTask. While
 * resumed, the fragment also reloads the list whenever an "update-app-list" broadcast reports
 * updated=true, and rootView keeps the inflated view so later onCreateView calls reuse it.
 */
package mobi.calrono.app.landing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import mobi.calrono.app.CalronoAccountsBaseActivity
import mobi.calrono.app.R
import mobi.calrono.app.gcm.NotificationRouter
import mobi.calrono.app.helpers.AppConstants
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.sync.SyncRequestTask
import org.json.JSONObject

class AppListFragment : Fragment() {
    /**
     * Kept across onCreateView calls so the grid, adapter and refresh listener are built only once
     * per fragment instance.
     */
    private var rootView: View? = null
    private var activity: CalronoAccountsBaseActivity? = null
    private var gridView: GridView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private lateinit var customAdapter: AppListAdapter
    private var viewCache: HashMap<Int, View>? = null

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Only broadcasts carrying updated=true trigger a reload; a missing extra counts as false.
     */
    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getBooleanExtra("updated", false)
            if (status) {
                loadAppList()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Initialize Main UI
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.activity_app_list, container, false)
            gridView = rootView?.findViewById(R.id.gridView)
            refreshLayout = rootView?.findViewById(R.id.swipe_refresh_layout)

            // The host must be a CalronoAccountsBaseActivity, or this cast throws.
            activity = getActivity() as CalronoAccountsBaseActivity
            customAdapter = AppListAdapter(
                    activity, activity?.accountDetails.toString())
            gridView?.adapter = customAdapter

            // Load the app list
            loadAppList()
            if (refreshLayout != null) {
                refreshLayout!!.setOnRefreshListener {
                    // Without a network the spinner stops at once. With one, a toast is shown and
                    // the sync starts, and syncCachedResources stops the spinner after it launches
                    // the request.
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        if (refreshLayout != null) refreshLayout!!.isRefreshing = true
                        Toast.makeText(context, R.string.syncing,
                                Toast.LENGTH_LONG).show()
                        syncCachedResources()
                    } else if (refreshLayout != null) refreshLayout!!.isRefreshing = false
                }
            }
        } else {
            // A recreated view reuses the existing rootView and adapter, so only a redraw of the
            // current items is requested.
            customAdapter.notifyDataSetChanged()
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onResume() {
        super.onResume()
        // Registration pairs with the unregister in onPause, so broadcasts are received only while
        // the fragment is resumed.
        val ifl = IntentFilter("update-app-list")
        if (context != null) requireContext().registerReceiver(updateReceiver, ifl)
    }

    override fun onPause() {
        super.onPause()
        if (context != null) requireContext().unregisterReceiver(updateReceiver)
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and toggle the spinner, while the
     * preferences read runs in doInBackground.
     */
    private fun loadAppList() {
        object : AsyncTask<Void?, Void?, List<JSONObject>?>() {
            override fun onPreExecute() {
                super.onPreExecute()
                if (refreshLayout != null) refreshLayout!!.isRefreshing = true
            }

            override fun doInBackground(vararg params: Void?): List<JSONObject>? {
                var list: List<JSONObject>? = null
                try {
                    val sp = CalronoHelper.getEirisPrefs(activity, activity?.accountId)
                    list = CalronoLandingFragmentActivity.loadAppList(sp, context, activity?.accountId)
                } catch (ex: Exception) {
                    Log.e("AppListFragment", "Failed to load app list", ex)
                }
                return list
            }

            override fun onPostExecute(jsonObjects: List<JSONObject>?) {
                super.onPostExecute(jsonObjects)
                if (refreshLayout != null) refreshLayout!!.isRefreshing = false
                if (jsonObjects != null) {
                    // Clearing before adding replaces the list rather than appending duplicates on
                    // each reload.
                    customAdapter.itemList.clear()
                    customAdapter.itemList.addAll(jsonObjects)
                    customAdapter.notifyDataSetChanged()
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Stops the spinner as soon as the request task is launched, not when it finishes, and does
     * not reload the grid itself; in this class the grid reloads only through loadAppList, which
     * runs at first creation and from updateReceiver.
     */
    fun syncCachedResources() {
        object : AsyncTask<JSONObject?, Void?, JSONObject>() {
            override fun doInBackground(vararg params: JSONObject?): JSONObject {
                val cachedResourceVersionsOfAllAccounts = NotificationRouter.TextNotifier.retrieveCachedResourcesOfAllAccounts(context)
                return cachedResourceVersionsOfAllAccounts
            }

            override fun onPostExecute(cachedResourceVersionsOfAllAccounts: JSONObject) {

                // Trigger sync version request
                val backgroundSync = SyncRequestTask(context, 1, cachedResourceVersionsOfAllAccounts)
                // The collected versions reach SyncRequestTask twice: as a constructor argument,
                // and serialized as the second execute parameter after the update URL.
                backgroundSync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppConstants.updateCacheUrl, cachedResourceVersionsOfAllAccounts.toString())

                // Reset refresher
                if (refreshLayout != null) refreshLayout!!.isRefreshing = false
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
