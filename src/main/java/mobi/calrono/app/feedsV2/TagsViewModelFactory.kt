/*
 * Creates a SearchViewModel from the ChannelRef given at construction and returns it for any
 * requested class through an unchecked cast.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import mobi.calrono.app.SearchViewModel

class TagsViewModelFactory(tagsMethodObj: ChannelRef) : ViewModelProvider.NewInstanceFactory() {
    private val tagsMethod: ChannelRef
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SearchViewModel(tagsMethod) as T
    }

    init {
        tagsMethod = tagsMethodObj
    }
}
