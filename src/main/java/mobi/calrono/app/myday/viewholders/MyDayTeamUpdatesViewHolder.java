/*
 * Binds a My Day card with a header and a horizontally scrolling list of team updates. The
 * constructor creates one TeamUpdatesAdapter, which every bind reuses by swapping in the model's
 * update list and refreshing it.
 */
package mobi.calrono.app.myday.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MydayTeamUpdatesModel;
import mobi.calrono.app.myday.mydayAdapters.innerAdapter.TeamUpdatesAdapter;

public class MyDayTeamUpdatesViewHolder extends  BaseViewHolder {

    TextView headerTextView;
    RecyclerView recyclerView;
    TeamUpdatesAdapter adapter;

    public MyDayTeamUpdatesViewHolder(View itemView) {
        super(itemView);
        headerTextView = itemView.findViewById(R.id.recyclerview_header_textView);
        recyclerView = itemView.findViewById(R.id.generic_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Tells the list that changes to its content do not change its own size.
        recyclerView.setHasFixedSize(true);
        adapter = new TeamUpdatesAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bind(MyDayBaseModel myDayBaseModel) {
        final MydayTeamUpdatesModel model = (MydayTeamUpdatesModel) myDayBaseModel;
        // myDayBaseModel and model are the same object, so this is the team updates model's name.
        headerTextView.setText(myDayBaseModel.name);
        // Assigning the field does not notify the list, so the full refresh below is needed to
        // redraw with the new updates.
        adapter.updates = model.teamUpdates;
        adapter.notifyDataSetChanged();
    }
}
