/*
 * Turns a tap in one group member's popup into a server request. Removal posts to remove-members,
 * and promotion posts to add-members with action "admin". Both go through PostToServerTask in mode
 * 2 with the account id. Each body holds type "group", the activity's groupId and a one-element
 * members array. Each url joins baseUrl with the accountId and userId from accountDetails.
 */
package mobi.calrono.app.feeds;

import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles one member's popup for the row at the position captured when it opened. Every request is
 * built from the group _id and that member's _id.
 */
class MemberMenuListener implements PopupMenu.OnMenuItemClickListener {
    MemberMenuListener(NewGroupActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // The removal is posted, then the row is dropped locally at once without waiting for
            // the reply. memberCount is left unchanged.
            case R.id.item_delete:
                JSONObject data = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                CalronoHelper.putSafe(data, "type", "group");
                CalronoHelper.putSafe(data, "_id", activity.groupId);
                // The member's _id is read at tap time, so position must still point at that
                // member's row when the item is tapped.
                CalronoHelper.putSafe(data, "members", new JSONArray().put(activity.membersAdapter.comments.optJSONObject(position).optString("_id")));
                CalronoHelper.putSafe(jsonObject, "data", data);
                CalronoHelper.putSafe(jsonObject, "url", AppConstants.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/remove-members/");
                PostCallback memberRemove = new RemoveMemberCallback(this);
                // Mode 2 makes the task POST the data, and RemoveMemberCallback receives the
                // reply.
                PostToServerTask task = new PostToServerTask(activity.getApplicationContext(), memberRemove, 2, activity.accountDetails.optString("accountId"));
                task.execute(jsonObject);
                List<Integer> list = new ArrayList<>();
                list.add(position);
                // The adapter's array is replaced by what excludeIndices returns for this single
                // position, and the list is redrawn before any reply arrives.
                activity.membersAdapter.comments = CalronoHelper.excludeIndices(list, activity.membersAdapter.comments);
                activity.membersAdapter.notifyDataSetChanged();
                return true;
            // Posts to add-members with action "admin". The row is marked admin only in
            // MakeAdminCallback after success.
            case R.id.item_admin:
                JSONObject adminData = new JSONObject();
                JSONObject adminRequest = new JSONObject();
                CalronoHelper.putSafe(adminData, "type", "group");
                CalronoHelper.putSafe(adminData, "action", "admin");
                CalronoHelper.putSafe(adminData, "_id", activity.groupId);
                CalronoHelper.putSafe(adminData, "members", new JSONArray().put(activity.membersAdapter.comments.optJSONObject(position).optString("_id")));
                CalronoHelper.putSafe(adminRequest, "data", adminData);
                CalronoHelper.putSafe(adminRequest, "url", AppConstants.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/add-members/");
                // MakeAdminCallback reads the member's row in its constructor, before execute
                // runs, so it keeps that object even if the list changes before the reply.
                PostToServerTask adminTask = new PostToServerTask(activity.getApplicationContext(), new MakeAdminCallback(this), 2, activity.accountDetails.optString("accountId"));
                adminTask.execute(adminRequest);
                return true;
        }
        // Any other item returns false, so PopupMenu treats the click as not consumed.
        return false;
    }

    final NewGroupActivity activity;
    final int position;

}
