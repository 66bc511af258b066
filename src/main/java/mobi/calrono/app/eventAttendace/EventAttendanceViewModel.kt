/*
 * Passes the attendance screen's actions to one EventAttendanceRepository built on the application
 * context and exposes that repository's LiveData unchanged.
 */
package mobi.calrono.app.eventAttendace

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.eventAttendace.models.AttendanceUser
import mobi.calrono.app.eventAttendace.models.AttendanceUserParams

class EventAttendanceViewModel(attendanceUserParams: AttendanceUserParams) : ViewModel() {

    private val repository: EventAttendanceRepository = EventAttendanceRepository(
        CalronoApplication.getCalronoApp().applicationContext,
        attendanceUserParams
    )
    val userLiveData: MutableLiveData<AttendanceUser?>
        get() = repository.userLiveDataValue

    fun getUserByName(name: String): AttendanceUser {
        return repository.createGuestUser(name)
    }

    val usersLiveData: MutableLiveData<java.util.ArrayList<AttendanceUser>?>
        get() = repository.usersLiveDataValue

    fun updateStatus(attendanceUser: AttendanceUser, status: String) {
        repository.updateStatus(attendanceUser, status)
    }

    fun addUser(newUser: AttendanceUser) {
        repository.addUser(newUser)
    }

    /**
     * The repository treats an empty seqId as a first-page load.
     */
    fun loadUsers(seqId: String, searchKey: String) {
        repository.loadUsers(seqId, searchKey)
    }

    /**
     * Loads the first page without clearing seen ids, so users already delivered are filtered out
     * of the result.
     */
    fun reload() {
        repository.loadUsers(null, null)
    }

    /**
     * Seen ids are cleared first so that users listed before the search can appear in its results.
     */
    fun search(searchKey: String) {
        repository.clearSeenUsers()
        repository.loadUsers(null, searchKey)
    }

    val networkState: MutableLiveData<String?>
        get() = repository.networkState
}
