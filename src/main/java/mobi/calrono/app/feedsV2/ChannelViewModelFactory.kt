/*
 * Builds a ChannelFeedViewModel from the stored TagSelection, ignoring the requested class and
 * casting the result to it.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ChannelViewModelFactory(channelMethodObj: TagSelection) : ViewModelProvider.NewInstanceFactory() {
    private val channelMethod: TagSelection
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ChannelFeedViewModel(channelMethod) as T
    }

    init {
        channelMethod = channelMethodObj
    }
}
