/*
 * Hosts one leave-management fragment in a single container, picked from the "screen" intent
 * extra, and shows either a profile-header toolbar or the plain leave toolbar to match. onCreate
 * runs in a fixed order: the toolbar is found first, then wrapped by the styler with the theme,
 * then the fragment is chosen, which also sets the title that onPrepareOptionsMenu shows later.
 * Results from child screens drive two server updates. Request code 1 posts an approve or reject
 * decision for a manager-inbox leave and copies the returned status into that adapter row. Request
 * code 4 posts a cancellation and refreshes the individual-detail leave list and balances. Back
 * press returns the leave_updated flag with result code 400.
 */
package mobi.calrono.app.leavemanagement.Activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.feeds.PostToServerTask
import mobi.calrono.app.helpers.AppConstants
import mobi.calrono.app.helpers.LibHelper
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.leavemanagement.IndividualDetailFragment
import mobi.calrono.app.leavemanagement.ResultListener
import mobi.calrono.app.leavemanagement.Fragment.CancelLeaveFragment
import mobi.calrono.app.leavemanagement.Fragment.HolidaysPreviewFragment
import mobi.calrono.app.leavemanagement.Fragment.ManagerInboxFragment
import mobi.calrono.app.leavemanagement.Fragment.TeamMembersFragment
import mobi.calrono.app.leavemanagement.Fragment.TopLeaveTakersFragment
import mobi.calrono.app.leavemanagement.Fragment.UserLeaveBalanceFragment
import mobi.calrono.app.leavemanagement.Fragment.UserOnLeaveFragment
import mobi.calrono.app.leavemanagement.model.LeaveBalanceObj
import mobi.calrono.app.leavemanagement.model.UserProfile
import mobi.calrono.app.leavemanagement.viewmodel.LeaveViewModel
import mobi.calrono.appsv2.ToolbarStyler
import mobi.calrono.appsv2.theme.GreenTheme
import org.json.JSONArray
import org.json.JSONObject

class LeaveFragmentPreviewActivity : BaseActivity() {
    /**
     * Header image view; populateUserProfile dereferences it with !! on profile screens, so it
     * must be set by setupToolbar or setProfile_image first.
     */
    private var profile_image: View? = null
    /**
     * Results arriving with this code are treated as manager approve/reject decisions in
     * onActivityResult.
     */
    val requestCode: Int = 1
    /**
     * Set by openScreen and shown by onPrepareOptionsMenu only on non-profile screens; stays empty
     * for "individual_details".
     */
    private var title = ""
    /**
     * Null when the screen key matched nothing, in which case getCurrentFragment throws.
     */
    private var currentFragment: Fragment? = null
    lateinit var screenType: String
    private lateinit var toolbar: Toolbar
    private lateinit var leaveAppTheme: GreenTheme
    /**
     * True only for "individual_details" and "cancel_leave_fragment"; it selects the toolbar
     * layout, the header binding and an empty title.
     */
    private var isProfileDetail = false
    private var txtProfileName: TextView? = null
    private var txtProfileDesignation: TextView? = null
    lateinit var viewModel: LeaveViewModel
    private var userProfile: UserProfile? = null
    /**
     * Set to true after a cancellation request returns code 200, and handed back to the caller in
     * onBackPressed.
     */
    private var leave_updated = false


    fun setLayout(toolbarView: View) {
        // The layout view is not kept.
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.leave_fragment_preview)
        viewModel = ViewModelProviders.of(this).get(LeaveViewModel::class.java)

        // The activity must be started with a "screen" extra; a missing one throws here because of
        // !!.
        screenType = intent.getStringExtra("screen")!!
        isProfileDetail =
            screenType == "individual_details" || screenType == "cancel_leave_fragment"

