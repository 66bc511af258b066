/*
 * Defines the contract each dropdown source implements. It holds the field JSON and the callback
 * that subclasses read. Each source builds an adapter for the selection list, loads options for
 * optional request parameters, and turns one or several selected items into an Intent for the
 * caller.
 */
package mobi.calrono.appsv2.dropdown.types

import android.content.Intent
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams
import mobi.calrono.appsv2.dropdown.ui.ItemSelectListener
import mobi.calrono.appsv2.dropdown.ui.adapter.BaseDropdownAdapter
import mobi.calrono.appsv2.dropdowncallbacks.DropdownCallback
import org.json.JSONObject

abstract class BaseDropdownType(
                                val dropdownField: JSONObject,
                                val callback: DropdownCallback) {
    abstract fun createSelectionView(apiSelectionCallBack: ItemSelectListener): BaseDropdownAdapter
    abstract fun loadOptions(params: DropdownReqParams?)
    abstract fun buildResultIntent(dropdownListItem: LinkedHashMap<String, DropdownListItem>): Intent
    abstract fun buildItemIntent(dropdownListItem: DropdownListItem): Intent
}
