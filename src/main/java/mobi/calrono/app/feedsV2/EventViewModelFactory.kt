/*
 * Builds an EventsViewModel around the stored FeedRequestParams whenever a ViewModelProvider asks,
 * whatever class it requests.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class EventViewModelFactory(private val eventMethodObj: FeedRequestParams): ViewModelProvider.NewInstanceFactory() {

    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        return (EventsViewModel(eventMethodObj) as T)
    }
}
