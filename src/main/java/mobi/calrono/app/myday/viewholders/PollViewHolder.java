/*
 * Shows a titled horizontal list of polls from the bound model and makes the header clickable.
 * bind refreshes the PollsAdapter with the model's results, then sets a header click that opens a
 * target chosen from the model's fields. A single field leads to a group or channel page, and any
 * other count leads to the full polls screen.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.PollsActivity;
import mobi.calrono.app.feedsV2.models.PostFieldsModel;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayPollModel;
import mobi.calrono.app.myday.mydayAdapters.innerAdapter.PollsAdapter;
import mobi.calrono.appsv2.ActivityLauncher;

import org.json.JSONObject;

public class PollViewHolder extends BaseViewHolder {

    TextView headerView;
    RecyclerView recyclerView;
    PollsAdapter adapter;

    public PollViewHolder(View itemView, CalronoMyDayFragment fragment, JSONObject accountDetails) {
        super(itemView);

        headerView =  itemView.findViewById(R.id.recyclerview_header_textView);

        recyclerView = itemView.findViewById(R.id.generic_recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false));

        recyclerView.setHasFixedSize(true);

        adapter = new PollsAdapter(fragment, accountDetails);

        recyclerView.setAdapter(adapter);
    }

    private void openPollFields(List<PostFieldsModel> fields){
        // The context must be a CalronoLandingFragmentActivity. The cast runs before the branch,
        // so it throws even on the PollsActivity path.
        CalronoLandingFragmentActivity activity = (CalronoLandingFragmentActivity) itemView.getContext();
        // With exactly one field, its type picks the page: "group" opens group details and
        // "channel" opens channel details. A single field with any other type, or a null type,
        // does nothing. A null list, an empty list or several fields fall through to
        // PollsActivity.
        if ( fields != null && fields.size() == 1){
            PostFieldsModel fieldsModel = fields.get(0);
            if (fieldsModel.getType() != null && fieldsModel.getType().equals("group")){
                ActivityLauncher.openGroupDetails(activity, fieldsModel.getId(), "group_details", fieldsModel.getName());
            } else if (fieldsModel.getType() != null && fieldsModel.getType().equals("channel")){
                ActivityLauncher.openChannelDetails(activity, fieldsModel.getId());
            }
        } else {
            itemView.getContext().startActivity(new Intent(itemView.getContext(),PollsActivity.class));
        }
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayPollModel pollModel = (MyDayPollModel) model;

        headerView.setText(model.name);

        // setPolls followed by a full refresh replaces whatever the previous bind showed.
        adapter.setPolls(pollModel.results);
        adapter.notifyDataSetChanged();

        // Set on every bind, so the click uses the model most recently bound rather than one from
        // an earlier use of this recycled holder.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPollFields(pollModel.fields);
            }
        });
    }
}
