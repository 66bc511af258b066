/*
 * Runnable that carries everything a deferred notification needs; when run, it starts an image
 * load for the sender avatar URL, and the result goes to an AvatarCallback built over this loader.
 */
package mobi.calrono.app.gcm.notification;

import android.app.PendingIntent;
import android.net.Uri;

import mobi.calrono.app.util.ImageLoader;

class AvatarLoader implements Runnable {
    final PushNotification notification;
    final String url;
    final Uri uri;
    final PendingIntent intent;

    AvatarLoader(PushNotification notification, String url, Uri uri, PendingIntent intent) {
        this.notification = notification;
        this.url = url;
        this.uri = uri;
        this.intent = intent;
    }

    @Override
    public void run() {
        ImageLoader.loadIntoTarget(url, new AvatarCallback(this));
    }
}
