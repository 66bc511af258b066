/*
 * Draws one dashboard graph full screen from the widget JSON in the intent. It picks a pie, line
 * or bar chart from "graph_type", and any other or missing type gets the bar chart. Each branch
 * first replaces the static seriesNames, which getSourceLabel reads when a marker needs the label
 * of a tapped x position. It then builds data sets colored from the legend, attaches a marker and
 * adds the chart to the holder. Only the pie branch fills the legend list.
 */
package mobi.calrono.app.misdashboard.graphFragments;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.misdashboard.ThemeColors;
import mobi.calrono.appsv2.theme.DrawableTheme;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One dashboard graph on its own screen, opened by tapping a bar, line or pie card. The card's
 * widget JSON comes under "data" and its kind under "graph_type"; here taps show the value markers.
 */
public class GraphPreview extends BaseActivity {
    /** The label of each x position (of each slice, for a pie), which the markers show. */
    public static ArrayList<String> seriesNames = new ArrayList<>();
    /** Legend rows that LegendAdapter shows with a black indicator. */
    public ArrayList<Integer> colorIndices = new ArrayList<>();

    /**
     * Truncates x to an index, so 2.7 maps to seriesNames[2]. Any index outside the list gives
     * null: -1.5 becomes -1 and gives null, while -0.5 truncates to 0.
     */
    public static String getSourceLabel(float x) {
        int index = (int) x;
        return index >= 0 && index < seriesNames.size() ? seriesNames.get(index) : null;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.graph_preview);
        JSONObject widget = CalronoHelper.parseJson(getIntent().getStringExtra("data"));
        // A widget without a "data" object falls back to an empty one, so series below is empty
        // and no entries are built.
        JSONObject graphData = widget.optJSONObject("data") != null ? widget.optJSONObject("data") : new JSONObject();
        ((TextView) findViewById(R.id.graphName)).setText(widget.optString("name"));
        FrameLayout holder = findViewById(R.id.graphHolder);
        ArrayList<String> names = ThemeColors.getLegendNames(graphData);
        ArrayList<String> colors = ThemeColors.getLegendColors(graphData);
        JSONArray series = graphData.optJSONArray("series") != null ? graphData.optJSONArray("series") : new JSONArray();
        String type = getIntent().getStringExtra("graph_type");
        if ("pie".equals(type)) {
            // A fresh list replaces the static one, and slice i's name is stored at index i.
            seriesNames = new ArrayList<>();
            ArrayList<PieEntry> entries = new ArrayList<>();
            ArrayList<Float> values = new ArrayList<>();
            ArrayList<Integer> sliceColors = new ArrayList<>();
            float total = 0;
            for (int i = 0; i < series.length(); i++) {
                // A missing or non-numeric value counts as 0. The sum of all values goes to the
                // legend with the values themselves.
                float value = (float) series.optJSONObject(i).optDouble("value", 0);
                seriesNames.add(series.optJSONObject(i).optString("name"));
                entries.add(new PieEntry(value, i));
                values.add(value);
                // Slices beyond the legend colors are gray; five values with three colors give two
                // gray slices.
                sliceColors.add(i < colors.size() ? Color.parseColor(colors.get(i)) : Color.GRAY);
                total += value;
            }
            PieDataSet dataSet = new PieDataSet(entries, getString(R.string.sales));
            dataSet.setColors(sliceColors);
            PieChart chart = new PieChart(this, null);
            chart.setData(new PieData(dataSet));
            ChartMarkerView marker = new ChartMarkerView(this, R.layout.graph_marker_view);
            marker.useStaticLabelsMode();
            chart.setMarker(marker);
            holder.addView(chart);
            RecyclerView legendList = findViewById(R.id.legendList);
            legendList.setLayoutManager(new LinearLayoutManager(this));
            legendList.setAdapter(new LegendAdapter(seriesNames, colors, values, total, new DrawableTheme(this, 1).primaryTextColor, this));
        } else if ("line".equals(type)) {
            // For line and bar charts the labels are the x-axis labels, one for each point index
            // j, which is the x that each Entry gets.
            seriesNames = ThemeColors.getXAxisLabels(graphData);
            ArrayList<ILineDataSet> sets = new ArrayList<>();
            // Only as many series as there are legend names are drawn; with three series and two
            // names, the third is dropped. Each series is an array of y values whose positions
            // become x = 0, 1, 2 and so on.
            for (int i = 0; i < series.length() && i < names.size(); i++) {
                ArrayList<Entry> entries = new ArrayList<>();
                for (int j = 0; j < series.optJSONArray(i).length(); j++) {
                    // A missing or non-numeric point plots as 0.
                    entries.add(new Entry(j, (float) series.optJSONArray(i).optDouble(j, 0)));
                }
                LineDataSet set = new LineDataSet(entries, names.get(i));
                set.setColor(Color.parseColor(colors.get(i)));
                sets.add(set);
            }
            LineChart chart = new LineChart(this, null);
            chart.setData(new LineData(sets));
            // Line charts use GraphMarkerView with the series names. The other two kinds use
            // ChartMarkerView in static-label mode.
            chart.setMarker(new GraphMarkerView(this, R.layout.graph_marker_view, names, 1));
            // The multi-line x-axis renderer is set on line and bar charts only, not on the pie.
            chart.setXAxisRenderer(new MultiLineXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));
            holder.addView(chart);
        } else {
            // The bar branch builds its data like the line branch, but with BarEntry points in a
            // BarChart.
            seriesNames = ThemeColors.getXAxisLabels(graphData);
            ArrayList<IBarDataSet> sets = new ArrayList<>();
            for (int i = 0; i < series.length() && i < names.size(); i++) {
                ArrayList<BarEntry> entries = new ArrayList<>();
                for (int j = 0; j < series.optJSONArray(i).length(); j++) {
                    entries.add(new BarEntry(j, (float) series.optJSONArray(i).optDouble(j, 0)));
                }
                BarDataSet set = new BarDataSet(entries, names.get(i));
                set.setColor(Color.parseColor(colors.get(i)));
                sets.add(set);
            }
            BarChart chart = new BarChart(this, null);
            chart.setData(new BarData(sets));
            ChartMarkerView marker = new ChartMarkerView(this, R.layout.graph_marker_view);
            marker.useStaticLabelsMode();
            chart.setMarker(marker);
            chart.setXAxisRenderer(new MultiLineXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));
            holder.addView(chart);
        }
    }
}
