/*
 * Shows who submitted a record: the first user's name, then either that user's designations or a
 * count of the other submitters, alongside a group of avatars. attachContext must run before
 * bindValue, because it finds the text views and builds the avatar group inside the profile
 * picture section. All four action callbacks are empty, so this holder adds nothing to field lists
 * and does nothing on a result.
 */
package mobi.calrono.appsv2.fieldholders;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.UserAvatarGroup;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSubmittedViewHolder extends BaseFieldViewHolder{

    View profilePictureSection;
    TextView nameText;
    TextView secondNameText;
    UserAvatarGroup profilePicture;

    public UserSubmittedViewHolder(View rootView) {
        super(rootView);
    }

    /**
     * The array must have at least one entry, since element 0 is read without a check. With three
     * users the second line reads "and 2 users submitted", and with two users it reads "and 1 user
     * submitted".
     */
    private void showUserNames(JSONArray users) {
        nameText.setText(users.optJSONObject(0).optString("name"));
        if (users.length() == 1) {
            secondNameText.setText(users.optJSONObject(0).optString("designations"));
        } else {
            int count = users.length() - 1;
            if (count == 1) {
                secondNameText.setText("and " + count + " user submitted");
            } else {
                secondNameText.setText("and " + count + " users submitted");
            }
        }
    }

    @Override
    public void bindValue(JSONObject field, int position) {
        // The users array is passed on as read, so a field with no "users" key reaches
        // showUserNames as null.
        JSONArray users = field.optJSONArray("users");
        showUserNames(users);
        profilePicture.bindUsers(users);
    }

    @Override
    public void attachContext(RecordDetailFragment formHost) {

        profilePictureSection = rootView.findViewById(R.id.profilePictureSection);
        nameText = rootView.findViewById(R.id.tvName);
        secondNameText = rootView.findViewById(R.id.tvSecondName);
        profilePicture = new UserAvatarGroup(profilePictureSection);
    }

    @Override
    public void onCompleteAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> finalList, JSONObject jsonObject, String subType, JSONObject object) {

    }

    @Override
    public void onAssignAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> finalList, JSONObject jsonObject, String subType, JSONObject object) {

    }

    @Override
    public void onResult() {

    }

    @Override
    public void onSubmitAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> finalList, JSONObject jsonObject, String subType, JSONObject object) {

    }
}
