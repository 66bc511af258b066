/*
 * Builds a fresh UserDataSource each time paging needs one, passing it the shared networkState,
 * the fixed type and the current searchString.
 */
package mobi.calrono.app.leavemanagement.Adapter

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj
import mobi.calrono.app.leavemanagement.model.UserProfile

class UserDataSourceFactory (private val networkState: MutableLiveData<String>, private val type: String)
    : DataSource.Factory<String, UserProfile>() {

    /**
     * Read only inside create, so a new search takes effect only when the current source is
     * invalidated and a new one is built.
     */
    var searchString: String = ""
    override fun create(): DataSource<String, UserProfile> {
        val userDataSource = UserDataSource()
        userDataSource.networkState = networkState
        userDataSource.type = type
        userDataSource.searchKey = searchString
        MemberDirMethodObj()
       return userDataSource
    }
}
