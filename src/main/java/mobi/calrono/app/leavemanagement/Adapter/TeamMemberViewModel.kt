/*
 * Exposes a paged list of user profiles for one user type, loaded through a UserDataSourceFactory
 * in pages of 20 with placeholders off. The factory is given networkState at construction, and
 * search writes the query into that same factory instance.
 */
package mobi.calrono.app.leavemanagement.Adapter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import mobi.calrono.app.leavemanagement.model.UserProfile

class TeamMemberViewModel(private val userType: String) : ViewModel() {
    lateinit var pagedProfiles: LiveData<PagedList<UserProfile>>
    lateinit var itemDataSourceFactory : DataSource.Factory<String, UserProfile>
    val networkState = MutableLiveData<String>()

    init {
        // Runs at construction so both lateinit properties are set before any caller reads them.
        initPagedList()
    }

    private fun initPagedList(){
        itemDataSourceFactory = UserDataSourceFactory(networkState, userType)
        val config = PagedList.Config.Builder().setEnablePlaceholders(false)
                .setPageSize(20).build()
        pagedProfiles = LivePagedListBuilder(itemDataSourceFactory, config).build()
    }

    /**
     * The cast holds because initPagedList only ever assigns a UserDataSourceFactory.
     */
    fun search(key: String){
         (itemDataSourceFactory as UserDataSourceFactory).searchString = key
    }
}
