/*
 * Keeps the dropdown screen's state across configuration changes by wrapping a DropdownRepository.
 * The activity mutates reqParams before each fetchOptions call, and items and load state are
 * exposed straight from the repository's LiveData. The selection lives in the repository's map
 * keyed by item id, and the repository's current strategy turns it into result Intents.
 */
package mobi.calrono.appsv2.dropdown.ui

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownPageInputs
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams
import mobi.calrono.appsv2.dropdown.ui.adapter.BaseDropdownAdapter
import mobi.calrono.appsv2.dropdowncallbacks.DropdownRepository
import org.json.JSONObject

class DropdownViewModel( dropdownPageInputs: DropdownPageInputs )
    : ViewModel() {

    val repository = DropdownRepository(dropdownPageInputs)
    /**
     * reqParams is shared mutable state: paging sets seq_id here, and search resets it.
     */
    var reqParams = DropdownReqParams()

    fun getDropdownField(): JSONObject{
        return repository.jsonObject

    }
    fun fetchOptions(){
        repository.loadItems(reqParams)
    }

    fun createAdapter(callback: ItemSelectListener): BaseDropdownAdapter = repository.createApiSelectionView(callback)

    fun getItems(): MutableLiveData<ArrayList<DropdownListItem>> = repository.reports

    fun getNetworkState(): MutableLiveData<String> = repository.loadingStatus

    fun buildResultIntent(): Intent = repository.getStrategy().buildResultIntent(repository.getItems())

    fun buildItemIntent(dropdownListItem: DropdownListItem): Intent = repository.getStrategy().buildItemIntent(dropdownListItem)

    fun toggleSelection(dropdownListItem: DropdownListItem){
        val selectedItems = repository.getItems()
        // A second tap on the same id removes the item again, and items sharing an id collapse
        // into one entry.
        if(selectedItems.containsKey(dropdownListItem.id))
            selectedItems.remove(dropdownListItem.id)
        else
            selectedItems[dropdownListItem.id] = dropdownListItem
    }
    /**
     * A null status counts as not loading.
     */
    fun isLoading(): Boolean = "loading" == getNetworkState().value

    fun isMultiSelect(): Boolean = repository.isDropdownField()

    fun hasNoSelection(): Boolean = repository.getItems().values.isEmpty()
}
