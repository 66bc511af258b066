package mobi.calrono.app.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks an activity's user for runtime permissions. The request code comes back in the activity's
 * onRequestPermissionsResult, which hands the result to onRequestPermissionsResult here.
 */
public class PermissionHelper {

    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the permission is already held; otherwise asks for it and returns false, so the
     * caller acts once the answer arrives.
     */
    public boolean requestPermission(String permission, int requestCode) {
        if (isGranted(permission)) return true;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public boolean requestIfNotGranted(String permission, int requestCode) {
        return requestPermission(permission, requestCode);
    }

    /**
     * Tells the callback (when given) whether the request was granted or refused (no answer, or
     * any permission not granted).
     */
    public void onRequestPermissionsResult(int requestCode, PermissionCallback callback, String[] permissions, int[] grantResults) {
        if (callback == null) return;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted) callback.onPermissionGranted(requestCode);
        else callback.onPermissionDenied(requestCode);
    }
}
