/*
 * Shows a set of dashboards in two ViewPagers that are driven by one list of DashboardNameTuple: a
 * folder pager of name slides with left and right arrows, and a content pager of WidgetsFragment
 * pages. onCreate reads the account details and the optional app_id and app_name arguments.
 * onCreateView inflates the binding once and attaches both adapters. onViewCreated asks the view
 * model to load items and observes its dashboard list, pushing each changed list into both
 * adapters. Selecting a folder page moves the content pager to the same index and refreshes the
 * arrow icons, so the two pagers stay aligned while both adapters hold the same list.
 */
package mobi.calrono.app.misdashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import mobi.calrono.app.CalronoAccountsBaseActivity
import mobi.calrono.app.R
import mobi.calrono.app.databinding.DashboardBinding
import mobi.calrono.app.helpers.CacheStore
import mobi.calrono.app.helpers.LibHelper
import mobi.calrono.appsv2.theme.DrawableTheme
import org.json.JSONObject

class DashboardMisFragment : Fragment() {

    fun clearViews() {
        viewCache?.clear()
    }
    /**
     * Its tuples also serve as the list currently on screen, which the observer in onViewCreated
     * compares against each new emission.
     */
    var                  folderAdapter        : FeedDashboardListPagerAdapter? = null
    private var          dashboardAdapter     : FeedPagerAdapter? = null
    private lateinit var viewModel            : DashboardListViewModel
    private var          accountId            : String? = null
    private var          userId               : String? = null
    lateinit var         accountDetails       : JSONObject
    private var          viewCache            : HashMap<*, *>? = null
    private var          appId                : String? = null
    private var          appName              : String? = null
    /**
     * Becomes true after the first onCreateView and is never reset, so later calls reuse the same
     * binding and adapters instead of inflating again.
     */
    private var          bindingInflated      : Boolean = false
    /**
     * Kept so that onViewCreated can remove the previous listener before adding a new one to the
     * reused pager, which avoids stacking duplicate listeners.
     */
    private var          folderPageListener   : ViewPager.OnPageChangeListener? = null
    lateinit var activity                     : CalronoAccountsBaseActivity
    lateinit var theme                        : DrawableTheme
    lateinit var binding                      : DashboardBinding

    companion object {
        @JvmStatic fun newInstance() = DashboardMisFragment()
    }

    private fun loadAccountDetails() {
        // When the activity has no DTO, the JSON is built from the account id cached under
        // "currentAccountId".
        accountDetails = activity.accountDetailsDTOJson ?: LibHelper.buildAccountJson(activity, CacheStore.getString(activity, "currentAccountId"))
        // optString returns an empty string for a missing key, so accountId and userId are
        // non-null afterwards; the !! in setupPagers relies on that.
        accountId = accountDetails.optString("accountId")
        userId = accountDetails.optString("userId")
        if (arguments != null) {
            appId = arguments?.getString("app_id")
        }
        appName = arguments?.getString("app_name")

        // This must be set before onViewCreated calls loadItems, and viewModel must already be
        // assigned, which onCreate ensures by its call order.
        viewModel.dashboardId = accountId
    }

    private fun updateDashboards(tuples: MutableList<DashboardNameTuple>) {
        // An empty list shows only the empty image; INVISIBLE hides the pagers and labels but
        // keeps their layout space.
        if(tuples.isEmpty()) { binding.emptyImage.visibility = View.VISIBLE; binding.slideFrame.visibility=View.INVISIBLE; binding.dashboardLabelBottomView.visibility=View.INVISIBLE; binding.dashboardViewpager.visibility=View.INVISIBLE }
        else {
            binding.emptyImage.visibility = View.GONE; binding.slideFrame.visibility=View.VISIBLE; binding.dashboardLabelBottomView.visibility=View.VISIBLE; binding.dashboardViewpager.visibility=View.VISIBLE
        }
        // Both adapters receive the same list instance, so position i names the same dashboard in
        // both pagers.
        folderAdapter?.tuples = tuples
        folderAdapter?.notifyDataSetChanged()

        dashboardAdapter?.tuples = tuples
        dashboardAdapter?.notifyDataSetChanged()

        // The page count may have changed, so the arrow icons are recomputed for the folder
        // pager's current item.
        updateArrows(binding.dashboadFolderPager.currentItem)

        // When opened for a specific app, the slide frame is hidden even if dashboards exist.
        if (appId != null) {
            binding.slideFrame.visibility = View.GONE
        }
    }

