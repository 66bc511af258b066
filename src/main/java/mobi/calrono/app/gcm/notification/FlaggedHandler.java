package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.os.Bundle;

/**
 * Flag updates
 */
public class FlaggedHandler extends AbstractNotifier {

    boolean enabled2;
    /**
     * The flag is passed unchanged to each TaskReportUpdateNotification.
     */
    public FlaggedHandler(Context ctx, boolean enabled2) {
        super(ctx);
        this.enabled2=enabled2;
    }

    @Override
    public void handle(long id,Bundle bundle) {
        new TaskReportUpdateNotification(id, context, bundle,enabled2).send();
    }
}
