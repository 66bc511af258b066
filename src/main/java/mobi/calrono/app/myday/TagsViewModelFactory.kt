/*
 * Builds the team-updates view model from the stored TeamUpdateParams, so its constructor argument
 * can be passed through the provider.
 */
package mobi.calrono.app.myday

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class TagsViewModelFactory(private val tagsMethod: TeamUpdateParams) : ViewModelProvider.NewInstanceFactory() {

     override fun <T : ViewModel> create(modelClass: Class<T>): T {
         // Returns a TeamUpdatesViewModel whatever modelClass is requested.
         return TeamUpdatesViewModel(tagsMethod) as T
     }
}
