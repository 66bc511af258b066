/*
 * Creates a DropdownViewModel from the stored page inputs whatever modelClass is requested, and
 * casts it to T without a check.
 */
package mobi.calrono.appsv2.dropdowncallbacks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import mobi.calrono.appsv2.dropdown.models.DropdownPageInputs
import mobi.calrono.appsv2.dropdown.ui.DropdownViewModel

class DropdownViewModelFactory(private val inputs: DropdownPageInputs) : ViewModelProvider.NewInstanceFactory() {


    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return DropdownViewModel(inputs) as T
    }

}