    private fun setupArrowListeners() {
        // The left arrow stops at 0 and the right arrow at count - 1; folderAdapter is non-null
        // here because setupPagers runs in onCreateView, before this is called.
        binding.leftArrow.setOnClickListener({ if (binding.dashboadFolderPager.currentItem != 0) {
            binding.dashboadFolderPager.setCurrentItem(binding.dashboadFolderPager.currentItem - 1)
        } })
        binding.rightArrow.setOnClickListener({ if (binding.dashboadFolderPager.currentItem < folderAdapter!!.count - 1) {
            binding.dashboadFolderPager.setCurrentItem(binding.dashboadFolderPager.currentItem + 1)
        } })
    }

    /**
     * Worked example with count 3: position 0 gives left passive and right active, position 1
     * falls in 1..1 and gives both active, position 2 gives left active and right passive.
     * Branches are tried in order, so with count 2 position 0 takes the first branch.
     */
    private fun updateArrows(position: Int) {
        when (position) {
            0 -> when {
                position < folderAdapter!!.count - 1 -> {
                    binding.leftArrow.setImageResource(R.drawable.nav_left_passive)
                    binding.rightArrow.setImageResource(R.drawable.nav_right_active)
                }
            }
            in 1..(folderAdapter!!.count - 2) -> {
                binding.leftArrow.setImageResource(R.drawable.nav_left_active)
                binding.rightArrow.setImageResource(R.drawable.nav_right_active)
            }
            folderAdapter!!.count - 1 -> when {
                position > 0 -> {
                    binding.leftArrow.setImageResource(R.drawable.nav_left_active)
                    binding.rightArrow.setImageResource(R.drawable.nav_right_passive)
                }
            }
        }

        // Covers a single page (count 1), where the first when matches 0 but its inner condition 0
        // < 0 fails; both arrows then become passive. With count 0 neither block changes the
        // icons.
        when (position) {
            0 -> if (position == folderAdapter!!.count - 1) {
                binding.leftArrow.setImageResource(R.drawable.nav_left_passive)
                binding.rightArrow.setImageResource(R.drawable.nav_right_passive)
            }
        }
    }

