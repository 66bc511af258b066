/*
 * Shows leave landing items in a swipe-to-refresh list with a floating action menu, and passes
 * refresh and apply actions to the hosting LeaveLandingActivity. onCreateView inflates the layout
 * only once and caches it in rootView. On that first pass it also casts the activity and starts
 * the refresh spinner. The list adapter is built lazily by the first showItems call. Both that
 * path and setupFab look views up through the fragment's view, so they need onCreateView to have
 * returned.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import mobi.calrono.app.R
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.LeaveLandingAdapter
import mobi.calrono.app.leavemanagement.model.LandingItemModel

/**
 * Fragment to hold leave landing items
 */
class LeaveLandingFragment: Fragment() {
    /**
     * Kept after onDestroyView, so a later onCreateView returns this same view instead of
     * inflating again.
     */
    private var rootView: View? = null
    var adapter: LeaveLandingAdapter? = null
        private set
    /**
     * Set on the first onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var landingActivity: LeaveLandingActivity
    var swipeRefreshLayout: SwipeRefreshLayout? = null
        private set

    private fun initSwipeRefresh() {
        swipeRefreshLayout = rootView?.findViewById(R.id.swipe_refresh_container)
        // The spinner shows right away, and pulling down asks the activity to reload leave data.
        swipeRefreshLayout?.isRefreshing = true
        swipeRefreshLayout?.setOnRefreshListener { landingActivity.refreshLeaveData() }
    }

    /**
     * Method to set items to adapter
     */
    fun showItems(preparedData: List<LandingItemModel>) {
        // setupRecyclerView finds the list through view, so before onCreateView returns the
        // adapter is created but never attached to the list.
        if(adapter == null){
            setupRecyclerView()
        }
        adapter?.setItems(preparedData)
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }

    public fun setupFab(onlyApply: Boolean) {
        val fab = requireView().findViewById<FloatingActionMenu>(R.id.fab_parent)!!
        fab.visibility = View.VISIBLE
        // When onlyApply is false, a tap on the menu button opens the apply leave menu directly.
        // Otherwise the menu expands into the apply and comp off buttons over the patch backdrop.
        if (!onlyApply) {
            fab.setOnMenuButtonClickListener { landingActivity.openApplyLeaveMenu() }
        } else {
            val fabApply = requireView().findViewById<FloatingActionButton>(R.id.fab_apply_leave)!!
            val fabCompOff = requireView().findViewById<FloatingActionButton>(R.id.fab_comp_off)!!
            fabApply.setOnClickListener { landingActivity.openApplyLeaveMenu() }
            fabCompOff.setOnClickListener { landingActivity.openCompOffApply() }
            val fabContainer = requireView().findViewById<RelativeLayout>(R.id.patch)!!
            // Tapping the backdrop closes the expanded menu.
            fabContainer.setOnClickListener { requireView().findViewById<FloatingActionMenu>(R.id.fab_parent)!!.close(true) }
            fab.setOnMenuToggleListener { opened ->
                val fabContainer = requireView().findViewById<RelativeLayout>(R.id.patch)!!
                if (opened) {
                    fabContainer.visibility = View.VISIBLE
                    val anim: Animation = AlphaAnimation(0.0f, 1.0f)
                    // Cancels any fade still running so the new one starts from its own first
                    // value.
                    fabContainer.clearAnimation()
                    fabContainer.startAnimation(anim)
                } else {
                    fabContainer.visibility = View.GONE
                    val anim: Animation = AlphaAnimation(1.0f, 0.0f)
                    fabContainer.clearAnimation()
                    fabContainer.startAnimation(anim)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_leave_landing, container, false)
            // Throws ClassCastException if the host is any other activity.
            landingActivity = activity as LeaveLandingActivity
            initSwipeRefresh()
        }
        return rootView
    }

    /**
     * Method to intit recycler view
     */
    fun setupRecyclerView() {
        adapter = LeaveLandingAdapter(landingActivity)
        // layout manager with fixed answers for two of its boolean hooks
        val layoutManager: LinearLayoutManager = object : LinearLayoutManager(landingActivity) {
            override fun canScrollVertically(): Boolean {
                return true
            }

            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }
        val recyclerView = view?.findViewById<RecyclerView>(R.id.landing_list)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
