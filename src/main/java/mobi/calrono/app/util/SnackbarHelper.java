package mobi.calrono.app.util;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Builds the app's snackbars; the caller shows them.
 */
public class SnackbarHelper {

    private final Activity activity;
    private final int parentId;

    public SnackbarHelper(Activity activity, int parentId) {
        this.activity = activity;
        this.parentId = parentId;
    }

    /**
     * An indefinite snackbar on the given background colour.
     */
    public Snackbar showSnackbar(String message, int backgroundColor) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(parentId), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(backgroundColor);
        return snackbar;
    }

    /**
     * A long snackbar with a button that dismisses it.
     */
    public static Snackbar createDismissSnackbar(Activity activity, View parent, String message) {
        final Snackbar snackbar = Snackbar.make(parent, message, Snackbar.LENGTH_LONG);
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        return snackbar;
    }
}
