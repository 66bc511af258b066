/*
 * Sends a TaskReportUpdateNotification for each flag push, passing along the isTask flag chosen
 * when this handler was created.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.os.Bundle;

/**
 * Flag updates
 */
public class FlaggedHandler extends AbstractNotifier {

    /**
     * This flag is fixed per handler instance and forwarded unchanged to every notification it
     * sends.
     */
    boolean isTask;
    public FlaggedHandler(Context ctx, boolean isTask) {
        super(ctx);
        this.isTask=isTask;
    }

    @Override
    public void handle(long id,Bundle bundle) {
        new TaskReportUpdateNotification(id, context, bundle,isTask).send();
    }
}
