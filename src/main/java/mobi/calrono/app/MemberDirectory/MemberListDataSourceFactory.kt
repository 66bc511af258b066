/*
 * Creates a fresh data source each time paging asks for one, so an invalidated source restarts
 * from an empty sequence. Each new source is posted to sourceLiveData and given the shared
 * networkState and memberMethodObj.
 */
package mobi.calrono.app.MemberDirectory

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.ItemKeyedDataSource
import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj
import mobi.calrono.app.MemberDirectory.MemberModels.MemberListObj

class MemberListDataSourceFactory(
        private val networkState: MutableLiveData<String>,
        val memberMethodObj: MemberDirMethodObj
) : DataSource.Factory<String, MemberListObj>() {

    val sourceLiveData = MutableLiveData<ItemKeyedDataSource<String, MemberListObj>>()


    override fun create(): DataSource<String, MemberListObj> {
        val source = MemberListDataSource()
        sourceLiveData.postValue(source)
        source.networkState = networkState
        source.memberMethodObj = memberMethodObj
        return source
    }
}
