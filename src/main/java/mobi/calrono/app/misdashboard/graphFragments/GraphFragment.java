/*
 * Base for the dashboard chart fragments. It holds the JSON payload, the owning dashboard, the
 * filter listener and shared views. refreshView sets the filter icon, filter-button visibility and
 * loading overlay from flags in the payload. showLoading writes "downloading" into the payload so
 * a later refreshView keeps the overlay. Subclasses must assign filterButton and loadingLayout,
 * and dashboard must be set, before refreshView runs.
 */
package mobi.calrono.app.misdashboard.graphFragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.misdashboard.WidgetsFragment;
import mobi.calrono.app.misdashboard.viewholder.DashboardViewHolder;

import org.json.JSONObject;

public class GraphFragment extends Fragment {

    public WidgetsFragment dashboard;
    protected RelativeLayout loadingLayout;
    protected DashboardViewHolder filterListener;
    protected JSONObject data, filterParams;
    protected ImageButton filterButton;

    /**
     * Forwards its arguments unchanged and in the same order to filterListener.openFilter.
     */
    public void applyFilter(int position, JSONObject filter, JSONObject filterParams) {
        filterListener.openFilter(position, filter, filterParams);

    }

    public void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    public void setGraphData(JSONObject data) {
        this.data = data;
    }

    public void refreshView() {
        if (data.optBoolean("filter_applied")) {
            filterButton.setImageDrawable(dashboard.apiClient.getFilterIconDrawable("active"));
        } else {
            filterButton.setImageDrawable(dashboard.apiClient.getFilterIconDrawable("inactive"));
        }
        // The filter button shows when the payload has an "app_id" or "frequency_applicable" is
        // true.
        if (data.has("app_id") || data.optBoolean("frequency_applicable")) {
            filterButton.setVisibility(View.VISIBLE);
        } else {
            filterButton.setVisibility(View.GONE);
        }
        if (!data.optBoolean("downloading")) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Marks the payload as downloading, so a later refreshView keeps the overlay shown.
     */
    public void showLoading() {
        CalronoHelper.putSafe(data,"downloading",true);
        loadingLayout.setVisibility(View.VISIBLE);

    }
}
