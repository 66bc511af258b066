/*
 * Shows a list of tag strings, one text row per tag; setTags replaces the list and redraws all
 * rows.
 */
package mobi.calrono.app.MemberDirectory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R

class TagsAdapter(context: Context): RecyclerView.Adapter<TagsAdapter.TagViewHolder>() {

    /**
     * Null until setTags runs; getItemCount then reports 0, so no row is bound before tags exist.
     */
    private var tags: List<String>? = null

    override fun onBindViewHolder(tagsVH: TagViewHolder, position: Int) {
        tagsVH.bindTag(tags!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.feeds_tag_list_item, parent, false)
        return TagViewHolder(v)
    }

    override fun getItemCount(): Int {
        return tags?.size?:0
    }

    fun setTags(tags: List<String>) {
        this.tags = tags
        notifyDataSetChanged()
    }

    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The tag text view is looked up once per holder and reused on every rebind.
         */
        private val tagTextView : TextView = itemView.findViewById(R.id.tagTxt)!!

        fun bindTag(name: String) {
            tagTextView.text = name
        }
    }

}
