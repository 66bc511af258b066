/*
 * Creates an OwnerViewModel from the stored OwnerRepository for whatever ViewModel class a
 * ViewModelProvider requests.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class UserViewModelFactory(private val userMethodObj: OwnerRepository): ViewModelProvider.NewInstanceFactory() {

    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        return (OwnerViewModel(userMethodObj) as T)
    }
}
