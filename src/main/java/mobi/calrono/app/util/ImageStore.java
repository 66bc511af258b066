package mobi.calrono.app.util;

import android.app.Activity;

/**
 * Colours the status bar behind the full-screen image viewer.
 */
public class ImageStore {

    public void setStatusBarColor(int color, Activity activity) {
        activity.getWindow().setStatusBarColor(color);
    }
}
