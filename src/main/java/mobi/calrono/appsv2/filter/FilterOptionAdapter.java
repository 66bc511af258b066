/*
 * Supplies FilterListActivity's list with one row per option in a JSON array, each showing the
 * option's lbl and a checked or unchecked icon taken from its selected flag. Rows are recycled
 * through a tag holder, so inflation and font setup happen only for new views.
 */
package mobi.calrono.appsv2.filter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterOptionAdapter extends BaseAdapter {
    JSONArray items;
    FilterListActivity activity;

    public FilterOptionAdapter(FilterListActivity activity, JSONArray items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null array shows an empty list.
        if (items == null)
            return 0;

        return items.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        OptionViewHolder holder;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.filter_user_list, viewGroup, false);
            holder = new OptionViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tvName);

            holder.optionIcon = (ImageView) view.findViewById(R.id.ivOption);

            // Set only on inflation; recycled views keep the typeface they got then.
            holder.nameView.setTypeface(activity.themeConfig.fonts.getTypeface());
            view.setTag(holder);
        } else {
            holder = (OptionViewHolder) view.getTag();
        }

        // Each entry must be a JSON object; the selected flag defaults to false when absent, so
        // such options start unchecked.
        JSONObject item = items.optJSONObject(i);

        holder.nameView.setText(item.optString("lbl"));

        // Checked or unchecked box icon depending on the selection state
        if (item.optBoolean("selected", false)) {
            holder.optionIcon.setImageResource(R.drawable.option_selected);
        }
        else {
            holder.optionIcon.setImageResource(R.drawable.option_unselected);

        }

        return view;
    }

    /**
     * Caches the two child views so getView skips findViewById on recycled rows.
     */
    static class OptionViewHolder {
        private TextView nameView;
        private ImageView optionIcon;
    }
}
