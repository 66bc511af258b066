/*
 * Shows a paged list of event users and lets the viewer mark each one's attendance, keeping those
 * marks in memory for a caller to read. Each row shows name, designations, a waiting-list count
 * and either a yes button or the current status. Tapping yes sets "going", and tapping the status
 * opens a popup whose choice goes through onStatusSelected. Both paths change the model in place,
 * store a JSON object keyed by the user id in pendingStatuses and rebind the row.
 * getPendingStatuses later returns those objects in insertion order.
 */
package mobi.calrono.app.feedsV2;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import logging.tags.LogTags;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.CheckinEventUserModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.CircularImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckinEventUsersAdapter extends PagedListAdapter<CheckinEventUserModel, CheckinEventUsersAdapter.BaseCheckinViewHolder> {

    /**
     * Rows match by _id, and a null old id never matches, so such a row is treated as removed and
     * re-added. Contents are compared as the Gson JSON of the whole model, so any change to a
     * serialized field, such as a new event_user_status, triggers a rebind.
     */
    private static DiffUtil.ItemCallback<CheckinEventUserModel> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<CheckinEventUserModel>() {
                @Override
                public boolean areItemsTheSame(CheckinEventUserModel oldItem, CheckinEventUserModel newItem) {
                    return oldItem.get_id() != null && oldItem.get_id().equals(newItem.get_id());
                }

                @Override
                public boolean areContentsTheSame(CheckinEventUserModel oldItem, CheckinEventUserModel newItem) {
                    Gson gson = new Gson();
                    return gson.toJson(oldItem).equals(gson.toJson(newItem));
                }
            };

    /**
     * Holds one entry per user id. A later choice for the same user replaces the earlier object
     * but keeps its first position in iteration order, so the output holds the last choice per
     * user.
     */
    public LinkedHashMap<String,JSONObject> pendingStatuses = new LinkedHashMap<>();




    protected CheckinEventUsersAdapter() {
        super(DIFF_CALLBACK);
    }

    @Override
    public void onBindViewHolder(BaseCheckinViewHolder holder, int position) {
        holder.bind(getItem(position),position);
    }

    @Override
    public BaseCheckinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_add_users_list, parent, false);
        // Every view type gets the same holder and layout.
        return new CheckinEventUserViewHolder(view);
    }

    public abstract class BaseCheckinViewHolder extends RecyclerView.ViewHolder {
        public BaseCheckinViewHolder(View view) {
            super(view);
        }
        abstract void bind(CheckinEventUserModel model, int position);
    }


    public class CheckinEventUserViewHolder extends BaseCheckinViewHolder {
        TextView nameText;
        TextView designationText;
        TextView statusText;
        TextView yesButton;
        LinearLayout actionLayout;
        LinearLayout memberLayout;
        TextView waitingListText;

        void bind(final CheckinEventUserModel model, int position){

            Log.i(LogTags.TAG, "update: ");

            designationText.setText(model.getDesignations());
            nameText.setText(model.getName());

            // A non-empty status hides the yes button and shows the status label. A null or empty
            // status shows only the yes button.
            if (model.getEvent_user_status() != null && !model.getEvent_user_status().equals("")) {
                yesButton.setVisibility(View.GONE);
                actionLayout.setVisibility(View.VISIBLE);
                statusText.setText(FeedViewUtils.getGoingStatusLabel(model.getEvent_user_status()));
            } else {
                yesButton.setVisibility(View.VISIBLE);
                actionLayout.setVisibility(View.GONE);
            }

            // Both null and 0 blank the text, so a recycled row never keeps the previous user's
            // count.
            if (model.getWaiting_list_count() == null || model.getWaiting_list_count() == 0) {
                waitingListText.setText("");
            } else {
                String text = this.itemView.getContext().getString(R.string.waiting_list_count, model.getWaiting_list_count());
                waitingListText.setText(text);
            }

            actionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time rather than using the bound
                    // position, because the row may have moved since bind.
                    outerAdapter().showStatusMenu(v, model, getAdapterPosition());
                }
            });

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    JSONObject statusObj = new JSONObject();
                    CalronoHelper.putSafe(statusObj, "_id", model.get_id());
                    CalronoHelper.putSafe(statusObj, "status", "going");

                    // The model changes before notifyItemChanged, so the rebind reads "going" and
                    // switches the row to the status view.
                    model.setEvent_user_status("going");
                    pendingStatuses.put(model.get_id(), statusObj);
                    outerAdapter().notifyItemChanged(getAdapterPosition());
                }
            });


            // The model goes through Gson JSON and CalronoHelper.parseJson because
            // bindProfilePicOnly takes that parsed form rather than the model.
            FeedViewUtils.bindProfilePicOnly(memberLayout, CalronoHelper.parseJson(new Gson().toJson(model).toString()));
        }



        private CheckinEventUserViewHolder(View view) {
            super(view);
            TextView defaultText = (TextView) view.findViewById(R.id.defText);
            CircularImageView profileImage = view.findViewById(R.id.profilePic);
            designationText = view.findViewById(R.id.desig);
            LinearLayout statusLayout = (LinearLayout) view.findViewById(R.id.status);
            nameText = view.findViewById(R.id.name);
            statusText = view.findViewById(R.id.status_text);
            yesButton = view.findViewById(R.id.yesBtn);
            actionLayout = view.findViewById(R.id.actionBtn);
            waitingListText = view.findViewById(R.id.waitingListCount);
            memberLayout = view.findViewById(R.id.grp_member_profile);
        }

        final CheckinEventUsersAdapter outerAdapter() {
            return CheckinEventUsersAdapter.this;
        }
    }

    private void showStatusMenu(View view, CheckinEventUserModel model, int position) {
        PopupMenu menu = new PopupMenu(view.getContext(), view);
        menu.setOnMenuItemClickListener((item) -> {
            return onStatusSelected(model, position, item);
        });
        menu.inflate(R.menu.feed_popup_event);
        menu.show();
    }

    /**
     * Builds the same _id/status object as the yes button. A menu id outside the three cases
     * leaves statusCode null, and that null is passed to putSafe and to the model alike. Returning
     * true tells PopupMenu the click was handled.
     */
    private boolean onStatusSelected(CheckinEventUserModel model, int position, MenuItem item) {
        JSONObject statusObj = new JSONObject();
        CalronoHelper.putSafe(statusObj, "_id", model.get_id());

        String statusCode = null;

        // Status codes as sent to the server
        switch (item.getItemId()) {
            case R.id.going:
                statusCode = "going";
                break;
            case R.id.notGoing:
                statusCode = "ngoing";
                break;
            case R.id.maybe:
                statusCode = "maybe";
                break;
        }

        CalronoHelper.putSafe(statusObj, "status", statusCode);

        pendingStatuses.put(model.get_id(), statusObj);
        model.setEvent_user_status(statusCode);
        notifyItemChanged(position);
        return true;
    }




    /**
     * Builds a new array on each call, in the map's insertion order, and an empty map gives an
     * empty array. Entries are never removed here, so repeated calls return the same statuses.
     */
    public JSONArray getPendingStatuses() {
        JSONArray statuses = new JSONArray();
        if (pendingStatuses.size() > 0) {
            for (Map.Entry<String, JSONObject> entry : pendingStatuses.entrySet()) {
                statuses.put(entry.getValue());
            }
        }
        return statuses;
    }



}
