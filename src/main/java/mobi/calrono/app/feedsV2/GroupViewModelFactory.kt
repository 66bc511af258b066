/*
 * Creates a GroupFeedsViewModel from the ChannelFilter passed in, whatever class is requested, and
 * casts it to that type.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class GroupViewModelFactory(groupMethodObj: ChannelFilter) : ViewModelProvider.NewInstanceFactory() {
    private val groupMethod: ChannelFilter
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return GroupFeedsViewModel(groupMethod) as T
    }

    init {
        groupMethod = groupMethodObj
    }
}
