package mobi.calrono.app.feedsV2

import androidx.lifecycle.a0
import androidx.lifecycle.b0

/**
 * Always builds OwnerViewModel with the given repository, whatever modelClass is asked for.
 */
class UserViewModelFactory(private val userMethodObj: OwnerRepository): b0.d_2() {

    override fun <T: a0> create(modelClass: Class<T>): T {
        return (OwnerViewModel(userMethodObj) as T)
    }
}