        // setupToolbar assigns the lateinit toolbar and leaveAppTheme is created before
        // setupNavigation reads both; openScreen comes after so ManagerInbox can already call
        // showTitle on contentHelper.
        setupToolbar()
        leaveAppTheme = GreenTheme(applicationContext)
        setupNavigation()
        openScreen(screenType)
        populateUserProfile()
    }

    private fun setupToolbar() {
        if (isProfileDetail) {
            // On profile screens the profile toolbar becomes the action bar, the main toolbar's
            // title is cleared and the leave toolbar is hidden.
            toolbar = findViewById(R.id.profile_toolbar)!!
            setSupportActionBar(toolbar)
            toolbar.visibility = View.VISIBLE
            profile_image = findViewById(R.id.rl_userProfile)
            val mainToolbar = findViewById<Toolbar>(R.id.tool_bar)!!
            mainToolbar.title = ""
            findViewById<View>(R.id.leave_toolbar)!!.visibility = View.GONE
            findViewById<View>(R.id.profile_toolbar_layout)!!.visibility = View.VISIBLE
            txtProfileName = findViewById(R.id.reportee_name)
            txtProfileDesignation = findViewById(R.id.reportee_designation)
        } else {
            findViewById<View>(R.id.leave_toolbar)!!.visibility = View.VISIBLE
            toolbar = findViewById(R.id.tool_bar)!!
            setSupportActionBar(toolbar)
            toolbar.visibility = View.VISIBLE
            findViewById<View>(R.id.profile_toolbar_layout)!!.visibility = View.GONE
        }
    }

    /**
     * replace drops whatever fragment already sits in the container before adding this one.
     */
    private fun showFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_preview, fragment)
        transaction.commit()
    }

    /**
     * Maps a screen key to its fragment and title. Example: "holidays" sets the holidays string as
     * title and shows HolidaysPreviewFragment. An unknown key leaves currentFragment null and only
     * shows a toast.
     */
    private fun openScreen(screen: String) {
        currentFragment = when (screen) {
            "leave_balance" -> {
                title = getString(R.string.my_leave_details)
                UserLeaveBalanceFragment()
            }

            "ManagerLeaveInbox" -> {
                title = getString(R.string.approvals)
                ManagerInboxFragment().also {
                    showTitle(getString(R.string.approvals))
                }
            }

            "top_leave_takers" -> {
                title = getString(R.string.top_leave_takers)
                TopLeaveTakersFragment()
            }

            "holidays" -> {
                title = getString(R.string.holidays)
                HolidaysPreviewFragment()
            }

            "on_leave_users_preview" -> {
                title = getString(R.string.on_leave)
                UserOnLeaveFragment()
            }

            "individual_details" -> IndividualDetailFragment()
            "cancel_leave_fragment" -> {
                title = getString(R.string.leave)
                CancelLeaveFragment().also { fragment ->
                    if (intent.getBundleExtra("data") != null) {
                        fragment.arguments = intent.getBundleExtra("data")
                    }
                }
            }
            "my_team" -> {
                TeamMembersFragment().also {
                    title = getString(R.string.my_tab_team)
                }
            }

            else -> null
        }

        if (currentFragment != null) {
            showFragment(currentFragment!!)
        } else {
            Toast.makeText(
                applicationContext,
                getString(
                    R.string.incorrect_option_selected
                ), Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Reads the "user_profile_data" parcelable and stores it on the activity-scoped
     * LeaveViewModel, where it may be null if the extra is absent.
     */
    private fun populateUserProfile() {
        val extras = intent.extras
        userProfile = extras?.getParcelable("user_profile_data")
        viewModel.userProfile = userProfile

        // The profile header views only exist on the profile detail screens
        if (isProfileDetail) {
            // The profile is turned into JSON with Gson and parsed into a JSONObject because
            // bindProfilePicOnly takes JSON rather than the model.
            FeedViewUtils.bindProfilePicOnly(
                profile_image!!,
                JSONObject(Gson().toJson(userProfile).toString())
            )
            txtProfileName!!.text = userProfile?.name
            txtProfileDesignation!!.text = userProfile?.designations
        }
    }


    /**
     * Wraps the current toolbar in a ToolbarStyler with the green theme and styles the status bar.
     * The back icon's click posts onBackPressed on the clicked view with a 50 ms delay, so it
     * returns the same 400 result as the system back key.
     */
    fun setupNavigation() {
        contentHelper = ToolbarStyler(toolbar, leaveAppTheme)
        applyStatusBarStyle(leaveAppTheme.surfaceColor)
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_back))

        getContentHelper().setNavigationClickListener(View.OnClickListener {
            it.postDelayed(
                object : Runnable {
                    override fun run() {
                        onBackPressed()
                    }
                }, 50
            )
        })
    }


    private fun showTitle(title: String) {
        contentHelper.setStyledTitle(title)
    }

    /**
     * Throws if openScreen found no fragment for the screen key.
     */
    fun getCurrentFragment(): Fragment {
        return currentFragment!!
    }

    /**
     * Builds the POST body for a status change. Example: for a leave with _id "x" and version "2",
     * and status and reason "s" and "r", it returns {"url": baseUrl+"leave/update-leave/", "data":
     * {"leaves": [{"leave_id": "x", "version": "2", "status": "s", "reject_reason": "r"}],
     * "user_id": ..., "accountId": ...}}.
     */
    fun buildLeaveUpdateRequest(
        leaveData: JSONObject,
        status: String,
        reason: String
    ): JSONObject {
        val leaves = JSONArray()
        val data = JSONObject()
        val leave = JSONObject()
        val result = JSONObject()
        // This also writes the reason onto the caller's leaveData object itself, not only into the
        // request.
        LibHelper.putSafe(leaveData, "reject_reason", reason)
        LibHelper.putSafe(leave, "leave_id", leaveData.optString("_id"))
        LibHelper.putSafe(leave, "version", leaveData.optString("version"))
        LibHelper.putSafe(leave, "status", status)
        LibHelper.putSafe(leave, "reject_reason", reason)
        leaves.put(leave)
        LibHelper.putSafe(data, "leaves", leaves)
        LibHelper.putSafe(data, "user_id", accountDetails.optString("userId"))
        LibHelper.putSafe(data, "accountId", accountDetails.optString("accountId"))
        LibHelper.putSafe(result, "url", AppConstants.baseUrl + "leave/update-leave/")
        LibHelper.putSafe(result, "data", data)
        return result
    }

    fun setLeaveUpdated(leave_updated: Boolean) {
        this.leave_updated = leave_updated
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // With no connection the result is dropped and no request is sent.
            if (!NetworkUtils.isConnected(
                    this
                )
            ) return
            // The returned intent must carry the selected row position; -1 means it was missing,
            // and nothing is sent.
            val adapterSelectedPosition = data!!.getIntExtra("adapter_selected_position", -1)
            if (adapterSelectedPosition == -1) return
            // Only the manager inbox fragment is updated here, and the posted leave is the adapter
            // row at the returned position.
            if (getCurrentFragment() is ManagerInboxFragment) {
                val post = (getCurrentFragment() as ManagerInboxFragment).adapter.data.optJSONObject(
                    adapterSelectedPosition
                )
                // The returned intent must carry both "status" and "reject_reason", or !! throws.
                val status = data.getStringExtra("status")!!
                val rejectedReason = data.getStringExtra("reject_reason")!!
                val postData = buildLeaveUpdateRequest(post, status, rejectedReason)

                val task = PostToServerTask(
                    applicationContext, object : ResultListener {
                        override fun onResult(loginResponse: String, responseCode: Int, leaveId: String) {

                            val leave = JSONObject()
                            LibHelper.putSafe(leave, "leave_id", leaveId)
                            val leaves = JSONArray().put(leave)

                            // On a 200 code, each entry in the response's "result" array whose
                            // leave_id matches the selected row's _id has its status copied onto
                            // that row, and the adapter is refreshed. Example: [{"leave_id": "a",
                            // "status": "approved"}] with row _id "a" gives that row status
                            // "approved".
                            if (responseCode == 200) {
                                val result = LibHelper.prepareJsonObj(loginResponse)
                                val updatedLeaves = result?.optJSONArray("result")
                                val fragment = getCurrentFragment() as ManagerInboxFragment?
                                val leave = fragment!!.adapter.data[adapterSelectedPosition] as JSONObject
                                for (i in 0 until updatedLeaves!!.length()) {
                                    if (updatedLeaves.getJSONObject(i).optString("leave_id") == leave.optString(
                                            "_id"
                                        )
                                    ) {
                                        LibHelper.putSafe(leave, "status", updatedLeaves.getJSONObject(i).optString("status"))
                                    }
                                    val fragment = getCurrentFragment() as ManagerInboxFragment?
                                    fragment!!.adapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }, 2, post.optString("_id"), accountDetails.optString("accountId")
                )
                task.execute(postData)
            }
        }
        // Request code 4 parses the returned "data" string into the cancellation body and posts it
        // unchanged, keyed by its _id.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            val cancelLeaveData = LibHelper.prepareJsonObj(data?.getStringExtra("data"))
            val task = PostToServerTask(
                applicationContext, object : ResultListener {
                    override fun onResult(result: String, responseCode: Int, leave_id: String) {
                        val leave = JSONObject()
                        LibHelper.putSafe(leave, "leave_id", leave_id)
                        val job = LibHelper.prepareJsonObj(result)
                        val code = responseCode
                        // A 200 code marks leave_updated even before "success" is checked.
                        if (code == 200) {
                            val response = job!!.optJSONObject("result")
                            setLeaveUpdated(true)

                            if (job!!.optBoolean("success")) {

                                val leaves = ArrayList<JSONObject>()
                                val fragment = getCurrentFragment() as IndividualDetailFragment
                                val openFilter = fragment.leaveListFragment.adapter
                                val result = openFilter?.leaves ?: JSONArray()
                                val balances =
                                    fragment.balanceFragment.adapter.balances

                                // Copies every leave into a new list. The one whose _id equals the
                                // response's leave_id gets the response status when one is
                                // present, has updating set to false, and has its version bumped.
                                // Example: version 3 becomes 4.
                                for (i in (0 until result.length())) {
                                    val leave = result.optJSONObject(i)

                                    val tempLeave: JSONObject? = result.optJSONObject(i)

                                    if (tempLeave?.optString("_id") == response.optString("leave_id")) {
                                        if(response.has("status")){
                                            LibHelper.putSafe(leave,
                                                "status",
                                                response.optString("status"))
                                        }
                                        LibHelper.putSafe(leave, "updating", false)
                                        LibHelper.putSafe(leave, "version",leave.optInt("version") + 1)
                                        leaves.add(leave)
                                    } else {
                                        leaves.add(result.optJSONObject(i))
                                    }
                                }

                                // The new array holds the same JSONObject instances, edited in
                                // place, and is handed to displayLeaves.
                                val updateLeave = JSONArray(leaves)
                                fragment.leaveListFragment.displayLeaves(updateLeave)

                                // The response's leave_type is read into a LeaveBalanceObj, then
                                // turned back into JSON to replace the balance entry with the same
                                // _id.
                                val leaveBalanceObj: LeaveBalanceObj = Gson().fromJson(response
                                    .optJSONObject("leave_type").toString(), LeaveBalanceObj::class.java)

                                for (i in (0 until balances.length())) {
                                    val leaveBalance = balances.optJSONObject(i)
                                    if (leaveBalance.optString("_id") == leaveBalanceObj.id) {
                                        val balanceResult = LibHelper.replaceAt(
                                            balances,
                                            JSONObject(Gson().toJson(leaveBalanceObj)),
                                            i
                                        )
                                        fragment.balanceFragment.adapter.setBalances(
                                            balanceResult
                                        )

                                    }

                                }


                            }

                        }
                    }
                },
                2,
                cancelLeaveData?.optString("_id")!!, accountId
            )
            task.execute(cancelLeaveData!!)
        }
    }

    /**
     * The back handler does not call the superclass; it always returns result code 400 with
     * leave_updated and then finishes.
     */
    override fun onBackPressed() {
        val bundle = Intent()
        bundle.putExtra("leave_updated", leave_updated)
        setResult(400, bundle)
        finish()
    }

    /**
     * Replaces the header view that populateUserProfile binds the profile picture into.
     */
    fun setProfile_image(profileImage: View) {
        profile_image = profileImage
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Rerun whenever the menu is prepared, so the styled title follows isProfileDetail: blank on
     * profile screens, otherwise the title chosen in openScreen.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Styling handled via setStyledTitle in toolbar
        if (isProfileDetail) {
            contentHelper.setStyledTitle("")
        } else {
            contentHelper.setStyledTitle(title)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun getScreenName(): String? {
        return null
    }
}
