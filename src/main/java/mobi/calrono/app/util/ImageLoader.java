/*
 * Each public method builds an optional Picasso request and passes it to the private into method.
 * That method loads the image into the view, hands a callback on, or reports an empty url through
 * the callback's onError without touching the view. Sized variants bound the decoded image within
 * one of four squares, keeping its aspect ratio and never enlarging it. Targets take a separate
 * path because Picasso reports to them through onBitmapFailed and holds them only weakly.
 */
package mobi.calrono.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import mobi.calrono.app.feeds.BitmapLoader;

/**
 * Loads remote and local images into views through Picasso, scaled down to the size the view
 * shows (thumbnail, medium, detail). An empty url loads nothing, and a callback gets onError.
 */
public class ImageLoader {

    /**
     * Bounds in pixels, applied to both the width and the height of the decoded bitmap.
     */
    static final int THUMBNAIL_SIZE = 160;
    static final int SMALL_SIZE = 320;
    static final int MEDIUM_SIZE = 640;
    static final int DETAIL_SIZE = 1280;

    private static RequestCreator request(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        return Picasso.get().load(url);
    }

    private static RequestCreator request(String url, int size) {
        RequestCreator creator = request(url);
        // centerInside fits the image within size by size keeping its ratio, and onlyScaleDown
        // leaves smaller images alone: at 1280 a 2000x1000 photo decodes at 1280x640, while a
        // 300x200 one stays as it is.
        return creator == null ? null : creator.resize(size, size).centerInside().onlyScaleDown();
    }

    private static void into(RequestCreator creator, ImageView view, Callback callback) {
        // Without a request the view keeps whatever it shows, and only a callback learns of the
        // failure.
        if (creator == null) {
            if (callback != null) callback.onError(new IllegalArgumentException("empty image url"));
        } else if (callback == null) {
            creator.into(view);
        } else {
            creator.into(view, callback);
        }
    }

    public static void load(String url, ImageView view) {
        into(request(url), view, null);
    }

    public static void loadImage(String url, ImageView view) {
        into(request(url), view, null);
    }

    public static void loadImage(String url, ImageView view, Callback callback) {
        into(request(url), view, callback);
    }

    public static void loadImageSafely(String url, ImageView view) {
        into(request(url), view, null);
    }

    public static void loadLargeImageSafely(String url, ImageView view) {
        into(request(url, DETAIL_SIZE), view, null);
    }

    public static void loadThumbnail(String url, ImageView view) {
        into(request(url, THUMBNAIL_SIZE), view, null);
    }

    public static void loadThumbnailWithCallback(String url, ImageView view, Callback callback) {
        into(request(url, THUMBNAIL_SIZE), view, callback);
    }

    public static void loadCappedThumbnailWithCallback(String url, ImageView view, Callback callback) {
        // The bound here is SMALL_SIZE (320), not THUMBNAIL_SIZE.
        into(request(url, SMALL_SIZE), view, callback);
    }

    public static void loadSmallWithCallback(String url, ImageView view, Callback callback) {
        into(request(url, SMALL_SIZE), view, callback);
    }

    public static void loadMedium(String url, ImageView view) {
        into(request(url, MEDIUM_SIZE), view, null);
    }

    public static void loadCoverImage(String url, ImageView view) {
        into(request(url, DETAIL_SIZE), view, null);
    }

    public static void loadDetailWithCallback(String url, ImageView view, Callback callback) {
        into(request(url, DETAIL_SIZE), view, callback);
    }

    public static void loadFullWithCallback(String url, ImageView view, Callback callback) {
        into(request(url), view, callback);
    }

    public static void loadResized(String url, ImageView view, int size) {
        into(request(url, size), view, null);
    }

    /**
     * Skips the memory cache, for an image that changed under the same url.
     */
    public static void loadUncached(String url, ImageView view) {
        RequestCreator creator = request(url);
        // NO_CACHE skips reading the memory cache, and NO_STORE keeps this result out of it.
        into(creator == null ? null : creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE), view, null);
    }

    public static void loadResource(int resId, ImageView view) {
        Picasso.get().load(resId).into(view);
    }

    public static void loadIntoTarget(String url, Target target) {
        RequestCreator creator = request(url);
        // A target has no callback, so an empty url is reported as a failed bitmap with no error
        // drawable.
        if (creator == null) target.onBitmapFailed(new IllegalArgumentException("empty image url"), null);
        else creator.into(target);
    }

    /**
     * Loads into the target; the view holds it, as Picasso keeps targets only weakly.
     */
    public static void loadTarget(String url, ImageView view, Target target) {
        // The tag is set before loading so that it holds a strong reference for as long as the
        // view keeps that tag; a later setTag on the view drops it.
        view.setTag(target);
        loadIntoTarget(url, target);
    }

    /**
     * Decodes a local image (content or file uri); null when it can't be read.
     */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        return BitmapLoader.loadBitmap(context, uri);
    }
}
