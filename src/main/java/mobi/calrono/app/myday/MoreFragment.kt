/*
 * Builds the "More" tab of the landing screen: a profile header, a list of sections that each open
 * another screen, and a logout flow. onCreateView inflates the layout once and keeps it in
 * fragmentView. onViewCreated decides which sections are visible and wires their click handlers,
 * and onResume refreshes the profile picture, name and designation from the current account. The
 * dashboard section is first shown or hidden from the host's hasUnread flag, then kept in step
 * with the stored dashboards for the account through LiveData. Logout loads account data off the
 * main thread, and the result picks one of three dialogs: confirm logout, trip warning or account
 * error.
 */
package mobi.calrono.app.myday

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R
import mobi.calrono.app.WebLoginSessionsActivity
import mobi.calrono.app.feeds.DocumentHelper
import mobi.calrono.app.feeds.FeedItemsAdapter
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.feeds.NewPost
import mobi.calrono.app.feedsV2.AppsListActivity
import mobi.calrono.app.feedsV2.ChannelListActivity
import mobi.calrono.app.feedsV2.EventsListActivity
import mobi.calrono.app.feedsV2.GroupsListActivity
import mobi.calrono.app.feedsV2.MyFeedsActivity
import mobi.calrono.app.feedsV2.downloadedVideo.DownloadedVideoActivity
import mobi.calrono.app.helpcenter.HelpCenterActivity
import mobi.calrono.app.helpers.CacheStore
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.app.landing.AccountDataLoadTask
import mobi.calrono.app.landing.CalronoAboutActivity
import mobi.calrono.app.landing.CalronoLandingFragmentActivity
import mobi.calrono.app.landing.JsonCallback
import mobi.calrono.app.misdashboard.DashboardActivity
import mobi.calrono.app.misdashboard.DashboardNameTuple
import mobi.calrono.app.misdashboard.MisDashboardDao
import mobi.calrono.app.myday.utils.setAvatar
import mobi.calrono.app.room.CalronoDBTools
import mobi.calrono.app.settings.SettingsActivity
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity
import mobi.calrono.app.systemapps.attendance.PendingActionsNotifier
import mobi.calrono.app.systemapps.messaging.MessagesInbox
import mobi.calrono.app.systemapps.tripmeter_v2.TripMeterV2Main
import mobi.calrono.app.util.CircularImageView
import mobi.calrono.app.views.AutoHideTextView
import mobi.calrono.app.views.BoldTextView
import mobi.calrono.app.views.SemiBoldTextView
import mobi.calrono.appsv2.AppsV2Helper
import mobi.calrono.appsv2.theme.CachedTheme
import org.json.JSONObject

