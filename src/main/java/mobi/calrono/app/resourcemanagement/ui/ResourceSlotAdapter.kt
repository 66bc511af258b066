/*
 * Shows one resource's time slots as tappable rows and records which of them are selected in a map
 * keyed by resource id, which the caller supplies and which this adapter changes in place. Each
 * bind styles a row from that map and sets a click listener. A click runs toggleSlot to update the
 * map and the tapped row. Unless keepOtherSelections is set, the listener then drops other
 * resources' non-empty selections and reports each one through callbackForRefresh. callbackOnClick
 * always runs last, after the map holds its final state.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.resourcemanagement.BookingHelper
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse

/**
 * id is the resource whose slots this adapter shows; it is also the key it reads and writes in
 * selectedResourcesWithSlots.
 */
class ResourceSlotAdapter(
    private val slots: List<ResourceItemResponse.ResourceResult.Slot>?,
    private val selectedResourcesWithSlots: HashMap<String, ArrayList<ResourceItemResponse.ResourceResult.Slot>>,
    private val id: String,
    private val keepOtherSelections: Boolean,
    private val multiSelect: Boolean,
    private val callbackForRefresh: (resourceId: String) -> Unit,
    private val callbackOnClick: () -> Unit
) :
    RecyclerView.Adapter<ResourceSlotAdapter.TimeSlotViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeSlotViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.time_slot_resource_item, parent, false)
        return TimeSlotViewHolder(view)
    }

    private fun applySelectedStyle(textView: TextView, context: Context) {
        textView.background = ContextCompat.getDrawable(context, R.drawable.time_slot_selected_background)
        textView.setTextColor(ContextCompat.getColor(context, R.color.pure_white))
    }

    private fun applyUnselectedStyle(textView: TextView, context: Context) {
        textView.background = ContextCompat.getDrawable(context, R.drawable.tags_bg_rounded)
        textView.setTextColor(ContextCompat.getColor(context, R.color.def_text_color))
    }

    override fun onBindViewHolder(holder: TimeSlotViewHolder, position: Int) {
        // A null slot list yields a count of 0, so this is only reached with a list present.
        slots?.let { holder.bind(it[position]) }
    }

    override fun getItemCount(): Int = slots?.size ?: 0


    /**
     * Inner so the holder can reach the adapter's shared map, flags, callbacks and
     * notifyItemChanged.
     */
    inner class TimeSlotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val timeTextView: TextView = view.findViewById(R.id.timeTextView)!!

        /**
         * resourceId is always this adapter's id. Membership tests rely on Slot equality, which
         * compares only from and to, so a slot parsed again from a fresh response still matches.
         */
        private fun toggleSlot(
            resourceId: String,
            slot: ResourceItemResponse.ResourceResult.Slot,
            timeTextView: TextView,
            context: Context
        ) {

            // The first tap for a resource creates its list with the tapped slot, whether or not
            // multiSelect is set.
            if(selectedResourcesWithSlots[resourceId] == null){
                selectedResourcesWithSlots[resourceId] = ArrayList<ResourceItemResponse.ResourceResult.Slot>().apply {
                    add(slot)
                }
                applySelectedStyle(timeTextView, context)
            }else{
                if(multiSelect){
                    // Multi-select toggles this slot alone and leaves other selected slots of the
                    // resource untouched.
                    val slots = requireNotNull(selectedResourcesWithSlots[resourceId])
                    if (slots.contains(slot)) {
                        slots.remove(slot)
                        applyUnselectedStyle(timeTextView, context)
                    } else {
                        slots.add(slot)
                        applySelectedStyle(timeTextView, context)

                    }

                }else{
                    val slots = requireNotNull(selectedResourcesWithSlots[resourceId])
                    // Tapping the slot that is already selected clears it and leaves an empty list
                    // under the key, not a removed key.
                    if (slots.contains(slot)) {
                        slots.remove(slot)
                        applyUnselectedStyle(timeTextView, context)

                    } else {
                        /* single selection: replace the previously selected slot with the new one
                        * and refresh the previously selected item */
                        if(slots.isNotEmpty()){
                            // The index is looked up before clearing so the old row can be
                            // rebound. Only the tapped row is restyled directly. For example, with
                            // [09:00] selected, tapping 10:00 leaves [10:00], and the 09:00 row is
                            // notified so its bind paints it unselected.
                            val pos =  this@ResourceSlotAdapter.slots?.indexOf(slots[0])
                            slots.clear()
                            slots.add(slot)
                            applySelectedStyle(timeTextView, context)
                            if(pos != null)
                                notifyItemChanged(pos)
                        }else{
                            // Reached when an earlier deselect left this resource's list empty.
                            if(slots.isEmpty()){
                                slots.add(slot)
                                applySelectedStyle(timeTextView, context)
                            }
                        }
                    }
                }
            }



        }

        /**
         * Restyles both ways on every bind because recycled rows keep the last style they were
         * given. The listener is replaced each time, so it always captures the slot now shown.
         */
        fun bind(slot: ResourceItemResponse.ResourceResult.Slot) {
            timeTextView.text = BookingHelper.formatTimeOfDay(slot.from)

            // A missing key and an empty list both render as unselected.
            val selectedSlot = selectedResourcesWithSlots[id]

            if (selectedSlot != null) {
                if(selectedSlot.isNotEmpty()){
                    if (selectedSlot.contains(slot)) {
                        applySelectedStyle(timeTextView, itemView.context)
                    } else {
                        applyUnselectedStyle(timeTextView, itemView.context)
                    }
                }else{
                    applyUnselectedStyle(timeTextView, itemView.context)
                }
            } else {
                applyUnselectedStyle(timeTextView, itemView.context)
            }

            timeTextView.setOnClickListener {
                toggleSlot(id, slot, timeTextView, itemView.context)
                if(!keepOtherSelections){
                    // remove existing selections from other resources
                    val iterator =  selectedResourcesWithSlots.entries.iterator()
                    // Removing through the iterator lets entries be dropped during the loop
                    // without a ConcurrentModificationException.
                    while (iterator.hasNext()){
                        val entry = iterator.next()
                        if(entry.key != id){ // if key not the current one then check if has value
                            // Other resources with empty lists are kept, and no refresh is
                            // requested for them.
                            if(!entry.value.isNullOrEmpty()){
                                iterator.remove()
                                // Passes the dropped key so the owner can redraw that resource's
                                // slot list.
                                callbackForRefresh(entry.key)
                            }
                        }
                    }
                }
                callbackOnClick()
            }
        }
    }
}
