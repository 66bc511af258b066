package mobi.calrono.app.feeds.tagview;

import android.content.Context;
import android.util.TypedValue;

/**
 * dp and sp to pixels for the current display, used to place the mention suggestions.
 */
public class DimenUtils {

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float spToPx(float sp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
