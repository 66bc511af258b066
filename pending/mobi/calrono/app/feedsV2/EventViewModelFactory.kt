package mobi.calrono.app.feedsV2

import androidx.lifecycle.a0
import androidx.lifecycle.b0

/**
 * Always builds EventsViewModel with the given params, whatever modelClass is asked for.
 */
class EventViewModelFactory(private val eventMethodObj: FeedRequestParams): b0.d_2() {

    override fun <T: a0> create(modelClass: Class<T>): T {
        return (EventsViewModel(eventMethodObj) as T)
    }
}
