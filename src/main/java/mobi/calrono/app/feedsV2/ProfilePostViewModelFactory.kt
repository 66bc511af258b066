/*
 * Creates an OtherPostsPager from the FeedRequestParams given at construction and returns it for
 * any requested class through an unchecked cast.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ProfilePostViewModelFactory(profilePostMethodObj: FeedRequestParams) :
    ViewModelProvider.NewInstanceFactory() {
    private val profilePostMethod: FeedRequestParams
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return OtherPostsPager(profilePostMethod) as T
    }

    init {
        profilePostMethod = profilePostMethodObj
    }
}
