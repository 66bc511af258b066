package mobi.calrono.app.feedsV2

import androidx.lifecycle.a0
import androidx.lifecycle.b0

/**
 * Always builds ImagesViewModel with the given params, whatever modelClass is asked for.
 */
class ProfilePostViewModelFactory2(private val profilePostMethodObj: FeedRequestParams): b0.d_2() {

    override fun <T: a0> create(modelClass: Class<T>): T {
        return (ImagesViewModel(profilePostMethodObj) as T)
    }
}
