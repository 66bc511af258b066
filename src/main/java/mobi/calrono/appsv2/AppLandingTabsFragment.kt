/*
 * Hosts an app's four tabs in a ViewPager and drives its toolbar menu for filtering and report
 * search. Every piece of shared state lives in the static NavigationHolder: the cached content
 * view, tab layout, pager, the landing tab fragment, the host WorkflowActivity, the filter menu
 * item and the enabled flag. onCreate clears the cached view so that onCreateView inflates and
 * wires a fresh layout. Building the menu starts a background database lookup that sets enabled,
 * and then updateFilterMenu refreshes the filter item. A filter result is handed to the landing
 * tab's fragment.
 */
package mobi.calrono.appsv2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import mobi.calrono.app.OfflineReportSearchActivity
import mobi.calrono.app.R
import mobi.calrono.app.ReportSearchActivity
import mobi.calrono.app.database.AppDatabase
import mobi.calrono.app.helpers.CacheStore
import mobi.calrono.app.landing.AppInfoFragment
import mobi.calrono.app.misdashboard.DashboardMisFragment
import mobi.calrono.appsv2.filter.AppReportFilterActvity
import mobi.calrono.appsv2.generatedReports.ui.ReportsFragment

class AppLandingTabsFragment : Fragment() {
    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from the filter screen is forwarded to the landing tab, and a cancelled
        // filter changes nothing.
        if (requestCode == AppLandingFragment.REQUEST_FILTER) {
            if (resultCode == Activity.RESULT_OK) {
                NavigationHolder.primaryFragment?.applyIntentFilters(data)
            }
        }
    }

    @Override
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // A cached view is returned as is, so tabs and pager are wired once per onCreate reset.
        if (NavigationHolder.contentView == null) {
            // The host activity is stored twice, as secondaryFragment and as pagerAdapter, and a
            // host that is not a WorkflowActivity throws a ClassCastException here.
            NavigationHolder.secondaryFragment = activity as WorkflowActivity?
            NavigationHolder.contentView = inflater.inflate(R.layout.fragment_new_landing, container, false)
            NavigationHolder.pagerAdapter = activity as WorkflowActivity?
            NavigationHolder.tabLayout = NavigationHolder.contentView?.findViewById(R.id.tab)
            NavigationHolder.viewPager = NavigationHolder.contentView?.findViewById(R.id.viewpager)
            setupTabs()
            setupViewPager()
        }
        return NavigationHolder.contentView
    }

    private fun setupTabs() {
        // The layout must contain R.id.tab, or this throws.
        NavigationHolder.tabLayout!!.setSelectedTabIndicatorColor(
                resources.getColor(R.color.calrono_title))
        NavigationHolder.tabLayout!!.setupWithViewPager(NavigationHolder.viewPager)
    }

    /**
     * There are four fixed pages. Position 0 also records its fragment in primaryFragment so that
     * filter results and forwardReport can reach it.
     */
    class AppTabsAdapter constructor(ctx: Context, fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return 4
        }

        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> {
                    val mLandingFragment = AppLandingFragment()
                    NavigationHolder.primaryFragment = mLandingFragment
                    return NavigationHolder.primaryFragment as AppLandingFragment
                }
                1 -> {
                    val args = Bundle()
                    val base = NavigationHolder.pagerAdapter
                    // The app id and name come from the host activity and are null if it was never
                    // stored.
                    args.putString("app_id", base?.appId)
                    args.putString("app_name", base?.appName)
                    val mis = DashboardMisFragment()
                    mis.arguments = args
                    return mis
                }
                2 -> {
                    // This throws if the host has no appId.
                    return ReportsFragment.newInstance(NavigationHolder.pagerAdapter?.appId!!)
                }
                else -> {
                    return AppInfoFragment.newInstance(NavigationHolder.pagerAdapter?.appId!!)
                }
            }
        }

        /**
         * Titles follow getItem's positions: 0 is AppLandingFragment as "Reports", 1 is the
         * dashboard as "Widgets", 2 is ReportsFragment as "MIS reports" and 3 is "About".
         */
        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> {
                    return "Reports"
                }
                1 -> {
                    return "Widgets"
                }
                2 -> {
                    return "MIS reports"
                }
                else -> {
                    return "About"
                }
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
        }
    }

    private fun setupViewPager() {
        val mViewPagerAdapter = AppTabsAdapter(activity!!.getApplicationContext(), activity!!.getSupportFragmentManager())


        // With four pages and a limit of 3, every page stays within reach of the current one, so
        // all pages are kept attached once created.
        NavigationHolder.viewPager?.setOffscreenPageLimit(3)
        NavigationHolder.viewPager!!.setAdapter(mViewPagerAdapter)
    }

    @Override
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.app_landing, menu)
        // The host's toolbar is restyled with a back arrow, the app name and tinted icons. Back
        // clicks are routed to the host's handleBack.
        NavigationHolder.secondaryFragment?.contentHelper?.setNavigationIcon(ContextCompat.getDrawable(activity!!, R.drawable.ic_arrow_back_black_24dp))


        NavigationHolder.menuItem = menu.findItem(R.id.menu_item_filter)


        NavigationHolder.secondaryFragment?.contentHelper?.setStyledTitle(NavigationHolder.secondaryFragment?.appName)
        NavigationHolder.secondaryFragment?.contentHelper?.tintMenuIcons(menu)
        NavigationHolder.secondaryFragment?.toolbar?.setNavigationOnClickListener(BackClickListener.getInstance())
        // The offline dropdown is read on the io scheduler and the menu is updated on the main
        // thread. Errors are dropped, so on failure enabled keeps its previous value and the menu
        // is not refreshed.
        Single.fromCallable<Unit> {
            val db = AppDatabase.getInstance(context)
            val drops = db.getOfflineDropdown(NavigationHolder.secondaryFragment?.appId,NavigationHolder.secondaryFragment?.accountId )
            // enabled is true only when a dropdown exists and its "type" is "app".
            NavigationHolder.enabled = drops != null && "app" == drops.optString("type")

        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( {
            updateFilterMenu()
        }, ErrorIgnoringConsumer.getInstance())
    }

    fun updateFilterMenu() {
        if (NavigationHolder.menuItem != null) {
            // A filled icon means appliedFilters has at least one entry. appliedFilters must be non-null whenever
            // the menu item exists.
            val newIcon = if ((NavigationHolder.secondaryFragment?.appliedFilters?.length()!! > 0)) R.drawable.ic_filter_white_24dp else R.drawable.ic_filter_outline_white_24dp
            NavigationHolder.menuItem!!.icon = ContextCompat.getDrawable(activity!!.applicationContext, newIcon)
            NavigationHolder.secondaryFragment?.contentHelper?.tintDrawable(NavigationHolder.menuItem!!.icon)
        }
        // Whenever enabled is true, the filter item is hidden.
        NavigationHolder.menuItem?.setVisible( !NavigationHolder.enabled)

    }
    @Override
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any item other than filter or search finishes the host activity. The superclass result
        // is returned in every case.
        when (item.itemId) {
            R.id.menu_item_filter -> {
                openFilters()
            }
            R.id.menu_item_search -> {
                openReportSearch()
            }
            else -> {
                activity!!.finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        // Clearing the cached view makes this instance's onCreateView build a new layout.
        NavigationHolder.contentView = null
        setHasOptionsMenu(true);
        var bundle: Bundle? = getArguments();
    }

    private fun openFilters() {
        // This throws if the host's app JSON is null. The filter screen opens only when that JSON
        // has a "filters" array, and otherwise a toast is shown.
        val filters = NavigationHolder.secondaryFragment?.getAppJson()!!.optJSONArray("filters")
        if (filters != null) {
            val filterIntent = Intent(activity, AppReportFilterActvity::class.java)
            filterIntent.putExtra("filterMeta", filters.toString())
            filterIntent.putExtra("appId", NavigationHolder.secondaryFragment?.appId)
            // A null filterSelection is sent as the text "null".
            filterIntent.putExtra("filter", NavigationHolder.secondaryFragment?.filterSelection.toString())
            startActivityForResult(filterIntent, AppLandingFragment.REQUEST_FILTER)
        } else {
            Toast.makeText(activity, "", Toast.LENGTH_LONG).show()
        }
    }

    private fun openReportSearch() {


        val account = activity
        // Cached user details are keyed by the current account id, so account id 42 reads
        // "userDetails_42".
        val userDetails = CacheStore.getJsonObject(account, "userDetails_" + CacheStore.getString(activity!!.applicationContext, "currentAccountId"))

        var searchIntent: Intent;
        // When enabled, search opens the offline search screen instead of the online one.
        if(NavigationHolder.enabled){
            searchIntent = Intent(account, OfflineReportSearchActivity::class.java)

        }else{
            searchIntent = Intent(account, ReportSearchActivity::class.java)
        }
        // A null appliedFilters is sent as an empty string rather than "null".
        searchIntent.putExtra("filters", if (NavigationHolder.secondaryFragment?.appliedFilters == null) "" else NavigationHolder.secondaryFragment?.appliedFilters?.toString())
        searchIntent.putExtra("appId", NavigationHolder.secondaryFragment?.appId)
        searchIntent.putExtra("app_name", NavigationHolder.secondaryFragment?.appName)
        searchIntent.putExtra("userDetails", userDetails.toString())
        // This is null only when the host or its app JSON is null.
        val linkedData:String? = NavigationHolder.secondaryFragment?.getAppJson()?.optString("linked_page")
        searchIntent.putExtra("linked_page", linkedData);
        startActivity(searchIntent)
    }

    @Override
    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * A report given as a JSON string is passed to the landing tab. Nothing happens if that tab
     * has not been created.
     */
    public fun forwardReport(reportString: String, go: Boolean) {
        NavigationHolder.primaryFragment?.addReportFromJson(reportString, go)
    }
}
