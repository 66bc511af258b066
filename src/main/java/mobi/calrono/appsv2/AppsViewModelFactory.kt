/*
 * Builds a FeedViewModel from the given SearchFilter, whatever model class the provider asks for.
 */
package mobi.calrono.appsv2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import mobi.calrono.app.feedsV2.SearchFilter

class AppsViewModelFactory(private val methodObj: SearchFilter) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return FeedViewModel(methodObj) as T
    }
}
