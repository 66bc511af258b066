/*
 * Creates a FeedsViewModel for the given accountId whatever class is requested, casting it to that
 * type.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import mobi.calrono.app.feedsV2.models.FeedsViewModel

class FeedsViewModelFactory(private val accountId:String) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return FeedsViewModel(accountId) as T
    }
}
