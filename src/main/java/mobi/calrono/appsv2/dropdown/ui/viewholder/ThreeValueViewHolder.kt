/*
 * Binds a row of three text values plus a checkbox that mirrors the item's selected flag; only the
 * whole row has a click listener here.
 */
package mobi.calrono.appsv2.dropdown.ui.viewholder

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import mobi.calrono.app.R
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.ui.ItemSource

class ThreeValueViewHolder(view: View, viewHolderReqCallBack: ItemSource) :
    BaseDropdownViewHolder(view, viewHolderReqCallBack) {

    private val value1: TextView = itemView.findViewById(R.id.value1)!!
    private val value2: TextView = itemView.findViewById(R.id.value2)!!
    private val value3: TextView = itemView.findViewById(R.id.value3)!!
    val checkBox: CheckBox = itemView.findViewById(R.id.chk)!!

    init {
        // After the flag flips in the adapter's list, the checkbox is reset from that list so the
        // two cannot drift apart.
        itemView.setOnClickListener {
            toggleSelection()
            checkBox.isChecked = callBack.getItem(adapterPosition).selected!!
        }
    }

    override fun bind(item: DropdownListItem?) {
        value1.text = item?.displayItem1
        value2.text = item?.displayItem2
        value3.text = item?.displayItem3
        checkBox.isChecked = item?.selected!!
    }

}
