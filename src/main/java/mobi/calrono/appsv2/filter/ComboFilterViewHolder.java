/*
 * Renders one filter row as a label above a horizontal strip of chips for the values already
 * chosen for that filter, and opens a picker when the row is tapped. The chips come from the
 * activity's filter array keyed by the filter's _id. Removals in SelectedFilterAdapter and results
 * from the picker both go through that shared store. A filter flagged server opens the user search
 * screen; otherwise a filter with an options array opens FilterListActivity, and both pickers use
 * request code 4.
 */
package mobi.calrono.appsv2.filter;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.UserSearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComboFilterViewHolder extends ReportFilterBaseHolder {
    AppReportFilterActvity activity;
    TextView label;
    View root;
    RecyclerView chipList;
    JSONObject filter;
    SelectedFilterAdapter chipAdapter;


    public ComboFilterViewHolder(View itemView, AppReportFilterActvity activity) {
        super(itemView, activity);
        this.root = itemView;
        this.activity = activity;
        label = itemView.findViewById(R.id.lbl);
        LinearLayout holder = (LinearLayout) itemView.findViewById(R.id.holder);
        chipList = (RecyclerView) itemView.findViewById(R.id.recyclerView);
        setupList();
    }

    /**
     * Builds the chip strip once per holder; bind only swaps its data. Adds and removes animate
     * for 300 ms each.
     */
    public void setupList() {
        RecyclerView.ItemAnimator UserAnimator = new DefaultItemAnimator();
        UserAnimator.setAddDuration(300);
        UserAnimator.setRemoveDuration(300);

        LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        chipList.setLayoutManager(llm);
        chipList.setItemAnimator(UserAnimator);
        chipAdapter = new SelectedFilterAdapter(activity);
        chipList.setAdapter(chipAdapter);

    }

    @Override
    public void bind(JSONObject json) {
        // Kept in a field because the click listener reads it at tap time, when it holds whichever
        // filter this holder bound last.
        filter = json;
        label.setText(json.optString("lbl"));
        chipAdapter.setFilter(json);
        // A null array is allowed: the chip adapter then reports zero items.
        chipAdapter.setSelected(activity.getFilterArray(json.optString("_id")));
        chipAdapter.notifyDataSetChanged();
        // Replaced on every bind, so a recycled row never opens the picker for its previous
        // filter.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // optBoolean gives false when server is missing, so such filters take the local
                // options path.
                if (filter.optBoolean("server")) {
                    Intent intent = new Intent(activity, UserSearchActivity.class);
                    // The server path always passes an empty selected_users array and no
                    // selectedList.
                    intent.putExtra("selected_users", (new JSONArray()).toString());
                    intent.putExtra("appId", activity.appId);
                    intent.putExtra("filterId", filter.optString("_id"));
                    intent.putExtra("filter", filter.toString());
                    intent.putExtra("appFilter", true);
                    activity.startActivityForResult(intent, 4);
                }
                else {
                    // Without an options array the tap does nothing.
                    if (filter.optJSONArray("options") != null) {
                        Intent intent = new Intent(activity, FilterListActivity.class);
                        intent.putExtra("filter", filter.toString());

                        if (activity.getFilterArray(filter.optString("_id")) != null)
                            intent.putExtra("selectedList", activity.getFilterArray(filter.optString("_id")).toString());
                        activity.startActivityForResult(intent, 4);
                    }
                }
            }
        });
    }


}
