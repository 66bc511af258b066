/*
 * Backs one dropdown page: it reads the field JSON from the page inputs, picks a strategy for that
 * field once at construction, and serves as that strategy's callback and JSON provider. Loads go
 * through loadItems to the strategy. Results come back through onOptions, onError and onMessage
 * into three LiveData streams that observers watch.
 */
package mobi.calrono.appsv2.dropdowncallbacks

import androidx.lifecycle.MutableLiveData
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownPageInputs
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams
import mobi.calrono.appsv2.dropdown.types.ApiDropdownType
import mobi.calrono.appsv2.dropdown.types.ApiDropdownType2
import mobi.calrono.appsv2.dropdown.types.BaseDropdownType
import mobi.calrono.appsv2.dropdown.types.DropdownTypes
import mobi.calrono.appsv2.dropdown.types.ScannerDropdownType
import mobi.calrono.appsv2.dropdown.ui.ItemSelectListener
import mobi.calrono.appsv2.dropdown.ui.adapter.BaseDropdownAdapter
import org.json.JSONObject

class DropdownRepository(private val inputs: DropdownPageInputs) :
    DropdownCallback, JsonProvider {

    /**
     * Set only inside createStrategy, which runs while strategy is initialized, so it is assigned
     * before the constructor finishes.
     */
    lateinit var type: DropdownTypes
    var enabled: Boolean = false
        private set

    private val items: LinkedHashMap<String, DropdownListItem> = linkedMapOf()
    var reports = MutableLiveData<ArrayList<DropdownListItem>>()
        private set
    var loadingStatus = MutableLiveData<String>()
        private set
    var messages = MutableLiveData<String>()
        private set

    /**
     * Declared after the LiveData fields, so those fields already exist if a strategy reports back
     * during construction; createStrategy hands each strategy this.
     */
    private var strategy: BaseDropdownType = createStrategy()


    // Picks the dropdown implementation from the field's type and source
    private fun createStrategy(): BaseDropdownType {
        val matcher = DropdownFieldChecker

        // Branch order matters: the system checks come first, then the app checks, and everything
        // else falls to the API type. For example, a system "dd" field without display_fields
        // becomes API.
        val result = when {
            matcher.isSystemDropdownWithFields(jsonObject) ||  matcher.isSystemMultiSelectWithFields(jsonObject) -> {
                type = DropdownTypes.USER
                ApiDropdownType2(jsonObject, this, this)
            }

            matcher.isAppDropdown(jsonObject) || matcher.isAppMultiSelect(jsonObject) -> {
                type = DropdownTypes.APP
                ScannerDropdownType(jsonObject, this, this)
            }

            else -> {
                type = DropdownTypes.API
                ApiDropdownType(jsonObject, this, this)
            }
        }

        return result
    }

    override fun setLoading(enabled: Boolean) {
        this.enabled = enabled
    }

    val jsonObject: JSONObject
        get() {
            return inputs.dropdownField
        }

    override fun toJsonObject(): JSONObject = jsonObject

    /**
     * postValue may be called from any thread, while onMessage uses setValue and so must run on
     * the main thread.
     */
    override fun onError(status: String) {
        loadingStatus.postValue(status)
    }

    override fun onMessage(status: String) {
        messages.value = status
    }

    override fun onOptions(newReports: ArrayList<DropdownListItem>) {
        reports.postValue(newReports)
    }

    fun getStrategy(): BaseDropdownType {
        return strategy
    }

    fun getItems(): LinkedHashMap<String, DropdownListItem> {
        return items
    }

    fun createApiSelectionView(apiSelectionCallBack: ItemSelectListener): BaseDropdownAdapter {
        return strategy.createSelectionView(apiSelectionCallBack)
    }

    fun loadItems(params: DropdownReqParams?) {
        strategy.loadOptions(params)
    }

    /**
     * True only for type "dd"; multiSelect fields return false.
     */
    fun isDropdownField(): Boolean {
        return jsonObject.optString("type").equals("dd")
    }

}
