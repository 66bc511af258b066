/*
 * Lists the options of one filter header, drawing each as a text row or, when the header's
 * field_code is "colors", as a row with a colour swatch. loadOptions stores the header's options
 * and field code, and that code alone fixes the view type of every row, which then indexes the
 * layouts array. Selection lives in the activity: a row counts as selected when its _id appears in
 * selectedFilters under the current selectedHeader's _id. A tap passes the option to
 * toggleFilterOption and rebinds just that row, so its style follows the updated selection.
 */
package mobi.calrono.app.inventory;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterOptionsAdapter extends RecyclerView.Adapter<FilterOptionsAdapter.BaseViewHolder> {

    InventoryFilterActivity activity;
    JSONArray options;
    int selectedTint, normalTint;
    Typeface selectedTypeface, normalTypeface;

    String fieldCode = "";

    /**
     * Index 0 is the text layout and index 1 the colour layout; getItemViewType returns these
     * indexes and onCreateViewHolder uses them directly, so the two must stay in step.
     */
    int[] layouts = {R.layout.filter_item_text, R.layout.filter_item_color};

    FilterOptionsAdapter(InventoryFilterActivity context) {
        activity = context;
        selectedTint = Color.parseColor("#FF5871EF");
        normalTint = Color.parseColor("#FFDEDEDE");

        selectedTypeface = FontProvider.getInstance(activity.getApplicationContext())
                .getMediumFont();
        normalTypeface = FontProvider.getInstance(activity.getApplicationContext())
                .getRegularFont();
    }

    private class TextViewHolder extends BaseViewHolder {

        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            this.rootView = itemView;
            labelView = itemView.findViewById(R.id.lbl);

            tickView = itemView.findViewById(R.id.tick);
        }

        public void bind(JSONObject option) {
            this.labelView.setText(option.optString("lbl"));

            applySelectionStyle(option);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.toggleFilterOption(option);
                    // Rebinding this one row re-runs applySelectionStyle against the updated
                    // selectedFilters, without redrawing the rest of the list.
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }


    }

    private class ColorViewHolder extends BaseViewHolder {

        View colorView;

        public ColorViewHolder(@NonNull View itemView) {
            super(itemView);
            this.rootView = itemView;
            labelView = itemView.findViewById(R.id.lbl);
            colorView = itemView.findViewById(R.id.colorView);

            tickView = itemView.findViewById(R.id.tick);
        }

        public void bind(JSONObject option) {
            labelView.setText(option.optString("lbl"));

            // An unparsable color code is logged and the swatch is cleared, and the row still
            // binds.
            try {
                colorView.setBackgroundColor(Color.parseColor(option.optString("code")));
            } catch (Exception ex) {
                ex.printStackTrace();
                colorView.setBackgroundColor(Color.TRANSPARENT);
            }

            applySelectionStyle(option);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.toggleFilterOption(option);
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }
    }

    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        TextView labelView;
        View rootView;
        ImageView tickView;

        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public abstract void bind(JSONObject option);

        /**
         * Reads the id list stored under the current header's _id, so activity.selectedHeader must
         * be set while rows bind; a header with no list yet returns false for each of its options.
         */
        public boolean isSelected(JSONObject option) {
            if (activity.selectedFilters.get(activity.selectedHeader.optString("_id")) != null) {
                return activity.selectedFilters.get(activity.selectedHeader.optString("_id"))
                        .contains(option.optString("_id"));
            }
            return false;
        }

        /**
         * Selected rows get the medium font and selectedTint on the tick, others the regular font
         * and normalTint; SRC_IN keeps the tick's shape but replaces its colour, so one drawable
         * serves both states.
         */
        public void applySelectionStyle(JSONObject option) {
            if (isSelected(option)) {
                labelView.setTypeface(selectedTypeface);
                tickView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
            } else {
                labelView.setTypeface(normalTypeface);
                tickView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bind(options.optJSONObject(position));
    }

    @NonNull
    @Override
    public FilterOptionsAdapter.BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layouts[viewType], parent, false);
        // Any view type other than 1 gets a text holder.
        if (viewType == 1) {
            return new FilterOptionsAdapter.ColorViewHolder(v);
        } else {
            return new FilterOptionsAdapter.TextViewHolder(v);
        }
    }

    @Override
    public int getItemCount() {
        if (options != null) {
            return options.length();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Depends only on the field code, so all rows of one header share a single type.
        if (fieldCode.equals("colors")) {
            return 1;
        }
        return 0;
    }

    public void loadOptions(JSONObject header) {
        // Replaces the options without notifying the adapter; a header without an options array
        // leaves the list empty.
        fieldCode = header.optString("field_code");
        options = header.optJSONArray("options");
    }
}
