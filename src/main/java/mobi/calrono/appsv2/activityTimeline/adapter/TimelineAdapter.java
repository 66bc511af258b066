/*
 * Adapter for the timeline list. It holds one list of JSON rows that mixes activity entries, day
 * titles and a trailing loader row while a page loads. getItemViewType reads the row kind from
 * displayType and action_type, and that number both indexes layoutIds and picks the holder class.
 * The fragment replaces or appends data through setItems and adds or removes the loader around
 * page loads, issuing the change notifications itself.
 */
package mobi.calrono.appsv2.activityTimeline.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class TimelineAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private List<JSONObject> items;

    /**
     * Indexed by view type: 0 activity, 1 loader, 2 title, 3 mail; the order must match
     * getItemViewType and createViewHolder.
     */
    int[] layoutIds = {
            R.layout.customer_activity,
            R.layout.activity_timeline_loader,
            R.layout.customer_activity_title,
            R.layout.customer_email_activity,
    };

    private BaseViewHolder createViewHolder(int viewType, View view) {
        BaseViewHolder viewHolder;
        switch (viewType) {
            case 1:
                viewHolder = new LoaderViewHolder(view);
                break;
            case 2:
                viewHolder = new DateViewHolder(view);
                break;
            case 3:
                viewHolder = new MailViewHolder(view);
                break;
            default:
                viewHolder = new ActivityViewHolder(view);
                break;
        }
        return viewHolder;
    }

    private JSONObject createLoaderItem() {
        JSONObject jsonObject = new JSONObject();
        CalronoHelper.putSafe(jsonObject, "displayType", "loader");
        return jsonObject;
    }

    public void addLoader() {
        items.add(createLoaderItem());
        notifyItemInserted(items.size() - 1);
    }

    public int getSize() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * The loader and title checks come first, so a synthetic row is never taken for mail; anything
     * unrecognised is an ordinary activity.
     */
    @Override
    public int getItemViewType(int index) {
        if (items.get(index).optString("displayType").equals("loader"))
            return 1;
        if (items.get(index).optString("displayType").equals("title"))
            return 2;
        if (items.get(index).optString("action_type").equals("mail_conversations"))
            return 3;
        return 0;
    }

    public JSONObject getLastItem() {
        return items.get(items.size() - 1);
    }

    /**
     * Skips one trailing loader or title row. E.g. [..., entry with seq_id 41, loader] returns
     * "41".
     */
    public String getLastSeqId() {
        JSONObject lastObj = items.get(items.size() - 1);
        if(lastObj.optString("displayType").equals("loader") || lastObj.optString("displayType").equals("title")) {
            lastObj = items.get(items.size() - 2);
        }
        return lastObj.optString("seq_id");
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int index) {
        viewHolder.bind(items.get(index));
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
        // RecyclerView passes the view type as the second argument, so index is a layoutIds index,
        // not a list position.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutIds[index], viewGroup, false);
        return createViewHolder(index, view);
    }

    /**
     * Removes the loader only when it is the last row, and sends no notification; the fragment's
     * observer notifies the removal itself.
     */
    public void removeLoader() {
        if (items != null && items.size() > 0 && items.get(items.size() - 1).optString("displayType").equals("loader"))
            items.remove(items.size() - 1);
    }

    public void setItems(List<JSONObject> items, boolean initialLoad) {
        // The initial load adopts the given list without copying it, so later appends and loader
        // rows modify that same list object.
        if (this.items == null || initialLoad) {
            this.items = items;
        } else {
            this.items.addAll(items);
        }
    }
}
