/*
 * Shows the header entries as a horizontal choice list, each row with its name and count and with
 * a background that reflects whether it is selected. The fragment sets the items list from
 * outside, and a null list counts as empty. Tapping a row first reports the position to the
 * fragment through onItemSelected. It then marks that row as the only selected one and rebinds
 * every row so the backgrounds update.
 */
package mobi.calrono.app.cartdata.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.cartdata.InventoryHeader;
import mobi.calrono.app.cart.ItemSelectorFragment;
import mobi.calrono.app.views.LightTextView;

public class InventoryHeaderAdapter extends RecyclerView.Adapter<InventoryHeaderAdapter.HeaderViewHolder> {

    public ArrayList<InventoryHeader> items;
    private ItemSelectorFragment listener;
    private Context context;

    public InventoryHeaderAdapter(Context context, ItemSelectorFragment listener) {
        this.listener = listener;
        this.context = context;
    }


    @Override
    public void onBindViewHolder(@NonNull HeaderViewHolder holder, int position) {
        // onBindViewHolder only runs when getItemCount is above zero, so items is non-null here.
        holder.nameView.setText(items.get(position).getName());
        holder.countView.setText("" + items.get(position).getCount());
        // setBackground exists from API 16 onward; on older versions the background is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= 16) {
            if (items.get(position).isSelected()) {
                // A selected row gets the plain decoration drawable, and an unselected row gets
                // the coloured one.
                holder.innerList.setBackground(ContextCompat.getDrawable(context, R.drawable.inventory_header_decoration_view));
            }
            else {
                holder.innerList.setBackground(ContextCompat.getDrawable(context, R.drawable.inventory_header_decoration_view_coloured));
            }
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        private LightTextView countView;
        RelativeLayout innerList;

        /**
         * The fragment is passed in from onCreateViewHolder so the click handler can report to it.
         */
        HeaderViewHolder(View header, ItemSelectorFragment listener) {
            super(header);
            nameView = header.findViewById(R.id.name);
            countView = header.findViewById(R.id.nos);
            innerList = header.findViewById(R.id.inner_rv);
            header.setOnClickListener((v) -> {
                onItemClick(listener, v);
            });
        }

        private void selectItem(int position) {
            for (int i = 0; i < items.size(); i ++){
                items.get(i).setSelected(false);
            }
            items.get(position).setSelected(true);
            notifyDataSetChanged();
        }

        private void onItemClick(ItemSelectorFragment listener, View v) {
            int position = getAdapterPosition();
            // Clicks that arrive while the row has no adapter position are ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The fragment is told before the local selection changes, so it sees the old
            // selection flags.
            listener.onItemSelected(position);
            selectItem(position);
        }
    }

    @NonNull
    @Override
    public HeaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inventory_header_item, parent, false);
        return new HeaderViewHolder(view, this.listener);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


}
