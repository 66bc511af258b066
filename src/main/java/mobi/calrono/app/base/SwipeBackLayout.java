package mobi.calrono.app.base;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

/**
 * Lets its content be dragged away from the drag edge; released past a third of the way, the
 * hosting activity finishes. A null drag edge turns dragging off (used while an image is zoomed).
 */
public class SwipeBackLayout extends FrameLayout {

    public enum DragEdge { LEFT, TOP, RIGHT, BOTTOM }

    public interface SwipeBackListener {
        void onSwipeProgress(float fractionAnchor);

        void onSwipePosition(float fractionScreen, float fractionAnchor);
    }

    private static final float FINISH_FRACTION = 1f / 3f;

    private DragEdge dragEdge = DragEdge.TOP;
    private SwipeBackListener listener;
    private final ViewDragHelper dragHelper;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public void setDragEdge(DragEdge dragEdge) {
        this.dragEdge = dragEdge;
    }

    public void setOnSwipeBackListener(SwipeBackListener listener) {
        this.listener = listener;
    }

    private boolean vertical() {
        return dragEdge == DragEdge.TOP || dragEdge == DragEdge.BOTTOM;
    }

    private int range() {
        return vertical() ? getHeight() : getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragEdge != null && getChildCount() > 0 && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragEdge == null) return super.onTouchEvent(event);
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) postInvalidateOnAnimation();
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return dragEdge != null;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return vertical() ? getHeight() : 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return vertical() ? 0 : getWidth();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            if (dragEdge == DragEdge.TOP) return Math.max(0, Math.min(top, getHeight()));
            if (dragEdge == DragEdge.BOTTOM) return Math.min(0, Math.max(top, -getHeight()));
            return 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (dragEdge == DragEdge.LEFT) return Math.max(0, Math.min(left, getWidth()));
            if (dragEdge == DragEdge.RIGHT) return Math.min(0, Math.max(left, -getWidth()));
            return 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (listener == null || range() == 0) return;
            float fraction = Math.abs(vertical() ? top : left) / (float) range();
            listener.onSwipeProgress(Math.min(1f, fraction / FINISH_FRACTION));
            listener.onSwipePosition(fraction, Math.min(1f, fraction / FINISH_FRACTION));
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            float moved = Math.abs(vertical() ? releasedChild.getTop() : releasedChild.getLeft());
            if (range() > 0 && moved / range() >= FINISH_FRACTION && getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            } else {
                dragHelper.settleCapturedViewAt(0, 0);
                invalidate();
            }
        }
    }
}
