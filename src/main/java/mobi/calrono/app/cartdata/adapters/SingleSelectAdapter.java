/*
 * Shows a list of strings that narrows as a search query changes, and returns the tapped string to
 * the search fragment. The full list and the shown list start as the same list. Filtering builds a
 * new list of matches from the full list and makes it the shown list, so later queries always
 * search every entry. The radio button in each row is always hidden, so a single tap picks a
 * value.
 */
package mobi.calrono.app.cartdata.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.cart.SearchItemsFragment;

public class SingleSelectAdapter extends RecyclerView.Adapter<SingleSelectAdapter.SelectViewHolder> implements Filterable {

    private ArrayList<String> shown, all;
    private Context context;
    private SearchItemsFragment callback;

    public SingleSelectAdapter(Context context, ArrayList<String> shown, SearchItemsFragment callback) {
        this.callback = callback;
        this.shown = shown;
        // Both fields refer to the passed list; filtering only ever replaces shown, so all keeps
        // every entry.
        this.all = shown;
        this.context = context;

    }
    public class SelectViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public RadioButton radio;

        SelectViewHolder(View view, Context context) {
            super(view);
            titleView = view.findViewById(R.id.title);
            radio = view.findViewById(R.id.radioButton);
            view.setOnClickListener((v) -> {
                onItemClick(v);
            });
        }

        private void onItemClick(View v) {
            // Uses the shown (filtered) list, so the picked value matches what the row displays.
            callback.returnPickedItem(shown.get(getAdapterPosition()));
        }
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matching ignores case: all ["Red","Green","Blue"] with query "RE" becomes "re"
                // and matches "Red" and "Green".
                String char_sequence = charSequence.toString().toLowerCase();
                FilterResults results = new FilterResults();
                List<String> listData= all;
                int count = listData.size();
                final ArrayList<String> matches = new ArrayList<>(count);
                String filterableString;
                for (int i = 0; i < count; i++) {
                    filterableString = listData.get(i);
                    // An empty query matches every entry, because every string contains "".
                    if (filterableString.toLowerCase().contains(char_sequence)) {
                        matches.add(filterableString);
                    }
                }
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // publishResults runs on the main thread after performFiltering, which Filter runs
                // on a worker thread, so the shown list is swapped only here.
                shown = (ArrayList<String>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SingleSelectAdapter.SelectViewHolder holder, int position) {
        holder.radio.setVisibility(View.GONE);
        holder.titleView.setText(shown.get(position));
    }

    @NonNull
    @Override
    public SingleSelectAdapter.SelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_select_list_item, parent, false);
        return new SingleSelectAdapter.SelectViewHolder(v, context);
    }


}