class MoreFragment : Fragment() {
    /**
     * Set in onCreateView only when the host is a CalronoLandingFragmentActivity; otherwise it
     * stays null and the hasUnread check in onViewCreated is skipped.
     */
    private var landingActivity: CalronoLandingFragmentActivity? = null
    /**
     * Kept across view recreation, so a later onCreateView returns this same View instead of
     * inflating a new one.
     */
    private var fragmentView: View? = null
    /**
     * Watches the account's stored dashboards and shows the dashboard section only while at least
     * one exists. Because it runs after the hasUnread check in onViewCreated, the first LiveData
     * emission replaces whatever visibility that check chose.
     */
    private fun observeDashboard() {
        val hostActivity = activity as CalronoLandingFragmentActivity
        val dashboardStore: MisDashboardDao = CalronoDBTools.getInstance(context)
            .misDashboardDao
        val activeDashboards: LiveData<MutableList<DashboardNameTuple>> =
            dashboardStore.observeByAppId(
                (activity as CalronoLandingFragmentActivity).getAccountId()
            )
        // Observing with viewLifecycleOwner ends the observation when the view is destroyed.
        // getViewLifecycleOwner throws if there is no view, so this must run from onViewCreated or
        // later. A null list leaves the section's visibility unchanged.
        activeDashboards.observe(viewLifecycleOwner, Observer { nameTuples: MutableList<DashboardNameTuple>? ->
            if (nameTuples != null) {
                if (nameTuples.isNotEmpty()) {
                    val rltDashboards = requireView().findViewById<RelativeLayout>(R.id.dashboardSection)
                    rltDashboards.visibility = View.VISIBLE
                } else {
                    val rltDashboards = requireView().findViewById<RelativeLayout>(R.id.dashboardSection)
                    rltDashboards.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Delegates to the setAvatar extension; onResume passes null for profilePicURL, so only the
     * thumbnail and name are given.
     */
    private fun loadProfileImage(
        imgViewProfileImage: ImageView,
        profilePicThumbnail: String,
        name: String,
        profilePicURL: String?,
    ) {
        imgViewProfileImage.setAvatar(profilePicThumbnail, name, profilePicURL)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_more, container, false)
        }
        val accountDetailsDto = CalronoHelper.buildAccountJson(
            activity,
            CacheStore.getString(activity, "currentAccountId")
        )
        CachedTheme.getInstance(this.context, 1)
        if (activity is CalronoLandingFragmentActivity) {
            landingActivity = activity as CalronoLandingFragmentActivity
        }
        // Not null here, because the branch above assigns fragmentView whenever it is empty.
        return fragmentView!!
    }

    /**
     * Runs on every resume, so the header shows fresh owner data after the user returns from
     * another screen, such as settings. The built JSON must contain an "owner" object:
     * optJSONObject returns null otherwise, and the chained optString calls would then throw.
     */
    override fun onResume() {
        super.onResume()
        val acc =
            FeedViewUtils.buildOwnerJson(this.activity, FeedViewUtils.getCurrentAccountId(activity))
        loadProfileImage(
            requireView().findViewById<CircularImageView>(R.id.image), acc.optJSONObject("owner")
                .optString("profile_pic_thumbnail"), acc.optJSONObject("owner").optString("name"),
            null
        )
        requireView().findViewById<BoldTextView>(R.id.profileName)
            .setText(acc.optJSONObject("owner").optString("name"))
        requireView().findViewById<AutoHideTextView>(R.id.profileDesignation).text =
            acc.optJSONObject("owner").optString("designations")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This list always holds "calrono", so the help section below is always shown.
        val list = mutableListOf("calrono")
        // When feeds are disabled for the account, the six feed-related sections are hidden. Their
        // click listeners are still attached below, but views set to GONE cannot be tapped.
        if (DocumentHelper.hasFeedsDisabled(
                context,
                (activity as BaseActivity).getAccountId()
            )
        ) {
            requireView().findViewById<RelativeLayout>(R.id.channelSection).setVisibility(View.GONE)
            requireView().findViewById<RelativeLayout>(R.id.eventSection).setVisibility(View.GONE)
            requireView().findViewById<RelativeLayout>(R.id.pollsSection).setVisibility(View.GONE)
            requireView().findViewById<RelativeLayout>(R.id.socialSection).setVisibility(View.GONE)
            requireView().findViewById<RelativeLayout>(R.id.groupSection).setVisibility(View.GONE)
            requireView().findViewById<RelativeLayout>(R.id.savedVideosSection).setVisibility(View.GONE)
        }
        val helpSection = requireView().findViewById<RelativeLayout>(R.id.helpSection)
        helpSection.visibility = if (list.contains("calrono"))
            View.VISIBLE
        else
            View.GONE
        // Gives the dashboard section a first visibility from the host's hasUnread flag before
        // observeDashboard's LiveData has delivered a list.
        if(landingActivity!=null){
            if (landingActivity!!.hasUnread) {
                val rltDashboards = requireView().findViewById<RelativeLayout>(R.id.dashboardSection)
                rltDashboards.visibility = View.VISIBLE
            } else {
                val rltDashboards = requireView().findViewById<RelativeLayout>(R.id.dashboardSection)
                rltDashboards.visibility = View.GONE
            }
        }
        observeDashboard()
        // Logout first runs AccountDataLoadTask on the shared thread pool. The callback then picks
        // a dialog: a null result asks for logout confirmation; a result with "trip_meter" true,
        // for example {"trip_meter": true, "accountId": ...}, warns about an open trip; any other
        // result shows the account error.
        requireView().findViewById<SemiBoldTextView>(R.id.logoutText)
            .setOnClickListener(View.OnClickListener { v: View? ->
                AccountDataLoadTask(object : JsonCallback {
                    override fun onResult(result: JSONObject?) {
                        // The task may finish after the fragment has been detached, and each
                        // dialog method needs context!!, so the result is dropped when the
                        // fragment is no longer added.
                        if (!isAdded) return
                        if (result == null) {
                            showLogoutConfirm()
                        } else {
                            if (result.optBoolean("trip_meter")) {
                                showTripWarning(result)
                            } else {
                                showAccountError(result)
                            }
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity)
            })
        // Most section handlers open a screen and pass the host's accountDetails as a string extra
        // under "accountDetailsDto"; these casts assume a CalronoLandingFragmentActivity host.
        requireView().findViewById<RelativeLayout>(R.id.messagesSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(
                        this@MoreFragment.context,
                        MessagesInbox::class.java
                    )
                    intent.putExtra(
                        "accountDetailsDto",
                        (activity as CalronoLandingFragmentActivity).accountDetails
                            .toString()
                    )
                    startActivity(intent)
                }
            })
        requireView().findViewById<RelativeLayout>(R.id.aboutSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(
                        this@MoreFragment.context,
                        CalronoAboutActivity::class.java
                    )
                    intent.putExtra(
                        "accountDetailsDto",
                        (activity as CalronoLandingFragmentActivity).accountDetails
                            .toString()
                    )
                    startActivity(intent)
                }
            })
        requireView().findViewById<RelativeLayout>(R.id.settingsSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(
                        this@MoreFragment.context,
                        SettingsActivity::class.java
                    )
                    intent.putExtra(
                        "accountDetailsDto",
                        (activity as CalronoLandingFragmentActivity).accountDetails
                            .toString()
                    )
                    startActivity(intent)
                }
            })
        requireView().findViewById<RelativeLayout>(R.id.feedbackSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(
                        this@MoreFragment.context,
                        NewPost::class.java
                    )
                    intent.putExtra(
                        "accountDetailsDto",
                        (activity as CalronoLandingFragmentActivity).accountDetails
                            .toString()
                    )
                    // Reuses the post-composer screen; the "isFeedback" extra is what sets this
                    // launch apart from the one for a normal post.
                    intent.putExtra("isFeedback", true)
                    startActivity(intent)
                }
            })
        // Looks up the help section again by the id of the view found above, so it is the same
        // view.
        requireView().findViewById<RelativeLayout>(helpSection.id)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(
                        this@MoreFragment.context,
                        HelpCenterActivity::class.java
                    )
                    startActivity(intent)
                }
            })
        requireView().findViewById<RelativeLayout>(R.id.webSessionsSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(
                        this@MoreFragment.context,
                        WebLoginSessionsActivity::class.java
                    )
                    intent.putExtra(
                        "accountDetailsDto",
                        (activity as CalronoLandingFragmentActivity).accountDetails
                            .toString()
                    )
                    startActivity(intent)
                }
            })
        requireView().findViewById<RelativeLayout>(R.id.socialSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(
                        this@MoreFragment.context,
                        MyFeedsActivity::class.java
                    )
                    intent.putExtra(
                        "accountDetailsDto",
                        (activity as CalronoLandingFragmentActivity).accountDetails
                            .toString()
                    )
                    startActivity(intent)
                }
            })
        requireView().findViewById<RelativeLayout>(R.id.channelSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Channels, dashboards, groups, events and saved videos are opened without the
                    // account extra.
                    val intent = Intent(activity, ChannelListActivity::class.java)
                    startActivity(intent)
                }
            })
        requireView().findViewById<RelativeLayout>(R.id.dashboardSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(activity, DashboardActivity::class.java)
                    startActivity(intent)
                }
            })
        
        requireView().findViewById<RelativeLayout>(R.id.groupSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(activity, GroupsListActivity::class.java)
                    startActivity(intent)
                }
            })
        requireView().findViewById<RelativeLayout>(R.id.eventSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(activity, EventsListActivity::class.java)
                    // Started for a result, which returns with FeedItemsAdapter.menuRequestCode as
                    // its request code.
                    startActivityForResult(intent, FeedItemsAdapter.menuRequestCode)
                }
            })

        requireView().findViewById<RelativeLayout>(R.id.pollsSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Polls are opened through AppsV2Helper with the host activity, not by an
                    // Intent built here.
                    AppsV2Helper.openPolls(activity)
                }
            })
        requireView().findViewById<RelativeLayout>(R.id.savedVideosSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(activity, DownloadedVideoActivity::class.java)
                    startActivity(intent)
                }
            })

        requireView().findViewById<RelativeLayout>(R.id.appsSection)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(
                        this@MoreFragment.context,
                        AppsListActivity::class.java
                    )
                    intent.putExtra(
                        "accountDetailsDto",
                        (activity as CalronoLandingFragmentActivity).accountDetails
                            .toString()
                    )
                    startActivity(intent)
                }
            })
    }

    /**
     * Builds the message by appending the account's "name" to its "errorMessage". The dialog's
     * action opens the attendance screen for the "accountId" found in the same result.
     */
    private fun showAccountError(accountJson: JSONObject) {
        val accountName = accountJson.optString(
            "name",
            null
        )
        val accountId =
            accountJson.optString("accountId", null)
        FeedViewUtils.showDialogSafely(
            getActivity(), accountJson.optString("errorMessage")
                    + accountName, R.drawable.icon_logout_header, ContextCompat.getColor(
                context!!, R.color.logout_header
            ),
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val i = Intent(
                        this@MoreFragment.getActivity(),
                        AttendanceMainActivity::class.java
                    )
                    // The account JSON is rebuilt from the result's accountId rather than taken
                    // from the host, so the attendance screen opens for the account named in the
                    // error.
                    i.putExtra(
                        "accountDetailsDto", CalronoHelper.buildAccountJson(
                            this@MoreFragment.getActivity(), accountId
                        )
                            .toString()
                    )
                    i.putExtra("accountId", accountId)
                    // SINGLE_TOP reuses an attendance activity already at the top of its task
                    // instead of stacking a second one, and NEW_TASK lets it start in its own
                    // task.
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(i)
                    // The dialog is closed through the static FeedViewUtils.currentDialog after
                    // the launch.
                    FeedViewUtils.currentDialog.dismiss()
                }
            }, getString(R.string.cancel),
            getString(R.string.open_attendance)
        )
    }

    /**
     * Reads "accountId", "_id" and "accountName" from the task result. The name key here is
     * "accountName", while showAccountError reads "name".
     */
    private fun showTripWarning(result: JSONObject) {
        val accountId = result.optString("accountId")
        val userId = result.optString("_id")
        val accountName = result.optString("accountName")
        FeedViewUtils.showDialogSafely(
            getActivity(), getActivity()?.getString(R.string.complete_the_trip_warning)
                    + accountName,
            R.drawable.icon_logout_header,
            ContextCompat.getColor(
                context!!,
                R.color.logout_header
            ),
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val i = Intent(
                        this@MoreFragment.getActivity(),
                        TripMeterV2Main::class.java
                    )
                    // TripMeterV2Main gets an account-user JSON built from the two ids instead of
                    // the host's accountDetails.
                    i.putExtra(
                        "accountDetailsDto",
                        CalronoHelper.buildAccountUserJson(accountId, userId).toString()
                    )
                    startActivity(i)
                    FeedViewUtils.currentDialog.dismiss()
                }
            },
            getString(R.string.cancel),
            getString(R.string.open_trip_meter)
        )
    }

    /**
     * This dialog gets null where the other dialogs get a cancel label, and the logout string as
     * its action label.
     */
    private fun showLogoutConfirm() {
        FeedViewUtils.showDialogSafely(
            getActivity(), getActivity()?.getString(R.string.sure_to_logout), R.drawable.icon_logout_header, ContextCompat.getColor(
                context!!,
                R.color.logout_header
            ), object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Logout happens before the dialog is dismissed; the notifier service is
                    // stopped only if the fragment still has an activity after that.
                    CalronoHelper.logout(getActivity())
                    FeedViewUtils.currentDialog.dismiss()
                    if (getActivity() != null) {
                        this@MoreFragment.getActivity()!!.stopService(
                            Intent(
                                this@MoreFragment.getActivity(),
                                PendingActionsNotifier::class.java
                            )
                        )
                    }
                }
            }, null, getActivity()?.getString(R.string.logout)
        )
    }

    /**
     * Only calls super; fragmentView keeps its reference, so the next onCreateView reuses the same
     * view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
