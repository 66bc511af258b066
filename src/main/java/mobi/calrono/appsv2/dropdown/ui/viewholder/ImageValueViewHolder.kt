/*
 * Binds a dropdown row with three text values, a selection checkbox and an avatar that shows the
 * item's initials over a tinted placeholder until a picture loads. Row and checkbox clicks both
 * flip selection through the base holder, then copy the model's flag back onto the checkbox.
 */
package mobi.calrono.appsv2.dropdown.ui.viewholder

import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Callback
import mobi.calrono.app.R
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.util.ImageLoader
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.ui.ItemSource

class ImageValueViewHolder(view: View, viewHolderReqCallBack: ItemSource) :
    BaseDropdownViewHolder(view, viewHolderReqCallBack) {

    private val value1: TextView = itemView.findViewById(R.id.value1)!!
    private val value2: TextView = itemView.findViewById(R.id.value2)!!
    private val value3: TextView = itemView.findViewById(R.id.value3)!!
    val profilePic: ImageView = itemView.findViewById(R.id.profilePic)!!
    val defText: TextView = itemView.findViewById(R.id.defText)!!
    val checkBox: CheckBox = itemView.findViewById(R.id.chk)!!
    /**
     * Captured once from the layout so every rebind can restore the placeholder before a new load
     * starts.
     */
    private val defaultPic = profilePic.drawable
    /**
     * Holds the item last bound, so a late image callback can tell whether this holder has since
     * been reused.
     */
    private var boundItem: DropdownListItem? = null

    init {
        itemView.setOnClickListener {
            toggleSelection()
            checkBox.isChecked = callBack.getItem(adapterPosition).selected!!
        }
        // The checkbox has already flipped itself by the time this runs; setting it from the model
        // keeps the two in agreement.
        checkBox.setOnClickListener {
            toggleSelection()
            checkBox.isChecked = callBack.getItem(adapterPosition).selected!!
        }
    }

    override fun bind(item: DropdownListItem?) {
        value1.text = item?.displayItem1
        value2.text = item?.displayItem2
        value3.text = item?.displayItem3
        checkBox.isChecked = item?.selected!!
        bindImage(item)
    }

    fun bindImage(item: DropdownListItem?) {
        boundItem = item
        profilePic.setImageDrawable(defaultPic)
        // color must be a string Color.parseColor accepts, such as "#3366FF"; null or any other
        // form throws.
        profilePic.setColorFilter(Color.parseColor(item?.color))
        defText.text = FeedViewUtils.getInitials(item?.name)
        // The tinted initials stay visible until the picture has loaded
        if (item?.image != null) {
            ImageLoader.loadCappedThumbnailWithCallback(
                item?.image,
                profilePic,
                object :
                    Callback {
                    override fun onError(e: Exception) {}
                    override fun onSuccess() {
                        // A recycled holder may now show another item, so the stale picture is
                        // replaced with the placeholder.
                        if (boundItem !== item) {
                            profilePic.setImageDrawable(defaultPic)
                            return
                        }
                        // A zero colour filter removes the tint, so the photo shows in its own
                        // colours.
                        profilePic.setColorFilter(0)
                        defText.text = ""
                    }
                }
            )
        }
    }
}
