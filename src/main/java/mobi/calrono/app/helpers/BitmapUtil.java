/*
 * Shrinks bitmaps and crops them into round notification large icons: toLargeIcon first caps the
 * size and then cuts a centred circle, and both steps pass null through unchanged.
 */
package mobi.calrono.app.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Prepares bitmaps for notification icons.
 */
public class BitmapUtil {

    static final int LARGE_ICON_SIZE = 256;

    /**
     * Scales a bitmap down so that its longer side is at most LARGE_ICON_SIZE.
     */
    public static Bitmap resizeIfLarge(Bitmap bitmap) {
        if (bitmap == null) return null;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= LARGE_ICON_SIZE) return bitmap;
        // For example, 1024x512 gives a scale of 0.25 and a 256x128 result; the max with 1 keeps a
        // very thin side from rounding to zero.
        float scale = (float) LARGE_ICON_SIZE / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * The largest centred circle of the bitmap.
     */
    public static Bitmap roundBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        // The circle's diameter is the shorter side, so a 300x200 bitmap gives a 200x200 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Shifts the source by half the excess on each side so the circle sits in the centre; for
        // 300x200 that is -50 on x and 0 on y.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * A sender's avatar as a round notification large icon.
     */
    public static Bitmap toLargeIcon(Bitmap avatar) {
        // Resizing before rounding keeps the new ARGB copy at most 256 pixels square.
        return roundBitmap(resizeIfLarge(avatar));
    }
}
