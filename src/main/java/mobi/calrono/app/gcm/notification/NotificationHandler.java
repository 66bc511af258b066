package mobi.calrono.app.gcm.notification;

import android.os.Bundle;

/**
 * processor for a notification message
 */
public interface NotificationHandler {
    //handle the message payload, raw bundle is provided
    public void handle(long id, Bundle bundle); 

    /**
     * This takes no arguments, so the answer cannot depend on the message payload.
     */
    public boolean canHandle(); 
}
