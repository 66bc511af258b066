/*
 * Shows a dashboard card with a static line chart built from a JSON graph description. onCreate
 * reads the JSON and position from the arguments, and setGraphData turns its nested "data" object
 * into x labels, legend names, legend colours and one line data set per series. onCreateView binds
 * the views and then calls refreshView, which fills the header, configures the chart and axes,
 * builds the filter parameters, renders the legend and sets the chart data. setGraphData must run
 * before refreshView because setupChart and the data step read xLabels and dataSets. Tapping the
 * card opens GraphPreview, and the filter button passes position and filterParams to applyFilter.
 */
package mobi.calrono.app.misdashboard.graphFragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.JsonHelper;
import mobi.calrono.app.misdashboard.ThemeColors;
import mobi.calrono.app.misdashboard.viewholder.DashboardViewHolder;
import mobi.calrono.appsv2.theme.DrawableTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineGraphFragment extends GraphFragment implements OnChartValueSelectedListener {

    private TextView graphName;
    private TextView graphDescription;
    private ImageView noDataImage;
    private TextView noDataText;
    private TextView hintLabel;
    private LineChart lineChart;

    /**
     * Either "whole_number" or "fraction", chosen in refreshView from the "decimal" flag and read
     * by applyValueFormatter.
     */
    private String format;
    private LinearLayout legendsLayout;
    /**
     * Null when "series" is an empty array, which refreshView shows as the no-data layout.
     */
    private ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets;
    private ArrayList<String> xLabels;

    private ArrayList<String> legendNames;
    private LinearLayout noDataLayout;
    private ArrayList<String> legendColors;

    private int position;
    private DrawableTheme palette;

    /**
     * Makes the chart static: touch, drag, zoom and tap highlighting are off, and the empty
     * description hides the default label. configureAxes at the end reads xLabels, so setGraphData
     * must have run first.
     */
    private void setupChart() {

        Description desc = new Description();
        desc.setText("");
        lineChart.setDescription(desc);


        // The chart's own empty message; refreshView blanks it when dataSets is null so only
        // noDataLayout shows.
        lineChart.setNoDataText(getString(R.string.bar_graph_no_source));
        lineChart.setNoDataTextColor(getResources().getColor(R.color.no_data_in_graph));

        lineChart.setHighlightPerTapEnabled(false);
        lineChart.setTouchEnabled(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setDragEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setScaleEnabled(false);
        lineChart.setPinchZoom(false);

        lineChart.setBackgroundColor(Color.TRANSPARENT);

        lineChart.setOnChartValueSelectedListener(this);

        configureAxes();

    }

    /**
     * Reads colours from palette, so onCreate must have created it before the view is inflated.
     */
    private void bindViews(View view) {

        legendsLayout = view.findViewById(R.id.legendsLayout);
        lineChart = (LineChart) view.findViewById(R.id.lineGraph);
        graphName = (TextView) view.findViewById(R.id.graphName);
        graphName.setTextColor(palette.contentColor);
        graphDescription = (TextView) view.findViewById(R.id.graphDescription);
        graphDescription.setTextColor(palette.secondaryTextColor);
        hintLabel = (TextView) view.findViewById(R.id.hintLabel);
        hintLabel.setTextColor(palette.dividerTint);
        noDataLayout = view.findViewById(R.id.noDataMsg);
        noDataText = (TextView) view.findViewById(R.id.noDataText);
        noDataText.setTextColor(palette.contentColor);
        noDataImage = (ImageView) view.findViewById(R.id.noDataImage);
        noDataImage.setImageDrawable(palette.getEmptyChartDrawable());
        filterButton = (ImageButton) view.findViewById(R.id.filterBtn);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingLayout);

    }

    private void openPreview(View view) {
        openGraphPreview();
    }

    /**
     * filterParams is built in refreshView, which is also where this handler is attached, so it is
     * set before any click.
     */
    private void onFilterClicked(View view) {
        applyFilter(position, filterParams, data.optJSONObject("filter"));
    }


    /**
     * The JSON travels as a string in the arguments and is parsed again in onCreate;
     * filterListener is held only on this instance, not in the bundle.
     */
    public static LineGraphFragment newInstance(JSONObject data, int position, DashboardViewHolder filterListener) {

        LineGraphFragment grFragment = new LineGraphFragment();
        Bundle b = new Bundle();
        b.putString("data", data.toString());
        b.putInt("position", position);
        grFragment.setArguments(b);
        grFragment.filterListener = filterListener;
        return grFragment;
    }

    private void setupClickListener(View view) {
        // A tap anywhere on the card opens the preview.
        view.setOnClickListener(v -> openPreview(v));
    }

    @Override
    public void onValueSelected(Entry e, com.github.mikephil.charting.highlight.Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    private void configureAxes() {
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularityEnabled(true);
        // Granularity 1 gives one label per whole x, matching the index-based x values from
        // parseSeries.
        xAxis.setGranularity(1f);
        xAxis.setTextColor(palette.accentColor);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        // The maximum is the label count, so 4 labels give an x range up to 4 with the last point
        // at 3.
        xAxis.setAxisMaximum(xLabels.size());
        xAxis.setAvoidFirstLastClipping(false);

        // The float axis value is truncated to an index into xLabels. -1 and indexes past the end
        // give an empty label, and ThemeColors.ellipsize shortens labels to 10 characters.
        xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {

            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                int pos = (int) value;
                if (pos != -1 && pos < xLabels.size()) {
                    String label = xLabels.get(pos);
                    return ThemeColors.ellipsize(label, 10);
                }
                return "";
            }
        });


        YAxis lAxis = lineChart.getAxisLeft();
        lAxis.setTextColor(palette.accentColor);
        lAxis.setDrawGridLines(true);
        // The left axis always starts at zero, so values below zero fall outside the drawn range.
        lAxis.setAxisMinimum(0f);
        lAxis.setDrawAxisLine(false);
        lAxis.setGridColor(palette.accentColor);
        YAxis rAxis = lineChart.getAxisRight();
        // Only the left axis is shown; buildDataSet ties every set to it.
        rAxis.setEnabled(false);
    }


    /**
     * Writes the current data field over the "data" argument so the preview receives it; the
     * arguments also carry position.
     */
    private void openGraphPreview() {
        Bundle args = getArguments();
        args.putString("data", data.toString());
        Intent intent = new Intent(getContext(), GraphPreview.class);
        String id = dashboard.dashboardId;
        intent.putExtras(args);
        intent.putExtra("graph_type", "line");
        intent.putExtra("dashboardId", id);
        intent.putExtra("app_id", dashboard.getAppId());
        startActivity(intent);
        // Replaces the default activity transition with a fade.
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * For "whole_number", 1234.6 shows as "1,235" in an English locale; for "fraction", 3.14 shows
     * as "3.1". Any other value keeps the chart's default formatter.
     */
    private void applyValueFormatter(LineData d) {

        // A null format would throw here; refreshView sets it before this is called.
        switch (format) {
            case "whole_number": {
                final DecimalFormat format = new DecimalFormat("###,###,###");
                d.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return format.format(value);
                    }
                });
                break;
            }

            case "fraction": {
                d.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return String.format(Locale.getDefault(), "%.1f", value);
                    }
                });
                break;
            }
        }


    }

    /**
     * An absent sub_name leaves the description text as it was, while an absent hint clears the
     * hint.
     */
    private void bindHeader() {

        graphName.setText(data.optString("name"));

        if (data.has("sub_name")) {
            graphDescription.setText(data.optString("sub_name").toUpperCase());
        }
        if (data.has("hint")) {
            hintLabel.setText(data.optString("hint"));
        } else
            hintLabel.setText("");

    }

    /**
     * Builds one line per inner array of "series". Each point's x is its index in that array. y is
     * read with optDouble, so fractions are kept and non-numbers become 0. names and legendColors
     * need at least one entry per series.
     */
    public ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> parseSeries(JSONObject data, ArrayList<String> names) {
        ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets = new ArrayList<>();

        JSONArray series = data.optJSONArray("series");

        // An empty array returns null, but a missing "series" returns an empty list, which
        // refreshView treats differently.
        if (series != null && series.length() == 0)
            return null;


        if (series != null) {
            for (int i = 0; i < series.length(); i++) {

                // A non-array element gives null here and throws below; setGraphData catches it
                // and dataSets keeps its previous value.
                JSONArray values = series.optJSONArray(i);

                ArrayList<Entry> plotValues = new ArrayList<>();

                for (int j = 0; j < values.length(); j++) {
                    // For [5, "x", 2.5] the points are (0, 5), (1, 0) and (2, 2.5).
                    Entry entry = new Entry(j, (float) values.optDouble(j, 0));
                    plotValues.add(entry);
                }

                LineDataSet set = buildDataSet(plotValues, names, i);

                dataSets.add(set);
            }

        }


        return dataSets;
    }

    /**
     * Styles series i with names.get(i) and legendColors.get(i); a colour string Color.parseColor
     * cannot read throws IllegalArgumentException. The 3.5 circle with a 2.5 hole in the
     * background colour draws each point as a ring, and values are printed above the points.
     */
    public LineDataSet buildDataSet(ArrayList<Entry> plotValues, ArrayList<String> names, int i) {

        LineDataSet set = new LineDataSet(plotValues, names.get(i));
        set.setLineWidth(2.5f);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        set.setValueTextColor(palette.borderColor);
        set.setValueTextSize(9f);
        // Smooths the line with horizontal bezier curves between points.
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set.setHighlightEnabled(false);
        set.setDrawValues(true);
        set.setColor(Color.parseColor(legendColors.get(i)));

        set.setDrawCircles(true);
        set.setCircleRadius(3.5f);
        set.setCircleColor(Color.parseColor(legendColors.get(i)));
        set.setDrawCircleHole(true);
        set.setCircleHoleColor(palette.backgroundColor);
        set.setCircleHoleRadius(2.5f);

        return set;
    }

    /**
     * Parses the graph here, before any view exists, so refreshView in onCreateView already has
     * labels, colours and data sets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String json = getArguments().getString("data");
        data = JsonHelper.parseJson(json);
        position = getArguments().getInt("position");
        palette = new DrawableTheme(getContext(), 1);


        setGraphData(data);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.line_graph_fragment, container, false);
        bindViews(view);

        setupClickListener(view);

        refreshView();

        return view;
    }

    /**
     * Utils.init sets up the chart library's display metrics before data sets are built. Any
     * exception is logged to Crashlytics and swallowed; fields assigned before it hold new values
     * and the rest keep their old ones.
     */
    @Override
    public void setGraphData(JSONObject data) {
        super.setGraphData(data);
        try {
            com.github.mikephil.charting.utils.Utils.init(getContext());
            JSONObject graphData = data.optJSONObject("data");
            xLabels = ThemeColors.getXAxisLabels(graphData);

            legendNames = ThemeColors.getLegendNames(graphData);

            legendColors = ThemeColors.getLegendColors(graphData);


            dataSets = parseSeries(graphData, legendNames);


        } catch (Exception e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(e));

        }
    }

    /**
     * Steps run in order: header, chart and axes, number format, filter parameters, legend, data.
     * The whole body shares one try block, so a failure skips every later step and is only logged.
     */
    @Override
    public void refreshView() {
        try {
            super.refreshView();
            bindHeader();
            setupChart();
            boolean decimalAllowed = data.optBoolean("decimal");

            if (decimalAllowed) {
                format = "fraction";
            } else {
                format = "whole_number";
            }

            filterParams = new JSONObject();

            JsonHelper.putSafe(filterParams, "app_id", data.optString("app_id"));
            JsonHelper.putSafe(filterParams, "_id", data.optString("_id"));
            JsonHelper.putSafe(filterParams, "frequency", data.optString("frequency"));
            JsonHelper.putSafe(filterParams, "frequency_applicable", data.optString("frequency_applicable"));

            filterButton.setOnClickListener(view -> onFilterClicked(view));

            ThemeColors.renderLegend(dashboard, legendsLayout, legendNames, legendColors);

            LineData lineData = new LineData(dataSets);

            // Null only for an empty series array; the chart is cleared and its own message
            // blanked so only noDataLayout shows.
            if (dataSets == null) {
                lineChart.clear();
                lineChart.setNoDataText("");
                noDataLayout.setVisibility(View.VISIBLE);
            } else {
                applyValueFormatter(lineData);
                lineChart.setData(lineData);

                noDataLayout.setVisibility(View.GONE);
                // The chart's built-in legend is off because renderLegend fills legendsLayout
                // instead.
                lineChart.getLegend().setEnabled(false);
                lineChart.invalidate();

                // Data sets exist here, but an empty list or empty xLabels still brings back the
                // no-data layout over the chart.
                if (dataSets.size() != 0 && xLabels.size() != 0) {
                    noDataLayout.setVisibility(View.GONE);
                } else {
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(e));

        }
    }

}