    private fun setupPagers() {
        binding.slideFrame.setBackgroundColor(theme.highlightColor)
        // Theme mode 1 makes the bottom label visible from the start.
        if (theme.mode == 1) {
            binding.dashboardLabelBottomView.visibility = View.VISIBLE
        }

        folderAdapter = FeedDashboardListPagerAdapter(childFragmentManager)
        // Keeps up to five pages on each side of the current one alive.
        binding.dashboadFolderPager.offscreenPageLimit = 5
        binding.dashboadFolderPager.adapter = folderAdapter

        dashboardAdapter = FeedPagerAdapter(childFragmentManager, accountId!!, userId!!)
        binding.dashboardViewpager.adapter = dashboardAdapter
        binding.dashboardViewpager.offscreenPageLimit = 5

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as CalronoAccountsBaseActivity
        viewModel = ViewModelProviders.of(this).get(DashboardListViewModel::class.java)
        loadAccountDetails()
        // The theme is needed by setupPagers, which runs later in onCreateView.
        theme = DrawableTheme(context, 1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only the first call inflates; after a view destroy the same root is returned again.
        if (!bindingInflated) {
            binding = DataBindingUtil.inflate(inflater, R.layout.dashboard_mis_fragment, container, false)
            setupPagers()
        }
        bindingInflated = true
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding.unbind()
        clearViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading is started before observing; the observer also receives any value the LiveData
        // already holds when it attaches.
        viewModel.loadItems()

        // Refresh the pagers only when the dashboards differ from the shown ones
        viewModel.dashboardItems?.observe(viewLifecycleOwner, Observer { list ->
            val current = folderAdapter?.tuples
            when {
                // A null current list means nothing has been shown yet; list!! throws if the
                // LiveData emits null.
                current == null -> updateDashboards(list!!)
                current.size != list!!.size -> updateDashboards(list)
                // Equal sizes are compared element by element with equals, so [A,B] against [A,C]
                // stops at index 1 and triggers an update.
                current.size == list.size -> {
                    var match = true
                    for (index in 0 until current.size) {
                        if (current[index] != list[index]) { match = false; break }
                    }
                    if (!match) updateDashboards(list)
                }
            }
        })

        setupArrowListeners()

        folderPageListener?.let { binding.dashboadFolderPager.removeOnPageChangeListener(it) }
        folderPageListener = object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) { }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

            override fun onPageSelected(position: Int) {
                // Keeps the content pager on the same index as the selected name slide.
                binding.dashboardViewpager.setCurrentItem(position)
                updateArrows(position)
            }

        }
        binding.dashboadFolderPager.addOnPageChangeListener(folderPageListener!!)
    }

    /**
     * Label page for the folder pager, showing one dashboard name in the theme's content colour.
     */
    class DashboardSlideFragment: Fragment() {
        companion object {
            private val ARG_DASHBOARD_ID   : String = "dashboardID"
            private val ARG_DASHBOARD_NAME : String = "dashboardName"

            /**
             * The id, name and possibly null appId travel in the arguments bundle, which is
             * restored when the fragment is recreated.
             */
            fun newSlide(dashboardId: String, dashboardName: String, appId: String?): DashboardSlideFragment {

                val args = Bundle()
                args.putString(ARG_DASHBOARD_ID, dashboardId)
                args.putString(ARG_DASHBOARD_NAME, dashboardName)
                args.putString("app_id", appId)

                val fragment = DashboardSlideFragment()
                fragment.arguments = args
                return fragment
            }
        }
        private var dashboardName  : String? = null
        private var viewCache      : HashMap<*, *>? = null
        private var themeConfig    : DrawableTheme? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            arguments?.getString(ARG_DASHBOARD_ID)
            dashboardName = arguments?.getString(ARG_DASHBOARD_NAME)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val view = inflater.inflate(R.layout.slide_label_layout, container, false)
            val textView = view.findViewById<TextView>(R.id.dashboard_label)

            // A new theme object is created on every view creation.
            themeConfig = DrawableTheme(context, 1)
            textView.setTextColor(themeConfig!!.contentColor)

            textView.text = dashboardName

            return view
        }

        override fun onDestroyView() {
            super.onDestroyView()
            clearViews()
        }

        fun clearViews() {
            viewCache?.clear()
        }


    }

    /**
     * Inner so that getItem can read the outer fragment's appId.
     */
    inner class FeedDashboardListPagerAdapter : FragmentStatePagerAdapter {
        var tuples: MutableList<DashboardNameTuple>? = null
        constructor(fragmentManager: FragmentManager): super(fragmentManager) { }

        override fun getCount(): Int { return tuples?.size ?: 0 }

        /**
         * POSITION_NONE makes the ViewPager drop and rebuild every page on notifyDataSetChanged,
         * so each new list replaces all slides.
         */
        override fun getItemPosition(page: Any): Int { return PagerAdapter.POSITION_NONE }

        override fun getItem(position: Int): Fragment {
            // Each tuple must have a non-null id and name, or this throws.
            return DashboardSlideFragment.newSlide(tuples!![position].id!!, tuples!![position].name!!, appId)
        }
    }

    /**
     * Builds one WidgetsFragment per dashboard from the shared list and the account and user ids.
     */
    inner class FeedPagerAdapter constructor(fragmentManager: FragmentManager, accountId: String, userId: String): FragmentStatePagerAdapter(fragmentManager) {
        var tuples: MutableList<DashboardNameTuple>? = null
        private var accountId: String? = accountId
        private var userId: String? = userId

        override fun getCount(): Int { return tuples?.size ?: 0 }

        override fun getItemPosition(page: Any): Int { return PagerAdapter.POSITION_NONE }

        override fun getItem(position: Int): Fragment {
            val dashboardId = tuples!![position].id!!
            val account = accountId!!
            // Without an app id each page uses its dashboard's own name; with one, every page gets
            // appName, which then must have been passed as the app_name argument.
            val name = if(appId == null) tuples!![position].name!! else appName!!
            return WidgetsFragment.newInstance(dashboardId, account, name, userId!!, appId)
        }


    }
}
