package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;

import mobi.calrono.app.feedsV2.PollsActivity;

/**
 * Opens app screens from the My Day "more" page.
 */
public class AppsV2Helper {
    public static void openPolls(Activity activity) {
        activity.startActivity(new Intent(activity, PollsActivity.class));
    }
}
