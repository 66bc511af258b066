/*
 * Shows resource results as tappable rows and keeps the ids of the chosen ones in selectedItems, a
 * list the caller passes in and can read back. Callers fill the rows with appendItems, for results
 * added at the end, or with replaceItems, for a whole new set. Each row's three labels come from
 * the matching summaryJson entries, resolved by fieldStore against that result's JSON. A tap
 * toggles the row's id. In single-select mode it also removes every other id and refreshes those
 * rows with a payload so their check mark is hidden, and then it calls onItemClicked.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.resourcemanagement.BookingHelper
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse
import mobi.calrono.appsv2.FieldValueConverter
import org.json.JSONObject

class ResourceListAdapter(
  private val multiSelect: Boolean,
  private val summaryJson: JSONObject,
  val selectedItems: MutableList<String>,
  val onItemClicked: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Changing this list directly sends none of the notifications that appendItems and replaceItems
   * send.
   */
  val items = mutableListOf<ResourceItemResponse.ResourceResult>()

  private val fieldStore = FieldValueConverter("summary_fields")

  override fun getItemCount(): Int {
    return items.size
  }

  fun appendItems(newItems: List<ResourceItemResponse.ResourceResult>) {
    if (newItems.isNotEmpty()) {
      items.addAll(newItems)
      // The inserted range starts at the old size. For example, with 10 rows and 5 new ones, size
      // becomes 15 and rows 10 to 14 are reported as inserted.
      notifyItemRangeInserted(items.size - newItems.size, newItems.size)
    }
  }

  fun replaceItems(newItems: List<ResourceItemResponse.ResourceResult>) {
    items.clear()
    items.addAll(newItems)
    notifyDataSetChanged()
  }

  override fun onBindViewHolder(
    holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>
  ) {
    super.onBindViewHolder(holder, position, payloads)
    // A non-empty payload comes only from the single-select branch below, so that path ends by
    // hiding the check mark instead of binding again.
    if (payloads.isEmpty()) {
      onBindViewHolder(holder, position)
    } else {
      (holder as ResourceViewHolder).hideCheck()
    }
  }

  override fun onCreateViewHolder(
    parent: ViewGroup, viewType: Int
  ): RecyclerView.ViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    val view = inflater.inflate(R.layout.fragment_resource_list_item, parent, false)
    return ResourceViewHolder(view)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val feed = items[position]
    val resourceHolder = holder as ResourceViewHolder
    resourceHolder.bindItem(feed)

    // Set click listener on the whole itemView
    holder.itemView.setOnClickListener {
      // The id is looked up again on each tap, so a second tap on the same row removes the id it
      // added.
      if (selectedItems.contains(items[position].id)) {
        selectedItems.remove(items[position].id)
        resourceHolder.hideCheck()
      } else {
        selectedItems.add(items[position].id)
        resourceHolder.showCheck()
      }

      // In single-select mode, drop every other selection and refresh its row
      if (!multiSelect) {
        val itr = selectedItems.iterator()
        while (itr.hasNext()) {
          val id = itr.next()
          // The id just tapped is kept, even if the tap removed it. Example: selected is [A], B is
          // tapped, the list becomes [A, B], and then A is removed and its row refreshed.
          if (id != feed.id) {
            itr.remove()

            // A linear scan over items finds the row of the removed id. An id with no row here is
            // dropped from the list without any refresh.
            var index = -1
            for ((i, resultItem) in items.withIndex()) {
              if (resultItem.id == id) {
                index = i
                break
              }
            }

            if (index >= 0) {
              notifyItemChanged(index, "unSelectItem")
            }
          }
        }
      }

      onItemClicked()
    }
  }

  inner class ResourceViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView
    private val subtitleView: TextView
    private val detailView: TextView
    private val profilePicSection: View
    private val timeSlotsView: TextView
    private val doneIcon: ImageView

    init {
      titleView = itemView.findViewById(R.id.leftTopLbl)!!
      subtitleView = itemView.findViewById(R.id.leftBottom1Lbl)!!
      detailView = itemView.findViewById(R.id.leftBottom2Lbl)!!
      val layout: LinearLayout = itemView.findViewById(R.id.parentLayout)!!
      profilePicSection = itemView.findViewById(R.id.profilePicSection)!!
      timeSlotsView = itemView.findViewById(R.id.time_slots_tv)!!
      doneIcon = itemView.findViewById(R.id.doneIv)!!
    }

    fun hideCheck() {
      // INVISIBLE keeps the icon's space, so the row layout does not shift when the check toggles.
      doneIcon.visibility = View.INVISIBLE
    }

    fun bindItem(feed: ResourceItemResponse.ResourceResult) {

      // The value resolved for each label must be a String, or the cast throws.
      titleView.text = fieldStore.resolveCompositeId(
        summaryJson.optJSONObject("leftTopLbl"), feed.jsonObject
      ) as String

      subtitleView.text = fieldStore.resolveCompositeId(
        summaryJson.optJSONObject("leftBottom1Lbl"), feed.jsonObject
      ) as String

      detailView.text = fieldStore.resolveCompositeId(
        summaryJson.optJSONObject("leftBottom2Lbl"), feed.jsonObject
      ) as String

      timeSlotsView.text = BookingHelper.formatSlotsText(feed.slots)

      // Rows are recycled, so the check state must be set both ways here on every bind.
      if (selectedItems.contains(feed.id)) {
        showCheck()
      } else {
        hideCheck()
      }

      FeedViewUtils.bindProfilePicOnly(profilePicSection, feed.jsonObject)
    }

    fun showCheck() {
      doneIcon.visibility = View.VISIBLE
    }
  }
}
