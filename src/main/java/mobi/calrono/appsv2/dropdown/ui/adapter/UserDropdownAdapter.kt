/*
 * Follows the same flow as the three-value dropdown adapter, but rows come from user_dd_item and
 * bind through ImageValueViewHolder, which adds an avatar and a checkbox. The holder asks this
 * adapter for the item at its position and, after flipping its selection, hands it back here to
 * reach the ItemSelectListener.
 */
package mobi.calrono.appsv2.dropdown.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import mobi.calrono.app.R
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.ui.ItemSelectListener
import mobi.calrono.appsv2.dropdown.ui.ItemSource
import mobi.calrono.appsv2.dropdown.ui.viewholder.BaseDropdownViewHolder
import mobi.calrono.appsv2.dropdown.ui.viewholder.ImageValueViewHolder

class UserDropdownAdapter(private val callBack: ItemSelectListener) :
    BaseDropdownAdapter(), ItemSource {

    override fun onItemPicked(dropdownListItem: DropdownListItem) {
        callBack.onItemSelected(dropdownListItem)
    }

    /**
     * Adds dataSet after the existing items and clears nothing, so a second call lists both
     * batches.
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
            .inflate(R.layout.user_dd_item, parent, false)
        return ImageValueViewHolder(
            view,
            this
        )
    }

}
