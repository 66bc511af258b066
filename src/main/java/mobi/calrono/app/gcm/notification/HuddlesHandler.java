/*
 * Builds a HuddlesNotification from each incoming huddles push bundle and sends it straight away,
 * keeping no state.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.os.Bundle;

/**
 * Huddles
 */
public class HuddlesHandler extends  AbstractNotifier{
    public HuddlesHandler(Context ctx) {
        super(ctx);
    }

    @Override
    public void handle(long id,Bundle bundle) {
        new HuddlesNotification(id,context,bundle).send();
    }
}
