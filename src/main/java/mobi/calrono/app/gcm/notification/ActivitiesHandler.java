/*
 * Builds an ActivitiesNotification from each incoming activity-stream push bundle and sends it
 * straight away, keeping no state between messages.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.os.Bundle;

/**
 * Activity stream updates
 */
public class ActivitiesHandler extends AbstractNotifier {
    public ActivitiesHandler(Context ctx) {
        super(ctx);
    }

    @Override
    public void handle(long id, Bundle bundle) {
        new ActivitiesNotification(id, context, bundle).send();
    }
}
