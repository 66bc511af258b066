/*
 * Single-method listener through which a caller receives data packed in a Bundle.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;

public interface BundleListener {
    void onBundleReceived(Bundle data);
}
