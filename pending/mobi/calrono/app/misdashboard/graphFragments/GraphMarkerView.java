package mobi.calrono.app.misdashboard.graphFragments;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.h_2;

import f.c.a.a.d.c;
import f.c.a.a.h.e_2;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.misdashboard.ChartUtils;

/**
 * Shows popup text for a highlighted entry. In mode 1 the label comes from
 * GraphPreview.getSourceLabel. Otherwise it comes from the list given to setxAxisValues.
 */
public class GraphMarkerView extends MarkerView {

    private TextView contentText;
    private int mode;
    private ArrayList<String> labels;
    private ArrayList<String> xAxisValues = null;

    public GraphMarkerView(Context context, int layoutResource, ArrayList<String> labels, int mode) {
        super(context, layoutResource);
        contentText = (TextView) findViewById(R.id.tvContent);
        this.labels = labels;
        this.mode = mode;
    }

    @Override
    public void refreshContent(Entry e, c highlight) {

        if (e instanceof h_2) {

            h_2 highLightedEntry = (h_2) e;
            contentText.setText("" + f.c.a.a.h.i_2.h(highLightedEntry.i(), 0, true));

        } else if (mode == 1) {
            String label = GraphPreview.getSourceLabel(e.g());
            if (label != null) {
                contentText.setText(ChartUtils.stripTrailingZeros(label) + " : " + ChartUtils.stripTrailingZeros(String.valueOf(e.c())) + "\n" + labels.get(highlight.c()));
            }
        } else {
            // Until setxAxisValues is called, the text is left unchanged.
            if (xAxisValues != null) {
                String label = xAxisValues.get((int) e.g());
                if (label != null) {
                    contentText.setText(ChartUtils.stripTrailingZeros(label) + " : " + ChartUtils.stripTrailingZeros(String.valueOf(e.c())) + "\n" + labels.get(highlight.c()));
                }
            }
        }
        super.refreshContent(e, highlight);
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        // Points less than 130 px from the top are drawn as if at 133, which pushes the marker
        // down.
        if (posY < 130) {

            super.draw(canvas, posX, 133);
        } else
            super.draw(canvas, posX, posY);
    }

    /**
     * Minus half the width and minus the full height centres the marker just above the point.
     */
    @Override
    public e_2 getOffset() {
        return new e_2(-(getWidth() / 2), -getHeight());
    }

    public void setxAxisValues(ArrayList<String> xAxisValues) {
        this.xAxisValues = xAxisValues;
    }
}
