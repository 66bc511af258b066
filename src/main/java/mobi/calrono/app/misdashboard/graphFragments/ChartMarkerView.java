/*
 * Marker popup shown for a highlighted chart value. It shows a label and the value rounded to a
 * whole number. The label comes from this view's labels list, or from GraphPreview.seriesNames
 * after useStaticLabelsMode is called. Otherwise it is empty. In both list cases the highlight's x
 * is used as the index.
 */
package mobi.calrono.app.misdashboard.graphFragments;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

import mobi.calrono.app.R;

public class ChartMarkerView extends MarkerView {

    private TextView contentLabel;
    private ArrayList<String> labels;
    private boolean useStaticLabels = false;


    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        contentLabel = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        String markerLabel;
        if (!useStaticLabels && labels != null) {
            // highlight.getX() is used as an index, so it must be a valid position in labels.
            markerLabel = labels.get((int) highlight.getX());
        } else {
            if (useStaticLabels) {
                // The x index must be valid in GraphPreview's shared list.
                markerLabel = GraphPreview.seriesNames.get((int) highlight.getX());
            } else {
                markerLabel = "";
            }
        }
        try {
            // Example: 1234.567 is rounded half-up to 1234.57, and toBigInteger then drops the
            // fraction, giving 1234 with grouping separators. A failure is logged, and the label
            // keeps its previous text.
            BigDecimal bd = BigDecimal
                    .valueOf(highlight.getY())
                    .setScale(2, RoundingMode.HALF_UP)
                    .stripTrailingZeros();
            DecimalFormat format = new DecimalFormat("#,##,##0");
            contentLabel.setText(markerLabel + ": " + format.format(bd.toBigInteger()));
        } catch (Exception ex) {
            ex.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("exception occurred on tapping graph value: " + Log.getStackTraceString(ex));
        }

        super.refreshContent(e, highlight);
    }

    public void useStaticLabelsMode() {
        useStaticLabels = true;
    }

    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
