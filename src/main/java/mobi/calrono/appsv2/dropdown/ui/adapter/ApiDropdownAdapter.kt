/*
 * Backs a dropdown list whose rows show three text values. Items are appended through the
 * ItemSource contract, and each row is inflated from dd_api_list_item into a ThreeValueViewHolder.
 * That holder calls back into this adapter, which serves items by position and forwards each
 * toggled item to the ItemSelectListener given at construction.
 */
package mobi.calrono.appsv2.dropdown.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import mobi.calrono.app.R
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.ui.ItemSelectListener
import mobi.calrono.appsv2.dropdown.ui.ItemSource
import mobi.calrono.appsv2.dropdown.ui.viewholder.BaseDropdownViewHolder
import mobi.calrono.appsv2.dropdown.ui.viewholder.ThreeValueViewHolder

class ApiDropdownAdapter(private val callBack: ItemSelectListener) :
    BaseDropdownAdapter(), ItemSource {

    override fun onItemPicked(dropdownListItem: DropdownListItem) {
        callBack.onItemSelected(dropdownListItem)
    }

    /**
     * Appends to the items already held rather than replacing them, then redraws the whole list.
     */
    override fun setItems(dataSet: ArrayList<DropdownListItem>) {
        items.addAll(dataSet)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): DropdownListItem {
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BaseDropdownViewHolder, position: Int) {
        holder.bind(items[position])

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseDropdownViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.dd_api_list_item, parent, false)

        return ThreeValueViewHolder(
            view,
            this
        )
    }


}
