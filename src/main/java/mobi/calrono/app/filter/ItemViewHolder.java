/*
 * Keeps the delete icon and the four text views of one item row, looked up once when the holder is
 * made, so an adapter can bind name, total quantity, cost and item text directly.
 */
package mobi.calrono.app.filter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView deleteIcon;
    public TextView nameText;
    public TextView totalQtyText;
    public TextView costText;
    public TextView itemText;

    /**
     * Any of these fields is null if the row layout passed in has no view with that id.
     */
    public ItemViewHolder(View itemView) {
        super(itemView);
        deleteIcon = itemView.findViewById(R.id.delete);
        nameText = itemView.findViewById(R.id.name);
        totalQtyText = itemView.findViewById(R.id.total_qty);
        costText = itemView.findViewById(R.id.cost);
        itemText = itemView.findViewById(R.id.item);
    }
}
