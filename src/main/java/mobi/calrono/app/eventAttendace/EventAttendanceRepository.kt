/*
 * Sits between the view model and EventAttendanceRemoteSource and turns callback results into
 * LiveData: a page of users, a single newly added user and a network state string. seenUserIds
 * holds every user id already delivered, so overlapping pages and add results are not shown twice,
 * and it keeps them until clearSeenUsers. The network state goes to "loading" for a first page or
 * "pagination" for later ones, then to "loaded" on any outcome.
 */
package mobi.calrono.app.eventAttendace

import android.content.Context
import androidx.lifecycle.MutableLiveData
import java.io.IOException
import java.util.UUID
import mobi.calrono.app.eventAttendace.models.AttendanceUser
import mobi.calrono.app.eventAttendace.models.AttendanceUserListResponse
import mobi.calrono.app.eventAttendace.models.AttendanceUserParams
import mobi.calrono.app.network.Callback

class EventAttendanceRepository(context: Context, attendanceUserParams: AttendanceUserParams) {
    private val userLiveData: MutableLiveData<AttendanceUser?>
    private val usersLiveData: MutableLiveData<java.util.ArrayList<AttendanceUser>?>
    private val networkStateLiveData: MutableLiveData<String?>
    private val remoteSource: EventAttendanceRemoteSource
    /**
     * Both list filtering and add results record ids here.
     */
    private val seenUserIds: MutableSet<String> = HashSet()

    fun clearSeenUsers() {
        seenUserIds.clear()
    }

    /**
     * Makes a local participant with a random UUID as _id; the type "participants" makes the
     * adapter hide its status checkboxes.
     */
    fun createGuestUser(name: String): AttendanceUser {
        val user = AttendanceUser()
        user.name = name
        user.type = "participants"
        user._id = UUID.randomUUID().toString()
        return user
    }

    /**
     * Keeps only users whose _id is new and marks them seen. Example: after a page with ids A and
     * B, a page with B and C yields only C. Each unseen user needs a non-null _id.
     */
    private fun removeSeenUsers(list: ArrayList<AttendanceUser>): ArrayList<AttendanceUser> {
        val filteredList: ArrayList<AttendanceUser> = ArrayList()
        for (user in list) {
            if (!seenUserIds.contains(user._id)) {
                seenUserIds.add(user._id!!)
                filteredList.add(user)
            }
        }
        return filteredList
    }

    init {
        this.usersLiveData = MutableLiveData()
        this.userLiveData = MutableLiveData()
        this.remoteSource = EventAttendanceRemoteSource(context, attendanceUserParams)
        this.networkStateLiveData = MutableLiveData()
    }

    val userLiveDataValue: MutableLiveData<AttendanceUser?>
        get() = userLiveData

    val usersLiveDataValue: MutableLiveData<java.util.ArrayList<AttendanceUser>?>
        get() = usersLiveData

    fun updateStatus(attendanceUser: AttendanceUser, type: String) {
        remoteSource.updateStatus(attendanceUser, type)
    }

    fun addUser(newUser: AttendanceUser) {
        remoteSource.addUser(newUser, object : Callback<AttendanceUserListResponse> {
            override fun onSuccess(response: AttendanceUserListResponse) {
                val users = response.result
                if (users != null && users.size > 0) {
                    // Only the first returned user is used, and it is posted only if its id is
                    // unseen; failures post nothing.
                    if (!seenUserIds.contains(users[0]._id)) {
                        seenUserIds.add(users[0]._id!!)
                        userLiveData.postValue(users[0])
                    }
                }
            }

            override fun onNetworkError(e: IOException) {

            }

            override fun onFailure(t: Throwable) {

            }

            override fun onError(errorMessage: String) {

            }

        })
    }

    fun loadUsers(seq_id: String?, searchString: String?) {

        // A null or empty seq_id means a first-page load, and anything else a following page.
        if (seq_id == null || seq_id == "")
            networkStateLiveData.setValue("loading")
        else
            networkStateLiveData.setValue("pagination")
        remoteSource.fetchUsers(seq_id, searchString, object : Callback<AttendanceUserListResponse> {
            override fun onSuccess(response: AttendanceUserListResponse) {
                // setValue needs these callbacks to arrive on the main thread, while the list
                // itself goes out through postValue.
                networkStateLiveData.setValue("loaded")

                if (response.result != null)
                    usersLiveData.postValue(removeSeenUsers(response.result))


            }

            override fun onNetworkError(e: IOException) {
                networkStateLiveData.setValue("loaded")

            }

            override fun onFailure(t: Throwable) {
                networkStateLiveData.setValue("loaded")

            }

            override fun onError(errorMessage: String) {
                networkStateLiveData.setValue("loaded")
            }

        })
    }

    val networkState: MutableLiveData<String?>
        get() = networkStateLiveData

    companion object {
        /**
         * Sent as sub_type in list requests by EventAttendanceRemoteSource.
         */
        private const val CACHE_KEY = "event_attendees"
        val cacheKey: String
            get() = CACHE_KEY
    }
}
