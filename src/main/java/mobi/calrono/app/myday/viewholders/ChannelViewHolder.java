/*
 * Shows a My Day row of suggested channels in a horizontal list, with a header that opens the full
 * channel list. The ChannelSuggestionAdapter is created once with the account data and the hosting
 * fragment. Each bind then hands it new channels and redraws it.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.ChannelListActivity;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayChannelModel;
import mobi.calrono.app.myday.mydayAdapters.innerAdapter.ChannelSuggestionAdapter;

import org.json.JSONObject;

public class ChannelViewHolder extends BaseViewHolder {

    TextView headerText;
    RecyclerView recyclerView;

    ChannelSuggestionAdapter adapter;

    public ChannelViewHolder(View itemView, JSONObject accountJsonObject, Fragment fragment) {
        super(itemView);
        headerText = itemView.findViewById(R.id.recyclerview_header_textView);
        recyclerView = itemView.findViewById(R.id.generic_recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);

        adapter = new ChannelSuggestionAdapter(itemView.getContext(), accountJsonObject, fragment);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void bind(MyDayBaseModel baseModel) {
        MyDayChannelModel model = (MyDayChannelModel) baseModel;
        headerText.setText(model.name);
        // Replaces the adapter's channels with this model's results, then redraws every item.
        adapter.setChannels(model.results);
        adapter.notifyDataSetChanged();

        // Set again on each bind, replacing the previous listener. The tap starts
        // ChannelListActivity from the row's context with no extras.
        headerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(itemView.getContext(), ChannelListActivity.class);
                itemView.getContext().startActivity(intent);
            }
        });
    }
}
