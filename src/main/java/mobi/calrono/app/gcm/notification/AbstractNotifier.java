/*
 * Base for notification handlers: it holds the Android context and an enabled flag that canHandle
 * reports, and subclasses supply handle.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;

public abstract class AbstractNotifier implements NotificationHandler {
    boolean enabled = true;
    protected final Context context;

    public AbstractNotifier(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandle() {
        return enabled;
    }

}
