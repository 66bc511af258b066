/*
 * Shows a workflow as a RecyclerView of JSON items whose "displyType" picks one of four row kinds.
 * getItemViewType maps each type to 0–3, and that number indexes both layoutIds and the holder
 * chosen in createHolderForType. Every bind calls findViews on the holder and then bind with the
 * item, its position and whether it is the last item.
 */
package mobi.calrono.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.workflowviews.ActionViewHolder;
import mobi.calrono.app.workflowviews.AssigneeViewHolder;
import mobi.calrono.app.workflowviews.StageTimelineViewHolder;
import mobi.calrono.app.workflowviews.StageViewHolder;
import mobi.calrono.app.workflowviews.WorkflowViewHolder;
import mobi.calrono.appsv2.AppFormActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final JSONArray items;
    public JSONArray userData;
    AppFormActivity host;

    /**
     * Indexed by view type, so the order has to match getItemViewType and createHolderForType:
     * title, user, sub-actions, then the default stage card.
     */
    public final int [] layoutIds = {R.layout.wf_report_title, R.layout.user_section_wf, R.layout.stage_sub_actions, R.layout.workflow_card4};

    public WorkflowRecyclerAdapter(AppFormActivity host, JSONArray items, JSONArray userData) {
        this.host = host;
        this.items = items;
        this.userData = userData;
    }

    public WorkflowViewHolder createHolderForType(View view, int viewType) {
        switch (viewType) {
            case 0:
                return new StageTimelineViewHolder(host, view);
            case 1:
                return new AssigneeViewHolder(host, view, userData);
            case 2:
                return new ActionViewHolder(host, view);
            default:
                return new StageViewHolder(host, view);
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject obj = items.optJSONObject(position);
        // The key is read as "displyType", spelled exactly so. A missing or non-object item gives
        // "" and falls to type 3.
        String displayType = obj == null ? "" : obj.optString("displyType");
        switch (displayType) {
            case "wfRepTitle":
                return 0;
            case "wfUser":
                return 1;
            case "wfSubActions":
                return 2;
            default:
                return 3;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder != null) {
            WorkflowViewHolder viewHolder = (WorkflowViewHolder) holder;
            viewHolder.findViews(host);
            // The last flag is true only at position length − 1. For example, with 5 items it is
            // true only at position 4.
            viewHolder.bind(items.optJSONObject(position), position, position == items.length() - 1);
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns only 0–3, so this branch always runs and the layoutIds lookup
        // stays in range.
        if (viewType != -1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutIds[viewType], parent, false);
            return createHolderForType(view, viewType);
        }
        return null;
    }
}
