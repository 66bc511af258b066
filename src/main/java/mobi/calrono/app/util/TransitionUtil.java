/*
 * Applies fixed pairs of enter and exit animation resources through
 * Activity.overridePendingTransition, which only affects the transition when called right after
 * startActivity or finish. Each method hard-codes one pair, so changing an animation means editing
 * the matching method. The IfActivity variants take any Context and do nothing when it is not an
 * Activity, for example an application or service context.
 */
package mobi.calrono.app.util;

import android.app.Activity;
import android.content.Context;

import mobi.calrono.app.R;

public class TransitionUtil {

    public static void fadeInSlideRight(final Activity activity) {
        activity.overridePendingTransition(R.anim.act_back_to_center_fade_in, R.anim.act_center_to_right);
    }

    public static void fadeInSlideBottom(final Activity activity) {
        activity.overridePendingTransition(R.anim.act_back_to_center_fade_in, R.anim.act_center_to_bottom);
    }

    public static void slideRightToCenter(final Activity activity) {
        activity.overridePendingTransition(R.anim.act_right_to_center, R.anim.act_center_to_back_fade_out);
    }
    public static void slideRightToCenterIfActivity(Context context) {
        if(context instanceof Activity)
            ((Activity) context).overridePendingTransition(R.anim.act_right_to_center, R.anim.act_center_to_back_fade_out);
    }
    public static void slideBottomToCenter(final Activity activity) {
        activity.overridePendingTransition(R.anim.act_bottom_to_center, R.anim.act_center_to_back_fade_out);
    }
    public static void slideBottomToCenterIfActivity(Context context) {
        if(context instanceof Activity)
            ((Activity) context).overridePendingTransition(R.anim.act_bottom_to_center, R.anim.act_center_to_back_fade_out);
    }
}
