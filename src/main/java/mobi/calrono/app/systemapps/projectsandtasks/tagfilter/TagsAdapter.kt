/*
 * Shows a read-only list of tag names with no click handling. setTags replaces the whole list and
 * redraws it, and TagViewHolder.bind sets each label's text and margins.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.R
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail

class TagsAdapter : RecyclerView.Adapter<TagsAdapter.TagViewHolder>() {

    private val tags = mutableListOf<TagsDetail>()

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        holder.bind(tags[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        return TagViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.projects_display_tag_item, parent, false))
    }

    override fun getItemCount() = tags.size

    class TagViewHolder(view: View): RecyclerView.ViewHolder(view) {

        private val root = view
        private var tagText: TextView = view.findViewById(R.id.tagTxt)

        fun bind(tagsDetail: TagsDetail) {
            // Every bind sets fresh wrap-content params with no top margin. The left margin is
            // default_margin, which getDimension gives in pixels as a float and toInt truncates,
            // so 16.8 becomes 16.
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.topMargin = 0
            params.leftMargin = root.resources.getDimension(R.dimen.default_margin).toInt()

            tagText.layoutParams = params
            tagText.text = tagsDetail.name
        }

    }

    /**
     * Copies the new tags, so later changes to the caller's list are not shown, then redraws every
     * row.
     */
    fun setTags(newTags: List<TagsDetail>) {
        tags.clear()
        tags.addAll(newTags)
        notifyDataSetChanged()
    }

}
