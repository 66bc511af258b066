/*
 * Picasso target that finishes a deferred notification: however the load ends, it calls back into
 * the loader's notification with the loader's sound, its intent and a bitmap.
 */
package mobi.calrono.app.gcm.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import mobi.calrono.app.R;

class AvatarCallback implements Target {

    final AvatarLoader loader;

    AvatarCallback(AvatarLoader loader) {
        this.loader = loader;
    }

    /**
     * Nothing is shown before the image arrives; the notification is posted only from the loaded
     * or failed callbacks.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        loader.notification.showNotification(loader.uri, loader.intent, bitmap);
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        // On failure the bundled default avatar drawable stands in, so the notification still
        // appears.
        PushNotification notification = loader.notification;
        // fallback avatar drawable
        Bitmap largeAvatar = BitmapFactory.decodeResource(
                notification.context.getResources(), R.drawable.ic_default_avatar);

        notification.showNotification(loader.uri, loader.intent, largeAvatar);

    }
}
