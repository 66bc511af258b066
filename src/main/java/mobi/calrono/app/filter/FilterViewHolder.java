/*
 * Holds the three text views of one filter list row so an adapter can fill the name, header and
 * quantity text without looking the views up again on each bind.
 */
package mobi.calrono.app.filter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.views.LightTextView;
import mobi.calrono.app.views.SemiBoldTextView;

public class FilterViewHolder extends RecyclerView.ViewHolder {

    public SemiBoldTextView qtyName;
    public SemiBoldTextView headerName;
    public LightTextView quantity;

    /**
     * findViewById returns null for an id missing from the inflated row, so a layout may carry
     * only some of these views and callers must check before use.
     */
    public FilterViewHolder(View itemView) {
        super(itemView);
        qtyName = itemView.findViewById(R.id.filter_qty_name);
        headerName = itemView.findViewById(R.id.filter_header_name);
        quantity = itemView.findViewById(R.id.quantity);
    }
}
