package mobi.calrono.app.permissions;

/**
 * Told by PermissionHelper when a runtime permission request was refused.
 */
public abstract class PermissionCallback {

    public abstract void onPermissionDenied(int requestCode);
}
