/*
 * Turns a list of user-leave keys into rows, one per key, for the leave landing screen.
 * setUserList stores the keys and redraws. onBindViewHolder looks each key up in the
 * activity-scoped LeaveViewModel's result JSON and parses the entry into a LeaveObj with Gson. It
 * then fetches that leave's user from the view model's payload by userId. Each row shows a profile
 * picture, a name, a day count and a date range. Tapping a row, when the network is up, opens
 * CancelPreviewActivity for the signed-in user's own leave or ManagerLeaveAction for anyone
 * else's, both for a result under LeaveConstants.REQUEST_CODE.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import mobi.calrono.app.R
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.CancelPreviewActivity
import mobi.calrono.app.leavemanagement.LeaveConstants
import mobi.calrono.app.leavemanagement.formatValue
import mobi.calrono.app.leavemanagement.showToast
import mobi.calrono.app.leavemanagement.ManagerLeaveAction
import mobi.calrono.app.leavemanagement.model.DATE
import mobi.calrono.app.leavemanagement.model.LeaveObj
import mobi.calrono.app.leavemanagement.model.UserProfile
import mobi.calrono.app.leavemanagement.viewmodel.LeaveViewModel

import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.json.JSONObject

class UserOnLeaveAdapter(private val activity: LeaveLandingActivity) : RecyclerView.Adapter<UserOnLeaveAdapter.UserOnLeaveViewHolder>() {
    /**
     * Keys into the view model's result object, one per row. The list starts empty, so
     * getItemCount is 0 until setUserList runs.
     */
    private var leaveUserList: List<String> = ArrayList()
    private val gson = Gson()
    /**
     * Taken from the activity's ViewModelProviders scope, which is the same instance
     * UserOnLeaveFragment observes, so keys and per-key data come from one source.
     */
    private var viewModel: LeaveViewModel? = ViewModelProviders.of(activity).get<LeaveViewModel>(LeaveViewModel::class.java)
    /**
     * Reads DATE.date strings as day-month-year joined by dashes. A string of another shape makes
     * parseLocalDate throw during binding.
     */
    private val dateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("dd-MM-yyyy")
    private val appContext = activity.applicationContext

    override fun getItemCount() = leaveUserList.size

    fun getLeaveActivity() = activity

    fun getGson() = gson

    fun getAppContext() = appContext

    // "first"/"second" become "<session> half", "full" becomes "full day", anything else is blank
    private fun formatDaySession(raw: String?): CharSequence {
        // A null session is treated as empty and falls through to a blank label, as does any
        // unknown value.
        val session = raw ?: ""
        return when {
            session == "first" || session == "second" -> "$session half"
            session == "full" -> "$session day"
            else -> ""
        }
    }

    /**
     * Rows are recycled, so a single-day row must clear the to-date and to-session text and hide
     * the hyphen that an earlier multi-day binding may have left.
     */
    fun resetViewHolder(holder: UserOnLeaveViewHolder) {
        with(holder) {
            getDateToView().text = ""
            getToSessionView().text = ""
            getHyphenView().visibility = View.GONE
        }
    }

    private fun bindDateRange(fromDateObj: DATE?, toDateObj: DATE?, holder: UserOnLeaveViewHolder) {
        val fromDate = dateFormatter.parseLocalDate(fromDateObj?.date)
        val toDate = dateFormatter.parseLocalDate(toDateObj?.date)
        val today = LocalDate.now()
        // Same start and end day means a single-day display, with only the "from" fields filled.
        if (fromDate == toDate) {
            resetViewHolder(holder)
            // On a single day, a full-day leave shows no session label, while a half passes
            // through, so "first" ends up as "first half".
            val session: String? = when {
                fromDateObj?.half == "full" -> ""
                else -> fromDateObj?.half
            }
            when {
                // A leave dated today reads "Today", one dated tomorrow reads "Tomorrow", and any
                // other day uses the day number, short month and short weekday pattern.
                today.compareTo(fromDate) == 0 -> {
                    bindFromDate(holder, "Today", session)
                }
                today.plusDays(1).compareTo(fromDate) == 0 -> {
                    bindFromDate(holder, "Tomorrow", session)
                }
                else -> {
                    bindFromDate(holder, "${fromDate.toString("d MMM, EEE")}", session)
                }
            }
        } else {
            // A multi-day range fills both ends. Every to-field is overwritten by bindToDate, so
            // no reset is needed here.
            holder.getHyphenView().visibility = View.VISIBLE
            when {
                // When both ends are full days, both session labels stay blank through the ""
                // default. Otherwise each end keeps its own half, so a leave from "second" to
                // "full" shows "second half" and "full day".
                fromDateObj?.half == "full"
                        && toDateObj?.half == "full" -> {
                    bindFromDate(holder, "${fromDate.toString("d MMM, EEE")}")
                    bindToDate(holder, toDate.toString("d MMM, EEE"))
                }
                else -> {
                    bindFromDate(holder, "${fromDate.toString("d MMM, EEE")}", fromDateObj?.half)
                    bindToDate(holder, toDate.toString("d MMM, EEE"), toDateObj?.half)
                }
            }
        }
    }

    /**
     * Builds the flat JSON that ManagerLeaveAction receives as "data", mixing LeaveObj fields with
     * the user's name, picture and gender from UserProfile.
     */
    fun buildLeaveJson(leaveObj: LeaveObj, userProfile: UserProfile): JSONObject {
        val data = JSONObject()
        // Both dates are parsed and then formatted again with the same pattern before they are
        // stored under "from-date" and "to-date".
        val fromDate = CalronoHelper.parseDate(leaveObj.appliedFrom.date, "dd-MM-yyyy")
        val toDate = CalronoHelper.parseDate(leaveObj.appliedTo.date, "dd-MM-yyyy")

        CalronoHelper.putSafe(data, "name", userProfile.getName())
        CalronoHelper.putSafe(data, "_id", leaveObj.id)
        CalronoHelper.putSafe(data, "version", leaveObj.version)
        CalronoHelper.putSafe(data, "status", leaveObj.status)
        CalronoHelper.putSafe(data, "reject_reason", leaveObj.leaveReason)
        CalronoHelper.putSafe(data, "duration", leaveObj.duration)
        CalronoHelper.putSafe(data, "type", leaveObj.typeRoot.type)

        CalronoHelper.putSafe(data, "from-date", CalronoHelper.formatDate(fromDate, "dd-MM-yyyy"))
        CalronoHelper.putSafe(data, "to-date", CalronoHelper.formatDate(toDate, "dd-MM-yyyy"))

        CalronoHelper.putSafe(data, "leave_reason", leaveObj.leaveReason)
        CalronoHelper.putSafe(data, "to-session", leaveObj.appliedTo.half)
        CalronoHelper.putSafe(data, "from-session", leaveObj.appliedFrom.half)
        CalronoHelper.putSafe(data, "profile_pic_thumbnail", userProfile.getProfilePicThumbnail())

        CalronoHelper.putSafe(data, "gender", userProfile.getGender())
        CalronoHelper.putSafe(data, "applied_on", leaveObj.appliedOn)
        CalronoHelper.putSafe(data, "userId", leaveObj.userId)
        CalronoHelper.putSafe(data, "is_reportee", leaveObj.isReportee)

        return data
    }

    /**
     * The "" default gives a blank session label through formatDaySession.
     */
    private fun bindFromDate(holder: UserOnLeaveViewHolder, fromDate: String, session: String? = "") {
        holder.getDateFromView().text = fromDate
        holder.getFromSessionView().text = formatDaySession(session)
    }

    private fun bindToDate(holder: UserOnLeaveViewHolder, toDate: String, session: String? = "") {
        holder.getDateToView().text = toDate
        holder.getToSessionView().text = formatDaySession(session)
    }

    override fun onBindViewHolder(holder: UserOnLeaveViewHolder, position: Int) {
        // The position indexes the key list. The matching entry must exist in the view model's
        // result for parsing to give a leave.
        val id = leaveUserList[position]
        val objForId: JSONObject? = viewModel?.result?.value?.optJSONObject(id)
        val leaveObj: LeaveObj = gson.fromJson(objForId.toString(), LeaveObj::class.java)
        // The user entry comes from a separate payload object, keyed by the leave's userId rather
        // than by the row key.
        val userObj: JSONObject? = viewModel?.payload?.optJSONObject(leaveObj.userId)
        val userProfile: UserProfile = gson.fromJson(userObj.toString(), UserProfile::class.java)
        // A separate JSONObject copy of the user entry is handed to FeedViewUtils for the picture.
        val dto = JSONObject(userObj.toString())
        FeedViewUtils.bindProfilePicOnly(holder.getProfileSection(), dto)
        // The signed-in user's own row shows the R.string.you text instead of their name.
        if (activity.getUserId() == userProfile.getId()) {
            holder.getNameView().text = activity.getString(R.string.you)
        } else {
            holder.getNameView().text = userProfile.getName()
        }
        val duration = formatValue(leaveObj.duration)
        // Any duration above 1 gets "days", and a duration of 1 or less gets "day".
        if (leaveObj.duration > 1) {
            holder.getDateCountView().text = "$duration days"
        } else {
            holder.getDateCountView().text = "$duration day"
        }
        bindDateRange(leaveObj.appliedFrom, leaveObj.appliedTo, holder)

        // The listener is set again on each bind, so it captures this row's leaveObj and
        // userProfile rather than those of an item the view held before.
        holder.itemView.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (NetworkUtils.isNetworkAvailable(getLeaveActivity().applicationContext)) {
                        // The leave's owner decides the screen: the signed-in user's own leave
                        // goes to the cancel preview, and anyone else's goes to the manager action
                        // screen.
                        if (leaveObj.userId == getLeaveActivity().getUserId()) {
                            val intent = Intent(getLeaveActivity(), CancelPreviewActivity::class.java)
                            val bundle = Bundle()
                            // The leave is serialized back to JSON with the user profile nested
                            // under "user", then passed as the string extra "data".
                            val dataObj = CalronoHelper.parseJson(getGson().toJson(leaveObj, LeaveObj::class.java))
                            val userJson = CalronoHelper.parseJson(getGson().toJson(userProfile, UserProfile::class.java))
                            CalronoHelper.putSafe(dataObj, "user", userJson)
                            bundle.putString("data", dataObj.toString())
                            intent.putExtras(bundle)
                            getLeaveActivity().startActivityForResult(intent, LeaveConstants.REQUEST_CODE)
                        } else {
                            val intent = Intent(getLeaveActivity(), ManagerLeaveAction::class.java)
                            intent.putExtra("accountDetailsDto", getLeaveActivity().accountDetails.toString())
                            intent.putExtra("data", buildLeaveJson(leaveObj, userProfile).toString())
                            getLeaveActivity().startActivityForResult(intent, LeaveConstants.REQUEST_CODE)
                        }
                    } else if (getAppContext() != null) {
                        getAppContext().showToast(R.string.check_internet_conn)
                    }
                }
            }
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserOnLeaveAdapter.UserOnLeaveViewHolder {
        return UserOnLeaveViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_on_leave_row_item, parent, false))
    }

    /**
     * Replaces the keys and redraws every row. Callers pass the result object's keys each time it
     * changes.
     */
    fun setUserList(strings: List<String>) {
        leaveUserList = strings
        notifyDataSetChanged()
    }

    /**
     * Each view is looked up once per inflated row, and the !! makes creation throw if the layout
     * lacks any of these ids.
     */
    class UserOnLeaveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val nameView = itemView.findViewById<TextView>(R.id.txtName)!!
        private val profileSection = itemView.findViewById<View>(R.id.profileSection)!!

        fun getFromSessionView(): TextView { return fromSessionView }

        fun getToSessionView(): TextView { return toSessionView }

        fun getHyphenView(): TextView { return hyphenView }

        private val dateFromView = itemView.findViewById<TextView>(R.id.txtDateFrom)!!

        fun getDateToView(): TextView { return dateToView }

        private val dateToView = itemView.findViewById<TextView>(R.id.txtDateTo)!!

        fun getNameView(): TextView { return nameView }

        fun getDateCountView(): TextView { return dateCountView }

        private val dateCountView = itemView.findViewById<TextView>(R.id.txtDateCount)!!

        fun getDateFromView(): TextView { return dateFromView }

        fun getProfileSection(): View { return profileSection }

        private val fromSessionView = itemView.findViewById<TextView>(R.id.txt_fromSession)!!
        private val toSessionView = itemView.findViewById<TextView>(R.id.txt_toSession)!!
        private val hyphenView = itemView.findViewById<TextView>(R.id.txt_hypen)!!
    }
}
