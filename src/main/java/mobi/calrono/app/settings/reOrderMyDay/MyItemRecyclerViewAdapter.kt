/*
 * Shows each My Day item as a row with its name and an arrow icon chosen from the row's position.
 * The adapter keeps the list it is given by reference, so the owner can reorder that list and then
 * notify the adapter.
 */
package mobi.calrono.app.settings.reOrderMyDay

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.databinding.ReorderItemBinding
import org.json.JSONObject

/**
 * [RecyclerView.Adapter] that can display a [JSONObject].
 */
class MyItemRecyclerViewAdapter (
        values: List<JSONObject>
    ) : RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder>() {

        /**
         * This is the same list object the caller passed in, so reorders the caller makes to it
         * are what the rows show after a notify call.
         */
        private val items: List<JSONObject> = values

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.order_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder,
                                      position: Int) {
            holder.bind(items[position], position)
        }

        override fun getItemCount() = items.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)  {
            /**
             * The binding is nullable and every use below is null-safe, so a row without a binding
             * keeps its inflated content.
             */
            private val binding: ReorderItemBinding? = DataBindingUtil.bind(view)

            fun bind(item: JSONObject, position: Int) {
                binding?.titleText?.text=item.optString("name")
                // Position picks the icon: with three items, row 0 gets expand-more, row 1
                // unfold-more and row 2 expand-less; a single item sits at position 0 and gets
                // expand-more.
                if(position == 0){
                    binding?.iconImage?.setImageDrawable(ContextCompat.getDrawable(itemView.context,R.drawable.ic_expand_more_black_24dp))
                }else if(position == items.size-1){
                    binding?.iconImage?.setImageDrawable(ContextCompat.getDrawable(itemView.context,R.drawable.ic_expand_less_black_24dp))
                }else{
                    binding?.iconImage?.setImageDrawable(ContextCompat.getDrawable(itemView.context,R.drawable.ic_unfold_more_black_24dp))
                }
            }
        }

    }
