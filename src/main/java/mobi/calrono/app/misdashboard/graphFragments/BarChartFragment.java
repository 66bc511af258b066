/*
 * Shows one dashboard bar chart built from a JSON payload, with one or more series drawn as single
 * or grouped bars. newInstance stores the payload and position in the arguments bundle. onCreate
 * parses them, and setGraphData derives the x labels, series names, colours and bar data sets.
 * onCreateView binds the views and calls refreshView, which fills the header, configures chart and
 * axes, picks the value format, builds the filter parameters and draws the data. Tapping the chart
 * or the root view opens the preview activity with the current payload, and the filter button
 * hands the filter parameters to the base class's listener.
 */
package mobi.calrono.app.misdashboard.graphFragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.misdashboard.ThemeColors;
import mobi.calrono.app.misdashboard.adapters.GraphPagerAdapter;
import mobi.calrono.app.misdashboard.viewholder.DashboardViewHolder;
import mobi.calrono.appsv2.theme.DrawableTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class BarChartFragment extends GraphFragment implements OnChartValueSelectedListener {

    private BarChart barChart;
    /**
     * Bar data sets built from the "series" array; null when that array is missing or empty, which
     * refreshView treats as the no-data case.
     */
    private ArrayList<IBarDataSet> dataSets;
    private DrawableTheme theme;
    /**
     * Either "fraction" or "whole_number", chosen in refreshView from the payload's "decimal" flag
     * and read by setValueFormatter.
     */
    private String valueFormat;
    private int position;
    /**
     * Set once the y-axis formatter has picked a granularity. Nothing here resets it, so later
     * labels and later refreshes never change the granularity again.
     */
    private boolean axisScaleApplied;
    private ArrayList<String> seriesNames, seriesColors;
    /**
     * Category names from the payload; their count sets the x-axis extent and the number of bar
     * groups.
     */
    public ArrayList<String> xLabels;
    private LinearLayout noDataLayout;
    private TextView noDataText, hintLabel;
    private ImageView noDataImage;
    private TextView graphNameLabel, descriptionLabel;
    private LinearLayout legendsLayout;
    View rootView;
    /**
     * First y-axis label value seen by the formatter, or -1 until one is recorded; the axis
     * minimum is 0, so labels start at or above zero.
     */
    private float axisBaseValue = -1;

    /**
     * Shows the no-data message when there are no data sets or no x labels, and reports whether it
     * did. It only ever shows the message; refreshView hides it again. It touches bound views, so
     * it relies on bindViews having run.
     */
    private boolean updateEmptyState() {
        boolean showEmpty = false;
        if (dataSets.size() <= 0 || xLabels.size() <= 0) {
            showEmpty = true;
            noDataLayout.setVisibility(View.VISIBLE);
            barChart.setVisibility(View.GONE);
        }
        return showEmpty;
    }

    /**
     * Blanks the chart's description and turns off touch, zoom and grid background before setting
     * up the x axis, which in turn sets up the y axis.
     */
    private void setupChart() {
        com.github.mikephil.charting.components.Description desc = new com.github.mikephil.charting.components.Description();
        desc.setText("");
        barChart.setDescription(desc);
        barChart.setNoDataText(getString(R.string.no_source_to_show));
        barChart.setNoDataTextColor(Color.parseColor("#40c9ff"));
        barChart.setHighlightPerTapEnabled(false);
        barChart.setTouchEnabled(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setDrawGridBackground(false);
        barChart.setScaleEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setBackgroundColor(Color.TRANSPARENT);
        barChart.setOnChartValueSelectedListener(this);
        setupXAxis();

    }

    /**
     * Tints the views from theme, so theme must already exist (onCreate creates it). It also fills
     * the inherited filterButton and loadingLayout, which the base refreshView uses.
     */
    private void bindViews(View fragView) {
        legendsLayout = fragView.findViewById(R.id.legendsLayout);
        graphNameLabel = fragView.findViewById(R.id.graphName);
        graphNameLabel.setTextColor(theme.contentColor);
        barChart = fragView.findViewById(R.id.barGraph);
        descriptionLabel = fragView.findViewById(R.id.graphDescription);
        descriptionLabel.setTextColor(theme.secondaryTextColor);

        hintLabel = fragView.findViewById(R.id.hintLabel);
        hintLabel.setTextColor(theme.dividerTint);

        noDataLayout = fragView.findViewById(R.id.noDataMsg);
        noDataText = fragView.findViewById(R.id.noDataText);
        noDataText.setTextColor(theme.contentColor);

        noDataImage = fragView.findViewById(R.id.noDataImage);
        noDataImage.setImageDrawable(theme.getEmptyChartDrawable());

        filterButton = fragView.findViewById(R.id.filterBtn);
        loadingLayout = fragView.findViewById(R.id.loadingLayout);
    }

    /**
     * Passes this chart's position, the filter parameters built in refreshView and the payload's
     * "filter" object, in that order, to the base applyFilter.
     */
    private void onFilterClicked(View view) {
        applyFilter(position, filterParams, data.optJSONObject("filter"));
    }

    private void onChartClicked(View view) {
        openPreview();
    }

    private void onRootClicked(View v) {
        openPreview();
    }


    /**
     * The payload travels as a JSON string and the position as an int in the arguments, which
     * onCreate reads back; the filter listener is set directly on the instance.
     */
    public static BarChartFragment newInstance(JSONObject data, int position, GraphPagerAdapter adapter, DashboardViewHolder filterListener) {
        BarChartFragment barChartFragment = new BarChartFragment();
        Bundle args = new Bundle();
        Log.i("CHECK08", data.toString());
        args.putString("data", data.toString());
        args.putInt("position", position);
        barChartFragment.setArguments(args);
        barChartFragment.filterListener = filterListener;

        return barChartFragment;

    }

    /**
     * The x-axis maximum starts at the label count; configureBarSpacing replaces it when several
     * series are grouped.
     */
    private void setupXAxis() {
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularityEnabled(true);
        xAxis.setTextColor(theme.accentColor);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisMaximum(xLabels.size());
        xAxis.setAvoidFirstLastClipping(false);
        if (seriesNames != null) {
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, com.github.mikephil.charting.components.AxisBase axis) {
                    // The axis value is truncated to an index, so a centred label at 2.5 shows
                    // xLabels[2]; values outside the list get an empty label.
                    int val = (int) value;
                    if (val >= 0 && val < xLabels.size()) {
                        return ThemeColors.ellipsize(xLabels.get(val), 10);
                    }

                    return "";
                }
            });
        }
        setupYAxis();
    }


    /**
     * Writes the current payload, which may have changed since creation, back into the arguments
     * bundle and passes that bundle to the preview. The argument bundle is changed in place, so it
     * holds the newer payload afterwards.
     */
    private void openPreview() {
        Bundle b = getArguments();
        b.putString("data", data.toString());
        Intent preview = new Intent(getContext(), GraphPreview.class);
        String dashbdId = dashboard.dashboardId;
        preview.putExtra("graph_type", "bar");
        preview.putExtra("dashboardId", dashbdId);
        preview.putExtra("app_id", dashboard.getAppId());
        preview.putExtras(b);
        startActivity(preview);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    private void setClickListeners() {
        barChart.setOnClickListener(v -> onChartClicked(v));
        if (rootView != null) {
            rootView.setOnClickListener(v -> onRootClicked(v));
        }
    }

    /**
     * Entry count of the first series in a multi-series payload, recorded once by buildDataSets;
     * -1 until then.
     */
    int barsPerGroup = -1;
    /**
     * Bar width applied in refreshView; -1 keeps the library default. createBarDataSet sets 0.25
     * for a series of at most five entries, and configureBarSpacing overrides it for several
     * series.
     */
    float barWidth = -1;

    // With several series, bars are narrowed and grouped side by side per x value.
    private void configureBarSpacing(com.github.mikephil.charting.data.BarData bd) {

        // The width is chosen so each group spans one x unit: with 3 series, barWidth = 0.7 / 3 -
        // 0.02 ≈ 0.2133, and a group is (0.2133 + 0.02) × 3 + 0.3 = 1.0. From 36 series up the
        // width would be negative, so the default is kept.
        if (dataSets.size() > 1) {
            barWidth = 0.7f / dataSets.size() - 0.02f;
            if (barWidth >= 0) {
                bd.setBarWidth(barWidth);
            } else {
                Toast.makeText(getContext(), "Default Barwdith " + barWidth, Toast.LENGTH_SHORT).show();
            }
            int groupCount = xLabels.size();
            if (groupCount != -1) {
                barChart.getXAxis().setAxisMinimum(0f);
                // The group width is read from the chart's data, so setData must already have run.
                // With group width 1.0 and four labels, the axis runs from 0 to 4, and centred
                // labels fall at 0.5, 1.5 and so on.
                barChart.getXAxis().setAxisMaximum(0f + barChart.getBarData().getGroupWidth(0.3f, 0.02f) * groupCount);
                barChart.getXAxis().setCenterAxisLabels(true);
            } else {
                Toast.makeText(getContext(), "no of bar groups is " + groupCount, Toast.LENGTH_SHORT).show();
            }
            // groupBars moves each series' entries so groups start at x = 0, with 0.3 between
            // groups and 0.02 between bars. It uses the bar width set above.
            barChart.groupBars(0f, 0.3f, 0.02f);
            barChart.invalidate();
        }
    }

    /**
     * Without "sub_name", the subtitle is "frequency", upper-cased; it is empty when that key is
     * absent too, because optString returns "" for missing keys. The hint is cleared when absent
     * so a repeated refresh does not keep old text.
     */
    private void bindHeader() {

        graphNameLabel.setText(data.optString("name"));
        if (data.has("sub_name")) {
            descriptionLabel.setText(data.optString("sub_name").toUpperCase());
        } else {
            descriptionLabel.setText(data.optString("frequency").toUpperCase());
        }
        if (data.has("hint")) {
            hintLabel.setText(data.optString("hint").toUpperCase());
        } else {
            hintLabel.setText("");
        }
    }

    private void setValueFormatter(com.github.mikephil.charting.data.BarData barData) {
        switch (valueFormat) {
            case "whole_number":
                // DecimalFormat rounds half-even and groups thousands, e.g. 1234567.6 shows as
                // "1,234,568" in an English locale.
                DecimalFormat format = new DecimalFormat("###,###,###");
                barData.setValueFormatter(new ValueFormatter() {

                    @Override
                    public String getFormattedValue(float value) {
                        return format.format(value);
                    }
                });
                break;

            case "fraction":
                barData.setValueFormatter(new ValueFormatter() {

                    @Override
                    public String getFormattedValue(float value) {
                        // One decimal in the device locale, e.g. 3.14159 shows as "3.1".
                        return String.format(Locale.getDefault(), "%.1f", value);
                    }
                });
                break;

            // Any other value keeps the library's default value formatter.
            default:
                break;
        }
    }

    /**
     * Only the left axis is used. It starts at 0 with theme-coloured grid lines, and its formatter
     * sets the granularity from the first label step.
     */
    private void setupYAxis() {
        YAxis leftAxis = barChart.getAxisLeft();
        YAxis rightAxis = barChart.getAxisRight();

        leftAxis.setGranularityEnabled(true);
        leftAxis.setTextColor(theme.accentColor);

        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, com.github.mikephil.charting.components.AxisBase yAxis) {

                // The step between the first two labels decides the axis granularity, once.
                if (!axisScaleApplied) {

                    if (axisBaseValue == -1) {
                        axisBaseValue = value;
                    } else {
                        // Example: labels 0 then 2000 give diff 2000 and granularity 1000. A diff
                        // below 0.5 leaves the granularity unchanged, but the flag is still set.
                        float diff = value - axisBaseValue;
                        if (diff >= 99999) {
                            leftAxis.setGranularity(100000f);
                        } else if (diff >= 1000) {
                            leftAxis.setGranularity(1000f);
                        } else if (diff >= 1) {
                            leftAxis.setGranularity(1f);
                        } else if (diff >= 0.5f) {
                            leftAxis.setGranularity(0.5f);
                        }
                        axisScaleApplied = true;
                    }

                }

                // The value is cast to long before formatCount, so 2.5 is shown from 2.
                return ThemeColors.formatCount((long) value);
            }
        });
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setGridColor(theme.accentColor);
        rightAxis.setEnabled(false);
    }

    /**
     * Reads "series" as an array of number arrays and builds one bar data set per series, named
     * and coloured by its index. Returns null for a missing or empty array.
     */
    public ArrayList<IBarDataSet> buildDataSets(JSONObject graphData, ArrayList<String> chartLegendNames) {

        ArrayList<IBarDataSet> sets = new ArrayList<>();

        JSONArray allSeries = graphData.optJSONArray("series");
        if (allSeries != null && allSeries.length() == 0) {
            return null;
        }
        // A single series keeps its own length; a null entry is skipped and gives an empty list.
        if (allSeries != null && allSeries.length() == 1) {

            for (int i = 0; i < allSeries.length(); i++) {

                JSONArray series = allSeries.optJSONArray(i);

                if (series != null) {
                    final ArrayList<com.github.mikephil.charting.data.BarEntry> seriesData = new ArrayList<>();
                    for (int j = 0; j < series.length(); j++) {
                        // Entry x is the position index. Fractions are kept, and a non-numeric
                        // value becomes 0.
                        seriesData.add(new com.github.mikephil.charting.data.BarEntry(j, (float) series.optDouble(j, 0)));
                    }
                    BarDataSet dataSet = createBarDataSet(seriesData, chartLegendNames, i);
                    sets.add(dataSet);
                }
            }

        } else if (allSeries != null && allSeries.length() > 1) {

            int dataSetCount = allSeries.length();
            // Every series is read to the length of the first: a shorter one is padded with 0 by
            // optDouble's default, and a longer one is cut off.
            int outerLength = allSeries.optJSONArray(0).length();

            final ArrayList<ArrayList<com.github.mikephil.charting.data.BarEntry>> seriesDataGrouped = new ArrayList<>(outerLength);

            for (int i = 0; i < dataSetCount; i++) {

                final ArrayList<com.github.mikephil.charting.data.BarEntry> seriesData = new ArrayList<>();
                JSONArray series = allSeries.optJSONArray(i);

                for (int j = 0; j < outerLength; j++) {
                    seriesData.add(new com.github.mikephil.charting.data.BarEntry(j, (float) series.optDouble(j, 0)));
                }

                seriesDataGrouped.add(seriesData);

                // Only the first series sets this, and a later call keeps the value it already
                // has.
                if (barsPerGroup == -1) {
                    barsPerGroup = seriesData.size();

                }

            }

            for (int i = 0; i < dataSetCount; i++) {
                BarDataSet dataSet = createBarDataSet(seriesDataGrouped.get(i), chartLegendNames, i);
                sets.add(dataSet);
            }

        }

        if (allSeries == null || allSeries.length() == 0) {
            return null;

        }
        return sets;
    }

    /**
     * labelNames and seriesColors need an entry at pos. The colour string goes through
     * Color.parseColor, which throws IllegalArgumentException on an unparseable value. The last
     * setHighlightEnabled call wins, so highlighting ends up off.
     */
    public BarDataSet createBarDataSet(ArrayList<com.github.mikephil.charting.data.BarEntry> seriesData, ArrayList<String> labelNames, int pos) {
        String dataLabel = labelNames.get(pos);
        BarDataSet dataSet = new BarDataSet(seriesData, dataLabel);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setValueTextColor(theme.borderColor);
        dataSet.setValueTextSize(9);
        dataSet.setDrawValues(true);
        dataSet.setHighlightEnabled(true);
        dataSet.setColor(Color.parseColor(seriesColors.get(pos)));
        dataSet.setHighlightEnabled(false);
        // This width is used by refreshView for single series; grouped bars recompute it.
        if (seriesData.size() <= 5) {
            barWidth = 0.25f;
        }

        return dataSet;
    }


    @Override
    public void onValueSelected(Entry entry, com.github.mikephil.charting.highlight.Highlight highlight) {
        Log.e("Activity", "Selected: " + entry.toString() + ", dataSet: " + highlight.getDataSetIndex());
    }

    @Override
    public void onNothingSelected() {

    }


    /**
     * Runs before onCreateView, so setGraphData works on data while views are still unbound.
     * Utils.init prepares the chart library's size conversions before any chart is configured.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.init(getContext());
        data = CalronoHelper.parseJson(getArguments().getString("data"));
        position = getArguments().getInt("position");
        theme = new DrawableTheme(getContext(), 1);
        setGraphData(data);

    }

    /**
     * The order matters: views must be bound before listeners are set, and both before refreshView
     * draws into them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bar_chart_fragment, container, false);
        bindViews(rootView);
        setClickListeners();
        refreshView();
        return rootView;
    }

    /**
     * Any exception is printed and logged to Crashlytics. Fields keep whatever was assigned before
     * the failure.
     */
    @Override
    public void setGraphData(JSONObject data) {
        super.setGraphData(data);
        try {
            JSONObject graphData = data.optJSONObject("data");
            xLabels = ThemeColors.getXAxisLabels(graphData);
            seriesNames = ThemeColors.getLegendNames(graphData);
            seriesColors = ThemeColors.getLegendColors(graphData);

            dataSets = buildDataSets(graphData, seriesNames);
            updateEmptyState();

            Log.i("BarSize", "onFilterApplied: " + dataSets);

        } catch (Exception e) {
            e.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(e));
        }
    }

    /**
     * Exceptions are printed and swallowed, so a bad payload can leave the chart partly
     * configured.
     */
    @Override
    public void refreshView() {
        try {
            super.refreshView();
            bindHeader();
            setupChart();
            if (data.optBoolean("decimal")) {
                valueFormat = "fraction";
            } else {
                valueFormat = "whole_number";
            }
            // optString turns a missing key into "" and a boolean into "true" or "false", so every
            // filter key is always present.
            filterParams = new JSONObject();
            CalronoHelper.putSafe(filterParams, "app_id", data.optString("app_id"));
            CalronoHelper.putSafe(filterParams, "_id", data.optString("_id"));
            CalronoHelper.putSafe(filterParams, "frequency", data.optString("frequency"));
            CalronoHelper.putSafe(filterParams, "frequency_applicable", data.optString("frequency_applicable"));
            filterButton.setOnClickListener(v -> onFilterClicked(v));
            ThemeColors.renderLegend(dashboard, legendsLayout, seriesNames, seriesColors);
            com.github.mikephil.charting.data.BarData bd = new com.github.mikephil.charting.data.BarData(dataSets);
            if (dataSets != null) {
                if (barWidth != -1) {
                    bd.setBarWidth(barWidth);
                }
                setValueFormatter(bd);
                // The data must be on the chart before configureBarSpacing, which reads it back
                // through getBarData.
                barChart.setData(bd);
                configureBarSpacing(bd);
                noDataLayout.setVisibility(View.GONE);
                barChart.getLegend().setEnabled(false);

                barChart.invalidate();

                // Data sets may exist while the label list is empty, so the message is decided
                // again after drawing.
                if (dataSets.size() == 0 || xLabels.size() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    noDataLayout.setVisibility(View.GONE);
                }
            } else {
                // Clears the chart and blanks its own no-data text, so only the layout's message
                // shows.
                barChart.clear();
                barChart.setNoDataText("");
                noDataLayout.setVisibility(View.VISIBLE);

            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }


}
