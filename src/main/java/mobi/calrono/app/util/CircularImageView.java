/*
 * Image view that paints its image clipped to a circle, with an optional ring border. Each image
 * set through any setter is turned into a bitmap, wrapped in a clamped BitmapShader, scaled and
 * centred like centre-crop by a matrix, and painted as a filled circle in onDraw. updateShader
 * redoes all geometry on image, size or border-width changes; calls that arrive while the
 * superclass constructor is still running are deferred through setupDone and setupPending. The
 * scale type is fixed to CENTER_CROP and adjustViewBounds set to true is rejected.
 */
package mobi.calrono.app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import mobi.calrono.app.StyleableIds;

public class CircularImageView extends AppCompatImageView {
    private static final ScaleType SCALE_TYPE = ScaleType.CENTER_CROP;

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private final RectF viewBounds = new RectF();
    private final RectF viewRect = new RectF();

    /**
     * Has no initializer, so a bitmap stored by an image setter during the superclass constructor
     * survives once this class's field initializers run.
     */
    private Bitmap bitmap;
    private Paint borderPaint, imagePaint;
    private final Matrix shaderMatrix = new Matrix();
    private BitmapShader shader;

    private int borderColor = Color.BLACK;
    private int borderWidth = 0;

    private ColorFilter colorFilter;

    private float innerRadius;
    private float outerRadius;

    private int bitmapWidth, bitmapHeight;

    /**
     * Both stay false while the superclass constructor runs; an updateShader call then only sets
     * setupPending, and initializeView replays it once the paints and border values exist.
     */
    private boolean setupDone;
    private boolean setupPending;

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        imagePaint = new Paint();
        borderPaint = new Paint();

        // Index 0 is read as border colour and index 1 as border width, so the order of
        // StyleableIds.pairAttrIds must match; absent values fall back to black and zero.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.pairAttrIds, defStyleAttr, 0);
        borderWidth = typedArray.getDimensionPixelSize(1, 0);
        borderColor = typedArray.getColor(0, Color.BLACK);
        typedArray.recycle();

        initializeView();
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                // A ColorDrawable reports no intrinsic size, so a 2x2 bitmap is drawn instead; the
                // clamped shader scaled to the view fills the circle with that colour.
                bitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private void initializeView() {
        super.setScaleType(SCALE_TYPE);
        setupDone = true;

        if (setupPending) {
            updateShader();
            setupPending = false;
        }
    }

    private void updateShader() {
        if (!setupDone) {
            setupPending = true;
            return;
        }

        if (bitmap == null) {
            return;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        imagePaint.setAntiAlias(true);
        imagePaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        viewRect.set(0, 0, getWidth(), getHeight());

        // Example: a 100x100 view with a 4 px border gives outerRadius 48; the stroke is centred
        // on that radius, so it spans 46 to 50 and stops at the view edge. The bounds inset by 4
        // are 92x92, giving innerRadius 46, so the image meets the ring's inner edge.
        outerRadius = Math.min((viewRect.height() - borderWidth) / 2, (viewRect.width() - borderWidth) / 2);
        viewBounds.set(borderWidth, borderWidth, viewRect.width() - borderWidth, viewRect.height() - borderWidth);
        innerRadius = Math.min(viewBounds.height() / 2, viewBounds.width() / 2);

        // The matrix reads the new bounds and bitmap size, so it must run after they are set.
        updateMatrix();
        invalidate();
    }

    private void updateMatrix() {
        final float dx;
        final float dy;
        final float scale;

        shaderMatrix.set(null);

        // Compares aspect ratios by cross-multiplying: a relatively wider bitmap is scaled to the
        // height and cropped at the sides, otherwise to the width. Example: a 200x100 bitmap in
        // 92x92 bounds gives scale 0.92, scaled width 184 and dx -46, cutting 46 px off each side.
        if (bitmapWidth * viewBounds.height() > viewBounds.width() * bitmapHeight) {
            scale = viewBounds.height() / (float) bitmapHeight;
            dx = (viewBounds.width() - bitmapWidth * scale) * 0.5f;
            dy = 0;
        } else {
            scale = viewBounds.width() / (float) bitmapWidth;
            dx = 0;
            dy = (viewBounds.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // Offsets are rounded to whole pixels and shifted by borderWidth because viewBounds starts
        // at the border inset, while the shader maps from the view's origin.
        shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);
        shader.setLocalMatrix(shaderMatrix);
    }


    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    @Override
    public ScaleType getScaleType() {
        return SCALE_TYPE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a drawable nothing is painted, not even the border.
        if (getDrawable() == null) {
            return;
        }

        // The centre uses integer division, so for odd sizes it sits half a pixel towards the top
        // left.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, innerRadius, imagePaint);

        if (borderWidth != 0) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, outerRadius, borderPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Size is zero until layout, so radii computed earlier are wrong; this call recomputes
        // them with the real size.
        updateShader();
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Only false is accepted, and it is not passed on to the superclass.
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    public void setBorderColor(int borderColor) {
        if (borderColor == this.borderColor) {
            return;
        }
        this.borderColor = borderColor;
        // Colour needs no geometry change, so only the paint is updated and a redraw requested.
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }
        this.borderWidth = borderWidth;
        // Width changes the radii and the inset bounds, so the whole shader setup is redone.
        updateShader();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (cf == colorFilter) {
            return;
        }
        colorFilter = cf;
        // The filter goes on imagePaint because onDraw paints the circle itself instead of letting
        // ImageView draw the drawable; the early return compares by reference.
        imagePaint.setColorFilter(colorFilter);
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The superclass is updated first so getDrawable reflects the new image; each image setter
        // then rebuilds the bitmap and the shader from it.
        super.setImageBitmap(bm);
        bitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = toBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Any other scale type throws; CENTER_CROP itself is ignored because the shader matrix
        // already crops that way.
        if (scaleType != SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }
}
