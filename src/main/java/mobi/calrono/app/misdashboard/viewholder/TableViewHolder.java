/*
 * Binds a table header row: an upper-cased title and subtitle, two or three column labels taken
 * from "headers", a loading overlay, and a filter button. The button opens DashboardFilterActivity
 * with type "table" and request code 23. Unlike the summary header, it has no expand or collapse
 * behaviour.
 */
package mobi.calrono.app.misdashboard.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.misdashboard.DashboardFilterActivity;
import mobi.calrono.app.misdashboard.WidgetsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableViewHolder extends DashboardViewHolder {
    private WidgetsFragment fragment;

    private TextView tableLabel;
    private TextView subName;
    private TextView label1;
    private TextView label2;
    private TextView label3;
    private ImageButton filterButton;
    private RelativeLayout loadingLayout;


    public TableViewHolder(View itemView) {
        super(itemView);
        this.tableLabel = (TextView) itemView.findViewById(R.id.tableLabel);
        // The title label is left without a click listener.
        this.tableLabel.setOnClickListener(null);
        this.subName = (TextView) itemView.findViewById(R.id.subname);
        this.label1 = (TextView) itemView.findViewById(R.id.label1);
        this.label2 = (TextView) itemView.findViewById(R.id.label2);
        this.label3 = (TextView) itemView.findViewById(R.id.label3);
        this.filterButton = (ImageButton) itemView.findViewById(R.id.filterBtn);
        this.loadingLayout = (RelativeLayout) itemView.findViewById(R.id.loadingLayout);
    }

    @Override
    public void markDownloading(JSONArray currentData, int pos) {
    }

    @Override
    public void bind(final JSONObject data, final WidgetsFragment fragment, int position) {
        this.fragment = fragment;
        if (data.optBoolean("downloading")) {
            this.loadingLayout.setVisibility(View.VISIBLE);
        } else {
            this.loadingLayout.setVisibility(View.GONE);
        }
        this.position = position;
        tableLabel.setText(data.optString("name").toUpperCase());
        // At least two headers are required, because entries 0 and 1 are read without checks. A
        // third is optional; with two headers label3 is hidden.
        final JSONArray headers = data.optJSONArray("headers");
        JSONObject l1 = headers.optJSONObject(0);
        label1.setText(l1.optString("lbl"));
        JSONObject l2 = headers.optJSONObject(1);
        label2.setText(l2.optString("lbl"));
        if (headers.length() > 2) {
            JSONObject l3 = headers.optJSONObject(2);
            label3.setText(l3.optString("lbl"));
            label3.setVisibility(View.VISIBLE);
        } else {
            label3.setVisibility(View.GONE);
        }
        // Set to empty text when absent, so a recycled holder does not keep an earlier table's
        // subtitle.
        if (data.has("sub_name")) {
            subName.setText(data.optString("sub_name").toUpperCase());

        } else {
            subName.setText("");

        }

        final JSONObject requestObject = new JSONObject();
        CalronoHelper.putSafe(requestObject, "app_id", data.optString("app_id"));

        CalronoHelper.putSafe(requestObject, "_id", data.optString("_id"));

        CalronoHelper.putSafe(requestObject, "frequency", data.optString("frequency"));
        CalronoHelper.putSafe(requestObject, "frequency_applicable", data.optString("frequency_applicable"));

        this.filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This listener only checks the overlay; openFilter adds the fragment.loading
                // check.
                if (loadingLayout.getVisibility() != View.VISIBLE) {
                    openFilter(-1, requestObject, data.optJSONObject("filter"));
                }
            }
        });
        // Only the "app_id" key is tested here, not the "appId" spelling the summary header also
        // accepts.
        if (data.has("app_id") || data.optBoolean("frequency_applicable")) {
            this.filterButton.setVisibility(View.VISIBLE);
            if (data.optBoolean("filter_applied")) {
                this.filterButton.setImageDrawable(fragment.apiClient.getBlueFilterIconDrawable("active"));
            } else {
                this.filterButton.setImageDrawable(fragment.apiClient.getBlueFilterIconDrawable("inactive"));
            }
        } else {
            filterButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateItem(JSONObject obj, int position) {

    }


    /**
     * Shares request code 23 with the summary header; the "type" extra tells the result handler
     * which kind of holder asked. The pos argument is ignored in favour of the stored position.
     */
    @Override
    public void openFilter(int pos, final JSONObject reqObj, JSONObject currentFilter) {
        if (!this.fragment.loading) {
            Intent intent = new Intent(this.fragment.getContext(), DashboardFilterActivity.class);
            intent.putExtra("type", "table");
            intent.putExtra("viewHolderPosition", this.position);
            intent.putExtra("appData", reqObj.toString());
            if (currentFilter != null) intent.putExtra("data", currentFilter.toString());
            this.fragment.startActivityForResult(intent, 23);
        }
    }

}
