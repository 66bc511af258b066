/*
 * Shows the avatars of one or more users in a single slot by switching between four sibling
 * sections: a single picture, a pair, a trio and a four-slot grid. The constructor resolves every
 * slot view once. Each bind call first hides all four sections and then shows only the one that
 * fits, so the last bind fully decides what is visible. Avatar drawing is delegated to
 * FeedViewUtils.bindProfilePicOnly.
 */
package mobi.calrono.appsv2;

import android.view.View;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAvatarGroup {

    private View rootView;
    private View profilePicSection;
    private View twoUserLayout;
    private View threeUserLayout;
    private View multipleUserLayout;

    private View twoUser1;
    private View twoUser2;

    private View threeUser1;
    private View threeUser2;
    private View threeUser3;

    private View multipleUser1;
    private View multipleUser2;
    private View multipleUser3;
    private View multipleUser4;

    public UserAvatarGroup(View rootView) {
        this.rootView = rootView;
        profilePicSection = rootView.findViewById(R.id.profilePicSection);
        twoUserLayout = rootView.findViewById(R.id.two_user_layout);
        threeUserLayout = rootView.findViewById(R.id.three_user_layout);
        multipleUserLayout = rootView.findViewById(R.id.multiple_user_layout);
        // Slot ids are looked up inside each section, so the same user1–user4 ids can be reused
        // across the three multi-user layouts.
        twoUser1 = twoUserLayout.findViewById(R.id.user1);
        twoUser2 = twoUserLayout.findViewById(R.id.user2);

        threeUser1 = threeUserLayout.findViewById(R.id.user1);
        threeUser2 = threeUserLayout.findViewById(R.id.user2);
        threeUser3 = threeUserLayout.findViewById(R.id.user3);

        multipleUser1 = multipleUserLayout.findViewById(R.id.user1);
        multipleUser2 = multipleUserLayout.findViewById(R.id.user2);
        multipleUser3 = multipleUserLayout.findViewById(R.id.user3);
        multipleUser4 = multipleUserLayout.findViewById(R.id.user4);
    }

    /**
     * Hides the four sections but leaves rootView's visibility unchanged.
     */
    public void hideAll() {
        profilePicSection.setVisibility(View.GONE);
        twoUserLayout.setVisibility(View.GONE);
        threeUserLayout.setVisibility(View.GONE);
        multipleUserLayout.setVisibility(View.GONE);
    }

    /**
     * Unlike bindUsers, this doesn't make rootView visible.
     */
    public void bindUser(JSONObject user) {
        hideAll();
        profilePicSection.setVisibility(View.VISIBLE);
        FeedViewUtils.bindProfilePicOnly(profilePicSection, user);
    }

    public void bindUsers(JSONArray users) {
        hideAll();
        // A null array leaves every section hidden and rootView as it was.
        if (users != null) {
            rootView.setVisibility(View.VISIBLE);
            switch (users.length()) {
                case 1:
                    profilePicSection.setVisibility(View.VISIBLE);
                    FeedViewUtils.bindProfilePicOnly(profilePicSection, users.optJSONObject(0));
                    break;
                case 2:
                    twoUserLayout.setVisibility(View.VISIBLE);
                    FeedViewUtils.bindProfilePicOnly(twoUser1, users.optJSONObject(0));
                    FeedViewUtils.bindProfilePicOnly(twoUser2, users.optJSONObject(1));
                    break;
                case 3:
                    threeUserLayout.setVisibility(View.VISIBLE);
                    FeedViewUtils.bindProfilePicOnly(threeUser1, users.optJSONObject(0));
                    FeedViewUtils.bindProfilePicOnly(threeUser2, users.optJSONObject(1));
                    FeedViewUtils.bindProfilePicOnly(threeUser3, users.optJSONObject(2));
                    break;
                // Counts of four or more use the grid and show only the first four users; for
                // example, 7 users bind indices 0–3. An empty array also lands here, and each slot
                // is then passed null from optJSONObject.
                default:
                    multipleUserLayout.setVisibility(View.VISIBLE);
                    FeedViewUtils.bindProfilePicOnly(multipleUser1, users.optJSONObject(0));
                    FeedViewUtils.bindProfilePicOnly(multipleUser2, users.optJSONObject(1));
                    FeedViewUtils.bindProfilePicOnly(multipleUser3, users.optJSONObject(2));
                    FeedViewUtils.bindProfilePicOnly(multipleUser4, users.optJSONObject(3));
            }
        }
    }

}
