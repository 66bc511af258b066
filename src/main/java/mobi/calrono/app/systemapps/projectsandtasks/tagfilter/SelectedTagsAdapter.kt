/*
 * Shows tags as chips that the user can toggle, and keeps the set of chosen tags. setTagList
 * replaces the tags on screen. selectedTags starts from the constructor list and holds the
 * choices. Each bind checks selectedTags to pick the filled blue style or the outlined style. A
 * row click adds or removes that row's tag and rebinds only that row, so callers read selectedTags
 * to get the result.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.R
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail
import mobi.calrono.app.views.SemiBoldTextView

class SelectedTagsAdapter(mSelectedTags: List<TagsDetail>) : RecyclerView.Adapter<SelectedTagsAdapter.SelectedTagViewHolder>() {
    /**
     * Public and mutable. Membership is tested with contains, so matching rests on TagsDetail
     * equality. A chosen tag that is not in tagsList stays selected but is never shown.
     */
    val selectedTags = ArrayList<TagsDetail>()
    private val tagsList = mutableListOf<TagsDetail>()
    /**
     * Replaces every displayed tag but leaves selectedTags alone, so choices survive a new list.
     */
    fun setTagList(tagList: List<TagsDetail>) {
        tagsList.clear()
        tagsList.addAll(tagList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SelectedTagViewHolder, position: Int) {
        val data = tagsList[position]
        when {
            selectedTags.contains(data) -> {
                holder.tagText.setBackgroundResource(R.drawable.rounded_calrono_blue_shape)
                holder.tagText.setTextColor(ContextCompat.getColor(holder.root.context, R.color.pure_white))
            }
            else -> {
                holder.tagText.setBackgroundResource(R.drawable.rounded_white_shape_grey_stroke)
                holder.tagText.setTextColor(ContextCompat.getColor(holder.root.context, R.color.calrono_blue))
            }
        }
        holder.tagText.text = data.name
        // The bound tag is stored on the row view so the click listener can tell which tag the row
        // shows without looking it up by position.
        holder.root.tag = data
    }

    override fun getItemCount(): Int {
        return tagsList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedTagViewHolder {
        return SelectedTagViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.projects_custom_tags_item, parent, false))
    }

    /**
     * An inner class, so the click listener can reach the adapter's selectedTags and
     * notifyItemChanged.
     */
    inner class SelectedTagViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val tagText: TextView = root.findViewById<SemiBoldTextView>(R.id.tagTxt)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    when {
                        // Toggles the choice. A tag already chosen is removed and its row is
                        // redrawn outlined; any other tag is added and redrawn filled blue.
                        selectedTags.contains(root.tag) -> {
                            selectedTags.remove(root.tag)
                            notifyItemChanged(adapterPosition)
                        }
                        else -> {
                            selectedTags.add(root.tag as TagsDetail)
                            notifyItemChanged(adapterPosition)
                        }
                    }
                }

            })
        }
    }

    /**
     * Declared after selectedTags, so that list exists when the starting choices are copied in.
     * Later changes to the caller's list do not reach this copy.
     */
    init {
        selectedTags.addAll(mSelectedTags)
    }
}
