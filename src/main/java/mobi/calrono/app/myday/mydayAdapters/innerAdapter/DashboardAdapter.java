/*
 * Shows dashboard summary cards, each with an amount, a sub-name and a name, and opens a
 * full-screen view of a card when it is tapped. A null list switches the adapter to a placeholder
 * mode of two dummy rows, which use a separate layout and a holder that binds nothing. Otherwise
 * the adapter shows one real row per model.
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.misdashboard.FullScreenCritical;
import mobi.calrono.app.myday.data.pojo.DashboardModel;

public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.DashboardViewHolder> {

    /**
     * Starts empty, so nothing shows until setDashboards is called; setting null shows the two
     * placeholders. The setter sends no notification, so the caller must refresh the adapter.
     */
    private List<DashboardModel> dashboards = new ArrayList<>();


    @Override
    public void onBindViewHolder(DashboardViewHolder holder, int position) {
        // In placeholder mode the list is null, and this check is what lets the dummy rows bind
        // without an exception.
        if (dashboards != null && dashboards.get(position) != null) {
            holder.bindModel(dashboards.get(position));
        }
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the viewType parameter from getItemViewType, so each holder matches its item kind.
        if (viewType == 2) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_layout_dummy,
                    parent, false);
            return new DummyViewHolder(convertView);
        } else {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_layout,
                    parent, false);
            return new DashboardItemViewHolder(convertView);
        }
    }

    @Override
    public int getItemCount() {
        if (dashboards == null) {
            return 2;
        } else {
            return dashboards.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 is the dummy layout and type 1 the real card; the choice depends only on whether
        // the list is null and never on the position.
        return dashboards == null ? 2 : 1;
    }

    public void setDashboards(List<DashboardModel> dashboards) {
        this.dashboards = dashboards;
    }


    /**
     * Lets onBindViewHolder call bindModel without knowing which layout the holder inflated.
     */
    public abstract class DashboardViewHolder extends RecyclerView.ViewHolder {

        public DashboardViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bindModel(DashboardModel dashboardModel);
    }

    class DummyViewHolder extends DashboardViewHolder {

        DummyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindModel(DashboardModel dashboardModel) {

        }
    }

    class DashboardItemViewHolder extends DashboardViewHolder {

        private TextView amountText;
        private TextView whenText;
        private TextView descText;

        DashboardItemViewHolder(View itemView) {
            super(itemView);
            amountText = itemView.findViewById(R.id.amount_textview);
            whenText = itemView.findViewById(R.id.when_textview);
            descText = itemView.findViewById(R.id.desc_textview);
        }

        /**
         * The whole model is sent as Gson JSON under "source", together with its name and id.
         */
        private void openFullScreen(final DashboardModel model, final View view) {
            Intent intent = new Intent(itemView.getContext(), FullScreenCritical.class);
            String source = new Gson().toJson(model);
            intent.putExtra("source", source);
            intent.putExtra("dashboard_name", model.getName());
            intent.putExtra("dashboard_id", model.getDashboardId());

            itemView.getContext().startActivity(intent);
        }

        @Override
        public void bindModel(DashboardModel model) {

            // getData must be non-null for every real row, or this line throws.
            amountText.setText(model.getData().getValue());
            whenText.setText(model.getSubName());
            descText.setText(model.getName());

            itemView.setOnClickListener(v -> openFullScreen(model,v));

        }
    }

}
