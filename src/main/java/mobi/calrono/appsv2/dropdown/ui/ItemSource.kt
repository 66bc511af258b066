package mobi.calrono.appsv2.dropdown.ui

import mobi.calrono.appsv2.dropdown.models.DropdownListItem

/**
 * What a dropdown row asks its adapter: the item at a position, and where to report a pick.
 */
interface ItemSource {
    fun getItem(position: Int): DropdownListItem
    fun onItemPicked(dropdownListItem: DropdownListItem)
}
