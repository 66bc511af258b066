/*
 * Handles the three actions of a member's admin popup menu, for the row at position in the
 * adapter's comments. Each action builds a body with type "channel", an action, the channel id and
 * a one-element members array holding the row's _id. It wraps that body with a URL made from the
 * account and user ids and posts it with PostToServerTask. Making someone an admin changes the row
 * only once AddAdminCallback sees a successful reply. Removing admin and deleting change comments
 * at once without waiting for the reply, then refresh the list and show a toast.
 */
package mobi.calrono.app.feeds;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;

class AdminMenuClickListener implements PopupMenu.OnMenuItemClickListener {

    final FollowListAdapter adapter;
    /**
     * Index into adapter.comments, fixed when the menu was opened.
     */
    final int position ;

    AdminMenuClickListener(FollowListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        JSONObject parameters;
        JSONObject data;
        switch (item.getItemId()) {
            case R.id.item_admin:
                data = new JSONObject();
                parameters = new JSONObject();
                AppHelper.putSafe(data, "type", "channel");
                AppHelper.putSafe(data, "action", "admin");
                AppHelper.putSafe(data, "_id", adapter.activity.channelId);
                AppHelper.putSafe(data, "members", new JSONArray().put(adapter.comments.optJSONObject(position).optString("_id")));
                AppHelper.putSafe(parameters, "data", data);
                // For accountId "a1" and userId "u1" this is baseUrl + "feeds/a1/u1/add-members/".
                AppHelper.putSafe(parameters, "url", AppConstants.baseUrl + "feeds/" + adapter.activity.accountDetails.optString("accountId") + "/" + adapter.activity.accountDetails.optString("userId") + "/add-members/");
                new PostToServerTask(adapter.activity.getApplicationContext(), new AddAdminCallback(this),
                        2, adapter.activity.accountDetails.optString("accountId")).execute(parameters);
                return true;

            // Shares the remove-members URL with item_delete; the action value "admin" versus
            // "member" tells the two apart.
            case R.id.item_remove_admin:
                data = new JSONObject();
                parameters = new JSONObject();
                AppHelper.putSafe(data, "type", "channel");
                AppHelper.putSafe(data, "action", "admin");
                AppHelper.putSafe(data, "_id", adapter.activity.channelId);
                AppHelper.putSafe(data, "members", new JSONArray().put(adapter.comments.optJSONObject(position).optString("_id")));
                AppHelper.putSafe(parameters, "data", data);
                AppHelper.putSafe(parameters, "url", AppConstants.baseUrl + "feeds/" + adapter.activity.accountDetails.optString("accountId") + "/" + adapter.activity.accountDetails.optString("userId") + "/remove-members/");

                // No callback is passed here, so the local change below happens whatever the
                // server answers.
                new PostToServerTask(adapter.activity.getApplicationContext(),
                        2, adapter.activity.accountDetails.optString("accountId")).execute(parameters);
                AppHelper.putSafe(adapter.comments.optJSONObject(position), "admin", false);
                adapter.notifyDataSetChanged();
                Toast.makeText(adapter.activity, R.string.removed, Toast.LENGTH_SHORT).show();
                return true;

            case R.id.item_delete:
                data = new JSONObject();
                parameters = new JSONObject();
                AppHelper.putSafe(data, "type", "channel");
                AppHelper.putSafe(data, "action", "member");
                AppHelper.putSafe(data, "_id", adapter.activity.channelId);
                AppHelper.putSafe(data, "members", new JSONArray().put(adapter.comments.optJSONObject(position).optString("_id")));
                AppHelper.putSafe(parameters, "data", data);
                AppHelper.putSafe(parameters, "url", AppConstants.baseUrl + "feeds/" + adapter.activity.accountDetails.optString("accountId") + "/" + adapter.activity.accountDetails.optString("userId") + "/remove-members/");

                new PostToServerTask(adapter.activity.getApplicationContext(),
                        2, adapter.activity.accountDetails.optString("accountId")).execute(parameters);
                // removeIndices takes a list of indices; this one holds just the clicked position.
                List<Integer> row = new ArrayList<>();
                row.add(position);
                // comments is replaced by the returned array. notifyDataSetChanged then also shows
                // the empty-state view if that was the last row.
                adapter.comments = AppHelper.removeIndices(row, adapter.comments);
                adapter.notifyDataSetChanged();
                Toast.makeText(adapter.activity, R.string.removed, Toast.LENGTH_SHORT).show();
                return true;

        }
        // Any other item id is reported as not handled.
        return false;
    }
}
