/*
 * Handles the three actions of a member's admin popup menu built with the androidx PopupMenu, for
 * the row at position in the adapter's comments. Each case posts a body with type "channel", an
 * action, the channel id and a one-element members array holding the row's _id, to a URL under
 * feeds/<accountId>/<userId>/. Making someone an admin waits for CompatAddAdminCallback to see
 * success before touching the row. Removing admin and deleting update comments straight away,
 * refresh the list and show a toast, with no check of the reply.
 */
package mobi.calrono.app.feeds;

import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;

class CompatAdminMenuClickListener implements PopupMenu.OnMenuItemClickListener {

    final FollowListAdapter adapter;
    /**
     * Index into adapter.comments as it stood when the menu was built.
     */
    final int position ;

    CompatAdminMenuClickListener(FollowListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_admin:
                // data is declared here but is in scope for the whole switch, so the later cases
                // assign it rather than declaring it again.
                JSONObject data = new JSONObject();
                JSONObject parameters_1 = new JSONObject();
                AppHelper.putSafe(data, "type", "channel");
                AppHelper.putSafe(data, "action", "admin");
                AppHelper.putSafe(data, "_id", adapter.activity.channelId);
                // members holds a single id: the _id of the row the menu was opened on.
                AppHelper.putSafe(data, "members", new JSONArray().put(adapter.comments.optJSONObject(position).optString("_id")));
                AppHelper.putSafe(parameters_1, "data", data);
                AppHelper.putSafe(parameters_1, "url", AppConstants.baseUrl + "feeds/" + adapter.activity.accountDetails.optString("accountId") + "/" + adapter.activity.accountDetails.optString("userId") + "/add-members/");
                new PostToServerTask(adapter.activity.getApplicationContext(), new CompatAddAdminCallback(this),
                        2, adapter.activity.accountDetails.optString("accountId")).execute(parameters_1);
                return true;

            // Posts to remove-members like item_delete; the action "admin" rather than "member"
            // selects admin removal.
            case R.id.item_remove_admin:
                data = new JSONObject();
                JSONObject parameters_2 = new JSONObject();
                AppHelper.putSafe(data, "type", "channel");
                AppHelper.putSafe(data, "action", "admin");
                AppHelper.putSafe(data, "_id", adapter.activity.channelId);
                AppHelper.putSafe(data, "members", new JSONArray().put(adapter.comments.optJSONObject(position).optString("_id")));
                AppHelper.putSafe(parameters_2, "data", data);
                AppHelper.putSafe(parameters_2, "url", AppConstants.baseUrl + "feeds/" + adapter.activity.accountDetails.optString("accountId") + "/" + adapter.activity.accountDetails.optString("userId") + "/remove-members/");
                // Sent without a callback, so the admin flag is cleared below whether or not the
                // request succeeds.
                new PostToServerTask(adapter.activity.getApplicationContext(),
                        2, adapter.activity.accountDetails.optString("accountId")).execute(parameters_2);
                AppHelper.putSafe(adapter.comments.optJSONObject(position), "admin", false);
                adapter.notifyDataSetChanged();
                Toast.makeText(adapter.activity, R.string.removed, Toast.LENGTH_SHORT).show();
                return true;

            case R.id.item_delete:
                data = new JSONObject();
                JSONObject parameters_3 = new JSONObject();
                AppHelper.putSafe(data, "type", "channel");
                AppHelper.putSafe(data, "action", "member");
                AppHelper.putSafe(data, "_id", adapter.activity.channelId);
                AppHelper.putSafe(data, "members", new JSONArray().put(adapter.comments.optJSONObject(position).optString("_id")));
                AppHelper.putSafe(parameters_3, "data", data);
                AppHelper.putSafe(parameters_3, "url", AppConstants.baseUrl + "feeds/" + adapter.activity.accountDetails.optString("accountId") + "/" + adapter.activity.accountDetails.optString("userId") + "/remove-members/");

                new PostToServerTask(adapter.activity.getApplicationContext(),
                        2, adapter.activity.accountDetails.optString("accountId")).execute(parameters_3);
                // A one-element index list for removeIndices, which returns the new comments array
                // that replaces the old one.
                List<Integer> row = new ArrayList<>();
                row.add(position);
                adapter.comments = AppHelper.removeIndices(row, adapter.comments);
                // Refreshes the rows and, through the adapter's override, shows the empty-state
                // view when no rows remain.
                adapter.notifyDataSetChanged();
                Toast.makeText(adapter.activity, R.string.removed, Toast.LENGTH_SHORT).show();
                return true;

        }
        // Unknown item ids return false, so the click is reported as unhandled.
        return false;
    }
}
