/*
 * Both modes feed one ActionButtonAdapter. Selectable rows give it the filter's own options plus
 * the preselected ids from a map keyed by filter "_id". Other rows give it the options of the
 * first saved selection from the activity, with a "+N more" note for any further entries. Tapping
 * a non-selectable row starts FilterListActivity with request code 1, passing the filter and its
 * stored selection.
 */
package mobi.calrono.appsv2.filter;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row for an option-type filter. Selectable rows edit options inline. Other rows show the first
 * saved selection and open FilterListActivity to change it.
 */
public class ReportFilterItemHolder extends ReportFilterBaseHolder {

    AppReportFilterActvity activity4;
    TextView label, moreInfo, stageName;
    JSONObject item;
    LinearLayout holder;
    RecyclerView recyclerView;
    ActionButtonAdapter buttonAdapter;
    boolean selectable = false;
    /**
     * Maps a filter "_id" to preselected option ids. Each list is passed to ActionButtonAdapter,
     * which removes ids from it as rows bind.
     */
    HashMap<String , ArrayList<String>> selectedIdsByItem = new HashMap<>();

    public ReportFilterItemHolder(View itemView, AppReportFilterActvity activity, boolean selectable) {
        super(itemView, activity);
        this.selectable = selectable;
        activity4 = activity;
        label = (TextView) itemView.findViewById(R.id.lbl);
        moreInfo = (TextView) itemView.findViewById(R.id.moreInfo);
        holder  = (LinearLayout) itemView.findViewById(R.id.holder);
        stageName = (TextView) itemView.findViewById(R.id.stageName);
        recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
        // selectable is set before this call because the button adapter captures it when
        // constructed.
        setupRecycler();
    }

    public void setupRecycler(){
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();

        // Adds and removes of buttons animate over 300 ms.
        animator.setAddDuration(300);
        animator.setRemoveDuration(300);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity4, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(animator);
        buttonAdapter = new ActionButtonAdapter(selectable);
        recyclerView.setAdapter(buttonAdapter);
    }

    public void setSelectedIds(HashMap<String , ArrayList<String>> selectedIds){
        this.selectedIdsByItem = selectedIds;
    }

    @Override
    public void bind(JSONObject obj){
        item = obj;
        label.setText(item.optString("lbl"));
        // Cleared on every bind so a recycled row does not keep another filter's count.
        moreInfo.setText("");
        if(selectable){
            buttonAdapter.setOptions(obj.optJSONArray("options"));
            // A filter id missing from the map yields null, and the adapter then keeps its
            // previous id list.
            buttonAdapter.setSelectedIds(selectedIdsByItem.get(obj.optString("_id")));
            buttonAdapter.notifyDataSetChanged();
        }else{
            JSONArray list = activity4.getFilterArray(obj.optString("_id"));
            if(list != null && list.length() > 0){
                stageName.setText(list.optJSONObject(0).optString("lbl"));
                buttonAdapter.setOptions(list.optJSONObject(0).optJSONArray("options"));
                buttonAdapter.notifyDataSetChanged();

                if(list.length() > 1){
                    // With three saved entries, for example, the note reads "+2 more".
                    moreInfo.setText("+" + (list.length() - 1) + " more");
                }

            }else{
                // An empty array removes buttons left over from an earlier bind.
                stageName.setText("");
                buttonAdapter.setOptions(new JSONArray());
                buttonAdapter.notifyDataSetChanged();
            }

            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity4, FilterListActivity.class);
                    intent.putExtra("options", item.optJSONArray("options").toString());
                    intent.putExtra("filter", item.toString());

                    // The current selection is passed only when the activity has one stored for
                    // this filter.
                    if(activity4.getFilterArray(item.optString("_id")) != null){
                        intent.putExtra("selectedList",  activity4.getFilterArray(item.optString("_id")).toString());
                    }

                    activity4.startActivityForResult(intent, 1);
                }
            });

        }




    }
}
