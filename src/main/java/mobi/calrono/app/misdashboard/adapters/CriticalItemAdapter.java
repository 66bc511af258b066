/*
 * Binds a JSON array of critical-number items into RecyclerView rows and opens a tapped item full
 * screen. onBindViewHolder fills each row's amount, name, sub-name, loading overlay and left
 * divider from its JSONObject, and sets a click listener that calls scheduleOpen. After 50 ms,
 * openCritical calls launchFullScreen, which starts FullScreenCritical with the item's JSON and
 * the fragment's dashboard name and id. The WidgetsFragment is shared by the adapter and its view
 * holders: it supplies text colours, the divider drawable and the context for the launch.
 */
package mobi.calrono.app.misdashboard.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.misdashboard.FullScreenCritical;
import mobi.calrono.app.misdashboard.WidgetsFragment;
import mobi.calrono.app.misdashboard.viewholder.DashboardViewHolder;
import mobi.calrono.app.views.CalronoTextView;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CriticalItemAdapter extends RecyclerView.Adapter<CriticalItemAdapter.CriticalItemViewHolder> {

    /**
     * Rows shown by the adapter. A null array counts as 0 items in getItemCount, but the other
     * callbacks read it directly.
     */
    public JSONArray criticalData;
    private WidgetsFragment fragment;

    public CriticalItemAdapter(JSONArray criticalData, DashboardViewHolder dashboardViewHolder, RecyclerView recyclerView, WidgetsFragment widgetsFragment) {
        this.criticalData = criticalData;
        this.fragment = widgetsFragment;
    }

    private void openCritical(int i) {
        launchFullScreen(i, this.fragment.dashboardId);
    }

    /**
     * Defers the launch by 50 ms on the clicked view's message queue; i is the position captured
     * when the row was bound.
     */
    private void scheduleOpen(final int i, View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                CriticalItemAdapter.this.openCritical(i);
            }
        }, 50);
    }

    private void launchFullScreen(int i, String dashboardId) {
        // The launch runs after a delay, so the fragment may have been detached in between;
        // without a context no Intent can be built, and a detached fragment cannot start an
        // activity.
        if (!this.fragment.isAdded() || this.fragment.getContext() == null) {
            return;
        }
        Intent intent = new Intent(this.fragment.getContext(), FullScreenCritical.class);
        // The whole item object is passed as its JSON string under "source".
        intent.putExtra("source", this.criticalData.optJSONObject(i).toString());
        intent.putExtra("dashboard_name", this.fragment.dashboardName);
        intent.putExtra("dashboard_id", dashboardId);
        this.fragment.startActivity(intent);
        // The fade transition is applied only when the fragment still has an activity.
        if (this.fragment.getActivity() != null) {
            this.fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public int getItemCount() {
        JSONArray array = this.criticalData;
        return array != null ? array.length() : 0;
    }

    @Override
    public int getItemViewType(int i) {
        // Code 1 picks the single-item layout in onCreateViewHolder and code 2 the regular one;
        // the choice depends on the array's size, not on the item at i.
        return this.criticalData.length() == 1 ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(CriticalItemViewHolder holder, final int i) {
        JSONObject item = this.criticalData.optJSONObject(i);
        // The left divider appears only between items: it is hidden for the first row and for a
        // lone item.
        if (this.criticalData.length() == 1 || i == 0) {
            holder.leftView.setVisibility(View.GONE);
        } else {
            holder.leftView.setVisibility(View.VISIBLE);
        }
        // optBoolean gives false when "downloading" is missing, so the loading overlay shows only
        // for items flagged true.
        if (item.optBoolean("downloading")) {
            holder.loadingLayout.setVisibility(View.VISIBLE);
        } else {
            holder.loadingLayout.setVisibility(View.GONE);
        }
        // The unit's "pos" decides its side of the value. For example, unit value "kg" and data
        // value "12" give "kg 12" with "prepend" and "12 kg" with any other pos.
        if (item.has("unit")) {
            JSONObject unit = item.optJSONObject("unit");
            StringBuilder stringBuilder;
            if (unit.optString("pos").equals("prepend")) {
                SemiBoldAutoHideTextView amountView = holder.amountView;
                stringBuilder = new StringBuilder();
                stringBuilder.append(unit.optString("value"));
                stringBuilder.append(" ");
                stringBuilder.append(item.optJSONObject("data").optString("value"));
                amountView.setText(stringBuilder.toString());
            } else {
                SemiBoldAutoHideTextView amountView = holder.amountView;
                stringBuilder = new StringBuilder();
                stringBuilder.append(item.optJSONObject("data").optString("value"));
                stringBuilder.append(" ");
                stringBuilder.append(unit.optString("value"));
                amountView.setText(stringBuilder.toString());
            }
        } else {
            // Every branch reads "value" from the item's "data" object, so each item is expected
            // to carry one.
            holder.amountView.setText(item.optJSONObject("data").optString("value"));
        }
        holder.nameView.setText(item.optString("name"));
        // sub_name is shown upper-cased. When it is absent the view is cleared.
        if (item.has("sub_name")) {
            holder.subNameView.setText(item.optString("sub_name").toUpperCase());
        } else {
            holder.subNameView.setText("");
        }
        JSONObject itemInfo = new JSONObject();
        CalronoHelper.putSafe(itemInfo, "app_id", item.optString("app_id"));
        CalronoHelper.putSafe(itemInfo, "_id", item.optString("_id"));
        CalronoHelper.putSafe(itemInfo, "frequency", item.optString("frequency"));
        CalronoHelper.putSafe(itemInfo, "frequency_applicable", item.optString("frequency_applicable"));
        // The listener is set again on every bind, so a recycled holder opens the row it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CriticalItemAdapter.this.scheduleOpen(i, view);
            }
        });
    }

    @Override
    public CriticalItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = i == 1 ? LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_single_critical_item, viewGroup, false) : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_critical_item, viewGroup, false);
        return new CriticalItemViewHolder(inflate);
    }

    /**
     * Looks up the row's views once and styles them from the fragment's apiClient: primary colour
     * for amount and name, secondary colour for sub-name, and the divider drawable behind the left
     * view. Both item layouts must contain the ids amount, name, subname, loadingLayout and
     * viewLeft.
     */
    class CriticalItemViewHolder extends RecyclerView.ViewHolder {
        private SemiBoldAutoHideTextView amountView;
        private CalronoTextView nameView;
        private CalronoTextView subNameView;
        private RelativeLayout loadingLayout;
        private View leftView;

        public CriticalItemViewHolder(View view) {
            super(view);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            view.setBackgroundResource(R.drawable.click_effect);
            this.amountView = (SemiBoldAutoHideTextView) view.findViewById(R.id.amount);
            this.amountView.setTextColor(CriticalItemAdapter.this.fragment.apiClient.primaryTextColor);
            this.nameView = (CalronoTextView) view.findViewById(R.id.name);
            this.nameView.setTextColor(CriticalItemAdapter.this.fragment.apiClient.primaryTextColor);
            this.subNameView = (CalronoTextView) view.findViewById(R.id.subname);
            this.subNameView.setTextColor(CriticalItemAdapter.this.fragment.apiClient.secondaryTextColor);
            this.loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingLayout);
            this.leftView = view.findViewById(R.id.viewLeft);
            this.leftView.setBackgroundDrawable(CriticalItemAdapter.this.fragment.apiClient.getDividerDrawable());
        }
    }
}
