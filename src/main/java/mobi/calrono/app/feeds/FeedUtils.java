package mobi.calrono.app.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/**
 * The feed helpers under the names that the form screens call; each hands on to FeedViewUtils.
 * dialog is the confirmation dialog last shown by showConfirmDialog.
 */
public class FeedUtils {
    public static AlertDialog dialog;

    public static String capitalize(String name) {
        return FeedViewUtils.capitalize(name);
    }

    public static JSONObject getUserInfo(Context context, String userId) {
        return FeedViewUtils.buildUserJson(context, userId);
    }

    public static void showConfirmDialog(Activity context, String message, int iconResource, int headerColor, View.OnClickListener onClickListener) {
        FeedViewUtils.showDialogSafely(context, message, iconResource, headerColor, onClickListener, null, null);
        dialog = FeedViewUtils.currentDialog;
    }

    /**
     * Opens the image picker from a fragment, so the result comes back to that fragment.
     */
    public static void pickImages(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        fragment.startActivityForResult(Intent.createChooser(intent, fragment.getString(mobi.calrono.app.R.string.select_picture)), requestCode);
    }
}
