/*
 * Reports an image save result: a path and URI, or a failure reason.
 */
package mobi.calrono.appsv2;

import android.net.Uri;

public interface ImageResultListener {
    void onImageSaved(String path, Uri url);
    void onImageFailed(String reason);
}
