/*
 * Draws the picture through two matrices: baseMatrix fits the drawable, centred, into the view,
 * and zoomMatrix holds the user's zoom and pan on top of that fit. applyMatrix sets their product
 * as the image matrix after every change. Pinch and double-tap both go through zoomBy, while
 * onTouchEvent passes each event to both detectors and pans by hand. A new drawable or a new view
 * size runs resetZoom, which rebuilds the fit and drops any zoom and pan.
 */
package mobi.calrono.app.feeds;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that fits its picture to the view and lets the user pinch or double-tap to zoom (up
 * to MAX_ZOOM) and drag to pan while zoomed. The listener hears every touch that changes the zoom
 * or position; getCurrentZoom is 1 when the picture fits.
 */
public class TouchImageView extends AppCompatImageView {
    static final float MAX_ZOOM = 3f;

    public interface OnTouchImageViewListener {
        void onTouchChanged();
    }

    private final Matrix baseMatrix = new Matrix();
    /**
     * Applied after the fit in view coordinates, so a drag of 10 pixels moves the picture 10
     * pixels on screen whatever the fit scale.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Stays between 1 and MAX_ZOOM because zoomBy clamps every change, and it tracks the scale
     * held in zoomMatrix.
     */
    private float currentZoom = 1f;
    private float lastX, lastY;
    private OnTouchImageViewListener touchListener;
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view ignores setImageMatrix unless the scale type is MATRIX, so without this no fit,
        // zoom or pan would show.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap goes to the outside listener when one is set; otherwise
                // it counts as a plain click.
                return doubleTapListener != null ? doubleTapListener.onSingleTapConfirmed(e) : performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoomed in goes back to fit, otherwise it zooms fully in at the tap.
                zoomBy(currentZoom > 1f ? 1f / currentZoom : MAX_ZOOM, e.getX(), e.getY());
                if (doubleTapListener != null) doubleTapListener.onDoubleTap(e);
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
            }
        });
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.touchListener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        this.doubleTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The parent constructor may call this before the matrices exist; onSizeChanged fits it later.
        if (baseMatrix != null && zoomMatrix != null) resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    private void resetZoom() {
        Drawable drawable = getDrawable();
        currentZoom = 1f;
        zoomMatrix.reset();
        baseMatrix.reset();
        // The fit needs a laid-out view and a drawable with a positive intrinsic width. Without
        // them baseMatrix stays identity and the picture is drawn at its own size.
        if (drawable != null && getWidth() > 0 && drawable.getIntrinsicWidth() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, getWidth(), getHeight());
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the product, then turns it back into the step that is still allowed. At zoom 2.5
        // a pinch factor of 2 gives target 3 and a step of 1.2. A double tap at zoom 2 passes 0.5,
        // which gives target 1 and a step of 0.5.
        float target = Math.max(1f, Math.min(MAX_ZOOM, currentZoom * factor));
        factor = target / currentZoom;
        currentZoom = target;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        // Back at 1 the matrix is cleared, which also drops any pan, so the picture returns
        // exactly to its fit.
        if (currentZoom == 1f) zoomMatrix.reset();
        applyMatrix();
    }

    private void applyMatrix() {
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(zoomMatrix);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag pans only while zoomed in and not during a pinch, so two fingers don't
                // both scale and move the picture.
                if (currentZoom > 1f && !scaleDetector.isInProgress()) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                // The last point is updated on every move, even an ignored one, so the next delta
                // starts from where the finger is now.
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        // Called for each event handled while the view is enabled, not only for those that moved
        // the picture.
        if (touchListener != null) touchListener.onTouchChanged();
        return true;
    }
}
