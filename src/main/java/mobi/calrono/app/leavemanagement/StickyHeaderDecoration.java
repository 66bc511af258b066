/*
 * Draws header labels over a RecyclerView from texts that the callbacks supply. Two header views
 * are inflated on the first draw, measured against the list and then reused on every frame. Only
 * positions the callbacks mark as headers get a header drawn, just above their row. The main
 * view's text is set for each child, and for the first visible child with empty text it shows the
 * nearest non-empty header before it.
 */
package mobi.calrono.app.leavemanagement;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final HeaderCallbacks callbacks;
    private View headerView;
    private View secondaryHeaderView;
    private TextView headerText;
    CharSequence currentHeader = "";
    CharSequence lastHeader;

    public StickyHeaderDecoration(HeaderCallbacks callbacks) {
        this.callbacks = callbacks;
        lastHeader = "";
    }

    /**
     * Draws the measured header 30px above the row, shifted right to the row's left edge but never
     * by less than zero; at position 0 the shift is 40px smaller.
     */
    private void drawHeader(Canvas c, View item, View header, int position) {
        c.save();

        if (position == 0)
            c.translate(Math.max(0, item.getLeft() - header.getLeft() - 40), -30);
        else
            c.translate(Math.max(0, item.getLeft() - header.getLeft()), -30);

        header.draw(c);

        c.restore();
    }

    /**
     * Measures against the list's exact width and an unspecified height, less the list's padding,
     * then lays the view out at the origin, because the view is never attached to the list.
     */
    private void measureHeader(View header, ViewGroup parent) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                header.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,

                parent.getPaddingTop() + parent.getPaddingBottom(),
                header.getLayoutParams().height);

        header.measure(childWidth, childHeight);

        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    /**
     * Walks back from position - 1 until it finds a non-empty header text: if position 6 is empty
     * and 5 is "March", position 7 gets "March".
     */
    private CharSequence findPreviousHeader(int position) {
        int offset = 1;
        CharSequence s;

        do {
            s = callbacks.getHeaderText(position - offset);
            offset++;
        } while (s.equals(""));

        return s;
    }

    private View createHeaderView(RecyclerView recyclerView) {
        return LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.view_header, recyclerView, false);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (headerView == null) {
            headerView = createHeaderView(parent);
            headerText = headerView.findViewById(R.id.tv_header);
            measureHeader(headerView, parent);
        }

        if (secondaryHeaderView == null) {
            secondaryHeaderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header, parent, false);
            measureHeader(secondaryHeaderView, parent);
        }

        // lastHeader is refreshed only from the first visible child, taking that child's own text
        // or, when it is empty, the previous header.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);

            currentHeader = callbacks.getHeaderText(position);

            if (i == 0 && currentHeader != "") {
                lastHeader = callbacks.getHeaderText(position);
            }

            headerText.setText(currentHeader);

            if (i == 0 && currentHeader == "") {
                lastHeader = findPreviousHeader(position);
                headerText.setText(lastHeader);
            }

            // A header position with empty text below the top child uses the secondary view, whose
            // text is never set here; otherwise the main view is drawn with its current text.
            if (callbacks.isHeaderPosition(position)) {
                if (callbacks.getHeaderText(position).equals("") && i != 0)
                    drawHeader(c, child, secondaryHeaderView, position);
                else
                    drawHeader(c, child, headerView, position);
            }


        }
    }

    /**
     * Supplies header positions and texts; an empty text makes the decoration look back for an
     * earlier one.
     */
    public interface HeaderCallbacks {

        boolean isHeaderPosition(int position);

        CharSequence getHeaderText(int position);

    }
}
