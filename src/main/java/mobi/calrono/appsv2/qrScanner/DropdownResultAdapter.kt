/*
 * Shows dropdown items as a list whose rows can be removed, with the row labels taken from a
 * field's JSON configuration. Items come in through addItem, which appends to the shared dataset
 * and redraws the whole list. onBindViewHolder then fills each row's three values from that
 * dataset. Each row's clear button removes the item from the same dataset, tells the
 * ItemRemovalListener first, and then notifies only that removal.
 */
package mobi.calrono.appsv2.qrScanner

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import mobi.calrono.app.R
import mobi.calrono.appsv2.dropdown.models.DropdownListItem

import org.json.JSONObject

class DropdownResultAdapter(val field: JSONObject, val adapterCallback : ItemRemovalListener) :
    RecyclerView.Adapter<DropdownResultAdapter.ItemViewHolder>() {


    /**
     * Backing list for both binding and removal; every change to it is followed by a notify call
     * so RecyclerView's positions match it.
     */
    val dataset = ArrayList<DropdownListItem>()

    fun addItem(item: DropdownListItem) {
        dataset.add(item)
        // A full refresh rather than an insert notification, so every visible row is rebound after
        // each addition.
        notifyDataSetChanged()
    }
    override fun getItemCount(): Int {
        return dataset?.size ?: 0
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = dataset[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.qr_app_view_list_item,parent,false)
        return ItemViewHolder(view)
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val label1: TextView = itemView.findViewById(R.id.lbl1)
        private val leftTopLabel : TextView = itemView.findViewById(R.id.leftTopLbl)
        private val leftBottom1Label : TextView = itemView.findViewById(R.id.leftBottom1LblVal)
        private val leftBottom2Label : TextView = itemView.findViewById(R.id.leftBottom2LblVal)
        private val leftBottom1Value : TextView = itemView.findViewById(R.id.leftBottom1Val)
        private val leftBottom2Value : TextView = itemView.findViewById(R.id.leftBottom2Val)
        private val clearButton : ImageView = itemView.findViewById(R.id.clearBtn)



        /**
         * Labels are read from the field config once per holder, not on every bind, because they
         * are the same for every row. A missing summary_fields entry leaves the layout's own text.
         * Example: {"summary_fields":{"leftTopLbl":{"lbl":"Name"}}} sets lbl1 to Name and leaves
         * both bottom labels as they are.
         */
        init {

            val summaryFields = field.optJSONObject("summary_fields")
            if(summaryFields != null) {
                if(summaryFields.optJSONObject("leftTopLbl") != null) {
                    label1.setText(summaryFields.optJSONObject("leftTopLbl").optString("lbl") )
                }

                if(summaryFields.optJSONObject("leftMiddleLbl") != null) {
                    leftBottom1Label.setText(summaryFields.optJSONObject("leftMiddleLbl").optString("lbl") )
                }

                if(summaryFields.optJSONObject("leftBottomLbl") != null) {
                    leftBottom2Label.setText(summaryFields.optJSONObject("leftBottomLbl").optString("lbl"))
                }
            }

            clearButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The position is read at click time because rows shift as others are removed;
                    // NO_POSITION means the holder is no longer bound to a row, so the click is
                    // ignored.
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) return
                    // The listener is called before removeAt so it gets the clicked item; in the
                    // reverse order this index would give the next row, or fall out of range for
                    // the last one.
                    adapterCallback.onItemRemoved(dataset[position])
                    dataset.removeAt(position)
                    // Only the removed row is notified, so the rows below it shift up without a
                    // full rebind.
                    this@DropdownResultAdapter.notifyItemRemoved(position)
                }


            })
        }
        // bind the data values
        fun bind(item: DropdownListItem) {
            // Binding sets only the three values, since the labels were already set in init.
            leftTopLabel.setText(item.displayItem1)
            leftBottom1Value.setText(item.displayItem2)
            leftBottom2Value.setText(item.displayItem3)
        }
    }
}
