/*
 * Fills a chart marker's text with the highlighted entry and places the marker above the point.
 * Candle entries show their high value. Other entries show "x label : y" over their data set's
 * name, with the x label taken from GraphPreview.getSourceLabel in mode 1 and otherwise from the
 * list given to setxAxisValues.
 */
package mobi.calrono.app.misdashboard.graphFragments;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.CandleEntry;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.misdashboard.ThemeColors;

public class GraphMarkerView extends MarkerView {

    private TextView contentText;
    private int mode;
    private ArrayList<String> labels;
    /**
     * Null until setxAxisValues is called; while null, non-candle entries outside mode 1 leave the
     * old text.
     */
    private ArrayList<String> xAxisValues = null;

    public GraphMarkerView(Context context, int layoutResource, ArrayList<String> labels, int mode) {
        super(context, layoutResource);
        contentText = (TextView) findViewById(R.id.tvContent);
        this.labels = labels;
        this.mode = mode;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        if (e instanceof CandleEntry) {

            CandleEntry highLightedEntry = (CandleEntry) e;
            contentText.setText("" + com.github.mikephil.charting.utils.Utils.formatNumber(highLightedEntry.getHigh(), 0, true));

        } else if (mode == 1) {
            String label = GraphPreview.getSourceLabel(e.getX());
            if (label != null) {
                // labels is indexed by the highlight's data set index, so it needs one name per
                // data set.
                contentText.setText(ThemeColors.stripTrailingZeros(label) + " : " + ThemeColors.stripTrailingZeros(String.valueOf(e.getY())) + "\n" + labels.get(highlight.getDataSetIndex()));
            }
        } else {
            if (xAxisValues != null) {
                // The float x is truncated to an index, so x 2.0 picks the third label.
                String label = xAxisValues.get((int) e.getX());
                if (label != null) {
                    contentText.setText(ThemeColors.stripTrailingZeros(label) + " : " + ThemeColors.stripTrailingZeros(String.valueOf(e.getY())) + "\n" + labels.get(highlight.getDataSetIndex()));
                }
            }
        }
        // The base call comes after the text is set so the marker is measured with the new
        // content.
        super.refreshContent(e, highlight);
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        // Points under 130 pixels from the top are drawn at 133, e.g. posY 40 becomes 133.
        if (posY < 130) {

            super.draw(canvas, posX, 133);
        } else
            super.draw(canvas, posX, posY);
    }

    @Override
    public MPPointF getOffset() {
        // Centres the marker on the point horizontally and puts its bottom edge at the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    public void setxAxisValues(ArrayList<String> xAxisValues) {
        this.xAxisValues = xAxisValues;
    }
}
