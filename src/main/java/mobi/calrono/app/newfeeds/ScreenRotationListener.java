/*
 * Turns raw sensor angles into screen rotation buckets and reports each change as portrait or
 * landscape to the subclass's onScreenOrientation. onOrientationChanged buckets the angle.
 * applyOrientation then compares the bucket with the device's natural orientation, which
 * resolveRotation works out from the display rotation and configuration and then caches.
 */
package mobi.calrono.app.newfeeds;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ScreenRotationListener extends OrientationEventListener {
    /**
     * The last Surface rotation bucket seen, or -1 before the first reading or after an angle that
     * fell in a gap between buckets.
     */
    public int lastOrientation = -1;

    // Natural orientation of the device, computed once
    private volatile int cachedRotation = Configuration.ORIENTATION_UNDEFINED;

    // Provides atomicity to avoid collisions
    private ReentrantLock rotationLock = new ReentrantLock(true);
    private Context context;

    public ScreenRotationListener(Context context) {
        super(context);
        this.context = context;
    }

    private int detectNaturalOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();
        int rotation = wm.getDefaultDisplay().getRotation();

        boolean rotationIsLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

        boolean rotationIsPortraitOrNormal = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);

        // If the current rotation and configuration disagree, the natural orientation is
        // landscape: ROTATION_0 showing landscape returns landscape, and ROTATION_90 showing
        // portrait also returns landscape.
        if ((rotationIsPortraitOrNormal && rotationIsLandscape) ||
                (!rotationIsPortraitOrNormal && !rotationIsLandscape)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    private int resolveRotation() {
        // Computed on the first call only; ORIENTATION_UNDEFINED marks the cache as empty.
        if (cachedRotation == Configuration.ORIENTATION_UNDEFINED) {
            rotationLock.lock();
            cachedRotation = detectNaturalOrientation(context);
            rotationLock.unlock();
        }
        return cachedRotation;
    }

    private void applyOrientation(int orientation) {
        final int naturalOrientation = resolveRotation();
        int requestedOrientation;
        switch (orientation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                requestedOrientation = naturalOrientation;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
            default:
                // Quarter turns swap the natural orientation, so a naturally portrait device at
                // ROTATION_90 reports landscape.
                requestedOrientation =
                        (naturalOrientation == Configuration.ORIENTATION_PORTRAIT ?
                                Configuration.ORIENTATION_LANDSCAPE :
                                Configuration.ORIENTATION_PORTRAIT);
                break;
        }

        onScreenOrientation(requestedOrientation);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        int rotation = -1;

        // monitors orientation values to determine the target rotation value
        if (orientation < 330 && orientation >= 30) {
            if (orientation >= 60 && orientation < 120) {
                rotation = Surface.ROTATION_90;
            } else if (orientation >= 150 && orientation < 210) {
                rotation = Surface.ROTATION_180;
            } else if (orientation >= 240 && orientation < 300) {
                rotation = Surface.ROTATION_270;
            }
        } else {
            rotation = Surface.ROTATION_0;
        }

        // An angle in a gap resets lastOrientation to -1 without a callback, so readings of 100,
        // then 130, then 100 report the ROTATION_90 orientation twice; ORIENTATION_UNKNOWN
        // readings are ignored.
        if (lastOrientation != rotation && orientation != ORIENTATION_UNKNOWN) {
            lastOrientation = rotation;
            if (rotation != -1) {
                applyOrientation(rotation);
            }
        }
    }

    /**
     * Called back with resolved orientation of either Configuration.ORIENTATION_LANDSCAPE or
     * Configuration.ORIENTATION_PORTRAIT.
     *
     * @param screenOrientation resolve orientation
     */
    public abstract void onScreenOrientation(int screenOrientation);

}
