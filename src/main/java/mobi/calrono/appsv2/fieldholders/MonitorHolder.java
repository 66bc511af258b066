/*
 * Shows a repeating field as a monitor card: a row count or two formula totals over the fetched
 * rows, an optional grid header, and a list of per-row summaries. onSubmitAction, also reached
 * through onCompleteAction, runs while the field list is built. It reads the field's rows from the
 * node, decides whether the item joins masterList, writes formula totals into builder.values and
 * attaches "summary_values" to the item. bindValue later reads the rows from the item or from the
 * activity's current node, fills the labels, values and list, and wires a debounced click that
 * opens the linked page in create mode. fetchedData and monitorConfig are shared across these
 * steps and are overwritten on each call.
 */
package mobi.calrono.appsv2.fieldholders;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldClickListener;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.RepeatingFieldAdapter;
import mobi.calrono.appsv2.WorkflowFieldResolver;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorHolder extends BaseFieldViewHolder {

    ImageView addButton;
    RelativeLayout headerLayout;
    TextView leftValue, leftLabel, rightValue, rightLabel;
    TextView summaryLabel1, summaryLabel2, summaryLabel3;
    RecyclerView recyclerView;
    RepeatingFieldAdapter summaryAdapter;
    LinearLayout infoHolder;
    LinearLayout repeatingLayout;
    /**
     * Rows of the linked page for this field. sumFormulaValues and the count texts read this, so
     * bindValue or onSubmitAction must set it before they run.
     */
    JSONArray fetchedData;
    /**
     * Monitor definition with optional "left" and "right" parts; each part may hold "lbl", "_id",
     * "formula", "maxPrecision" and "unit".
     */
    JSONObject monitorConfig;

    /**
     * Created on the first click. Every listener from createDebouncedClickListener shares it, so a
     * click on any of them cancels a pending open from the others.
     */
    Handler debounceHandler;

    /**
     * Opens the linked page in create mode as a repeating field, with the current host data
     * attached.
     */
    Runnable createRepeatingTask = new Runnable() {
        @Override
        public void run() {

            Bundle args = new Bundle();

            args.putString("mode", "create");
            args.putString("fieldId", fieldJson.optString("linked_page"));

            // Only the UUID goes into the Bundle; the field JSON itself is put in ObjectStash
            // under that key.
            UUID uuid = UUID.randomUUID();
            args.putString("repMetaUUID", uuid.toString());
            ObjectStash.put(uuid.toString(), CalronoHelper.parseJson(fieldJson.toString()));
            args.putBoolean("repeatingField", true);

            // The opened page is in read mode whenever the host fragment reports busy.
            boolean readMode = formHost.isBusy();

            args.putBoolean("pageReadMode", readMode);

            JSONObject data = formHost.copyOfData();

            // "monitorValues" is sent only when copyOfData returns non-null.
            if (data != null) {
                args.putString("monitorValues", data.toString());
            }

            activity.pushNode(new JSONObject());
            activity.openFormPageWithTarget(args, formHost);

        }
    };

    public MonitorHolder(@NonNull View itemView) {
        super(itemView);
        // attachContext searches rootView for the child views, and rootView also receives row
        // clicks and background colours.
        rootView = itemView;
    }

    /**
     * Each click cancels whatever the handler has pending and reposts createRepeatingTask 300 ms
     * later. So three taps 100 ms apart open the page once, 300 ms after the last tap.
     */
    private View.OnClickListener createDebouncedClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove any pending callbacks to reset the debounce timer
                if (debounceHandler == null) {
                    debounceHandler = new Handler();
                }
                // Passing null removes every pending callback and message on this handler, not
                // only the last one posted.
                debounceHandler.removeCallbacksAndMessages(null);

                // Post a delayed task
                debounceHandler.postDelayed(createRepeatingTask, 300);
                // Debounce time: 300ms
            }
        };
    }

    @Override
    public void attachContext(RecordDetailFragment formHost) {
        this.formHost = formHost;

        activity = (AppFieldDisplyActivity) formHost.getActivity();
        labelView = rootView.findViewById(R.id.lbl);
        errorView = rootView.findViewById(R.id.errorMsg);
        dividerView = rootView.findViewById(R.id.line);
        statusIcon = rootView.findViewById(R.id.clearButton);
        // Starts hidden; setupListeners hides it again after its click action runs.
        statusIcon.setVisibility(View.INVISIBLE);
        leftLabel = rootView.findViewById(R.id.lblLeft);
        leftValue = rootView.findViewById(R.id.valLeft);
        rightLabel = rootView.findViewById(R.id.lblRight);
        rightValue = rootView.findViewById(R.id.valRight);
        summaryLabel1 = rootView.findViewById(R.id.summaryLbl1);
        summaryLabel2 = rootView.findViewById(R.id.summaryLbl2);
        summaryLabel3 = rootView.findViewById(R.id.summaryLbl3);
        headerLayout = rootView.findViewById(R.id.rl_header);
        repeatingLayout = rootView.findViewById(R.id.repeatingMonitor);
        infoHolder = rootView.findViewById(R.id.infoHolder);

        addButton = rootView.findViewById(R.id.addBtn);

        recyclerView = rootView.findViewById(R.id.rv);
        // One adapter per holder; bindValue replaces its rows on each bind.
        summaryAdapter = new RepeatingFieldAdapter(formHost);
        recyclerView.setAdapter(summaryAdapter);

        applyTheme();
        // Tints the add icon with the theme's accent colour after applyTheme has run.
        addButton.setColorFilter(activity.theme.accentColor);

        leftLabel.setTypeface(typefaceProvider.getDefaultTypeface());
        leftValue.setTypeface(typefaceProvider.getDefaultTypeface());
        rightLabel.setTypeface(typefaceProvider.getDefaultTypeface());
        rightValue.setTypeface(typefaceProvider.getDefaultTypeface());
    }


    /**
     * Formats the value with the locale cached in "userDetails_" + appId, or with the device
     * locale when that entry holds no parsable locale. At most maxPrecision fraction digits are
     * kept, so 2.34567 with precision 3 becomes "2.346" in an English locale. Any exception during
     * the lookup or the formatting returns String.valueOf(value) instead, for example "2.34567".
     */
    private String formatNumber(Object value, int maxPrecision, String appId) {
        try {

            NumberFormat numberFormat;

            //take the locale object from the cached user details and parse it.
            CalronoApplication app = CalronoApplication.getInstance();
            Context context = app.getApplicationContext();

            String uDetails = CacheStore.getJsonObject(context, "userDetails_" + appId).optString("locale");

            JSONObject details = CalronoHelper.parseJson(uDetails);
            // The cached "locale" entry is itself a JSON string with "language" and "country"
            // keys.
            if (details != null && details.length() > 0) {
                numberFormat = NumberFormat.getNumberInstance(new Locale(details.optString("language"), details.optString("country")));
            } else {
                numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            }

            // Only the maximum is set, so whole values show no decimals: 4.0 prints as "4".
            numberFormat.setMaximumFractionDigits(maxPrecision);

            return numberFormat.format(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return String.valueOf(value);
    }

    /**
     * When the repository's values map is non-empty, the stored total under the part's "_id" is
     * used, and 0 is returned if that key is missing. Only a null or empty map makes it recompute
     * the sum over fetchedData.
     */
    private Double getFormulaValue(JSONObject officialField) {
        Double data = 0.0;

        if (formHost.repository.values != null && formHost.repository.values.size() > 0) {
            if (formHost.repository.values.containsKey(officialField.optString("_id"))) {
                // Stored values are strings and are parsed back to a double here.
                data = Double.parseDouble(formHost.repository.values.get(officialField.optString("_id")));
            }
        } else {

            JSONArray formula = officialField.optJSONArray("formula");
            data = sumFormulaValues(formula);
        }

        return data;
    }


    /**
     * infoHolder shows only when there are fetched rows. Inside it, the left/right block shows
     * only when the activity has a monitor config for this field's app id and linked page. A
     * missing side leaves its label empty.
     */
    private void bindLabels() {


        // Refreshed on every bind; updateValueTexts later relies on this value.
        monitorConfig = activity.getMonitorsForPage(fieldJson.optString(AppConstants.appIdKey), fieldJson.optString("linked_page"));

        if (fetchedData != null && fetchedData.length() > 0) {
            if (monitorConfig != null) {
                String leftLbl = "";
                String rightLbl = "";

                if (monitorConfig.optJSONObject("left") != null) {
                    leftLbl = monitorConfig.optJSONObject("left").optString("lbl");
                }

                if (monitorConfig.optJSONObject("right") != null) {
                    rightLbl = monitorConfig.optJSONObject("right").optString("lbl");
                }

                leftLabel.setText(leftLbl);
                rightLabel.setText(rightLbl);
                repeatingLayout.setVisibility(View.VISIBLE);
            } else {
                repeatingLayout.setVisibility(View.GONE);
            }

            infoHolder.setVisibility(View.VISIBLE);
        } else {
            infoHolder.setVisibility(View.GONE);
        }

    }

    /**
     * Writes each side's formula total into builder.values under that side's "_id", so
     * getFormulaValue can read it later instead of summing again. Sides with no formula, or an
     * empty one, are skipped.
     */
    private void updateFormulaValues(FieldListBuilder builder) {
        if (monitorConfig != null) {
            if (monitorConfig.optJSONObject("left") != null && monitorConfig.optJSONObject("left").optJSONArray("formula") != null &&
                    monitorConfig.optJSONObject("left").optJSONArray("formula").length() > 0) {
                double data = sumFormulaValues(monitorConfig.optJSONObject("left").optJSONArray("formula"));
                builder.values.remove(monitorConfig.optJSONObject("left").optString("_id"));
                // new BigDecimal(double) keeps the exact binary value, so a total of 0.1 is stored
                // as "0.1000000000000000055511151231257827021181583404541015625".
                builder.values.put(monitorConfig.optJSONObject("left").optString("_id"), new BigDecimal(data).toString());
            }
            if (monitorConfig.optJSONObject("right") != null && monitorConfig.optJSONObject("right").optJSONArray("formula") != null &&
                    monitorConfig.optJSONObject("right").optJSONArray("formula").length() > 0) {
                double data = sumFormulaValues(monitorConfig.optJSONObject("right").optJSONArray("formula"));
                builder.values.remove(monitorConfig.optJSONObject("right").optString("_id"));
                builder.values.put(monitorConfig.optJSONObject("right").optString("_id"), new BigDecimal(data).toString());
            }
        }
    }

    /**
     * Attached only when the field is editable (see bindValue). Clicks on the add icon and on the
     * whole row both go through the debounce; the clear icon removes this field's data.
     */
    private void setupListeners() {
        addButton.setOnClickListener(createDebouncedClickListener());
        rootView.setOnClickListener(createDebouncedClickListener());
        statusIcon.setOnClickListener(new FieldClickListener(formHost, fieldJson) {
            @Override
            public void onAfterClick() {
                // For repeating fields, the monitor values stored in the activity for both sides
                // are removed as well.
                if (fieldJson.optString("type").equals("repeating")) {
                    JSONObject monitor = activity.getMonitorsForPage(fieldJson.optString(AppConstants.appIdKey), fieldJson.optString("linked_page"));

                    if (monitor != null) {
                        if (monitor.optJSONObject("left") != null) {
                            activity.removeMonitorValue(monitor.optJSONObject("left").optString("_id"));
                        }

                        if (monitor.optJSONObject("right") != null) {
                            activity.removeMonitorValue(monitor.optJSONObject("right").optString("_id"));
                        }
                    }
                }

                statusIcon.setVisibility(View.INVISIBLE);
                // Removes the field's rows from the current node, then rebinds the whole list so
                // the card redraws without them.
                activity.getCurrentNode().remove(fieldJson.optString("_id"));
                formHost.adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Each side shows either a formatted formula total with its unit, or the row count under the
     * default label. Example with 4 rows: if neither side has a formula, left shows "4" and right
     * stays blank. If left has a formula totalling 12.5 and right has no config, right shows "4"
     * with the default label.
     */
    private void updateValueTexts() {
        if (monitorConfig != null) {
            // The "0" remains when a count is needed but fetchedData is null.
            String left = "0";
            String right = "0";

            // the right side stays empty when the left side already shows the record count
            boolean ignoreRight = true;

            if (monitorConfig.optJSONObject("left") != null) {
                if (monitorConfig.optJSONObject("left").optJSONArray("formula") != null &&
                        monitorConfig.optJSONObject("left").optJSONArray("formula").length() > 0) {
                    // This may take a stored total instead of summing the rows; see
                    // getFormulaValue.
                    double leftVal = getFormulaValue(monitorConfig.optJSONObject("left"));

                    // Defaults to 3 fraction digits unless the config sets "maxPrecision".
                    int maxPrecision = monitorConfig.optJSONObject("left").optInt("maxPrecision", 3);
                    left = formatNumber(leftVal, maxPrecision, activity.getAccountId());

                    if (monitorConfig.optJSONObject("left").optJSONObject("unit") != null) {
                        String unit = monitorConfig.optJSONObject("left").optJSONObject("unit").optString("pos");

                        // Any "pos" other than "prepend", including a missing one, appends the
                        // unit, so unit value "kg" gives "12.5kg".
                        if (unit.equals("prepend")) {
                            left = monitorConfig.optJSONObject("left").optJSONObject("unit").optString("value") + left;
                        } else {
                            left = left + monitorConfig.optJSONObject("left").optJSONObject("unit").optString("value");
                        }
                    }

                    ignoreRight = false;

                } else {
                    leftLabel.setText(R.string.monitor_def_lbl);

                    if (fetchedData != null) {
                        left = fetchedData.length() + "";
                    }
                }
            } else {
                leftLabel.setText(R.string.monitor_def_lbl);

                if (fetchedData != null) {
                    left = fetchedData.length() + "";
                }
            }

            if (monitorConfig.optJSONObject("right") != null) {
                if (monitorConfig.optJSONObject("right").optJSONArray("formula") != null &&
                        monitorConfig.optJSONObject("right").optJSONArray("formula").length() > 0) {
                    double rightVal = getFormulaValue(monitorConfig.optJSONObject("right"));

                    int maxPrecision = monitorConfig.optJSONObject("right").optInt("maxPrecision", 3);
                    right = formatNumber(rightVal, maxPrecision, activity.getAccountId());

                    if (monitorConfig.optJSONObject("right").optJSONObject("unit") != null) {
                        String unit = monitorConfig.optJSONObject("right").optJSONObject("unit").optString("pos");

                        if (unit.equals("prepend")) {
                            right = monitorConfig.optJSONObject("right").optJSONObject("unit").optString("value") + right;
                        } else {
                            right = right + monitorConfig.optJSONObject("right").optJSONObject("unit").optString("value");
                        }
                    }

                } else {

                    if (ignoreRight) {
                        right = "";
                        rightLabel.setText("");
                    } else {
                        rightLabel.setText(R.string.monitor_def_lbl);
                        if (fetchedData != null) {
                            right = fetchedData.length() + "";
                        }
                    }
                }
            } else {

                if (ignoreRight) {
                    right = "";
                    rightLabel.setText("");
                } else {
                    rightLabel.setText(R.string.monitor_def_lbl);
                    if (fetchedData != null) {
                        right = fetchedData.length() + "";
                    }
                }
            }

            leftValue.setText(left);
            rightValue.setText(right);
        }
    }

    /**
     * With no rows the card is simply painted white. With rows, a "grid" display type (either key
     * spelling is accepted) shows the header, filled from the linked page's summary field config.
     * Each header label is set only when its config object exists.
     */
    private void updateGridHeader() {
        if (fetchedData == null || fetchedData.length() <= 0) {

            rootView.setBackgroundColor(Color.WHITE);

        } else {

            if (fieldJson.optString("displayType").equals("grid")
                    || fieldJson.optString("displyType").equals("grid")) {
                headerLayout.setVisibility(View.VISIBLE);

                JSONObject config = activity.getSummaryFields(fieldJson.optString("linked_page"));

                if (config.optJSONObject("leftTopLbl") != null) {
                    summaryLabel1.setText(getLabel(config.optJSONObject("leftTopLbl")));
                }

                if (config.optJSONObject("leftBottom1Lbl") != null) {
                    summaryLabel2.setText(getLabel(config.optJSONObject("leftBottom1Lbl")));
                }

                if (config.optJSONObject("rightLbl") != null) {
                    summaryLabel3.setText(getLabel(config.optJSONObject("rightLbl")));
                }

            } else {
                headerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * fetchedData is set first because bindLabels, updateGridHeader and updateValueTexts all read
     * it. bindLabels also sets monitorConfig, which updateValueTexts needs, so it must run before
     * it.
     */
    @Override
    public void bindValue(JSONObject item, int position) {
        //check if data is already fetched
        if (item.optJSONArray("dataFetchData") != null) {
            // Rows attached to the item during a data-fetch build take priority over rows in the
            // activity's current node.
            fetchedData = item.optJSONArray("dataFetchData");
        } else {
            JSONObject currentNode = activity.getCurrentNode();
            fetchedData = currentNode.optJSONArray(item.optString("_id"));
        }

        bindField(item);

        bindLabels();

        //bind the summary values of each row
        JSONArray summaryData = item.optJSONArray("summary_values");
        // summary_values were built by onSubmitAction; they are absent when the field had no rows.
        summaryAdapter.setData(summaryData, item);
        summaryAdapter.notifyDataSetChanged();

        // Data-fetch items, and any item bound while the host is busy, get no row or add-button
        // click handling.
        if (!item.optBoolean("dataFetchSub") && !formHost.isBusy()) {
            setupListeners();
        } else {
            addButton.setOnClickListener(null);
            rootView.setOnClickListener(null);
        }

        updateGridHeader();

        if (!item.optBoolean("primaryUpdate")) {
            // The flag is set the first time the item is bound and is not cleared here.
            CalronoHelper.putSafe(item, "primaryUpdate", true);
        }

        updateValueTexts();

        // The add icon shows only for items that are neither data-fetch copies nor carrying
        // fetched rows, and only while the host isn't busy. INVISIBLE keeps its space in the
        // layout.
        if ((!item.optBoolean("dataFetchSub")) && item.optJSONArray("dataFetchData") == null && !formHost.isBusy()) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.INVISIBLE);
        }

        dividerView.setVisibility(View.VISIBLE);

        bindDisabledState(addButton, item, true);
    }

    /**
     * For each fetched row, builds an expression string from the formula tokens: numbers and
     * operators are copied as given, and field tokens are replaced by that row's value. The result
     * is evaluated and added to the total. Example: tokens price, an operator with value "*", and
     * qty over rows {2, 3} and {4, ""} build "2*3" and "4*0", giving a sum of 6.
     */
    public double sumFormulaValues(JSONArray formula) {

        // With no rows the total is 0, whatever the formula.
        if (fetchedData == null) return 0;

        WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields");

        double sum = 0;

        for (int i = 0; i < fetchedData.length(); i++) {

            String finalFormula = "";

            for (int j = 0; j < formula.length(); j++) {
                // Tokens of any other type add nothing to the expression.
                switch (formula.optJSONObject(j).optString("type")) {
                    case "number":
                        finalFormula += formula.optJSONObject(j).optString("value");
                        break;
                    case "operator plus":
                    case "operator minus":
                    case "operator multiply":
                    case "operator divided":
                    case "operator openbraket":
                    case "operator closebrakets":
                        finalFormula += formula.optJSONObject(j).optString("value");
                        break;
                    case "field":
                        //get value of the field as per the parent data, store in final formula
                        JSONObject field = formula.optJSONObject(j).optJSONObject("field");

                        ArrayList<JSONObject> list = new ArrayList<>();
                        list.add(fetchedData.optJSONObject(i));

                        resolver.setStageLookupDisabled(true);

                        Object valObj = resolver.getFieldValue(formula.optJSONObject(j).optJSONObject("field"), fetchedData.optJSONObject(i));
                        String value = valObj.toString();

                        String fillEmpty = "0";

                        // An empty field value directly after "/" becomes 1 instead of 0, so "10/"
                        // followed by an empty value builds "10/1" rather than a division by zero.
                        if (finalFormula.length() > 0) {
                            String lastChar = finalFormula.substring(finalFormula.length() - 1);
                            if (lastChar.equals("/")) {
                                fillEmpty = "1";
                            }
                        }

                        if (value.trim().equals("")) {
                            value = fillEmpty;
                        }

                        finalFormula += value;
                        break;
                }
            }

            // A row that cannot be evaluated adds nothing, so rows giving 5, an error, then 7 return 12.
            try {
                Double ev = AppUtils.evaluateExpression(finalFormula);
                sum += ev;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return sum;
    }

    @Override
    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> masterList, JSONObject item, String wfStage, JSONObject node) {

    }

    /**
     * If the item belongs to a different stage than node, the latest matching stage is looked up
     * in node's "nodes"; if none is found, node itself is used. The chosen stage is then handled
     * exactly like a submit.
     */
    @Override
    public void onCompleteAction(FieldListBuilder builder, ArrayList<JSONObject> masterList, JSONObject item, String wfStage, JSONObject node) {
        JSONObject stage = null;
        if (!item.optString("stage_id").equals(node.optString("stageId"))) {
            stage = builder.fieldResolver.findLatestStage(item, node.optJSONObject("nodes"));
        }

        if (stage == null) {
            stage = node;
        }

        onSubmitAction(builder, masterList, item, wfStage, stage);
    }

    /**
     * Runs while the field list is built. The linked page's summary fields are resolved first.
     * Then the rows are read from node under the item's "_id", and they decide what goes into
     * masterList.
     */
    @Override
    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> masterList, JSONObject item, String wfStage, JSONObject node) {

        //prepare data before you add the item to list
        if (wfStage.equals("dataFetchSub")) {
            CalronoHelper.putSafe(item, "dataFetchSub", true);
        }

        WorkflowFieldResolver fieldResolver = new WorkflowFieldResolver("summary_fields", builder.getPage().pageStack);

        //first put the repeated summary fields
        JSONObject summaryFields = builder.resolveLinkedPage(item);

        CalronoHelper.putSafe(item, "summary_fields", summaryFields);
        //node is data
        fetchedData = node.optJSONArray(item.optString("_id"));

        // With a "count" aggregate and at least one row, a copy of the item becomes a text entry
        // showing the row count, for example 3 for three rows. The method then returns early, so
        // no formula totals or summary_values are built.
        if (item.optString(AppConstants.aggregateFunctionKey).equals("count")) {

            if (fetchedData != null && fetchedData.length() > 0) {
                JSONObject dualText = CalronoHelper.parseJson(item.toString());
                CalronoHelper.putSafe(dualText, "lbl", item.optString("lbl"));
                CalronoHelper.putSafe(dualText, "sub_type", "dataFetchSub");
                CalronoHelper.putSafe(dualText, "text", fetchedData.length());
                masterList.add(dualText);
                return;
            }

        }

        // Data-fetch items join the list only when rows exist. Other items join unless the builder
        // is in summary mode and there are no rows.
        if (wfStage.equals("dataFetchSub")) {
            CalronoHelper.putSafe(item, "dataFetchSub", true);
            CalronoHelper.putSafe(item, "dataFetchData", fetchedData);
            if (fetchedData != null) {
                masterList.add(item);
            }
        } else if (!builder.summaryMode || (builder.summaryMode && fetchedData != null)) {
            masterList.add(item);
        }

        // Read from the page here and used straight away by updateFormulaValues.
        monitorConfig = builder.getPage().getMonitorsForPage(item.optString(AppConstants.appIdKey), item.optString("linked_page"));

        updateFormulaValues(builder);

        //build summary data for each item in data list (row for recyclerview)
        if (fetchedData != null) {
            JSONArray values = new JSONArray();

            // Each row yields one summary object for the list. It is tagged with whether it came
            // from a data fetch and, if so, carries the row itself.
            for (int i = 0; i < fetchedData.length(); i++) {
                JSONObject dataToAttach = fetchedData.optJSONObject(i);
                JSONObject summaryValues = builder.buildRepeatingLabels(dataToAttach, summaryFields, fieldResolver);
                builder.buildRepeatingItem(item, dataToAttach, i);

                boolean isDataFetch = wfStage.equals("dataFetchSub");

                CalronoHelper.putSafe(summaryValues, "dataFetchSub", isDataFetch);

                if (wfStage.equals("dataFetchSub")) {
                    CalronoHelper.putSafe(summaryValues, "dataFetchData", dataToAttach);
                }

                //each row carries the id of the repeating field
                CalronoHelper.putSafe(summaryValues, "_id", item.optString("_id"));

                values.put(summaryValues);
            }

            CalronoHelper.putSafe(item, "summary_values", values);
        }
    }

    @Override
    public void onResult() {

    }
}
