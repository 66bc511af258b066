/*
 * Returns a TeamMemberViewModel built with userType for any requested class, cast unchecked to T.
 */
package mobi.calrono.app.leavemanagement.Adapter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class UserViewModelFactory(private val userType: String) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TeamMemberViewModel(userType) as T
    }
}
