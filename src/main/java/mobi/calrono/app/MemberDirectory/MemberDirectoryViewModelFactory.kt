/*
 * Builds the member list view model around the given method object, returning a
 * MemberListViewModel for whatever class is requested.
 */
package mobi.calrono.app.MemberDirectory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj

class MemberDirectoryViewModelFactory(
    private val memberDirMethodObj: MemberDirMethodObj
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return MemberListViewModel(memberDirMethodObj) as T
    }
}
