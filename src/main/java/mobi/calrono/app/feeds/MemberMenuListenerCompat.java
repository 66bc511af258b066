/*
 * Handles the AppCompat popup for one group member by sending a remove-members request or an admin
 * add-members request through PostToServerTask. The member's _id comes from the captured position.
 * The switch returns early for the admin item and for any unknown item, so only delete reaches the
 * removal code after it. Removal replies go to ExitMemberCallback. Promotion replies go to
 * MakeAdminCompatCallback, which marks the row admin on success and otherwise shows the error
 * string.
 */
package mobi.calrono.app.feeds;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Same actions as MemberMenuListener, for the AppCompat popup. It uses the captured position and
 * the activity's group id.
 */
class MemberMenuListenerCompat
        implements PopupMenu.OnMenuItemClickListener {
    MemberMenuListenerCompat(NewGroupActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return false;
            // Breaks out of the switch to the removal code below, while the default case returns
            // false.
            case R.id.item_delete:
                break;
            case R.id.item_admin:
                // The admin request has the same shape as the removal, plus action "admin", and
                // goes to add-members.
                JSONObject adminData = new JSONObject();
                JSONObject adminRequest = new JSONObject();
                CalronoHelper.putSafe(adminData, "type", "group");
                CalronoHelper.putSafe(adminData, "action", "admin");
                CalronoHelper.putSafe(adminData, "_id", activity.groupId);
                CalronoHelper.putSafe(adminData, "members", new JSONArray().put(activity.membersAdapter.comments.optJSONObject(position).optString("_id")));
                CalronoHelper.putSafe(adminRequest, "data", adminData);
                CalronoHelper.putSafe(adminRequest, "url", AppConstants.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/add-members/");
                // MakeAdminCompatCallback reads the member's row in its constructor, before
                // execute runs, so a reordered list still marks the same member.
                PostToServerTask adminTask = new PostToServerTask(activity.getApplicationContext(), new MakeAdminCompatCallback(this), 2, activity.accountDetails.optString("accountId"));
                adminTask.execute(adminRequest);
                return true;
        }
        // Removal request, identical to MemberMenuListener's. The row is dropped locally right
        // after posting, without waiting for the reply.
        JSONObject data = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        CalronoHelper.putSafe(data, "type", "group");
        CalronoHelper.putSafe(data, "_id", activity.groupId);
        // The member's _id is read here, before the local removal below changes which row sits at
        // position.
        CalronoHelper.putSafe(data, "members", new JSONArray().put(activity.membersAdapter.comments.optJSONObject(position).optString("_id")));
        CalronoHelper.putSafe(jsonObject, "data", data);
        CalronoHelper.putSafe(jsonObject, "url", AppConstants.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/remove-members/");
        // Removal replies go to ExitMemberCallback, which shows its toast only when the status is
        // 200 and the success flag is true.
        PostCallback memberExit = new ExitMemberCallback(this);
        PostToServerTask task = new PostToServerTask(activity.getApplicationContext(), memberExit, 2, activity.accountDetails.optString("accountId"));
        task.execute(jsonObject);
        List<Integer> list = new ArrayList<>();
        list.add(position);
        // The adapter's array is swapped for excludeIndices' result for this one position right
        // after execute, then the list is redrawn.
        activity.membersAdapter.comments = CalronoHelper.excludeIndices(list, activity.membersAdapter.comments);
        activity.membersAdapter.notifyDataSetChanged();
        return true;
    }

    final NewGroupActivity activity;
    final int position;

}
