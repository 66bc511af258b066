package mobi.calrono.app.feeds;

import android.widget.Toast;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

/**
 * Marks the member admin only after the server confirms. The member's row is taken when the
 * request is made, so a list changed in between still marks the same member.
 */
class MakeAdminCallback implements PostCallback {
    MakeAdminCallback(MemberMenuListener listener) {
        menuListener = listener;
        member = listener.activity.membersAdapter.comments.optJSONObject(listener.position);
    }

    @Override
    public void onResult(String response, int statusCode) {
        if (statusCode != 200) {
            Toast.makeText(menuListener.activity.getApplicationContext(), "Sorry ! The page could not be listed. Kindly refresh", Toast.LENGTH_LONG).show();
        } else {
            JSONObject dto = CalronoHelper.parseJson(response);
            if (dto.optBoolean("success")) {
                CalronoHelper.putSafe(member, "admin", Boolean.TRUE);
                menuListener.activity.membersAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(menuListener.activity.getApplicationContext(), "Sorry ! The page could not be listed. Kindly refresh", Toast.LENGTH_LONG).show();
            }
        }
    }

    final MemberMenuListener menuListener;

    final JSONObject member;

}
