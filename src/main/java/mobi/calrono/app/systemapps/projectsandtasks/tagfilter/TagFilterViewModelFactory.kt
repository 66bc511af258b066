/*
 * Builds TagFilterViewModel with the given projectId, which the default factory cannot pass;
 * asking for any other class throws IllegalArgumentException.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class TagFilterViewModelFactory(private val projectId: String?, private val application: Application): ViewModelProvider.AndroidViewModelFactory(application) {
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(TagFilterViewModel::class.java)) {
            return TagFilterViewModel(application, projectId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
