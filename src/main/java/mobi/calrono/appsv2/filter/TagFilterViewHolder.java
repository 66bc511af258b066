/*
 * Shows a tag-type filter as its label plus the tags currently saved for it, read from the
 * activity's filter array by _id. Tapping the row or its inner holder opens FilterListActivity
 * with request code 4, passing the filter JSON, its label as title and the current selection when
 * there is one. bind must run before any tap: the listeners are attached in the constructor but
 * read the filter field that bind sets.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class TagFilterViewHolder extends ReportFilterBaseHolder {

    View root;
    RecyclerView list;
    TagAdapter tagAdapter;
    TextView label;
    LinearLayout holder;
    JSONObject filter;


    public TagFilterViewHolder(View itemView, AppReportFilterActvity actvity) {
        super(itemView, actvity);
        this.root = itemView;
        list = (RecyclerView) itemView.findViewById(R.id.recyclerView);
        label = (TextView) itemView.findViewById(R.id.lbl);
        holder = (LinearLayout) itemView.findViewById(R.id.holder);
        setupList();
        // Two listener instances with the same behaviour, so both the whole row and the inner
        // layout respond.
        root.setOnClickListener(createClickListener());
        holder.setOnClickListener(createClickListener());
    }

    public View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Filters without an options array ignore the tap.
                if (filter.optJSONArray("options") != null) {
                    Intent intent = new Intent(activity, FilterListActivity.class);
                    intent.putExtra("filter", filter.toString());
                    intent.putExtra("title", filter.optString("lbl"));
                    if (activity.getFilterArray(filter.optString("_id")) != null)
                        intent.putExtra("selectedList", activity.getFilterArray(filter.optString("_id")).toString());
                    activity.startActivityForResult(intent, 4);
                }
            }
        };
    }

    public void setupList() {
        RecyclerView.ItemAnimator UserAnimator = new DefaultItemAnimator();
        UserAnimator.setAddDuration(300);
        UserAnimator.setRemoveDuration(300);
        LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        list.setLayoutManager(llm);
        list.setItemAnimator(UserAnimator);
        // Starts empty; bind supplies the real array.
        tagAdapter = new TagAdapter((new JSONArray()));
        list.setAdapter(tagAdapter);


    }

    public void bind(JSONObject json) {
        filter = json;
        label.setText(json.optString("lbl"));
        // Replaces the array on each bind, so a recycled holder never shows the previous filter's
        // tags.
        tagAdapter.setTags(activity.getFilterArray(json.optString("_id")));
        tagAdapter.notifyDataSetChanged();
    }
}
