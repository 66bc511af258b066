/*
 * Hands out an ImagesViewModel built from the stored FeedRequestParams for whatever ViewModel
 * class a ViewModelProvider requests.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ImagesViewModelFactory(private val profilePostMethodObj: FeedRequestParams): ViewModelProvider.NewInstanceFactory() {

    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        return (ImagesViewModel(profilePostMethodObj) as T)
    }
}
