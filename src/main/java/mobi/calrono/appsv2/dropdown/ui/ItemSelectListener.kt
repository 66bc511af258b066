package mobi.calrono.appsv2.dropdown.ui

import mobi.calrono.appsv2.dropdown.models.DropdownListItem

/**
 * Told which option the user picked in a dropdown list.
 */
interface ItemSelectListener {
    fun onItemSelected(dropdownListItem: DropdownListItem)
}
