/*
 * Hands each incoming reimbursement push bundle to a new ReimbursementPushHandler and sends it
 * straight away, passing the id through as the source app.
 */
package mobi.calrono.app.systemapps.travelreimbursement.notification;

import android.content.Context;
import android.os.Bundle;

import mobi.calrono.app.gcm.notification.AbstractNotifier;

public class ReimbursementNotifier extends AbstractNotifier {

    public ReimbursementNotifier(Context context) {
        super(context);
    }

    @Override
    public void handle(long id, Bundle bundle) {
        new ReimbursementPushHandler(id, context, bundle).send();
    }
}
