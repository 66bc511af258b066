package mobi.calrono.app.permissions;

/**
 * Told by PermissionHelper whether a runtime permission request was granted or refused.
 */
public abstract class PermissionCallback {

    public void onPermissionGranted(int requestCode) {
    }

    public void onPermissionDenied(int requestCode) {
    }
}
