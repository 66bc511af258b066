/*
 * Shows a My Day row of dashboards in a horizontal list under a header.
 */
package mobi.calrono.app.myday.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayDashBoardModel;
import mobi.calrono.app.myday.mydayAdapters.innerAdapter.DashboardAdapter;

public class DashboardViewHolder extends BaseViewHolder {

    TextView headerText;
    RecyclerView recyclerView;

    DashboardAdapter adapter;

    /**
     * Package-private constructor. The empty adapter set here fills the list only until the first
     * bind replaces it.
     */
    DashboardViewHolder(View itemView) {
        super(itemView);
        headerText = itemView.findViewById(R.id.recyclerview_header_textView);
        recyclerView = itemView.findViewById(R.id.generic_recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);

        adapter = new DashboardAdapter();
        recyclerView.setAdapter(adapter);


    }

    @Override
    public void bind(MyDayBaseModel baseModel) {
        MyDayDashBoardModel model = (MyDayDashBoardModel) baseModel;
        headerText.setText(model.name);

        // Each bind builds a fresh DashboardAdapter, fills it and attaches it. No item state from
        // an earlier model carries over to the new one.
        adapter = new DashboardAdapter();
        adapter.setDashboards(model.results);

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
