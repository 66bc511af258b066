/*
 * Shared row holder: subclasses bind an item and call toggleSelection, which flips the item's
 * selected flag in the adapter's list and reports the item back.
 */
package mobi.calrono.appsv2.dropdown.ui.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.ui.ItemSource

open class BaseDropdownViewHolder(view: View, val callBack: ItemSource) :
    RecyclerView.ViewHolder(view) {

    /**
     * selected must be non-null or this throws.
     */
    fun toggleSelection() {
        callBack.getItem(adapterPosition).selected =
            !callBack.getItem(adapterPosition).selected!!
        callBack.onItemPicked(callBack.getItem(adapterPosition))
    }

    open fun bind(item: DropdownListItem?) {}

}
