/*
 * Shows a My Day row of events in a horizontal list. A tap on the header leads either straight to
 * a single group or channel, or to the full events list. The list is drawn from the model's
 * results, while the header tap decides from its fields.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.EventsListActivity;
import mobi.calrono.app.feedsV2.models.PostFieldsModel;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayEventModel;
import mobi.calrono.app.myday.mydayAdapters.innerAdapter.EventsAdapter;
import mobi.calrono.appsv2.ActivityLauncher;

public class EventViewHolder extends BaseViewHolder {

    TextView headerText;
    RecyclerView recyclerView;

    EventsAdapter adapter;

    public EventViewHolder(View itemView) {
        super(itemView);
        headerText = itemView.findViewById(R.id.recyclerview_header_textView);
        recyclerView = itemView.findViewById(R.id.generic_recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);

        adapter = new EventsAdapter(itemView.getContext());
        recyclerView.setAdapter(adapter);

    }

    /**
     * With exactly one field, type "group" opens group details and type "channel" opens channel
     * details. A single field of any other type, or of null type, does nothing. A null list, an
     * empty one, or one with more than one entry opens EventsListActivity instead.
     */
    private void openFeedItem(List<PostFieldsModel> models) {

        // The item's context must be a CalronoLandingFragmentActivity. Any other host throws
        // ClassCastException on the header tap, even when the events list is opened.
        CalronoLandingFragmentActivity activity = (CalronoLandingFragmentActivity) itemView.getContext();

        if (models != null && models.size() == 1) {

            PostFieldsModel model = models.get(0);

            if (model.getType() != null && model.getType().equals("group")) {
                ActivityLauncher.openGroupDetails(activity, model.getId(), "group_details", model.getName());
            } else if (model.getType() != null && model.getType().equals("channel")) {
                ActivityLauncher.openChannelDetails(activity, model.getId());
            }
        } else {
            Intent intent = new Intent(itemView.getContext(), EventsListActivity.class);
            itemView.getContext().startActivity(intent);
        }
    }

    @Override
    public void bind(MyDayBaseModel baseModel) {
        MyDayEventModel model = (MyDayEventModel) baseModel;
        headerText.setText(model.name);
        adapter.setEvents(model.results);

        adapter.notifyDataSetChanged();

        // The listener captures this bind's model, so a reused holder always acts on the item it
        // shows now.
        headerText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openFeedItem(model.fields);
            }
        });
    }
}
