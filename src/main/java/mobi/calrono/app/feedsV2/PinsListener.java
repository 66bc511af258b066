/*
 * Callback that receives the new list of pins after they change.
 */
package mobi.calrono.app.feedsV2;

import java.util.List;

public interface PinsListener {
    void onPinsChanged(List<String> pins);
}
