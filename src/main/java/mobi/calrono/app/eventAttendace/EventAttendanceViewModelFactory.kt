/*
 * Supplies EventAttendanceViewModel with its AttendanceUserParams, which the default no-argument
 * factory cannot pass.
 */
package mobi.calrono.app.eventAttendace

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import mobi.calrono.app.eventAttendace.models.AttendanceUserParams

class EventAttendanceViewModelFactory(private val attendanceUserParams: AttendanceUserParams) :
    ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Ignores modelClass and always returns this view model.
        return EventAttendanceViewModel(attendanceUserParams) as T
    }
}
