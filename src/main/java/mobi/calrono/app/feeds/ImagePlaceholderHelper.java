/*
 * Builds a small bitmap filled with one color taken from the source image's palette, and puts a
 * darker shade of that color on the status bar.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.palette.graphics.Palette;

public class ImagePlaceholderHelper {
    public static Bitmap createPlaceholder(Activity activity, Bitmap bitmap){
        Bitmap result;

        // The placeholder is one fifth of the source size in each dimension. For example, 1000x500
        // gives 200x100. Without a source it is a single pixel, which the view scales up.
        int width = bitmap != null ? Math.round(bitmap.getWidth() * (0.2f)) : 1;
        int height = bitmap != null ? Math.round(bitmap.getHeight() * (0.2f)) : 1;

        if(bitmap != null) {
            // Palette.generate works synchronously, so the color analysis runs on the calling
            // thread.
            Palette palette = Palette.generate(bitmap);
            Palette.Swatch vibrant = palette.getVibrantSwatch();
            Palette.Swatch muted = palette.getMutedSwatch();

            if (vibrant != null) {
                float[] hsv = vibrant.getHsl();

                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // toHexString of an opaque color gives eight digits, and dropping the first two
                // removes alpha: ff3366cc becomes #3366cc for the bitmap and #993366cc for the
                // status bar.
                result.eraseColor(Color.parseColor("#" +Integer.toHexString(palette.getVibrantColor(Color.HSVToColor(hsv))).substring(2)));
                tintStatusBar(activity,Color.parseColor("#99" +Integer.toHexString(palette.getVibrantColor(Color.HSVToColor(hsv))).substring(2)));

            } else if (muted != null) {

                float[] hsv = muted.getHsl();

                // Same hex steps as above, using the muted swatch's color directly.
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                result.eraseColor(Color.parseColor("#" +Integer.toHexString(muted.getRgb()).substring(2)));
                tintStatusBar(activity,Color.parseColor("#99" +Integer.toHexString(muted.getRgb()).substring(2)));

            } else {

                // With neither swatch, a fixed translucent black is used for both.
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                result.eraseColor(Color.parseColor("#99000000"));
                tintStatusBar(activity, Color.parseColor("#99000000"));

            }
        } else {
            // Without a source there is no palette, and the status bar is left unchanged.
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.eraseColor(Color.parseColor("#99000000"));

        }

        return result;
    }

    public static void tintStatusBar(Activity activity, int color){
        // setStatusBarColor exists only from API 21, and the window must draw system bar
        // backgrounds for the color to show.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Halves the HSV value, so a color at brightness 0.8 reaches the status bar at 0.4
            // with hue and saturation unchanged.
            hsv[2] *= 0.5f;
            color = Color.HSVToColor(hsv);
            window.setStatusBarColor(color);

        }
    }
}
