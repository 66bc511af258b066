/*
 * Base for dashboard rows: keeps the root view and the row position that bind stores, and declares
 * the four calls every row answers, namely bind, per-widget update, downloading mark and opening a
 * filter.
 */
package mobi.calrono.app.misdashboard.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.misdashboard.WidgetsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DashboardViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public int position;

    public DashboardViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
    }

    public abstract void updateItem(JSONObject widgetData, int itemPosition);

    public abstract void markDownloading(JSONArray data, int itemPosition);

    public abstract void bind(JSONObject parsedResponse, WidgetsFragment fragment, int itemPosition);

    public abstract void openFilter(int position, JSONObject widgetData, JSONObject data);
}
