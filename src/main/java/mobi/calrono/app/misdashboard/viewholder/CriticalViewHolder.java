/*
 * Shows critical-number widgets as a horizontal list inside one dashboard row. The adapter's
 * criticalData array is the shared state. bind swaps in the response's widgets array, while
 * updateItem and markDownloading build a new array with one entry changed, and each then calls
 * notifyDataSetChanged so the whole list redraws. openFilter opens the filter screen for one
 * widget through the fragment's startActivityForResult.
 */
package mobi.calrono.app.misdashboard.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.misdashboard.DashboardFilterActivity;
import mobi.calrono.app.misdashboard.WidgetsFragment;
import mobi.calrono.app.misdashboard.adapters.CriticalItemAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CriticalViewHolder extends DashboardViewHolder {
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    public CriticalItemAdapter adapter;
    private View divider;
    private WidgetsFragment fragment;

    public CriticalViewHolder(View itemView, WidgetsFragment fragment) {
        super(itemView);
        this.fragment = fragment;
        recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
        divider = itemView.findViewById(R.id.criticalItemDivider);
        // Horizontal and not reversed, so widgets scroll sideways in array order.
        layoutManager = new LinearLayoutManager(fragment.getContext(), RecyclerView.HORIZONTAL, false);
        // Starts with an empty array so the list can be drawn before bind supplies the widgets.
        adapter = new CriticalItemAdapter(new JSONArray(), this, recyclerView, fragment);
        recyclerView.setAdapter(adapter);
        // Tells the list that its own size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        itemView.setBackgroundResource(R.drawable.click_effect);
        itemView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        divider.setBackgroundDrawable(fragment.apiClient.getDividerDrawable());
    }

    @Override
    public void updateItem(JSONObject widgetData, int itemPosition) {
        try {
            JSONArray criticalData = new JSONArray();
            // The copy keeps the old length, so an itemPosition outside 0 to length-1 replaces
            // nothing. Example: three items and itemPosition 1 give old item 0, widgetData, old
            // item 2.
            for (int i = 0; i < adapter.criticalData.length(); i++) {
                if (i == itemPosition) {
                    criticalData.put(i, widgetData);
                } else {
                    criticalData.put(i, adapter.criticalData.optJSONObject(i));
                }

            }
            adapter.criticalData = criticalData;
            adapter.notifyDataSetChanged();
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void markDownloading(JSONArray data, int itemPosition) {
        try {
            JSONArray criticalData = new JSONArray();
            // Builds from the data passed in rather than from the adapter's current array, so the
            // caller's array decides the list contents.
            for (int i = 0; i < data.length(); i++) {
                if (i == itemPosition) {
                    JSONObject criticalItem = data.optJSONObject(i);
                    //On this item set downloading to true
                    CalronoHelper.putSafe(criticalItem, "downloading", Boolean.TRUE);
                    criticalData.put(i, criticalItem);
                } else {
                    criticalData.put(i, data.optJSONObject(i));
                }

            }
            adapter.criticalData = criticalData;
            adapter.notifyDataSetChanged();
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void bind(JSONObject parsedResponse, WidgetsFragment fragment, int itemPosition) {
        // Stored so openFilter can send it back as viewHolderPosition.
        position = itemPosition;
        adapter.criticalData = parsedResponse.optJSONArray("widgets");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void openFilter(int position, JSONObject widgetData, JSONObject data) {
        // Taps are ignored while the fragment is loading.
        if (!fragment.loading) {
            Intent intent = new Intent(fragment.getContext(), DashboardFilterActivity.class);
            intent.putExtra("type", "critical_number");
            intent.putExtra("position", position);//active position
            intent.putExtra("appData", widgetData.toString());
            if (data != null)
                intent.putExtra("data", data.toString());
            intent.putExtra("viewHolderPosition", this.position);
            // GraphViewHolder starts the filter with the same request code 23 but sends type graph
            // instead of critical_number.
            fragment.startActivityForResult(intent, 23);
            // The fade transition is applied only when the fragment has an activity.
            if(fragment.getActivity()!=null)
             fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }
}
