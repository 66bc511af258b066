/*
 * Renders a user-type filter as its label above a horizontal strip of the users chosen for it, and
 * opens the user search screen on tap. The strip reads the activity's filter array by _id and
 * writes removals back there through UserFilterAdapter. Unlike the server branch of
 * ComboFilterViewHolder, this path uses request code 3 and also passes the current selection, a
 * title and a select value.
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

public class UserFilterViewHolder extends ReportFilterBaseHolder {
    TextView label;
    View root;
    RecyclerView list;
    UserFilterAdapter userAdapter;


    public UserFilterViewHolder(View itemView, AppReportFilterActvity actvity) {
        super(itemView, actvity);
        this.root = itemView;
        list = (RecyclerView) itemView.findViewById(R.id.recyclerView);
        label = (TextView) itemView.findViewById(R.id.lbl);
        LinearLayout holder = (LinearLayout) itemView.findViewById(R.id.holder);
        setupList();
    }

    /**
     * Built once per holder; bind only changes the adapter's data. Adds and removes animate over
     * 300 ms.
     */
    public void setupList() {
        RecyclerView.ItemAnimator UserAnimator = new DefaultItemAnimator();
        UserAnimator.setAddDuration(300);
        UserAnimator.setRemoveDuration(300);
        LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        list.setLayoutManager(llm);
        list.setItemAnimator(UserAnimator);
        userAdapter = new UserFilterAdapter((new JSONArray()), activity);
        list.setAdapter(userAdapter);


    }

    public void bind(JSONObject json) {
        label.setText(json.optString("lbl"));
        // The _id goes to the adapter too, so its remove button saves under the right filter.
        userAdapter.setUsers(json.optString("_id"), activity.getFilterArray(json.optString("_id")));
        userAdapter.notifyDataSetChanged();
        // Set on each bind, and the listener captures json directly, so a recycled row opens the
        // search for the filter it now shows.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, UserSearchActivity.class);
                // selected_users is always an empty array; the existing choice travels separately
                // as selectedList, which is omitted when the activity holds nothing for this _id.
                intent.putExtra("selected_users", (new JSONArray()).toString());
                intent.putExtra("appId", activity.appId);
                intent.putExtra("filterId", json.optString("_id"));

                if(activity.getFilterArray(json.optString("_id"))!=null)
                intent.putExtra("selectedList", activity.getFilterArray(json.optString("_id")).toString());

                   intent.putExtra("filter", json.toString());

                intent.putExtra("appFilter", true);
                intent.putExtra("select", "assigned_by");
                intent.putExtra("title", json.optString("lbl"));
                // Request code 3 differs from the 4 used by the list and tag pickers in this
                // package.
                activity.startActivityForResult(intent, 3);
            }
        });
    }


}
