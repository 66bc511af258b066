/*
 * Shows a dashboard card with a static donut chart and a legend of percentages built from a JSON
 * graph description. setGraphData runs parseData, which reads the total label, every slice with
 * their summed total and the legend colours, then computeSlices, which picks the shown values and
 * labels and merges extra slices into "Other". onCreateView binds the views and calls refreshView,
 * which fills the header, builds the filter parameters, sets up the chart through configureChart
 * and setupPieData, and fills the legend rows. labels, sliceValues and legendColors are read by
 * the same index, so legendColors needs a colour for every shown slice. Tapping the card or the
 * legend opens GraphPreview.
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.JsonHelper;
import mobi.calrono.app.misdashboard.ThemeColors;
import mobi.calrono.app.misdashboard.graphFragments.values.LabelValue;
import mobi.calrono.app.misdashboard.viewholder.DashboardViewHolder;
import mobi.calrono.appsv2.theme.DrawableTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class PieGraphFragment extends GraphFragment {

    /**
     * Names of the shown slices, parallel to sliceValues; created in onCreate and refilled by
     * computeSlices.
     */
    public ArrayList<String> labels;
    private ImageView noDataImage;
    private TextView chartName;
    private TextView descriptionText;
    private TextView noDataText;
    private TextView totalAmount;
    private TextView hintLabel;
    private PieChart pieChart;
    private LinearLayout legendLayout;
    private LinearLayout noDataLayout;
    /**
     * Every parsed slice in series order, before any merge into "Other".
     */
    private ArrayList<LabelValue> slices = new ArrayList<>();
    /**
     * Sum of all slice values, merged ones included; the legend divides by it.
     */
    private float total = 0;
    /**
     * Formatted total for the header; totalLabel keeps the raw "total_lbl" text.
     */
    private String totalText;
    private ArrayList<Float> sliceValues;
    private RelativeLayout pieChartParent;
    private String totalLabel;

    private int position;
    private DrawableTheme palette;
    private ArrayList<String> legendColors;


    /**
     * Builds one pie entry per shown value, with its index as entry data and the colour at the
     * same index. Nothing is set on the chart when sliceValues is null, but it is still redrawn.
     */
    private void setupPieData() {
        ArrayList<PieEntry> entries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();


        if (sliceValues != null) {

            for (int i = 0; i < sliceValues.size(); i++) {

                // The same as a check for zero or more; negatives and NaN both become 0, so -3 is
                // drawn as 0.
                if (sliceValues.get(i) > 0 || sliceValues.get(i) == 0)
                    entries.add(new PieEntry(sliceValues.get(i), i));
                else
                    entries.add(new PieEntry(0, i));

                // Inserting at i appends, since the list holds exactly i colours at this point.
                colors.add(i, Color.parseColor(legendColors.get(i)));

            }

            PieDataSet dataSet = new PieDataSet(entries, getString(R.string.sales));
            dataSet.setSliceSpace(1f);
            dataSet.setSelectionShift(5f);
            // The extra colour sits after the last slice colour.
            colors.add(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());

            dataSet.setColors(colors);

            PieData data = new PieData(dataSet);

            // With percent values on, the chart labels each slice by its share of the drawn
            // entries, while the legend divides by total.
            data.setValueFormatter(new com.github.mikephil.charting.formatter.PercentFormatter());

            data.setHighlightEnabled(false);

            pieChart.setData(data);
            // Clears any highlight left from earlier data.
            pieChart.highlightValues(null);
        }
        pieChart.invalidate();


    }

    /**
     * Inflates one row per shown label with its colour, name and percentage from percentOf, e.g.
     * 25.0 for a 50 slice in a total of 200. Old rows are removed first, so repeated refreshes do
     * not duplicate them.
     */
    private void populateLegend() {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        legendLayout.removeAllViews();

        for (int i = 0; i < labels.size(); i++) {

            View view = inflater.inflate(R.layout.pie_chart_data_illustration, legendLayout, false);

            View indicator = view.findViewById(R.id.dataIndicator);
            indicator.setBackgroundColor(Color.parseColor(legendColors.get(i)));

            TextView label = (TextView) view.findViewById(R.id.regionLabel);
            label.setTextColor(palette.bodyTextColor);
            label.setText(labels.get(i));

            TextView percentage = (TextView) view.findViewById(R.id.regionPercentage);
            percentage.setTextColor(palette.bodyTextColor);
            percentage.setText(String.format(getString(R.string.decimal_one_float), percentOf(total, sliceValues.get(i))) + getString(R.string.percentage));

            view.findViewById(R.id.viewBottom).setBackgroundColor(palette.dividerTint);

            legendLayout.addView(view);
        }
    }

    private void configureChart() {

        // Set before the data is built in setupPieData, so slice values are drawn as percentages.
        pieChart.setUsePercentValues(true);

        Description desc = new Description();
        desc.setText("");
        pieChart.setDescription(desc);

        pieChart.setDrawHoleEnabled(true);
        // A 75% transparent hole turns the pie into a ring.
        pieChart.setHoleRadius(75f);
        pieChart.setHoleColor(Color.TRANSPARENT);


        // At 270 degrees the first slice starts at the top of the chart.
        pieChart.setRotationAngle(270);
        pieChart.setRotationEnabled(true);


        pieChart.setHighlightPerTapEnabled(false);
        pieChart.setTouchEnabled(false);

        setupPieData();
        pieChart.getLegend().setEnabled(false);

    }

    private void parseData() {
        // A missing "data" object throws here; setGraphData catches it and skips computeSlices, so
        // earlier state stays.
        JSONObject graphData = data.optJSONObject("data");

        graphData.optBoolean("decimal");

        JSONArray series = graphData.optJSONArray("series");
        totalText = graphData.optString("total_lbl");
        totalLabel = totalText;
        // For example, "1,234.50" has its commas removed, is parsed and truncated to 1234, then
        // formatted by ThemeColors.formatCount. A non-numeric label throws here, before slices and
        // legendColors are replaced, so they keep their previous values.
        if (totalText != null && !totalText.equals("")) {
            totalText = totalText.replaceAll(",", "");
            totalText = ThemeColors.stripTrailingZeros(totalText);
            totalText = ThemeColors.formatCount((long) Double.parseDouble(totalText));
        }

        // Reset before the loop so a refresh replaces the slices and total instead of adding to
        // them.
        slices = new ArrayList<>();
        total = 0;

        // A missing "series" throws after the reset above, leaving no slices, a zero total and the
        // old legend colours.
        for (int i = 0; i < series.length(); i++) {
            JSONObject obj = series.optJSONObject(i);
            // Fractions are kept. total sums every slice, including those later merged into
            // "Other".
            slices.add(new LabelValue(obj.optString("name"), (float) obj.optDouble("value", 0)));
            total += (float) obj.optDouble("value", 0);
        }

        JSONArray legend = graphData.optJSONArray("legend");

        legendColors = new ArrayList<>();

        // Only each entry's "color" is kept, in legend order.
        for (int i = 0; i < legend.length(); i++) {
            JSONObject obj = legend.optJSONObject(i);

            legendColors.add(obj.optString("color"));
        }


    }


    /**
     * Keeps series order without sorting. For eight slices valued 10 to 80, the first five are
     * shown and "Other" gets 60 + 70 + 80 = 210; exactly six slices are all shown and no "Other"
     * is added. labels must exist, so onCreate creates it before setGraphData.
     */
    private void computeSlices() {
        try {
            sliceValues = new ArrayList<>();

            labels.clear();
            // with more than six slices, the first five are shown and the rest are summed into "Other"
            int max = 5;
            int limit = slices.size() > 6 ? max : slices.size();

            float otherValue = 0;
            int i = 0;
            while (i < limit) {
                sliceValues.add(slices.get(i).getValue());
                labels.add(slices.get(i).getLabel());
                i++;
            }

            if (slices.size() > 6) {
                while (i < slices.size()) {
                    otherValue += slices.get(i).getValue();
                    i++;
                }
                sliceValues.add(otherValue);
                labels.add("Other");

                Log.e("value-->", sliceValues.toString());
                Log.e("xData-->", labels.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(e));

        }
    }


    private void bindViews(View view) {
        chartName = (TextView) view.findViewById(R.id.chart_name);
        chartName.setTextColor(palette.contentColor);

        descriptionText = (TextView) view.findViewById(R.id.graphDescription);
        descriptionText.setTextColor(palette.secondaryTextColor);

        totalAmount = (TextView) view.findViewById(R.id.totalAmount);
        totalAmount.setTextColor(palette.contentColor);

        pieChart = (PieChart) view.findViewById(R.id.pieChart);

        hintLabel = (TextView) view.findViewById(R.id.hintLabel);
        hintLabel.setTextColor(palette.dividerTint);

        // Legend rows are added to this layout by populateLegend.
        legendLayout = view.findViewById(R.id.dataLabelLayout);

        ScrollView legendsScrollView = view.findViewById(R.id.legendsScrollView);

        noDataLayout = view.findViewById(R.id.noDataMsg);
        noDataText = (TextView) view.findViewById(R.id.noDataText);
        noDataText.setTextColor(palette.contentColor);
        noDataImage = (ImageView) view.findViewById(R.id.noDataImage);
        noDataImage.setImageDrawable(palette.getEmptyChartDrawable());
        filterButton = (ImageButton) view.findViewById(R.id.filterBtn);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingLayout);
        pieChartParent = (RelativeLayout) view.findViewById(R.id.pieChart_parentLayout);
    }

    private void onParentClicked(View view) {
        Toast.makeText(getContext(), "parent layout clicked", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same scheme as the line card: the JSON and position go into the arguments, filterListener is
     * set on the instance only.
     */
    public static PieGraphFragment newInstance(JSONObject data, int position, DashboardViewHolder filterListener) {
        PieGraphFragment grFragment = new PieGraphFragment();
        Bundle b = new Bundle();
        b.putString("data", data.toString());
        b.putInt("position", position);
        grFragment.setArguments(b);
        grFragment.filterListener = filterListener;
        return grFragment;

    }

    private void setupClickListeners(View view) {
        setLegendClickListener();
        setChartClickListener(view);
    }


    private void setLegendClickListener() {
        legendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPreview();
            }
        });
    }

    /**
     * Sets the root view's listener, replacing the one set in onCreateView just before.
     */
    private void setChartClickListener(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPreview();
            }
        });
    }

    /**
     * Writes the current data into the arguments so the preview receives it along with position,
     * with "pie" as the graph type.
     */
    private void openPreview() {
        Bundle args = getArguments();
        args.putString("data", data.toString());
        Intent intent = new Intent(getContext(), GraphPreview.class);
        String id = dashboard.dashboardId;
        intent.putExtra("graph_type", "pie");
        intent.putExtra("dashboardId", id);
        intent.putExtra("app_id", dashboard.getAppId());
        intent.putExtras(args);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Unlike the hint, a missing sub_name clears the description.
     */
    private void bindHeader() {
        chartName.setText(data.optString("name"));

        totalAmount.setText(ThemeColors.stripTrailingZeros(String.valueOf(totalText)));

        if (data.has("sub_name")) {
            descriptionText.setText(data.optString("sub_name").toUpperCase());
        } else
            descriptionText.setText("");

        if (data.has("hint")) {
            hintLabel.setText(data.optString("hint"));
        } else
            hintLabel.setText("");
    }

    /**
     * With total 200 and value 50 this gives 25.0. A zero total gives 0.
     */
    public static float percentOf(float total, float value) {
        if (total == 0) return 0;
        return value / total * 100;
    }


    /**
     * labels is created before setGraphData because computeSlices clears and refills it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        String json = getArguments().getString("data");
        data = JsonHelper.parseJson(json);
        position = getArguments().getInt("position");
        palette = new DrawableTheme(getContext(), 1);
        labels = new ArrayList<>();

        setGraphData(data);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pie_chart_fragment, container, false);
        this.bindViews(view);

        view.setOnClickListener(v -> onParentClicked(v));
        pieChart.bringToFront();
        setupClickListeners(view);

        refreshView();
        return view;
    }

    @Override
    public void setGraphData(JSONObject data) {
        try {
            // data is assigned here so parseData reads the new JSON. computeSlices relies on the
            // slices parseData builds, so the two must run in this order.
            this.data = data;
            super.setGraphData(data);

            parseData();
            computeSlices();

        } catch (Exception e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(e));

        }
    }

    @Override
    public void refreshView() {
        try {
            super.refreshView();
            bindHeader();

            // Removes any child tagged "marker" from the chart's parent before redrawing.
            if (pieChartParent.findViewWithTag("marker") != null) {
                pieChartParent.removeView(pieChartParent.findViewWithTag("marker"));
            }

            filterParams = new JSONObject();
            JsonHelper.putSafe(filterParams, "app_id", data.optString("app_id"));
            JsonHelper.putSafe(filterParams, "app_id", data.optString("app_id"));
            JsonHelper.putSafe(filterParams, "_id", data.optString("_id"));
            JsonHelper.putSafe(filterParams, "frequency", data.optString("frequency"));
            JsonHelper.putSafe(filterParams, "frequency_applicable", data.optString("frequency_applicable"));

            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFilter(position, filterParams, data.optJSONObject("filter"));
                }
            });

            // configureChart runs before populateLegend; both read sliceValues and legendColors by
            // slice index.
            configureChart();
            populateLegend();


            pieChart.invalidate();
            // The chart stays visible only when both lists are non-empty and the same length; an
            // "Other" entry adds one to each, so they still match.
            if (labels.size() != 0 && sliceValues.size() != 0 && labels.size() == sliceValues.size()) {
                noDataLayout.setVisibility(View.GONE);
            } else {
                noDataLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(e));

        }
    }


}
