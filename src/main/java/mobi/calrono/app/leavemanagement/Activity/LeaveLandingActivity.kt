/*
 * Hosts the leave-management screens: it fetches the landing data from the server, saves its parts
 * to the local database and cache store, turns them into a list of LandingItemModel sections, and
 * hands that list to LeaveLandingFragment for display. Other screens report back through
 * onActivityResult and a broadcast receiver. Those results are posted to the server through
 * PostToServerTask and then patched into landingItems in place, each patch followed by an adapter
 * notification, so the list updates without a full reload. landingItems is shared state:
 * populateHomeData replaces it whole, while applyLeaveChange, updateLeaveBalance,
 * updateOnLeaveUsers and refreshTopLeaveTakers edit entries by index. onCreate takes one of three
 * start paths, and only the plain path creates the view model, registers the receiver and loads
 * data, so code that relies on those fields sees null or empty values on the shortcut and
 * notification paths.
 */
package mobi.calrono.app.leavemanagement.Activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders
import com.github.clans.fab.FloatingActionMenu
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Calendar
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R
import mobi.calrono.app.database.AppDatabase
import mobi.calrono.app.database.DbTools
import mobi.calrono.app.feeds.PostCallback
import mobi.calrono.app.feeds.PostToServerTask
import mobi.calrono.app.helpers.AppConstants
import mobi.calrono.app.helpers.CacheStore
import mobi.calrono.app.helpers.LibHelper
import mobi.calrono.app.helpers.LibHelper.putSafe
import mobi.calrono.app.helpers.NetworkHelper
import mobi.calrono.app.leavemanagement.ApplyCompOffActivity
import mobi.calrono.app.leavemanagement.ApplyLeaveActivity
import mobi.calrono.app.leavemanagement.LeaveApi
import mobi.calrono.app.leavemanagement.LeaveConstants
import mobi.calrono.app.leavemanagement.ResultListener
import mobi.calrono.app.leavemanagement.NetworkUtils
import mobi.calrono.app.leavemanagement.Fragment.AppliedLeavesFragment
import mobi.calrono.app.leavemanagement.Fragment.CancelLeaveFragment
import mobi.calrono.app.leavemanagement.Fragment.HolidaysPreviewFragment
import mobi.calrono.app.leavemanagement.Fragment.ManagerInboxFragment
import mobi.calrono.app.leavemanagement.Fragment.LeaveLandingFragment
import mobi.calrono.app.leavemanagement.Fragment.TeamMembersFragment
import mobi.calrono.app.leavemanagement.Fragment.TopLeaveTakersFragment
import mobi.calrono.app.leavemanagement.Fragment.UserLeaveBalanceFragment
import mobi.calrono.app.leavemanagement.Fragment.UserOnLeaveFragment
import mobi.calrono.app.leavemanagement.model.BaseData
import mobi.calrono.app.leavemanagement.model.HolidayObj
import mobi.calrono.app.leavemanagement.model.LandingItemModel
import mobi.calrono.app.leavemanagement.model.LeaveBalanceObj
import mobi.calrono.app.leavemanagement.model.LeaveCardData
import mobi.calrono.app.leavemanagement.model.RequestCardModel
import mobi.calrono.app.leavemanagement.model.TopLeaveTakerModel
import mobi.calrono.app.leavemanagement.model.ViewPagerItem
import mobi.calrono.app.leavemanagement.viewmodel.LeaveViewModel
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.MyCall
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.appsv2.theme.GreenTheme
import mobi.calrono.appsv2.ToolbarController
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import org.joda.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LeaveLandingActivity : BaseActivity() {

    /**
     * Set only by registerLeaveReceiver, so it stays uninitialized on the shortcut and
     * notification start paths; reading it there would throw UninitializedPropertyAccessException.
     */
    lateinit var intentFilter: IntentFilter
    /**
     * Holds the fragment most recently chosen by switchScreen, which may not be the visible one
     * after back navigation; readers check ::currentFragment.isInitialized first because it stays
     * unset until the first switchScreen call.
     */
    lateinit var currentFragment: Fragment
    /**
     * Filled together with leaveProfileId by updateLeaveProfileVersion; readActivityIntent sends
     * both in the leaveProfiles entry, so they stay 0 and null when that method has not run or has
     * failed.
     */
    private var leaveProfileVersion = 0f
    /**
     * The holiday and workday ids and versions are reloaded from the cache store on every
     * readActivityIntent call, and keep 0 and null when the cached array has no first entry.
     */
    private var holidayProfileVersion = 0f
    private var workdayProfileVersion = 0f
    private var leaveProfileId: String? = null
    private var holidayProfileId: String? = null
    private var workdayProfileId: String? = null
    /**
     * Created only on the plain start path of onCreate; loadSecondaryLeaveData returns early while
     * this is null, and the other users reach it through ?. so their view-model writes are
     * skipped.
     */
    private var viewModel: LeaveViewModel? = null
    /**
     * Read from the launching intent; when true the activity exists only to apply one leave and
     * finishes once the apply screen returns either OK or cancelled.
     */
    private var applyLeaveShortcut = false
    /**
     * Kept so each refreshLeaveData call can cancel the previous landing request before starting
     * the next one.
     */
    private var dataCall: MyCall<ResponseBody>? = null
    private var gson: Gson = Gson()
    private var receiver: LeaveActionReceiver? = null
    /**
     * The balance entry whose sub_type is compensatory, set by findCompOffLeave; while it is null,
     * openCompOffApply only closes the menu and starts nothing.
     */
    private var compOffLeave: JSONObject? = null
    /**
     * Shared Gson type for the leave balance list, used both to read the server array in
     * populateHomeData and to write edited pages back as JSON before saving.
     */
    private val leaveBalanceType: Type = object : TypeToken<ArrayList<LeaveBalanceObj>>() {}.type
    /**
     * Ordered landing sections handed to LeaveLandingFragment.showItems; the in-place updaters
     * pass an index of this list to notifyItemChanged and notifyItemInserted, so its order must
     * match the adapter's rows.
     */
    private var landingItems: MutableList<LandingItemModel> = ArrayList()
    private var actionBarHelper: GreenTheme? = null
    /**
     * Last top-leave-takers array passed to saveTopLeaveTakers; refreshTopLeaveTakers rebuilds its
     * pager page from this copy, so it must be set first.
     */
    private var topLeaveTakers: JSONArray = JSONArray()

    /**
     * Resolved on first use and reused afterwards; only the save methods further down use it,
     * while the other methods call DbTools.getSingletonInstance directly.
     */
    val dbtoolInstance: AppDatabase by lazy {
        DbTools.getSingletonInstance(applicationContext)
    }

    /**
     * Walks every entry and keeps the last one whose sub_type is compensatory, storing the result
     * of running its string form through LibHelper.prepareJsonObject. A null array, non-object
     * entries or no match leave compOffLeave as it was, so a comp-off type found by an earlier
     * refresh stays selected.
     */
    private fun findCompOffLeave(leaveBalances: JSONArray?) {
        if (leaveBalances != null) {
            val size = leaveBalances.length()
            for (i in 0 until size) {
                if (leaveBalances.optJSONObject(i) != null) {
                    if (leaveBalances.optJSONObject(i).optString("sub_type") == "compensatory") {
                        compOffLeave = LibHelper.prepareJsonObject(leaveBalances.optJSONObject(i).toString())
                    }
                }
            }
        }
    }

    /**
     * Deducts an applied leave from the in-memory balance once landing data is loaded. In every
     * viewPager section it finds the leave_balance page and the entry whose id equals the leave's
     * type._id. It subtracts the duration, saves the whole page list through SaveLeaveBalanceTask
     * and notifies that section's row. For example a balance of 10.0 and a duration of "1.5"
     * become 8.5. The break ends only the innermost loop.
     */
    private fun updateLeaveBalance(leaveData: JSONObject) {
        val appliedLeaveType: String = leaveData.optJSONObject("type").optString("_id")
        val leaveDurationTaken: String = leaveData.optString("duration")
        for (i in 0 until landingItems.size) {
            if (landingItems[i].type == "viewPager") {
                val storedItemList = landingItems[i].data
                for (j in 0 until storedItemList.size) {
                    val pagerItem = storedItemList[j] as ViewPagerItem
                    if (pagerItem.type == "leave_balance") {
                        for (k in 0 until pagerItem.data.size) {
                            val storedLeaveBalance = pagerItem.data[k] as LeaveBalanceObj
                            if (storedLeaveBalance.id == appliedLeaveType) {
                                // holder is the same list element as pagerItem, read again by
                                // index, so the edit lands in landingItems itself.
                                val holder = landingItems[i].data[j] as ViewPagerItem
                                val array = holder.data
                                val availableBalance: Double = storedLeaveBalance.balance
                                storedLeaveBalance.balance = availableBalance - leaveDurationTaken.toDouble()
                                array[k] = storedLeaveBalance
                                // The whole page list is serialised, so the saved balance array
                                // holds every entry of this page with the new value, not only the
                                // changed one.
                                val backResponse = Gson().toJsonTree(array, leaveBalanceType)
                                SaveLeaveBalanceTask(applicationContext).execute(JSONArray(backResponse.asJsonArray.toString()))
                                leaveLandingFragment?.adapter?.notifyItemChanged(i)
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    private fun refreshBalanceOnDisk() {
        val db = DbTools.getSingletonInstance(applicationContext)
        val balanceArray = db.getLeaveBalance()
        val onLeaveData = db.getUsersOnLeave(accountId)
        // The cached values are only read here; nothing else is done with them.
        if (balanceArray.length() > 0) {
        }
        if (onLeaveData.length() > 0) {
        }
    }

    /**
     * Used when no landing data has been loaded yet, so the deduction goes to the stored balance
     * list instead of landingItems. It reads the account's saved balances into LeaveBalanceObj
     * items, subtracts the leave's duration from the entry whose id equals type._id, and saves the
     * whole list back. For example a stored balance of 5.0 and a duration of 0.5 leave 4.5;
     * entries for other types are saved unchanged.
     */
    private fun updateBalanceCache(localLeave: JSONObject?) {
        val balanceList = DbTools.getSingletonInstance(applicationContext).getLeaveBalance(accountId)
        val type = object : TypeToken<ArrayList<LeaveBalanceObj>>() {}.type
        val list: ArrayList<LeaveBalanceObj> = Gson().fromJson(balanceList.toString(), type)

        for (i in list) {
            val typeId = localLeave?.optJSONObject("type")?.optString("_id")
            if (i.id == typeId) {
                i.balance = i.balance - localLeave!!.optDouble("duration")
            }
        }
        val updatedLeaveBalance = gson.toJson(list)
        SaveLeaveBalanceTask(applicationContext).execute(JSONArray(updatedLeaveBalance))
    }

    /**
     * Brings the on_leave_users section in line with a fresh list. An empty list removes the
     * section, but only when it sits at index 0, where populateHomeData places it. A non-empty
     * list replaces the data of every matching section or, when none exists, inserts a new one at
     * index 0. Each adapter notification is posted 100 ms later with the index captured at the
     * time of the edit.
     */
    private fun updateOnLeaveUsers(leaveCardDataList: ArrayList<LeaveCardData>) {
        var existsInLandingItem = false
        if (leaveCardDataList.size == 0) {
            if (landingItems.size > 0) {
                if (landingItems[0].type == "on_leave_users") {
                    landingItems.removeAt(0)
                }
            }
            // notifyDataSetChanged runs even when no section was removed, so the whole list is
            // redrawn either way.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    leaveLandingFragment?.adapter?.notifyDataSetChanged()
                }
            }, 100)
        } else {
            for (i in 0 until landingItems.size) {
                if (landingItems[i].type == "on_leave_users") {
                    @Suppress("UNCHECKED_CAST")
                    landingItems[i].data = leaveCardDataList as ArrayList<BaseData>
                    val finalI = i
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            leaveLandingFragment?.adapter?.notifyItemChanged(finalI)
                        }
                    }, 100)
                    existsInLandingItem = true
                }
            }
            if (!existsInLandingItem) {
                @Suppress("UNCHECKED_CAST")
                landingItems.add(
                    0,
                    LandingItemModel("on_leave_users", leaveCardDataList as ArrayList<BaseData>)
                )
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        leaveLandingFragment?.adapter?.notifyItemInserted(0)
                    }
                }, 100)
            }
        }
    }

    /**
     * Rebuilds the on-leave response under the given keys; callers pass on_leave_users,
     * on_leave_user_data and leave_by_date, which are the keys transformOnLeaveResponse reads
     * back.
     */
    private fun packLeavePayload(
        onLeave: JSONObject?,
        currentUser: JSONObject?,
        leaveByDates: JSONArray?,
        onLeaveUsersKey: String,
        currentUserKey: String,
        leaveByDateKey: String
    ): JSONObject {
        val response = JSONObject()
        putSafe(response, onLeaveUsersKey, onLeave)
        putSafe(response, currentUserKey, currentUser)
        putSafe(response, leaveByDateKey, leaveByDates)
        return response
    }

    // Flattens the per-date leave groups into one list; the first entry of each date carries that date.
    private fun flattenLeaveDays(
        leaveByDates: JSONArray
    ): JSONArray {
        // Groups are visited in array order, and within a group fullDay entries come first, then
        // firstHalf, then secondHalf. usedDate gives the date only to the first entry of the first
        // non-empty group. For example a date D with fullDay [a] and firstHalf [b, c] yields a
        // carrying D, then b and c; with fullDay empty, b carries D instead. putSafe is called on
        // the same entry object that is then put into the result.
        val onLeaveList = JSONArray()
        for (i in 0 until leaveByDates.length()) {
            // Every element must be a JSONObject or the cast throws ClassCastException;
            // buildLeaveDayObject produces exactly that shape.
            val leaveObj: JSONObject = leaveByDates[i] as JSONObject
            var fullDay: JSONArray? = JSONArray()
            if (leaveObj.has("fullDay")) fullDay = leaveObj.optJSONArray("fullDay")
            var firstHalf: JSONArray? = JSONArray()
            if (leaveObj.has("firstHalf")) firstHalf =
                leaveObj.optJSONArray("firstHalf")
            var secondHalf: JSONArray? = JSONArray()
            if (leaveObj.has("secondHalf")) secondHalf =
                leaveObj.optJSONArray("secondHalf")
            var usedDate = false

            for (j in 0 until fullDay!!.length()) {
                val leaveData: JSONObject = fullDay[j] as JSONObject
                if (j == 0 && !usedDate) {
                    putSafe(leaveData, "date", leaveObj.optString("date"))
                    onLeaveList.put(leaveData)
                    usedDate = true
                } else {
                    onLeaveList.put(leaveData)
                }
            }

            for (j in 0 until firstHalf!!.length()) {
                val leaveData: JSONObject = firstHalf[j] as JSONObject
                // j == 0 alone is not enough in the later groups, because usedDate is already true
                // when an earlier group of the same date had entries.
                if (j == 0 && !usedDate) {
                    putSafe(leaveData, "date", leaveObj.optString("date"))
                    onLeaveList.put(leaveData)
                    usedDate = true
                } else {
                    onLeaveList.put(leaveData)
                }
            }

            for (j in 0 until secondHalf!!.length()) {
                val leaveData: JSONObject = secondHalf[j] as JSONObject
                if (j == 0 && !usedDate) {
                    putSafe(leaveData, "date", leaveObj.optString("date"))
                    onLeaveList.put(leaveData)
                    usedDate = true
                } else {
                    onLeaveList.put(leaveData)
                }
            }
        }
        return onLeaveList
    }

    /**
     * Turns the packed on-leave response into the card list and its side data. The leave_by_date
     * value is re-parsed from its string form, and each element goes through parseLeaveDay into a
     * date object with firstHalf, secondHalf and fullDay arrays. flattenLeaveDays then makes one
     * list of them. The result carries type on_leave, that list as data, and the on_leave_users
     * and on_leave_user_data objects as given; without leave_by_date the data list is empty.
     */
    private fun transformOnLeaveResponse(response: JSONObject): JSONObject {
        val result = JSONObject()
        val onLeave = JSONArray()

        if (response.has("leave_by_date")) {
            val temp = LibHelper.parseJsonArray(response.optString("leave_by_date"))
            // temp is forced non-null, so a leave_by_date value for which parseJsonArray returns
            // null throws NullPointerException here.
            for (i in 0 until temp!!.length()) {
                val leaveDate: JSONObject = temp.optJSONObject(i)
                onLeave.put(parseLeaveDay(leaveDate))
            }
        }

        val flattenedOnLeaveData = flattenLeaveDays(
            onLeave
        )
        putSafe(result, "type", "on_leave")
        putSafe(result, "data", flattenedOnLeaveData)
        putSafe(
            result,
            "leaveData",
            response.optJSONObject("on_leave_users")
        )
        putSafe(
            result,
            "user_profile_data",
            response.optJSONObject("on_leave_user_data")
        )
        return result
    }

    /**
     * Empty groups are left out instead of stored as empty arrays, and flattenLeaveDays treats a
     * missing key as an empty group, so both forms give the same output.
     */
    private fun buildLeaveDayObject(
        leaveDate: LocalDate,
        firstHalfLeave: JSONArray,
        secondHalfLeave: JSONArray,
        fullDayLeave: JSONArray
    ): JSONObject {
        val dateObject = JSONObject()
        putSafe(dateObject, "date", leaveDate)
        if (firstHalfLeave.length() > 0) putSafe(
            dateObject,
            "firstHalf",
            firstHalfLeave
        )
        if (secondHalfLeave.length() > 0) putSafe(
            dateObject,
            "secondHalf",
            secondHalfLeave
        )
        if (fullDayLeave.length() > 0) putSafe(
            dateObject,
            "fullDay",
            fullDayLeave
        )
        return dateObject
    }

    /**
     * Expects one element of leave_by_date: an object with a single key, the date in a form
     * LocalDate.parse accepts, mapped to an object with optional first, second and full arrays.
     * Only the first key keys() returns is read, so further keys in the same object are ignored. A
     * date LocalDate.parse rejects throws IllegalArgumentException, and where parseJsonArray
     * returns null that group becomes empty.
     */
    private fun parseLeaveDay(
        leaveDayJson: JSONObject
    ): JSONObject {
        val dateStr: String = leaveDayJson.keys().next() as String
        val leaveDate = LocalDate.parse(dateStr)
        var fullDayLeave = JSONArray()
        var firstHalfLeave = JSONArray()
        var secondHalfLeave = JSONArray()
        val leaveData: JSONObject = leaveDayJson.optJSONObject(dateStr)
        if (leaveData.has("first")) {
            val temp = LibHelper.parseJsonArray(leaveData.optString("first"))
            firstHalfLeave = temp ?: JSONArray()
        }
        if (leaveData.has("second")) {
            val temp: JSONArray? = LibHelper.parseJsonArray(leaveData.optString("second"))
            secondHalfLeave = temp ?: JSONArray()
        }
        if (leaveData.has("full")) {
            val temp: JSONArray? = LibHelper.parseJsonArray(leaveData.optString("full"))
            fullDayLeave = temp ?: JSONArray()
        }
        return buildLeaveDayObject(
            leaveDate,
            firstHalfLeave,
            secondHalfLeave,
            fullDayLeave
        )
    }

    /**
     * Used on the notification start path to open the leave the notification points at. It posts
     * the leave id with the user and account ids to the get-leave endpoint. Only a 200 status with
     * success true opens CancelLeaveFragment, given the result object as a string under data and
     * the launching intent's notification flag as is_notification. Any other outcome leaves the
     * activity without a fragment, since this path never calls showLandingFragment.
     */
    private fun fetchLeaveDetail(leaveId: String) {
        val requestObj = JSONObject()
        val payload = JSONObject()
        payload.put("leave_id", leaveId)
        payload.put("user_id", accountDetails.optString("userId"))
        payload.put("accountId", accountDetails.optString("accountId"))
        requestObj.put("url", AppConstants.baseUrl + "leave/get-leave/")
        requestObj.put("data", payload)
        PostToServerTask(
            applicationContext,
            object : PostCallback {
                override fun onResult(
                    response: String,
                    statusCode: Int
                ) {
                    if (statusCode == 200) {
                        val responseObj = LibHelper.prepareJsonObject(response)
                        if (responseObj.optBoolean("success")) {
                            val bundle = Bundle()
                            bundle.putString("data", responseObj.optJSONObject("result").toString())
                            val intent: Intent =
                                this@LeaveLandingActivity.getIntent()
                            bundle.putBoolean(
                                "is_notification",
                                intent.getBooleanExtra("notification", false)
                            )
                            val cancelLeaveFragment =
                                CancelLeaveFragment()
                            cancelLeaveFragment.setArguments(bundle)
                            showFragment(cancelLeaveFragment)
                        }
                    }
                }
            }, 2, accountDetails.optString("accountId")
        ).execute(requestObj)
    }

    /**
     * Same user and account fields that refreshLeaveData sends, plus is_user_leave_approved set to
     * true; loadSecondaryLeaveData posts it to the same getLanding call.
     */
    private fun buildApprovedLeaveParams(): JSONObject {
        val payload = JSONObject()
        putSafe(payload, "user_id", userId)
        putSafe(payload, "accountId", accountId)
        putSafe(payload, "is_user_leave_approved", true)
        return payload
    }

    /**
     * Request code 1 ties the result to the apply-leave branch of onActivityResult, which reads
     * the applied leave from the returned data extra.
     */
    private fun openApplyLeave(shortcutTapped: Boolean = false) {
        val applyLeaveIntent1 =
            Intent(this@LeaveLandingActivity, ApplyLeaveActivity::class.java)
        applyLeaveIntent1.putExtra("accountDetailsDto", accountDetails.toString())
        applyLeaveIntent1.putExtra("mode", "apply")
        applyLeaveIntent1.putExtra("apply_leave_shortcut", shortcutTapped)
        startActivityForResult(applyLeaveIntent1, 1)
        overridePendingTransition(
            R.anim.apply_forward_up_animation_activity2,
            R.anim.apply_forward_down
        )
    }

    private var leaveLandingFragment: LeaveLandingFragment? = null

    /**
     * Creates a new fragment on every call and keeps it in leaveLandingFragment, which all adapter
     * notifications and swipe-refresh updates go through; on the shortcut and notification start
     * paths this never runs, so those updates do nothing.
     */
    private fun showLandingFragment() {
        leaveLandingFragment = LeaveLandingFragment()
        showFragment(leaveLandingFragment!!)
    }

    /**
     * Builds the full landing list from one landing response, then swaps it into landingItems in a
     * single assignment. Sections come in a fixed order: on_leave_users only when someone is on
     * leave, then one viewPager with the leave_balance page and, when the array is non-empty, a
     * top_leave_takers page, then upcomingHolidays and requestCards, which are always added. For
     * example with nobody on leave the viewPager lands at index 0, which is why updateOnLeaveUsers
     * inserts a new on-leave section at 0.
     */
    private fun populateHomeData(
        onLeave: JSONObject,
        leaveBalance: JSONArray,
        topLeaveTakers: JSONArray,
        leaveCountData: JSONArray,
        upcomingHolidays: JSONArray
    ) {
        val onLeaveValues = transformOnLeaveResponse(onLeave)
        val leaveBalanceDataList = ArrayList<BaseData>()

        val localLandingItems: MutableList<LandingItemModel> = ArrayList()

        addSectionItems(onLeaveValues.optJSONArray("data"), localLandingItems, "on_leave_users")
        val leaveBalanceList: List<BaseData> = gson.fromJson(leaveBalance.toString(), leaveBalanceType)
        leaveBalanceDataList.add(
            ViewPagerItem(
                "leave_balance",
                leaveBalanceList.toMutableList()
            )
        )
        if (topLeaveTakers.length() > 0) {
            val topLeaveTakerType: Type =
                object : TypeToken<ArrayList<TopLeaveTakerModel>>() {}.type
            val topLeaveTakerList: List<BaseData> = gson.fromJson(
                topLeaveTakers.toString(),
                topLeaveTakerType
            )
            leaveBalanceDataList.add(
                ViewPagerItem(
                    "top_leave_takers",
                    topLeaveTakerList.toMutableList()
                )
            )
        }
        localLandingItems.add(LandingItemModel("viewPager", leaveBalanceDataList))
        val holidaysObject = JSONObject()
        putSafe(holidaysObject, "type", "upcomingHolidays")
        putSafe(holidaysObject, "data", upcomingHolidays)
        addSectionItems(upcomingHolidays, localLandingItems, "upcomingHolidays")
        val requestCardsObject = JSONObject()
        putSafe(requestCardsObject, "type", "requestCards")
        putSafe(requestCardsObject, "data", leaveCountData)
        addSectionItems(leaveCountData, localLandingItems, "requestCards")
        // The fragment sees the new list only once it is passed to showItems, which
        // refreshLeaveData does right after this call.
        landingItems = localLandingItems
        Log.i("debug1", "coredata is set")
    }

    /**
     * Deserialises data with Gson into the model class that type selects and appends one section.
     * on_leave_users is skipped when the list is empty, while holiday and request-card sections
     * are added even when empty; any other type adds nothing.
     */
    private fun addSectionItems(data: JSONArray?, localLandingItems: MutableList<LandingItemModel>, type: String) {
        if (type == "on_leave_users") {
            val leaveCardTypeToken: Type =
                object : TypeToken<ArrayList<LeaveCardData>>() {}.type
            val leaveCardDataList: ArrayList<BaseData> =
                gson.fromJson(
                    data.toString(),
                    leaveCardTypeToken
                )
            if (leaveCardDataList.size != 0) {
                val leaveCardModel = LandingItemModel("on_leave_users", leaveCardDataList)
                localLandingItems.add(leaveCardModel)
            }
        }

        if (type == "upcomingHolidays") {
            val holidayType: Type =
                object : TypeToken<ArrayList<HolidayObj>>() {}.type
            val holidayDataList: ArrayList<BaseData> =
                gson.fromJson(
                    data.toString(),
                    holidayType
                )
            val leaveCardModelList =
                LandingItemModel("upcomingHolidays", holidayDataList)
            localLandingItems.add(leaveCardModelList)
        }

        if (type == "requestCards") {
            val requestCardType: Type =
                object : TypeToken<ArrayList<RequestCardModel>>() {}.type
            val list: ArrayList<BaseData> =
                gson.fromJson(data.toString(), requestCardType)
            localLandingItems.add(LandingItemModel("requestCards", list))
        }
    }

    /**
     * Runs only on the plain start path, which is why onDestroy unregisters only when receiver is
     * not null; the filter's action string is the one LeaveActionReceiver checks.
     */
    private fun registerLeaveReceiver() {
        receiver = LeaveActionReceiver()
        intentFilter = IntentFilter("com.leave.LEAVE_ACTION")
        registerReceiver(receiver, intentFilter)
    }

    /**
     * Sends a manager's decision built by buildLeaveUpdate. On a 200 status with success true it
     * reloads the on-leave and top-leave-takers sections and syncs the applied leaves. It then
     * lowers the Team's Request count by one for each returned leave whose status is canceled or
     * approved. For example two approved leaves in result lower a count of 5 to 3; other statuses
     * change no count.
     */
    private fun updateLeaveStatus(payload: JSONObject) {
        PostToServerTask(
            applicationContext,
            object : ResultListener {
                override fun onResult(
                    result: String,
                    statusCode: Int,
                    id: String
                ) {
                    val updatedLeaveVersion = JSONArray()
                    val leaveId = JSONObject()
                    putSafe(leaveId, "leave_id", id)
                    updatedLeaveVersion.put(leaveId)
                    if (statusCode == 200) {
                        val response = LibHelper.prepareJsonObject(result)
                        if (response.optBoolean("success")) {
                            loadSecondaryLeaveData()
                            syncAppliedLeaves()
                            // result must be an array and each element an object, or the loop
                            // throws.
                            val responseArray: JSONArray = response.optJSONArray("result")
                            for (i in 0 until responseArray.length()) {
                                val leave: JSONObject = responseArray.optJSONObject(i)
                                if (leave.optString("status") == "canceled" ||
                                    leave.optString("status") == "approved"
                                )
                                    applyLeaveChange(
                                        null,
                                        "Team's Request",
                                        -1
                                    )
                            }
                        }
                    }
                }
            }, 2, payload.optJSONObject("data").optString("_id"),
            accountDetails.optString("accountId")
        ).execute(payload)
    }

    /**
     * Sends a comp-off application or a manager's comp-off action. After a 200 status with success
     * true, compoff_user raises My Request by one and compoff_managerAction lowers Team's Request
     * by one, while any other code changes no count. The result array then goes to
     * ManagerInboxFragment.StatusUpdateTask. This happens only if a fragment is registered under
     * the ManagerInboxFragment tag, which switchScreen gives it as its class simple name.
     */
    private fun submitCompOffRequest(newPayload: JSONObject, actionCode: String) {
        PostToServerTask(
            applicationContext,
            object : ResultListener {
                override fun onResult(
                    result: String,
                    statusCode: Int,
                    id: String
                ) {
                    val response = LibHelper.prepareJsonObject(result)
                    if (statusCode == 200 && response.optBoolean("success")) {
                        if (actionCode == "compoff_user") {
                            applyLeaveChange(null, "My Request", 1)
                        } else if (actionCode == "compoff_managerAction") {
                            applyLeaveChange(
                                null,
                                "Team's Request",
                                -1
                            )
                        }
                        val jArray = response.optJSONArray("result")
                        val fragment =
                            supportFragmentManager.findFragmentByTag("ManagerInboxFragment") as ManagerInboxFragment?
                        if (fragment != null) {
                            ManagerInboxFragment.StatusUpdateTask(fragment).execute(jArray)
                        }
                    }
                }
            }, 2, newPayload.optJSONObject("data").optString("temp_id"),
            accountDetails.optString("accountId")
        ).execute(newPayload)
    }

    /**
     * Reads the first entry of the cached leaveProfiles_<accountId> array: its version string
     * becomes a Float for viewModel.ratio and its _id becomes viewModel.type. The two fields below
     * are written only after both reads succeed. Any exception, such as no cached array or a
     * version toFloat cannot parse, is logged and returns false. leaveProfileId is copied from the
     * view model, so it is null whenever viewModel is null, even if the version was read.
     */
    fun updateLeaveProfileVersion(): Boolean {
        try {
            val version = CacheStore.getJsonArray(
                applicationContext,
                "leaveProfiles_" + accountId
            ).optJSONObject(0).optString("version").toFloat()
            viewModel?.ratio = version
            viewModel?.type =
                CacheStore.getJsonArray(
                    applicationContext,
                    "leaveProfiles_" + accountId
                ).optJSONObject(0).optString("_id")
            leaveProfileVersion = version
            leaveProfileId = viewModel?.type
        } catch (exception: Exception) {
            exception.printStackTrace()
            return false
        }
        return true
    }

    /*
   Applies a changed leave balance or request count to the data held in the landing items
   and refreshes the list.
    */
    fun applyLeaveChange(leaveBalanceObject: LeaveBalanceObj?, dataChangeType: String, value: Int) {
        // One pass makes two separate edits. When leaveBalanceObject is given, the leave_balance
        // entry with the same id is replaced by it as given, with no subtraction here, and the
        // page list is saved. The first request card whose type equals dataChangeType, which must
        // be exactly My Request or Team's Request, gets value added. For example a My Request
        // count of 3 with value 1 becomes 4, and value -1 on Team's Request lowers that count by
        // one.
        for (i in 0 until landingItems.size) {
            if (landingItems[i].type == "viewPager" && leaveBalanceObject != null) {
                val bundleLeaveBalance = landingItems[i].data
                for (j in 0 until bundleLeaveBalance.size) {
                    val vDataBundle = bundleLeaveBalance.get(j) as ViewPagerItem
                    if (vDataBundle.type == "leave_balance") {
                        for (k in 0 until vDataBundle.data.size) {
                            val leaveBalanceObj = vDataBundle.data.get(k) as LeaveBalanceObj
                            if (leaveBalanceObj.id == leaveBalanceObject.id) {
                                val itemHolder = landingItems[i].data[j] as ViewPagerItem
                                val bundleLeaveArray = itemHolder.data
                                bundleLeaveArray[k] = leaveBalanceObject
                                val jsonArray = Gson().toJsonTree(bundleLeaveArray, leaveBalanceType)
                                SaveLeaveBalanceTask(applicationContext)
                                    .execute(JSONArray(jsonArray.asJsonArray.toString()))
                                break
                            }
                        }
                    }
                }
            } else if (landingItems[i].type == "requestCards") {
                val bundleRequestCardData = landingItems.get(i).data
                for (j in 0 until bundleRequestCardData.size) {
                    val requestCardObj = bundleRequestCardData.get(j) as RequestCardModel
                    if (requestCardObj.type.equals("My Request") && dataChangeType.equals("My Request")) {
                        val updatedNumber = (landingItems[i].data[j] as RequestCardModel).value + value
                        (landingItems[i].data[j] as RequestCardModel).value = updatedNumber
                        break
                    }
                    if (requestCardObj.type.equals("Team's Request") && dataChangeType.equals("Team's Request")) {
                        val updatedNumber = (landingItems[i].data[j] as RequestCardModel).value + value
                        (landingItems[i].data[j] as RequestCardModel).value = updatedNumber
                        break
                    }
                }
            }
        }

        // One full redraw covers both edits, whether or not anything matched.
        leaveLandingFragment?.adapter?.notifyDataSetChanged()
    }

    /**
     * Saved under the account id that CacheStore.getCurrentAccountId returns when the task runs.
     */
    fun saveLeaveBalance(leaveBalance: JSONArray) {
        SaveLeaveBalanceTask(applicationContext).execute(leaveBalance)
    }

    /**
     * Called directly on the calling thread, unlike the balance and top-leave-takers saves, which
     * go through AsyncTask.
     */
    fun saveLeaveCountData(leave_count_data: JSONArray) {
        dbtoolInstance.saveLeaveCards(
            CacheStore.getCurrentAccountId(
                application
            ),
            leave_count_data.toString()
        )
    }

    /**
     * The array is kept in memory for refreshTopLeaveTakers before it is queued for saving; the
     * local accountId captures the value handed to the task.
     */
    fun saveTopLeaveTakers(topLeaveTakers: JSONArray) {
        this.topLeaveTakers = topLeaveTakers
        val accountId = accountId
        TopLeaveTakersSaveTask(applicationContext, accountId).execute(topLeaveTakers)
    }

    /**
     * Replaces the first top_leave_takers page it finds with one built from the stored array, then
     * returns. When the current list has no such page, which populateHomeData omits when the array
     * was empty, nothing changes, and the new takers appear only after the next full rebuild. The
     * row notification is posted 1500 ms later.
     */
    fun refreshTopLeaveTakers() {
        val topLeaveTakerType = object : TypeToken<ArrayList<TopLeaveTakerModel>>() {}.type
        val cachedTopTakers: List<BaseData> =
            gson.fromJson(topLeaveTakers.toString(), topLeaveTakerType)
        for (itemIndex in 0 until landingItems.size) {
            if (landingItems[itemIndex].type == "viewPager") {
                val pagerItems = landingItems[itemIndex].data
                for (pagerIndex in 0 until pagerItems.size) {
                    val pagerItem = pagerItems[pagerIndex] as ViewPagerItem
                    if (pagerItem.type == "top_leave_takers") {
                        val updatedPagerItem =
                            ViewPagerItem("top_leave_takers", cachedTopTakers.toMutableList())
                        landingItems[itemIndex].data[pagerIndex] = updatedPagerItem
                        val indexHolder = itemIndex
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                leaveLandingFragment?.adapter?.notifyItemChanged(indexHolder)
                            }
                        }, 1500)
                        return
                    }
                }
            }
        }
    }

    /**
     * Persists the packed on-leave response under the current account id.
     */
    fun saveOnLeaveUsers(usersOnLeave: JSONObject) {
        dbtoolInstance.saveUsersOnLeave(
            CacheStore.getCurrentAccountId(
                application
            ), usersOnLeave.toString()
        )
        transformOnLeaveResponse(usersOnLeave)
    }

    /**
     * Sends an applied leave built by readActivityIntent, whose data holds temp_id and type. On a
     * 200 status with success true it stores the server id against temp_id with the response
     * version plus one, so a version of 1 is stored as 2 and a missing version as 1. It shows a
     * toast and, unless in shortcut mode, applies the returned leave_type balance and raises My
     * Request by one. A 200 with success false shows the server's error text, and other statuses
     * show nothing.
     */
    fun submitLeaveRequest(postdata: JSONObject, backGroundTask: Boolean) {
        val postCopy = LibHelper.prepareJsonObject(postdata.optJSONObject("data").optString("type"))
        if (!backGroundTask) {
            putSafe(
                postCopy,
                "duration",
                postdata.optJSONObject("data").optDouble("duration")
            )
        }
        PostToServerTask(
            applicationContext,
            object : ResultListener {
                override fun onResult(
                    result: String, statusCode: Int,
                    id: String
                ) {
                    val flat = LibHelper.prepareJsonObject(result)
                    if (statusCode == 200) {
                        if (flat.optBoolean("success")) {
                            val leaveDB = DbTools.getSingletonInstance(applicationContext)
                            val responseResult = LibHelper.prepareJsonObject(flat.optString("result"))
                            val updatedLeaveVersion: Int = flat.optInt("version") + 1

                            leaveDB.saveLeaveVersion(
                                flat.optString("temp_id"),
                                flat.optString(AppConstants.ID_KEY),
                                updatedLeaveVersion
                            )
                            Toast.makeText(
                                applicationContext,
                                this@LeaveLandingActivity.getString(R.string.leave_successfully_applied),
                                Toast.LENGTH_SHORT
                            ).show()
                            if (!isShortcutMode()) {
                                // The request count is only updated when not opened through the apply-leave shortcut.
                                val obj: LeaveBalanceObj = gson.fromJson(
                                    responseResult.optString
                                        ("leave_type"), LeaveBalanceObj::class.java
                                )
                                applyLeaveChange(obj, "My Request", 1)
                            }
                        } else {
                            Toast.makeText(
                                applicationContext,
                                flat.optString("error"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }, 2, postdata.optJSONObject("data").optString("temp_id"),
            accountDetails.optString("accountId")
        ).execute(postdata)
    }

    /**
     * Closes the floating menu with animation first and opens the apply screen 50 ms later, posted
     * on the same menu view.
     */
    fun openApplyLeaveMenu() {
        val fBtnApplyLeave: FloatingActionMenu =
            findViewById(R.id.fBtnApplyLeave)!!
        fBtnApplyLeave.close(true)
        findViewById<View>(R.id.fBtnApplyLeave)!!.postDelayed(
            Runnable {
                openApplyLeave()
            }, 50L
        )
    }

    /**
     * Must run before onCreateOptionsMenu, which sets the title through contentHelper. The back
     * icon waits 50 ms, hides the keyboard and then goes back.
     */
    fun setupToolbar() {
        actionBarHelper = GreenTheme(applicationContext)
        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        contentHelper = ToolbarController(toolbar, actionBarHelper!!)
        setSupportActionBar(findViewById(R.id.main_toolbar))
        applyStatusBarStyle(
            actionBarHelper!!.surfaceColor
        )
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_back_new))
        contentHelper.setNavigationClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                v.postDelayed(Runnable {
                    hideKeyboard()
                    this@LeaveLandingActivity.onBackPressed()
                }, 50)
            }
        })
    }

    /**
     * Copies the leave, status and query string extras into one object.
     */
    fun readIntentExtras(data: Intent): JSONObject {
        val response = JSONObject()
        putSafe(response, "leave", data.getStringExtra("leave"))
        putSafe(response, "status", data.getStringExtra("status"))
        putSafe(response, "query", data.getStringExtra("query"))
        return response
    }

    override fun getScreenName(): String? {
        return null
    }

    /**
     * Reloads the whole landing screen. It shows the spinner, cancels the previous request, and
     * posts the user and account ids as a bulkData form field. On success it saves each part of
     * the response, records the comp-off type, rebuilds landingItems and hands them to the
     * fragment. Every failure path turns the spinner off and shows a toast.
     */
    fun refreshLeaveData() {
        if (leaveLandingFragment != null) {
            val swipeRefreshLayout = leaveLandingFragment!!.swipeRefreshLayout
            swipeRefreshLayout?.isRefreshing = true
        }
        dataCall?.cancel()
        val payload = JSONObject()
        putSafe(payload, "user_id", userId)
        putSafe(payload, "accountId", accountId)
        val bodyBuilder = MultipartBody.Builder()
        bodyBuilder.setType(MultipartBody.FORM)
        bodyBuilder.addFormDataPart("bulkData", payload.toString())
        val body = bodyBuilder.build()
        dataCall = RetrofitFactory.createRetrofit(this).create(LeaveApi::class.java).getLanding(body)
        dataCall?.enqueue(object : Callback<ResponseBody> {
            override fun onSuccess(response: ResponseBody) {
                if (leaveLandingFragment != null) {
                    val swipeRefreshLayout = leaveLandingFragment!!.swipeRefreshLayout
                    swipeRefreshLayout?.isRefreshing = false
                }
                val t = Thread.currentThread()
                Log.d("CHECK99", t.name)
                // A body that cannot be read or parsed becomes an empty object, which lacks
                // success and so takes the error-toast branch.
                val responseObject: JSONObject = try {
                    LibHelper.prepareJsonObject(response.string())
                } catch (e: Exception) {
                    JSONObject()
                }
                if (responseObject.optBoolean("success")) {
                    val leaveData = responseObject.optJSONObject("result")
                    // result must be present whenever success is true; a missing one throws here.
                    val userProfileData = leaveData!!.optJSONObject("on_leave_user_data")
                    viewModel?.let { it.payload = userProfileData }
                    val onLeaveUsers = leaveData.optJSONObject("on_leave_users")
                    viewModel?.result?.postValue(onLeaveUsers)
                    val leaveByDates = leaveData.optJSONArray("leave_by_date")
                    val onLeave = packLeavePayload(
                        onLeaveUsers,
                        userProfileData,
                        leaveByDates,
                        "on_leave_users",
                        "on_leave_user_data",
                        "leave_by_date"
                    )
                    val leaveBalance = leaveData.optJSONArray("leaves")
                    var topLeaveTakers = leaveData.optJSONArray("top_leave_takers")
                    // A missing top_leave_takers becomes an empty array, so populateHomeData
                    // leaves out that pager page, while the stored copy is replaced only when the
                    // key exists.
                    if (topLeaveTakers == null) topLeaveTakers = JSONArray()
                    val leaveCountData = leaveData.optJSONArray("leave_count_data")
                    val upcomingHolidays = leaveData.optJSONArray("holidays")
                    // The business year that the apply form checks the dates against.
                    leaveData.optJSONObject("leaves_date_range")?.let { CacheStore.put(applicationContext, "leaves_date_range_$accountId", it) }

                    // Each part is saved before the list is rebuilt; the balance save is queued on
                    // a background task while the list is built from the same array right away.
                    saveLeaveCountData(leaveCountData)
                    saveOnLeaveUsers(onLeave)
                    saveLeaveBalance(leaveBalance)
                    //Find Comp off from leave data
                    findCompOffLeave(leaveBalance)
                    if (leaveData.has("top_leave_takers")) {
                        saveTopLeaveTakers(topLeaveTakers)
                    }
                    // populateHomeData replaces landingItems, so it must come before showItems.
                    populateHomeData(
                        onLeave,
                        leaveBalance,
                        topLeaveTakers,
                        leaveCountData,
                        upcomingHolidays
                    )
                    leaveLandingFragment?.showItems(landingItems)
                } else {
                    Toast.makeText(
                        applicationContext, R.string
                            .err_fetching_data, Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onFailure(t: Throwable) {
                if (leaveLandingFragment != null) {
                    val swipeRefreshLayout = leaveLandingFragment!!.swipeRefreshLayout
                    swipeRefreshLayout?.isRefreshing = false
                }
                Toast.makeText(applicationContext, R.string.err_fetching_data, Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onError(errorMessage: String) {
                if (leaveLandingFragment != null) {
                    val swipeRefreshLayout = leaveLandingFragment!!.swipeRefreshLayout
                    swipeRefreshLayout?.isRefreshing = false
                }
                Toast.makeText(this@LeaveLandingActivity, errorMessage, Toast.LENGTH_SHORT).show()
            }

            override fun onNetworkError(e: IOException) {
                if (leaveLandingFragment != null) {
                    val swipeRefreshLayout = leaveLandingFragment!!.swipeRefreshLayout
                    swipeRefreshLayout?.isRefreshing = false
                }
                Toast.makeText(this@LeaveLandingActivity, R.string.network_not_available,
                    Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Same cancel pattern as dataCall, kept separate so a full refresh and a partial one do not
     * cancel each other.
     */
    private var secondaryCall: MyCall<ResponseBody>? = null

    /**
     * Partial refresh that touches only the on-leave section and the top-leave-takers page,
     * leaving balances and request cards as they are. It does nothing without a view model, so a
     * status update on the shortcut or notification path skips it. Network errors pass silently
     * here, unlike in refreshLeaveData.
     */
    fun loadSecondaryLeaveData() {
        if (viewModel == null) return
        val payload = buildApprovedLeaveParams()
        secondaryCall?.cancel()

        val bodyBuilder = MultipartBody.Builder()
        bodyBuilder.setType(MultipartBody.FORM)
        bodyBuilder.addFormDataPart("bulkData", payload.toString())
        val body = bodyBuilder.build()
        secondaryCall = RetrofitFactory.createRetrofit(this).create(LeaveApi::class.java).getLanding(body)
        secondaryCall?.enqueue(object : Callback<ResponseBody> {

            override fun onSuccess(response: ResponseBody) {
                val responseObject: JSONObject = try {
                    LibHelper.prepareJsonObject(response.string())
                } catch (e: Exception) {
                    e.printStackTrace()
                    JSONObject()
                }
                if (responseObject.optBoolean("success")) {
                    val resultObj = responseObject.optJSONObject("result")
                    val userProfileData = resultObj!!.optJSONObject("on_leave_user_data")
                    viewModel?.let { it.payload = userProfileData }
                    val onLeaveUsers = resultObj.optJSONObject("on_leave_users")
                    viewModel?.result?.postValue(onLeaveUsers)
                    val leaveByDates = resultObj.optJSONArray("leave_by_date")
                    val onLeave = packLeavePayload(
                        onLeaveUsers,
                        userProfileData,
                        leaveByDates,
                        "on_leave_users",
                        "on_leave_user_data",
                        "leave_by_date"
                    )
                    // The same transform populateHomeData uses, so the cards have the shape
                    // addSectionItems gives them.
                    val extractedData = transformOnLeaveResponse(onLeave)
                    val type: Type =
                        object : TypeToken<ArrayList<LeaveCardData>>() {}.type
                    val onLeaveCardDataList: ArrayList<LeaveCardData> = gson.fromJson(
                        extractedData.optJSONArray("data").toString(),
                        type
                    )
                    // Applied in place with delayed notifications instead of rebuilding
                    // landingItems.
                    updateOnLeaveUsers(onLeaveCardDataList)
                    if (resultObj.optJSONArray("top_leave_takers") != null) {
                        // Saving first matters: refreshTopLeaveTakers reads the array that
                        // saveTopLeaveTakers has just stored.
                        saveTopLeaveTakers(resultObj.optJSONArray("top_leave_takers"))
                        refreshTopLeaveTakers()
                    }
                }
            }

            override fun onFailure(t: Throwable) {
                Toast.makeText(
                    applicationContext,
                    R.string.err_fetching_data,
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onError(errorMessage: String) {
                Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onNetworkError(e: IOException) {
            }
        })
    }

    /**
     * Runs only when NetworkUtils reports a connection. On a 200 status with success true, result
     * is saved as the user's leave inbox and leaves as the balance list. A JSONException while
     * building the request is logged, and nothing is sent.
     */
    fun syncAppliedLeaves() {
        if (NetworkUtils.isNetworkAvailable(applicationContext)) {
            try {
                val newPayload = buildAppliedLeavesRequest()
                PostToServerTask(
                    applicationContext,
                    object : PostCallback {
                        override fun onResult(
                            response: String, statusCode: Int
                        ) {
                            if (statusCode == 200) {
                                val success = LibHelper.prepareJsonObject(response)
                                if (success.optBoolean("success")) {
                                    val finalResult = success.optJSONArray("result")
                                    val leaveData = success.optJSONArray("leaves")
                                    UserLeaveInboxSaveTask(
                                        applicationContext, accountId
                                    ).execute(finalResult)
                                    SaveLeaveBalanceTask(applicationContext).execute(leaveData)
                                }
                            }
                        }
                    }, 2
                ).execute(newPayload)
            } catch (es: JSONException) {
                es.printStackTrace()
            }
        }
    }

    /**
     * Returns the live list, so callers see later in-place edits but keep the old list after
     * populateHomeData assigns a new one.
     */
    fun getLandingItems(): List<LandingItemModel> {
        return landingItems
    }

    fun getGson(): Gson {
        return gson
    }

    fun getLeaveFragment(): LeaveLandingFragment? {
        return leaveLandingFragment
    }

    /**
     * Read from the database on each call, not from landingItems.
     */
    fun getManagerInboxData(): JSONArray {
        return DbTools.getSingletonInstance(applicationContext).getLeaveInbox("ManagerLeaveInbox")
    }

    /**
     * Builds the get-applied-leaves request. Each cached profile array for this account goes
     * through LibHelper.buildAppVersionList, and the leave profile id and view-model ratio are
     * added as profile_id and version next to the user and account ids. The result has the
     * url-and-data shape that the other PostToServerTask calls in this class are given.
     */
    @Throws(JSONException::class)
    fun buildAppliedLeavesRequest(): JSONObject {
        val finalPayload = JSONObject()
        val newPayload = JSONObject()
        newPayload.put(
            "leaveProfiles",
            LibHelper.buildAppVersionList(
                CacheStore.getJsonArray(
                    applicationContext,
                    "leaveProfiles_$accountId"
                )
            )
        )
        newPayload.put(
            "holidayProfiles",
            LibHelper.buildAppVersionList(
                CacheStore.getJsonArray(
                    applicationContext,
                    "holidayProfiles_$accountId"
                )
            )
        )
        newPayload.put(
            "workdayProfiles",
            LibHelper.buildAppVersionList(
                CacheStore.getJsonArray(
                    applicationContext,
                    "workdayProfiles_$accountId"
                )
            )
        )
        newPayload.put("profile_id", leaveProfileId)
        newPayload.put("version", viewModel?.ratio?.toDouble())
        newPayload.put("user_id", userId)
        newPayload.put("accountId", accountId)
        finalPayload.put("url", AppConstants.baseUrl + "leave/get-applied-leaves/")
        finalPayload.put("data", newPayload)
        return finalPayload
    }

    fun isShortcutMode(): Boolean {
        return applyLeaveShortcut
    }

    fun getViewModel(): LeaveViewModel? {
        return viewModel
    }

    fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            currentFocus?.windowToken,
            0
        )
    }

    /**
     * Replaces the content of fragment_preview; when backStackName is given it is also the
     * fragment tag and the back-stack entry, so back returns to the previous screen and
     * findFragmentByTag can find it. Once the fragment manager has saved its state nothing is
     * added or committed, since commit at that point throws IllegalStateException, so the fragment
     * is not shown.
     */
    fun showFragment(fragment: Fragment, backStackName: String? = null) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        lifecycle.let {
            if (!it.currentState.isAtLeast(Lifecycle.State.RESUMED)
                && !lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
                return
            }
            if (!supportFragmentManager.isStateSaved) {
                if (backStackName == null) {
                    fragmentTransaction.replace(R.id.fragment_preview, fragment)
                } else {
                    fragmentTransaction.replace(R.id.fragment_preview, fragment, backStackName)
                    fragmentTransaction.addToBackStack(backStackName)
                }
            }
        }

        lifecycle.let {
            if (!it.currentState.isAtLeast(Lifecycle.State.RESUMED)
                && !lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
                return
            }
            if (!supportFragmentManager.isStateSaved) {
                fragmentTransaction.commit()
            }
        }
    }

    /**
     * Handles the apply-leave result, a return from the holidays screen, a manager's decision and
     * a comp-off request. Each branch sends its change to the server and patches landingItems or
     * reloads, instead of waiting for a full refresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                val db = DbTools.getSingletonInstance(applicationContext)
                // The leave gets a locally generated id up front; the same id goes into the saved
                // inbox entry as _id and into the request as temp_id, which submitLeaveRequest
                // later maps to the server id.
                val leaveApplyData = readActivityIntent(data)
                val newLeaveId = db.generateUuid()
                val appliedLeave = leaveApplyData?.optJSONObject("data")
                putSafe(appliedLeave, "_id", newLeaveId)
                // An empty landingItems means the landing list was never built, as on the shortcut
                // start path, so the deduction goes to the stored balances; otherwise it is
                // applied to the list and saved from there. Both happen before the server answers.
                if (landingItems.size == 0) updateBalanceCache(appliedLeave) else updateLeaveBalance(appliedLeave!!)

                val appliedLeaves = LibHelper.addObjectToArray(db.getLeaveInbox("UserLeaveInbox"), appliedLeave)
                UserLeaveInboxSaveTask(applicationContext, accountId).execute(appliedLeaves)
                putSafe(leaveApplyData?.optJSONObject("data"), "temp_id", newLeaveId)
                // Offline, the leave stays in the local inbox and balance with no request sent.
                if (NetworkHelper.isConnected(applicationContext)) {
                    submitLeaveRequest(leaveApplyData!!, false)
                } else {
                    Toast.makeText(
                        applicationContext,
                        "Sorry ! No Network Connectivity currently",
                        Toast.LENGTH_LONG
                    ).show()
                }

                // In shortcut mode the activity closes right after the request is started; the
                // callback still runs, and isShortcutMode makes it skip applyLeaveChange.
                if (applyLeaveShortcut) {
                    finish()
                }
            }
            // A cancelled apply screen in shortcut mode closes this activity too, since nothing
            // else was loaded on that path.
            if (resultCode == RESULT_CANCELED) {
                if (applyLeaveShortcut) finish()
            }
        }
        // Returning from the holidays screen reloads the full landing data whatever the result
        // code.
        if (requestCode == REQUEST_CODE_HOLIDAYS_REFRESH) {
            refreshLeaveData()
        }

        // A manager's approve or reject comes back with the leave, status and reason, and is sent
        // only when online; offline the decision is dropped without a message. Result code 1 asks
        // for a full reload instead.
        if (requestCode == LeaveConstants.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (NetworkHelper.isConnected(this)) {
                    val selectedItem =
                        LibHelper.prepareJsonObject(data?.getStringExtra("data"))
                    val status = data?.getStringExtra("status")
                    val rejectReason = data?.getStringExtra("reject_reason")
                    val newPayload: JSONObject = buildLeaveUpdate(selectedItem, status, rejectReason)
                    updateLeaveStatus(newPayload)
                }
            }
            if (resultCode == 1) {
                refreshLeaveData()
            }
        }
        // action picks the endpoint, compoff_managerAction going to update-leave and anything else
        // to apply-leaves; submitCompOffRequest then uses the same action to pick which count
        // changes.
        if (requestCode == REQUEST_CODE_COMP_OFF_APPLY) {
            if (resultCode == RESULT_OK) {
                val response = LibHelper.prepareJsonObject(data?.getStringExtra("data"))
                // When data is present it must carry an action extra, or the !! throws.
                val action = if (data != null) data.getStringExtra("action")!! else ""
                putSafe(response, "user_id", accountDetails.optString("userId"))
                putSafe(response, "accountId", accountDetails.optString("accountId"))
                val newPayload = JSONObject()
                if (action == "compoff_managerAction") {
                    putSafe(
                        newPayload, "url", AppConstants.baseUrl + "leave/update-leave/"
                    )
                } else {
                    putSafe(
                        newPayload, "url", AppConstants.baseUrl +
                                "leave/apply-leaves/"
                    )
                }
                putSafe(newPayload, "data", response)
                if (NetworkHelper.isConnected(this)) {
                    submitCompOffRequest(newPayload, action)
                } else {
                    Toast.makeText(
                        applicationContext,
                        "Sorry ! No Network Connectivity currently",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Takes one of three paths: the apply-leave shortcut opens the apply screen straight away, a
     * notification opens that leave's detail, and only a plain launch creates the view model,
     * registers the receiver and loads the landing screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leave_landing)
        setupToolbar()
        applyLeaveShortcut =
            intent.getBooleanExtra("apply_leave_shortcut", false)

        if (applyLeaveShortcut) {
            openApplyLeave(true)
        } else if (intent.getBooleanExtra("notification", false)) {
            val notificationObj: JSONObject =
                LibHelper.prepareJsonObject(intent.getStringExtra("notification_data"))
            val leaveId: String = notificationObj.optString("_id")
            fetchLeaveDetail(leaveId)
        } else {
            // The view model must exist before updateLeaveProfileVersion writes the profile into
            // it and before the requests that read it are sent.
            viewModel = ViewModelProviders.of(this)
                .get(LeaveViewModel::class.java)
            registerLeaveReceiver()
            updateLeaveProfileVersion()
            refreshBalanceOnDisk()
            refreshLeaveData()
            syncAppliedLeaves()
            showLandingFragment()
        }
    }

    /**
     * contentHelper was set in setupToolbar during onCreate, which runs before the options menu is
     * created.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val title = getString(R.string.leave)
        contentHelper.setStyledTitle(title)
        super.onCreateOptionsMenu(menu)
        return true
    }

    /**
     * receiver is set only on the plain start path, so the other paths skip unregistering;
     * unregistering a receiver that was never registered would throw IllegalArgumentException.
     */
    override fun onDestroy() {
        super.onDestroy()
        receiver?.let { unregisterReceiver(it) }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Maps a screen key to a new fragment and shows it with its class simple name as tag and
     * back-stack name, the tag submitCompOffRequest looks up for the manager inbox. Organization
     * and my_team both open TeamMembersFragment and differ only in the bundle passed.
     */
    fun switchScreen(
        screenType: String,
        data: Bundle?
    ) {
        when (screenType) {
            "leave_balance" -> {
                currentFragment = UserLeaveBalanceFragment()
                // leave_balance keeps the fragment without arguments when data is null, while the
                // other keys set arguments to data even when it is null.
                if (data != null) {
                    (currentFragment as UserLeaveBalanceFragment).setArguments(data)
                }
            }
            "ManagerLeaveInbox" -> {
                currentFragment = ManagerInboxFragment()
            }
            "top_leave_takers" -> currentFragment = TopLeaveTakersFragment()
            "holidays" -> currentFragment = HolidaysPreviewFragment()
            "on_leave_users_preview" -> currentFragment = UserOnLeaveFragment()
            "UserLeaveInbox" -> {
                currentFragment = AppliedLeavesFragment()
                (currentFragment as AppliedLeavesFragment).arguments = data
            }
            "cancel_leave_fragment" -> {
                currentFragment = CancelLeaveFragment()
                (currentFragment as CancelLeaveFragment).arguments = data
            }
            "Organization" -> {
                currentFragment = TeamMembersFragment()
                (currentFragment as TeamMembersFragment).arguments = data
            }
            "my_team" -> {
                currentFragment = TeamMembersFragment()
                (currentFragment as TeamMembersFragment).arguments = data
            }
        }
        if (::currentFragment.isInitialized) {
            val backStackName = currentFragment.javaClass.simpleName
            showFragment(currentFragment, backStackName)
        } else {
            Toast.makeText(applicationContext, getString(R.string.incorrect_option_selected), Toast
                .LENGTH_SHORT).show()
        }
    }

    /**
     * The literal 5 equals REQUEST_CODE_COMP_OFF_APPLY, which onActivityResult checks; while
     * compOffLeave is null the menu just closes.
     */
    fun openCompOffApply() {
        val fBtnApplyLeave: FloatingActionMenu =
            findViewById(R.id.fBtnApplyLeave)!!
        fBtnApplyLeave.close(true)
        if (compOffLeave != null) {
            val applyCompOff = Intent(this, ApplyCompOffActivity::class.java)
            applyCompOff.putExtra("leave_type", compOffLeave.toString())
            startActivityForResult(applyCompOff, 5)
        }
    }

    /**
     * Turns the apply screen's data extra into an apply-leaves request of url plus data. It adds
     * the leave, holiday and workday profile ids and versions, the user and account ids, reason,
     * dates, duration, status pending, version 1 and applied_on in dd-MM-yyyy HH:mm:ss form. A
     * missing extra, a missing leave_reason or duration, or a duration toFloat cannot parse makes
     * it return null. The leave profile comes from updateLeaveProfileVersion, which runs only on
     * the plain start path, so on the shortcut path leaveProfileId stays null and its version 0.
     */
    fun readActivityIntent(data: Intent?): JSONObject? {
        val calendar = Calendar.getInstance()
        val currentDate = calendar.time
        val applied_on =
            LibHelper.formatDate(
                currentDate,
                "dd-MM-yyyy HH:mm:ss"
            )
        return try {
            // response and leaveData are two parses of the same extra: fields are read from
            // response and everything is added to leaveData, which becomes the request body.
            val response = JSONObject(data!!.getStringExtra("data"))
            val version = JSONObject()
            val id = JSONObject()
            val request = JSONObject()

            val leaveData: JSONObject = LibHelper.prepareJsonObject(data.getStringExtra("data"))

            CacheStore.getJsonArray(applicationContext, "holidayProfiles_$accountId")?.optJSONObject(0)?.let {
                holidayProfileId = it.optString("_id")
                holidayProfileVersion = it.optString("version").toFloatOrNull() ?: 0f
            }
            CacheStore.getJsonArray(applicationContext, "workdayProfiles_$accountId")?.optJSONObject(0)?.let {
                workdayProfileId = it.optString("_id")
                workdayProfileVersion = it.optString("version").toFloatOrNull() ?: 0f
            }
            version.put("_id", leaveProfileId)
            version.put("version", leaveProfileVersion)
            val profile = JSONArray()
            profile.put(version)
            leaveData.put("leaveProfiles", profile)
            id.put("_id", holidayProfileId)
            id.put("version", holidayProfileVersion)
            val hProfile = JSONArray()
            hProfile.put(id)
            leaveData.put("holidayProfiles", hProfile)
            request.put("_id", workdayProfileId)
            request.put("version", workdayProfileVersion)
            val wProfile = JSONArray()
            wProfile.put(request)
            leaveData.put("workdayProfiles", wProfile)
            leaveData.put("logic", "server")
            leaveData.put("user_id", accountDetails.optString("userId"))
            leaveData.put("accountId", accountDetails.optString("accountId"))
            leaveData.put(
                "leave_reason",
                response.getString("leave_reason")
            )
            leaveData.put("applied_from", response.optJSONObject("applied_from"))
            leaveData.put("applied_to", response.optJSONObject("applied_to"))
            // For example a duration of "1.5" is sent as 1.5; getString throws when the key is
            // absent, which lands in the catch.
            leaveData.put(
                "duration",
                response.getString("duration").toFloat()
            )
            leaveData.put("status", "pending")
            leaveData.put("version", 1)
            leaveData.put("applied_on", applied_on)
            val finalResponse = JSONObject()
            finalResponse.put(
                "url", AppConstants.baseUrl +
                        "leave/apply-leaves/"
            )
            finalResponse.put("data", leaveData)
            finalResponse
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Wraps one decision as a single-item leaves array holding the leave's _id, version, status
     * and reason, plus the user and account ids, under the update-leave url. The reject reason is
     * also written into the leaveData object passed in.
     */
    fun buildLeaveUpdate(
        leaveData: JSONObject,
        status: String?,
        rejectReason: String?
    ): JSONObject {
        val leaves = JSONArray()
        val payload = JSONObject()
        val leaveItem = JSONObject()
        val newPayload = JSONObject()
        putSafe(leaveData, "reject_reason", rejectReason)
        putSafe(leaveItem, "leave_id", leaveData.optString("_id"))
        putSafe(leaveItem, "version", leaveData.optString("version"))
        putSafe(leaveItem, "status", status)
        putSafe(leaveItem, "reject_reason", rejectReason)
        leaves.put(leaveItem)
        putSafe(payload, "leaves", leaves)
        putSafe(payload, "user_id", accountDetails.optString("userId"))
        putSafe(payload, "accountId", accountDetails.optString("accountId"))
        putSafe(
            newPayload,
            "url",
            AppConstants.baseUrl + "leave/update-leave/"
        )
        putSafe(newPayload, "data", payload)
        return newPayload
    }

    /**
     * Listens for the leave action broadcast while the plain start path is active. currentFragment
     * is the last screen switchScreen chose, so the fragment-specific refresh goes to that
     * instance. Every action ends in a full refreshLeaveData.
     */
    inner class LeaveActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.leave.LEAVE_ACTION") {
                val type = intent.getStringExtra("type")
                if (type != null && type == "update_team_member") {
                    // Refresh team landing data + search
                    refreshLeaveData()
                    if (::currentFragment.isInitialized && currentFragment is TeamMembersFragment) {
                        (currentFragment as TeamMembersFragment).performSearch()
                    }
                    return
                }
                // Fragment-specific refresh
                if (::currentFragment.isInitialized && currentFragment is AppliedLeavesFragment) {
                    (currentFragment as AppliedLeavesFragment).refreshData()
                } else if (::currentFragment.isInitialized && currentFragment is ManagerInboxFragment) {
                    (currentFragment as ManagerInboxFragment).fetchLeaves()
                }

                // Global refresh
                refreshLeaveData()
            }
        }
    }

    /**
     * Saves the manager inbox array in the background. The weak reference lets a pending task run
     * without keeping the activity alive, and the write is skipped once the activity is gone or
     * finishing. The listener is called in onPostExecute, on the main thread, whether or not the
     * write happened.
     */
    class ManagerInboxSaveTask(
        leaveActivity: LeaveLandingActivity,
        private val listener: ManagerInboxCallback?
    ) :
        AsyncTask<JSONArray, Void, Void>() {
        private val activityRef: WeakReference<LeaveLandingActivity>
        override fun doInBackground(vararg data: JSONArray): Void? {
            if (activityRef.get() != null && !activityRef.get()!!.isFinishing) DbTools.getSingletonInstance(
                activityRef.get()!!.applicationContext
            ).insertLeaveData(
                data[0], "ManagerLeaveInbox",
                activityRef.get()!!.accountDetails.optString("accountId")
            )
            return null
        }

        override fun onPostExecute(v: Void?) {
            if (listener != null) listener.onComplete()
        }

        init {
            activityRef = WeakReference(leaveActivity)
        }
    }

    /**
     * Saves the first array passed to execute as the user's leave inbox for the given account; any
     * further arrays are ignored.
     */
    class UserLeaveInboxSaveTask(
        private var context: Context,
        private var accountId: String
    ) :
        AsyncTask<JSONArray, Void, Void>() {
        override fun doInBackground(vararg data: JSONArray): Void? {
            DbTools.getSingletonInstance(context).insertLeaveData(
                data[0],
                "UserLeaveInbox",
                accountId
            )
            return null
        }
    }

    /**
     * Saves the first array passed to execute as the balance list for the account current when the
     * task runs; tasks started with execute run one at a time in start order.
     */
    class SaveLeaveBalanceTask(
        private var context: Context
    ) :
        AsyncTask<JSONArray, Void, Void>() {
        override fun doInBackground(vararg data: JSONArray): Void? {
            DbTools.getSingletonInstance(context).saveLeaveBalance(
                data[0],
                CacheStore.getCurrentAccountId(context)
            )
            return null
        }
    }

    /**
     * Stores the first array in its string form for the given account.
     */
    class TopLeaveTakersSaveTask(
        private var context: Context,
        private var accountId: String
    ) :
        AsyncTask<JSONArray, Void, Void>() {
        override fun doInBackground(vararg data: JSONArray): Void? {
            DbTools.getSingletonInstance(context).saveTopLeaveTakers(accountId, data[0].toString())
            return null
        }
    }

    /**
     * Lets the caller of ManagerInboxSaveTask act once the save step has finished.
     */
    interface ManagerInboxCallback {
        fun onComplete()
    }

    /**
     * Request codes matched in onActivityResult, next to the apply-leave code 1, which is used as
     * a literal.
     */
    companion object {
        private const val REQUEST_CODE_COMP_OFF_APPLY = 5
        private const val REQUEST_CODE_HOLIDAYS_REFRESH = 404
    }
}
