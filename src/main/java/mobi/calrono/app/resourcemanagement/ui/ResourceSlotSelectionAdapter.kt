/*
 * Shows a RecyclerView list of resources, one row per resource, built from a single layout. Each
 * row gets three labels resolved through FieldValueConverter using summaryJson, a profile picture
 * and a nested ResourceSlotAdapter for its slots. When the nested adapter calls back with a
 * resource id, the matching row gets a partial change with a payload. The payload-aware
 * onBindViewHolder turns that change into a refresh of only the nested slot list. The nested
 * adapter's click callback forwards to onItemClicked.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse
import mobi.calrono.appsv2.FieldValueConverter
import org.json.JSONObject

/**
 * Lists resources, each with a nested ResourceSlotAdapter. The same selectedResourcesWithSlots map is
 * handed to every nested adapter, so selections survive rebinding.
 */
class ResourceSlotSelectionAdapter(
    private val selectable: Boolean,
    private val multiSlot: Boolean,
    private val summaryJson: JSONObject,
    val selectedResourcesWithSlots: HashMap<String, ArrayList<ResourceItemResponse.ResourceResult.Slot>>,
    val onItemClicked: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * List of the resource items.
     */
    private val items = mutableListOf<ResourceItemResponse.ResourceResult>()
    /**
     * Resolves all three row labels against each item's JSON.
     */
    private val fieldResolver = FieldValueConverter("summary_fields")

    override fun getItemCount() = items.size

    /**
     * Appends new list items to the existing list.
     */
    fun appendItems(list: List<ResourceItemResponse.ResourceResult>) {
        // Returns early so an empty list sends no zero-length notification.
        if (list.isEmpty()) {
            return
        }

        this.items.addAll(list)
        // Inserted items start at the old size: 10 existing items plus 5 new gives positions 10 to
        // 14.
        notifyItemRangeInserted(this.items.size - list.size, list.size)
    }

    /**
     * Returns the backing list; changes made through it are not notified to the RecyclerView.
     */
    fun getItems(): MutableList<ResourceItemResponse.ResourceResult> {
        return this.items
    }

    fun setItems(list: List<ResourceItemResponse.ResourceResult>) {
        this.items.clear()
        this.items.addAll(list)
        // Redraws every row after a full replacement.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            RecyclerView.ViewHolder {

        val layoutInflator = LayoutInflater.from(parent.context)
        // Every row uses the same layout, whatever viewType is.
        val view = layoutInflator.inflate(R.layout.resource_selectable_slot_item, parent, false)

        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder as UserViewHolder).bind(item)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Empty payloads mean a full bind. Any payload, such as "refresh_only_slots", only
        // refreshes the existing nested adapter, keeping the labels. This relies on an earlier
        // full bind having set slotAdapter.
        if (payloads.isEmpty()) {
            this.onBindViewHolder(holder, position)
        } else {
            // This is for refreshing list
            (holder as UserViewHolder).slotAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The View Holder which holds all generated views for that resource item.
     */
    inner class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val leftTopLabel: TextView = view.findViewById(R.id.leftTopLbl)!!
        private val leftBottom1Label: TextView = view.findViewById(R.id.leftBottom1Lbl)!!
        private val leftBottom2Label: TextView = view.findViewById(R.id.leftBottom2Lbl)!!

        /**
         * Recreated on every full bind, so it always matches the item bound last.
         */
        lateinit var slotAdapter: ResourceSlotAdapter
        private val timeSlotList: RecyclerView = view.findViewById(R.id.time_slot_list)!!
        private val profilePicSection: View = view.findViewById(R.id.profilePicSection)!!

        /**
         * Initialize and bind each of the resource JSON item properties to
         * its corresponding view.
         */
        fun bind(item: ResourceItemResponse.ResourceResult) {

            // The resolved value must be a String, because the cast fails on any other type.
            leftTopLabel.text =
                fieldResolver.resolveCompositeId(
                    summaryJson.optJSONObject("leftTopLbl"),
                    item.jsonObject
                ) as String

            leftBottom1Label.text =
                fieldResolver.resolveCompositeId(
                    summaryJson.optJSONObject("leftBottom1Lbl"),
                    item.jsonObject
                ) as String

            leftBottom2Label.text =
                fieldResolver.resolveCompositeId(
                    summaryJson.optJSONObject("leftBottom2Lbl"),
                    item.jsonObject
                ) as String

            // Builds a new slot adapter for this item's slots. It receives the shared selection
            // map, the item's id and the selectable and multiSlot flags.
            slotAdapter =
                ResourceSlotAdapter(item.slots,
                    selectedResourcesWithSlots,
                    item.id,
                    selectable,
                    multiSlot,
                    { resource_id ->
                        run loop@{
                            // Linear search for the first row whose id matches. The labeled return
                            // stops after that row, and an id with no match triggers no
                            // notification.
                            items.forEachIndexed { index, item ->
                                if (resource_id == item.id) {
                                    notifyItemChanged(index, "refresh_only_slots")
                                    return@loop
                                }
                            }
                        }
                    }) {
                    // Trailing lambda: clicks inside the nested slot list reach the outer
                    // onItemClicked.
                    onItemClicked()
                }

            timeSlotList.adapter = slotAdapter

            // Binds the profile picture from the same JSON that supplies the labels.
            FeedViewUtils.bindProfilePicOnly(profilePicSection, item.jsonObject)
        }
    }
}
