/*
 * Lets the user build a list of filter rows for one dashboard widget, where each row picks a
 * field, an operator and a value, with an optional reporting frequency and a custom date range,
 * and returns the result as JSON in a result Intent. onCreate reads the launch extras, builds the
 * views and registers a connectivity receiver. loadFields then gets the app's field list from a
 * cache or the server, and either restores the saved filters or adds one blank row. Choosing a
 * field runs bindField, which stores the allowed operator list on the row and, for drop-down
 * types, fetches the options and attaches a DashboardFilterDialog. Selection state lives in view
 * tags and in per-row changed flags, which buildFilterArray validates and compares before
 * buildResultIntent packs the data. readIntentExtras must run before initViews and loadFields,
 * because both read the frequency and saved-filter state it sets.
 */
package mobi.calrono.app.misdashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.leaderboard.LeaderboardRequestTask;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.DrawableTheme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFilterActivity extends BaseActivity {

    /**
     * Callback for a dialog in multi-select mode, receiving the display text and every chosen item
     * as one JSON array.
     */
    interface MultiSelectListener {
        void onMultiSelected(String text, JSONArray selectedItems, DashboardFilterDialog dialog);
    }

    /**
     * Callback for a dialog in single-select mode, receiving one chosen JSON item; here it serves
     * the field, operator and frequency pickers and single-value drop-downs.
     */
    interface SingleSelectListener {
        void onSingleSelected(String text, JSONObject selectedItem, DashboardFilterDialog dialog);
    }

    /**
     * One entry per row in the order rows were added, matching the order of filterContainer's
     * children, so an index in this list is also a child position; loadFields replaces the list.
     */
    private ArrayList<FilterRow> filterRows;
    private JSONArray frequencies;
    private JSONObject fieldTypeOptions;
    /**
     * Number used to label the newest row; addFilterRow increments it, row removal decrements it
     * and clearFilterRows resets it to zero.
     */
    private int filterCount;
    private LinearLayout filterContainer, dateRangeLayout, frequencyLayout;
    private ScrollView scrollContainer;
    private EditText fromDateEdit, toDateEdit;
    private Drawable errorIcon;
    /**
     * frequency, fromDateValue and toDateValue hold the values at launch and serve as the baseline
     * for detecting frequency and date-range changes.
     */
    private String type, frequency, fromDateValue, toDateValue, appId, filterId;
    /**
     * connected is the last connectivity state the receiver saw; restoring is true while saved
     * filters are being rebuilt, and makes bindField show drop-down rows at once with a spinner.
     */
    boolean connected, restoring;
    private int position, viewHolderPosition;
    /**
     * Parsed "data" extra, or an empty object when the extra is absent.
     */
    private JSONObject savedData;
    private ProgressBar progressBar;
    /**
     * Field definitions for appId; entries are read for "_id", "type", "number", "display_lbl",
     * "source_id" and "source".
     */
    JSONArray fields;
    private Toolbar toolbar;
    /**
     * rowRemoved is set once any row is deleted, which lets Apply return a result even when no
     * remaining row changed.
     */
    private boolean rowRemoved = false, hasSavedFilters;
    private boolean frequencyApplicable;
    private boolean filtersChanged;
    private TextView frequencyText;
    DrawableTheme theme;
    private RelativeLayout frequenciesLayout;

    /**
     * Rebuilds all rows only on a change from offline to online; going offline, or a broadcast
     * reporting the same state, just records the state.
     */
    private BroadcastReceiver connectivityReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connectivityStatus = NetworkUtils.isNetworkConnected(getApplicationContext());
            if (connected != connectivityStatus) {
                if (connectivityStatus) {
                    // Rows are cleared first so that loadFields does not add its restored or blank
                    // rows beside the old ones.
                    clearFilterRows();
                    loadFields();
                }
            }
            // Stored after the comparison so the next broadcast is compared with this one.
            connected = connectivityStatus;
        }
    };

    /**
     * Builds the value-picker dialog for a drop-down row from the "options" array of the server
     * response, and hands it the request URL and params. A selection already stored on
     * dropDownLayout's tag is passed in as preselected. multiSelect is null when no operator has
     * been chosen yet; then neither mode nor callback is set here, and the operator picker in
     * addFilterRow binds them later.
     */
    private void setupDropDown(final FilterRow row, String url, JSONObject requestParams, final LinearLayout dropDownLayout, JSONObject json, String multiSelect) {
        JSONArray options = json.optJSONArray("options");
        final DashboardFilterDialog dialog = new DashboardFilterDialog(DashboardFilterActivity.this, accountDetails.optString("accountId"), options);
        final TextView dropDownItemView = dropDownLayout.findViewById(R.id.dropDownItem);
        dialog.setTitle(getString(R.string.values));
        dialog.theme = theme;
        dialog.setRequestParams(url, requestParams);
        // The tag is the JSON array of chosen values, placed there by the select callbacks or by
        // bindField from saved values.
        if (dropDownLayout.getTag() != null) {
            dialog.setSelectedItems((JSONArray) dropDownLayout.getTag());
        }
        row.setDialog(dialog);
        if (multiSelect != null) {
            if (multiSelect.equals("true")) {
                dialog.setMultiSelect(true);
                bindMultiSelect(row, dropDownItemView, dropDownLayout);
            } else {
                dialog.setMultiSelect(false);
                bindSingleSelect(row, dropDownItemView, dropDownLayout);
            }
        }
        // The click reads the dialog from the row each time, so a later setDialog takes effect
        // without rebinding this listener.
        dropDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                row.getDialog().show();
            }
        });
    }

    /**
     * Installs the multi-select callback. The chosen array goes onto the item view's tag, which
     * buildFilterArray writes as "value", and onto the layout's tag, which setupDropDown reads
     * when the dialog is rebuilt. It then hides the error icon and marks the row changed.
     */
    final void bindMultiSelect(final FilterRow row, final TextView dropDownItemView, final LinearLayout dropDownLayout) {
        row.getDialog().callback = new MultiSelectListener() {
            @Override
            public void onMultiSelected(String text, JSONArray values, DashboardFilterDialog dialog) {
                dropDownItemView.setText(text);
                dropDownItemView.setTag(values);
                dropDownLayout.findViewById(R.id.errorIcon).setVisibility(View.GONE);
                dropDownLayout.setTag(values);
                dialog.setSelectedItems(values);
                dialog.dismiss();
                row.changed = true;
            }
        };
    }

    /**
     * Same as bindMultiSelect but wraps the single item in a one-element array, so "value" is
     * always an array; choosing {"name":"A"} stores [{"name":"A"}].
     */
    final void bindSingleSelect(final FilterRow row, final TextView dropDownItemView, final LinearLayout dropDownLayout) {
        row.getDialog().listener = new SingleSelectListener() {
            @Override
            public void onSingleSelected(String text, JSONObject value, DashboardFilterDialog dialog) {
                dropDownItemView.setText(text);
                JSONArray values = new JSONArray();
                values.put(value);
                dropDownItemView.setTag(values);
                dropDownLayout.findViewById(R.id.errorIcon).setVisibility(View.GONE);
                dropDownLayout.setTag(values);
                dialog.setSelectedItems(values);
                dialog.dismiss();
                row.changed = true;
            }
        };
    }

    /**
     * Needs contentHelper from initActionBarHelper and theme from onCreate to exist already.
     */
    private void setupActionBar() {
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_black_24dp));
        getContentHelper().setStyledTitle(getString(R.string.filter));
        applyStatusBarStyle(theme.statusBarColor);
        applyLightStatusBar(theme.mode);
    }

    /**
     * For each saved filter, searches fields linearly for the entry whose "_id" equals the saved
     * "field" and restores a row from it. A saved filter with no matching field is skipped without
     * notice, and an empty saved array yields one blank row instead. It is called only when
     * hasSavedFilters is true, so the "filters" key is present.
     */
    private void restoreSavedFilters() {
        if (savedData.has("filters")) {
            JSONArray filters = savedData.optJSONArray("filters");
            if (filters.length() > 0) {
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject fieldJsonObject = null;
                    for (int j = 0; j < fields.length(); j++) {
                        if (filters.optJSONObject(i).optString("field").equals(fields.optJSONObject(j).optString("_id"))) {
                            fieldJsonObject = fields.optJSONObject(j);
                            break;
                        }
                    }
                    if (fieldJsonObject != null) {
                        addFilterRow(fieldJsonObject, filters.optJSONObject(i));
                    }
                }
            } else {
                addFilterRow(null, null);
            }
        }
    }

    /**
     * Must run before initActionBarHelper, which passes this toolbar to ToolbarStyler.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(getString(R.string.filter));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Inflates one filter row, registers a FilterRow for it and wires the clear button, field
     * picker, operator picker and value watcher. With a null field the row is blank, and its
     * operator picker stays disabled until a field is chosen; with a field and saved filter the
     * row is filled through restoreFilterRow.
     */
    private void addFilterRow(final JSONObject field, final JSONObject filter) {
        filterCount++;
        final View rowView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dashboard_filter_object_layout, filterContainer, false);
        TextView rowCount = rowView.findViewById(R.id.filterCount);
        final TextView fieldName = rowView.findViewById(R.id.filterName);
        // Pads to two digits, so 3 becomes "03" and 12 stays "12".
        String countText = filterCount < 10 ? "0" + filterCount : filterCount + "";
        rowCount.setText(getString(R.string.filter_count, countText));
        LinearLayout fieldSelect = rowView.findViewById(R.id.filterLayout);
        final LinearLayout criteriaLayout = rowView.findViewById(R.id.criteriaLayout);
        final TextView criteriaView = rowView.findViewById(R.id.filterCriteria);
        final LinearLayout dropDownLayout = rowView.findViewById(R.id.dropDownLayout);
        final TextView dropDownItemView = dropDownLayout.findViewById(R.id.dropDownItem);
        final EditText valueView = rowView.findViewById(R.id.filterValue);
        valueView.setMaxLines(1);
        final FilterRow row = new FilterRow(fieldSelect, criteriaLayout, valueView, dropDownLayout);
        // Added to filterRows here and to the container further down, both at the end, which keeps
        // the list index and the child position equal.
        filterRows.add(row);
        ImageView clear = rowView.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is taken before removal and used to renumber only the rows that
                // followed; it equals the removed view's child position because both collections
                // keep the same order.
                int removedPosition = filterRows.indexOf(row);
                filterRows.remove(row);
                rowRemoved = true;
                filterContainer.removeView(rowView);
                updateFilterCounts(removedPosition);
                // Decremented after renumbering, so the next added row is labelled one past the
                // remaining count.
                filterCount--;
            }
        });
        // bindField enables the operator picker once a field is bound, because the operator list
        // comes from the field's type.
        criteriaLayout.setClickable(false);
        criteriaLayout.setEnabled(false);
        fieldSelect.setOnClickListener(createCriteriaClickListener(row, rowView, valueView, fieldName, criteriaLayout));
        criteriaView.setTextColor(getResources().getColor(R.color.solid_grey));
        // Restoring runs before the text watcher is attached below, so filling the saved value
        // does not mark the row changed.
        if (field != null) {
            restoreFilterRow(row, filter, field, criteriaView, clear, rowView, valueView, fieldName, criteriaLayout);
        }
        criteriaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The operator dialog lists the array that bindField stored on criteriaLayout's
                // tag for the field's type.
                DashboardFilterDialog dialog = new DashboardFilterDialog(DashboardFilterActivity.this, new SingleSelectListener() {
                    @Override
                    public void onSingleSelected(String text, JSONObject selectedItem, DashboardFilterDialog dialog) {
                        row.changed = true;
                        criteriaView.setText(text);
                        criteriaView.setTag(selectedItem);
                        criteriaLayout.findViewById(R.id.error).setVisibility(View.GONE);
                        dialog.dismiss();
                        // The field tag is set by bindField, which also enables this picker, so it
                        // is present whenever an operator can be chosen.
                        JSONObject selectedField = (JSONObject) fieldName.getTag();
                        // Drop-down fields reset their chosen values when the operator changes
                        if ((selectedField.optString("type").equals("dd") || selectedField.optString("type").equals("multiSelect")
                                || selectedField.optString("type").equals("user"))
                                && row.getDialog() != null) {
                            dropDownLayout.setVisibility(View.VISIBLE);
                            row.getDialog().setSelectedItems(new JSONArray());
                            dropDownItemView.setText(getString(R.string.select));
                            // Any operator other than "equals" and "not-equals" switches the value
                            // picker to multi-select; the previous value selection is cleared
                            // first so it cannot outlive the mode change.
                            if (!selectedItem.optString(AppConstants.idKey).equals("equals")
                                    && !selectedItem.optString(AppConstants.idKey).equals("not-equals")) {
                                row.getDialog().setMultiSelect(true);
                                bindMultiSelect(row, dropDownItemView, dropDownLayout);
                            } else {
                                row.getDialog().setMultiSelect(false);
                                bindSingleSelect(row, dropDownItemView, dropDownLayout);
                            }
                        }
                    }
                }, (JSONArray) criteriaLayout.getTag());
                dialog.setTitle(getString(R.string.operators));
                dialog.theme = theme;
                dialog.show();
            }
        });
        filterContainer.addView(rowView);
        // Any keystroke in the value box marks the row changed, and buildFilterArray and
        // onBackPressed read that flag.
        valueView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                row.changed = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Closes without applying. It uses result code 1, unlike the RESULT_OK used by Apply, and
     * sends back only the type and both positions, with no "data". The transition finish is used
     * on API 21 and above.
     */
    private void finishWithResult() {
        Intent result = new Intent();
        result.putExtra("type", type);
        result.putExtra("position", position);
        result.putExtra("viewHolderPosition", viewHolderPosition);
        setResult(1, result);
        if (Build.VERSION.SDK_INT >= 21) {
            finishAfterTransition();
        } else {
            finish();
        }
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Looks up and stores both date fields, empties them and sets up their pickers through
     * ThemeColors; the stored references are later read when the frequency is "custom".
     */
    private void clearDateRange() {
        fromDateEdit = findViewById(R.id.from);
        fromDateEdit.setText("");
        toDateEdit = findViewById(R.id.to);
        toDateEdit.setText("");
        ThemeColors.setupDateRangePicker(this, fromDateEdit, toDateEdit);
    }

    /**
     * One row's views, its value dialog and its changed flag. The views' tags hold the selection:
     * the name view holds the field JSON, the criteria view holds the operator JSON and the
     * drop-down item view holds the value array.
     */
    class FilterRow {
        private LinearLayout rowLayout, criteriaLayout, dropDownLayout;
        private TextView nameView, criteriaView, dropDownItemView;
        private EditText valueView;
        /**
         * Starts false and is set true when a field, operator or value is picked or the value is
         * typed; nothing here resets it.
         */
        public boolean changed;
        private DashboardFilterDialog dialog;

        private LinearLayout getCriteriaLayout() {
            return criteriaLayout;
        }

        final TextView getCriteriaView() {
            return criteriaView;
        }

        final DashboardFilterDialog getDialog() {
            return dialog;
        }

        private TextView getDropDownItem() {
            return dropDownItemView;
        }

        private LinearLayout getDropDownLayout() {
            return dropDownLayout;
        }

        private TextView getNameView() {
            return nameView;
        }

        private EditText getValueView() {
            return valueView;
        }

        private void setDialog(DashboardFilterDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * The name and drop-down item views are found inside the given layouts, so those layouts
         * must contain R.id.filterName and R.id.dropDownItem.
         */
        private FilterRow(LinearLayout rowLayout, LinearLayout criteriaLayout, EditText value, LinearLayout dropDownLayout) {
            this.rowLayout = rowLayout;
            this.criteriaLayout = criteriaLayout;
            this.dropDownLayout = dropDownLayout;
            this.nameView = rowLayout.findViewById(R.id.filterName);
            this.criteriaView = criteriaLayout.findViewById(R.id.filterCriteria);
            this.valueView = value;
            this.dropDownItemView = dropDownLayout.findViewById(R.id.dropDownItem);
            this.changed = false;
        }
    }

    /**
     * Builds the filters array from the rows in order. It stops at the first incomplete row,
     * scrolls to it and returns null, and skips rows whose field still reads "Select". Each row's
     * changed flag is collected, and if none is set and the frequency is applicable, the frequency
     * and dates are compared with their launch values. It returns null, with a toast, when nothing
     * changed and no row was removed.
     */
    private Intent buildFilterArray() {
        JSONArray filters = new JSONArray();
        filtersChanged = false;
        ArrayList<Boolean> changedList = new ArrayList<>();
        for (FilterRow row : filterRows) {
            if (!row.getNameView().getText().toString().equals("Select")) {
                // A field is chosen but no operator, so the row's operator error is shown.
                if (row.getCriteriaView().getText().toString().equals("Select")) {
                    Toast.makeText(getApplicationContext(), R.string.field_left_blank, Toast.LENGTH_LONG).show();
                    row.getCriteriaLayout().findViewById(R.id.error).setVisibility(View.VISIBLE);
                    scrollContainer.smoothScrollTo(0, row.getCriteriaLayout().getBottom());
                    return null;
                }
                JSONObject filter = new JSONObject();
                // The field and operator tags are present here because the visible text differs
                // from "Select" only after bindField or restoreFilterRow set them.
                CalronoHelper.putSafe(filter, "field", ((JSONObject) row.getNameView().getTag()).optString("_id"));
                CalronoHelper.putSafe(filter, "operator", ((JSONObject) row.getCriteriaView().getTag()).optString(AppConstants.idKey));
                // A visible drop-down means a dd, multiSelect or user field, whose "value" is the
                // JSON array kept on the item view's tag.
                if (row.getDropDownLayout().getVisibility() == View.VISIBLE) {
                    if (row.getDropDownItem().getText().toString().equals("Select")) {
                        Toast.makeText(getApplicationContext(), R.string.field_left_blank, Toast.LENGTH_LONG).show();
                        row.getDropDownLayout().findViewById(R.id.errorIcon).setVisibility(View.VISIBLE);
                        scrollContainer.smoothScrollTo(0, row.getDropDownLayout().getBottom());
                        return null;
                    } else {
                        filtersChanged = row.changed;
                        CalronoHelper.putSafe(filter, "value", row.getDropDownItem().getTag());
                    }
                } else {
                    // When neither the drop-down nor the value box is visible, the filter carries
                    // only "field" and "operator".
                    if (row.getValueView().getVisibility() == View.VISIBLE) {
                        if (row.getValueView().getText().toString().trim().equals("")) {
                            row.getValueView().setError(getString(R.string.field_left_blank), errorIcon);
                            scrollContainer.smoothScrollTo(0, row.getValueView().getBottom());
                            return null;
                        }
                        String type = ((JSONObject) row.getNameView().getTag()).optString("type");
                        String filterValue;
                        // Time and dateTime text is passed to ThemeColors.reformatDate with the
                        // 12-hour pattern first and the 24-hour pattern second; restoreFilterRow
                        // passes the same pairs in the opposite order when filling the box.
                        switch (type) {
                            case "time":
                                SimpleDateFormat timeTo = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                                SimpleDateFormat timeFrom = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                                filterValue = ThemeColors.reformatDate(timeFrom, timeTo, row.getValueView().getText().toString().trim());
                                break;
                            case "date":
                                filterValue = row.getValueView().getText().toString().trim();
                                break;
                            case "dateTime":
                                SimpleDateFormat dateTimeTo = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                                SimpleDateFormat dateTimeFrom = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());
                                filterValue = ThemeColors.reformatDate(dateTimeFrom, dateTimeTo, row.getValueView().getText().toString().trim());
                                break;
                            default:
                                filterValue = row.getValueView().getText().toString().trim();
                                break;
                        }
                        CalronoHelper.putSafe(filter, "value", filterValue);
                    }
                    filtersChanged = row.changed;
                }
                filters.put(filter);
            }
            // One flag per row, so any true entry means at least one row was edited.
            changedList.add(filtersChanged);
        }
        filtersChanged = changedList.contains(true);
        // Frequency changes count only when no row changed, because one changed row is already
        // enough.
        if (frequencyApplicable && !filtersChanged) {
            filtersChanged = hasFrequencyChanged();
        }
        // Removing a row is enough to apply, even when every remaining row is untouched.
        if (!rowRemoved && !filtersChanged) {
            Toast.makeText(getApplicationContext(), R.string.no_new_filter_applied, Toast.LENGTH_LONG).show();
            return null;
        } else {
            return buildResultIntent(filters);
        }
    }

    /**
     * Reads the field list for appId from WidgetsFragment's cache and fetches it from the server
     * on a miss, caching a successful reply. A new empty filterRows list is created on every call,
     * which suits the reconnect path in the receiver. With an empty appId, or no connection, only
     * a toast is shown and no rows are added. The Add button is shown only once fields are
     * available.
     */
    private void loadFields() {
        fields = (JSONArray) WidgetsFragment.getTableCache().get(appId);
        filterRows = new ArrayList<>();
        if (fields == null) {
            if (!appId.equals("")) {
                String url = AppConstants.baseUrl + "mis/app-fields/" + appId + "/";
                String connectionStatus = NetworkUtils.getConnectionStatus(getApplicationContext());
                if (!connectionStatus.equals("Not connected to Internet")) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Request kind 1 with the fields URL and the account id.
                    new LeaderboardRequestTask(getApplicationContext(), 1, new PostCallback() {
                        @Override
                        public void onResult(String result, int responseCode) {
                            progressBar.setVisibility(View.GONE);
                            if (responseCode == 200) {
                                JSONObject result_json = CalronoHelper.parseJson(result);
                                if (result_json.optBoolean("success")) {
                                    // The fields come from result.fields and are cached under
                                    // appId so later opens skip the request.
                                    fields = result_json.optJSONObject("result").optJSONArray("fields");
                                    WidgetsFragment.getTableCache().put(appId, fields);
                                    if (hasSavedFilters) {
                                        restoreSavedFilters();
                                    } else {
                                        addFilterRow(null, null);
                                    }
                                    addButton.setVisibility(View.VISIBLE);
                                } else {
                                    // Server errors whose text contains "does not exists" are not
                                    // shown to the user.
                                    if (!result_json.optString("error").contains("does not exists")) {
                                        Toast.makeText(getApplicationContext(), result_json.optString("error"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                // On a non-200 reply fields becomes an empty array, so the field
                                // picker opens empty; this array is not cached, so the next open
                                // requests again.
                                fields = new JSONArray();
                                Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                            }
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, accountDetails.optString("accountId"));
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_connectivity), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_filter_available), Toast.LENGTH_SHORT).show();
            }
        } else {
            addButton.setVisibility(View.VISIBLE);
            if (hasSavedFilters) {
                restoreSavedFilters();
            } else {
                addFilterRow(null, null);
            }
        }
    }

    /**
     * Hidden by initViews and shown by loadFields once fields are available.
     */
    private Button addButton;

    /**
     * Body of the drop-down options request, combining the account, user and app ids with the
     * field's source_id and source.
     */
    private JSONObject buildFieldRequestParams(JSONObject field) {
        JSONObject params = new JSONObject();
        CalronoHelper.putSafe(params, "accountId", accountDetails.optString("accountId"));
        CalronoHelper.putSafe(params, "userId", accountDetails.optString("userId"));
        CalronoHelper.putSafe(params, AppConstants.sourceIdKey, field.optString("source_id"));
        CalronoHelper.putSafe(params, "sourceType", field.optString("source"));
        CalronoHelper.putSafe(params, "appId", appId);
        return params;
    }

    /**
     * Builds the click handler for the field name. It shows the field list, and on a pick resets
     * the operator to "Select" in black with a drop-down arrow, marks the row changed and rebinds
     * the row with no prior values.
     */
    private View.OnClickListener createCriteriaClickListener(final FilterRow row, final View rowView, final EditText valueView, final TextView fieldName, final LinearLayout criteriaLayout) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DashboardFilterDialog filterDialog = new DashboardFilterDialog(DashboardFilterActivity.this, new SingleSelectListener() {
                    @Override
                    public void onSingleSelected(String text, JSONObject selectedItem, DashboardFilterDialog dialog) {
                        // Clearing restoring makes bindField hide this row's drop-down until an
                        // operator is chosen; the flag is activity-wide, so later binds see it
                        // too.
                        restoring = false;
                        TextView criteriaView = row.getCriteriaView();
                        ImageView arrow = criteriaLayout.findViewById(R.id.dropDownIcon);
                        arrow.setImageResource(R.drawable.ic_arrow_drop_down);
                        criteriaView.setTextColor(getResources().getColor(R.color.black));
                        criteriaView.setText(R.string.select);
                        row.changed = true;
                        bindField(row, rowView, valueView, fieldName, criteriaLayout, text, selectedItem, null);
                        dialog.dismiss();
                    }
                }, fields);
                filterDialog.setTitle(getString(R.string.fields));
                filterDialog.theme = theme;
                filterDialog.show();
            }
        };
    }

    /**
     * Wraps the filters under "filters" and, when the frequency applies, adds the frequency id
     * plus "from_date" and an optional "to_date" for a custom range. An empty from date shows an
     * error and returns null, and buildFilterArray passes that null on so the activity stays open.
     */
    private Intent buildResultIntent(JSONArray filters) {
        JSONObject task_data = new JSONObject();
        CalronoHelper.putSafe(task_data, "filters", filters);
        if (frequencyApplicable) {
            if (((JSONObject) frequencyText.getTag()).optString(AppConstants.idKey).equals("custom")) {
                if (fromDateEdit.getText().toString().equals("")) {
                    fromDateEdit.setError(getString(R.string.field_left_blank), errorIcon);
                    scrollContainer.smoothScrollTo(0, fromDateEdit.getBottom());
                    return null;
                } else {
                    CalronoHelper.putSafe(task_data, "from_date", fromDateEdit.getText().toString());
                    if (!toDateEdit.getText().toString().trim().equals("")) {
                        CalronoHelper.putSafe(task_data, "to_date", toDateEdit.getText().toString());
                    }
                }
            }
            CalronoHelper.putSafe(task_data, "frequency", ((JSONObject) frequencyText.getTag()).optString(AppConstants.idKey));
        }
        Intent result = new Intent();
        // The filter JSON travels as a string, alongside the ids and positions the caller passed
        // in, so it can find the widget it belongs to.
        result.putExtra("data", task_data.toString());
        result.putExtra("type", type);
        result.putExtra("position", position);
        result.putExtra("app_id", appId);
        result.putExtra("_id", filterId);
        result.putExtra("viewHolderPosition", viewHolderPosition);
        return result;
    }

    /**
     * Reads the launch extras. "appData" gives frequency_applicable, frequency, app_id and _id,
     * and "data" gives saved filters and, for a custom frequency, the launch date range. Both
     * positions default to -1 when absent.
     */
    private void readIntentExtras() {
        JSONObject appData = CalronoHelper.parseJson(getIntent().getStringExtra("appData"));
        type = getIntent().getStringExtra("type");
        frequencyApplicable = appData.optBoolean("frequency_applicable");
        if (frequencyApplicable) {
            frequency = appData.optString("frequency");
            if (frequency.equals("custom")) {
                JSONObject json_data = CalronoHelper.parseJson(getIntent().getStringExtra("data"));
                fromDateValue = json_data.optString("from_date");
                toDateValue = json_data.optString("to_date");
            } else {
                // Null dates for a non-custom frequency make initViews skip prefilling the date
                // range.
                fromDateValue = toDateValue = null;
            }
        }
        appId = appData.optString("app_id");
        filterId = appData.optString("_id");
        viewHolderPosition = getIntent().getIntExtra("viewHolderPosition", -1);
        position = getIntent().getIntExtra("position", -1);
        // A "data" extra without "filters" leaves hasSavedFilters false, so loadFields adds one
        // blank row instead of restoring.
        if (getIntent().getStringExtra("data") != null) {
            Log.i("STARTCHECK", getIntent().getStringExtra("data"));
            savedData = CalronoHelper.parseJson(getIntent().getStringExtra("data"));
            if (savedData.has("filters")) {
                hasSavedFilters = true;
            } else {
                hasSavedFilters = false;
            }
            restoring = hasSavedFilters;
        } else {
            hasSavedFilters = false;
            restoring = false;
            savedData = new JSONObject();
        }
    }

    /**
     * Applies a chosen field to a row. It sets the label and tag, configures the input type,
     * clears the text and stores the operator list for the type on criteriaLayout's tag. It then
     * shows the value box, or for drop-down types starts an async options fetch, and finally
     * enables the operator picker. values is the saved selection when restoring and null for a
     * fresh pick.
     */
    final void bindField(final FilterRow row, final View rowView, final EditText valueView, final TextView fieldName, final LinearLayout criteriaLayout, String text, JSONObject selectedItem, JSONArray values) {
        fieldName.setText(text);
        fieldName.setTag(selectedItem);
        String type = selectedItem.optString("type");
        // The "number" flag overrides the declared type, so a text field with number:true gets the
        // numeric input and operators.
        if (selectedItem.optBoolean("number")) {
            type = "number";
        }
        ThemeColors.setupInputByType(DashboardFilterActivity.this, valueView, type);
        valueView.setText("");
        final LinearLayout dropDownLayout = row.getDropDownLayout();
        final ProgressBar dropDownProgress = rowView.findViewById(R.id.dropDownProgress);
        final TextView dropDownItemView = dropDownLayout.findViewById(R.id.dropDownItem);
        criteriaLayout.findViewById(R.id.error).setVisibility(View.GONE);
        dropDownItemView.setText(getString(R.string.select));
        switch (type) {
            case "rating":
            case "number":
            case "time":
            case "date":
            case "dateTime":
                // Date and time types share the "number" operator list.
                criteriaLayout.setTag(fieldTypeOptions.optJSONArray("number"));
                valueView.setVisibility(View.VISIBLE);
                dropDownLayout.setVisibility(View.GONE);
                dropDownProgress.setVisibility(View.GONE);
                break;
            case "dd":
            case "multiSelect":
            case "user":
                criteriaLayout.setTag(fieldTypeOptions.optJSONArray("dd"));
                final String url = AppConstants.baseUrl + "calrono/get-dropdown-options/";
                valueView.setVisibility(View.GONE);
                // When restoring, the saved operator is already known, so the drop-down shows at
                // once with its spinner; otherwise it stays hidden until the operator picker shows
                // it.
                if (restoring) {
                    dropDownLayout.setVisibility(View.VISIBLE);
                    dropDownProgress.setVisibility(View.VISIBLE);
                } else {
                    dropDownLayout.setVisibility(View.GONE);
                }
                dropDownLayout.findViewById(R.id.errorIcon).setVisibility(View.GONE);
                final JSONObject requestParams = buildFieldRequestParams(selectedItem);
                PostCallback callback = new PostCallback() {
                    @Override
                    public void onResult(String result, int responseCode) {
                        if (responseCode == 200) {
                            JSONObject result_json = CalronoHelper.parseJson(result);
                            if (result_json.optBoolean("success")) {
                                // The saved values go on the layout tag before setupDropDown so
                                // the new dialog starts with them selected; null for a fresh pick.
                                dropDownLayout.setTag(values);
                                TextView criteriaText = criteriaLayout.findViewById(R.id.filterCriteria);
                                String multiSelect = null;
                                // With no operator tag yet, multiSelect stays null and
                                // setupDropDown leaves the mode for the operator picker to bind.
                                if (criteriaText.getTag() != null) {
                                    multiSelect = criteriaText.getTag() != null && (!((JSONObject) criteriaText.getTag()).optString(AppConstants.idKey).equals("equals") && !((JSONObject) criteriaText.getTag()).optString(AppConstants.idKey).equals("not-equals")) ? "true" : "false";
                                }
                                setupDropDown(row, url, requestParams, dropDownLayout, result_json, multiSelect);
                            } else {
                                Toast.makeText(getApplicationContext(), result_json.optString("error"), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                        }
                        // The spinner is hidden after every outcome, success or failure.
                        dropDownProgress.setVisibility(View.GONE);
                    }
                };
                // Request kind 2, posting the params JSON as a string with the account id.
                new LeaderboardRequestTask(getApplicationContext(), 2, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, accountDetails.optString("accountId"), requestParams.toString());
                break;
            // Media fields use their own operator list and hide the drop-down; the value box
            // visibility is left as it was.
            case "media":
                criteriaLayout.setTag(fieldTypeOptions.optJSONArray("media"));
                dropDownLayout.setVisibility(View.GONE);
                dropDownProgress.setVisibility(View.GONE);
                break;
            default:
                criteriaLayout.setTag(fieldTypeOptions.optJSONArray("text"));
                valueView.setVisibility(View.VISIBLE);
                dropDownLayout.setVisibility(View.GONE);
                dropDownProgress.setVisibility(View.GONE);
                break;
        }
        // Enabled only now, because the operator list for this field has just been stored on
        // criteriaLayout's tag.
        criteriaLayout.setClickable(true);
        criteriaLayout.setEnabled(true);
    }

    /**
     * Finds the main views and hides Add until fields load. It reads operator lists from the
     * dashboard_field_type_options.json asset, keyed by "number", "dd", "media" and "text". When a
     * frequency applies, it loads frequency.json, preselects the entry whose id matches the launch
     * frequency, prefills a custom range and wires the frequency picker. It relies on the values
     * readIntentExtras set.
     */
    private void initViews() {
        filterCount = 0;
        filterContainer = findViewById(R.id.filterContainer);
        addButton = findViewById(R.id.addNewBtn);
        addButton.setBackgroundColor(theme.strokeColor);
        scrollContainer = findViewById(R.id.filterContainerLayout);
        progressBar = findViewById(R.id.progress_bar);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFilterRow(null, null);
                // Posted so the scroll runs after layout includes the new row; scrolling at once
                // would stop short of it.
                scrollContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollContainer.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
        addButton.setVisibility(View.GONE);
        String criteriaContent = ThemeColors.readAssetText(getApplicationContext(), "dashboard_field_type_options.json");
        fieldTypeOptions = CalronoHelper.parseJson(criteriaContent);
        frequenciesLayout = findViewById(R.id.frequencies);
        if (frequencyApplicable) {
            frequenciesLayout.setVisibility(View.VISIBLE);
            frequencyText = findViewById(R.id.frequency);
            frequencyLayout = findViewById(R.id.frequencyLayout);
            String content = ThemeColors.readAssetText(getApplicationContext(), "frequency.json");
            frequencies = CalronoHelper.parseJsonArray(content);
            for (int i = 0; i < frequencies.length(); i++) {
                // If no entry matches the launch frequency, frequencyText keeps no tag.
                if (frequencies.optJSONObject(i).optString("id").equals(frequency)) {
                    frequencyText.setText(frequencies.optJSONObject(i).optString("name"));
                    frequencyText.setTag(frequencies.optJSONObject(i));
                    break;
                }
            }
            dateRangeLayout = findViewById(R.id.dateRangeLayout);
            // Both are non-null only when the launch frequency was custom, since readIntentExtras
            // sets them to null otherwise.
            if (fromDateValue != null && toDateValue != null) {
                dateRangeLayout.setVisibility(View.VISIBLE);
                clearDateRange();
                fromDateEdit.setText(fromDateValue);
                toDateEdit.setText(toDateValue);
            }
            frequencyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DashboardFilterDialog dialog = new DashboardFilterDialog(DashboardFilterActivity.this, new SingleSelectListener() {
                        @Override
                        public void onSingleSelected(String text, JSONObject selectedItem, DashboardFilterDialog dialog) {
                            frequencyText.setText(text);
                            frequencyText.setTag(selectedItem);
                            // Picking "custom" always empties the date fields, even if they held
                            // the launch range.
                            if (selectedItem.optString(AppConstants.idKey).equals("custom")) {
                                dateRangeLayout.setVisibility(View.VISIBLE);
                                clearDateRange();
                            } else {
                                dateRangeLayout.setVisibility(View.GONE);
                            }
                            dialog.dismiss();
                        }
                    }, frequencies);
                    dialog.setTitle(getString(R.string.frequency));
                    dialog.theme = theme;
                    dialog.show();
                }
            });
        } else {
            frequenciesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For a custom frequency, compares the date fields with the launch range; otherwise compares
     * the selected id with the launch frequency. Switching from a non-custom frequency to custom
     * with empty fields gives true, since "" does not equal the null baseline. Staying custom with
     * the same dates gives false.
     */
    private boolean hasFrequencyChanged() {
        boolean rangeChanged;
        if (((JSONObject) frequencyText.getTag()).optString(AppConstants.idKey).equals("custom")) {
            boolean changedFrom = !fromDateEdit.getText().toString().equals(fromDateValue);
            boolean changedTo = !toDateEdit.getText().toString().equals(toDateValue);
            rangeChanged = changedFrom || changedTo;
        } else {
            rangeChanged = !frequency.equals(((JSONObject) frequencyText.getTag()).optString(AppConstants.idKey));
        }
        return rangeChanged;
    }

    /**
     * Removes every row view and resets the label counter; filterRows itself is replaced by the
     * loadFields call that follows.
     */
    private void clearFilterRows() {
        filterContainer.removeAllViews();
        filterCount = 0;
    }

    /**
     * Relabels rows from the removed index onward; after deleting the second of four rows,
     * children 1 and 2 become "02" and "03".
     */
    private void updateFilterCounts(int removedPosition) {
        if (filterContainer.getChildCount() > 0) {
            for (int i = removedPosition; i < filterContainer.getChildCount(); i++) {
                TextView filterNumber = filterContainer.getChildAt(i).findViewById(R.id.filterCount);
                String countText = (i + 1) < 10 ? "0" + (i + 1) : (i + 1) + "";
                filterNumber.setText(getString(R.string.filter_count, countText));
            }
        }
    }

    /**
     * Rebuilds one saved filter into a row. It binds the field with its display_lbl and fills
     * either the value box or the drop-down summary. It then selects the saved operator from the
     * operator list for the type. An array "value" means a drop-down field; any other value is
     * treated as text.
     */
    private void restoreFilterRow(FilterRow row, JSONObject filter, JSONObject selectedItem, TextView criteriaView, ImageView clear, View rowView, EditText valueView, TextView fieldName, LinearLayout criteriaLayout) {
        clear.setVisibility(View.VISIBLE);
        JSONArray values = filter.optJSONArray("value");
        String type = selectedItem.optString("type");
        // Only text fields take the number override here; bindField applies the flag to any type
        // for input and operator list.
        if (type.equals("text")) {
            if (selectedItem.optBoolean("number")) {
                type = "number";
            }
        }

        String value;
        bindField(row, rowView, valueView, fieldName, criteriaLayout, selectedItem.optString("display_lbl"), selectedItem, values);
        LinearLayout dropDownLayout = rowView.findViewById(R.id.dropDownLayout);
        if (values == null) {
            if (type.equals("time")) {
                SimpleDateFormat to24 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                SimpleDateFormat to12 = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                // The stored 24-hour time is turned back into the 12-hour display that
                // buildFilterArray parses on Apply.
                value = ThemeColors.reformatDate(to24, to12, filter.optString("value"));
            } else if (type.equals("dateTime")) {
                SimpleDateFormat to24 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                SimpleDateFormat to12 = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());
                value = ThemeColors.reformatDate(to24, to12, filter.optString("value"));
            } else {
                value = filter.optString("value");
            }
            valueView.setText(value);
        } else {
            TextView dropDownItemView = dropDownLayout.findViewById(R.id.dropDownItem);
            // Names are joined with ", ", so [{"name":"A"},{"name":"B"}] shows "A, B".
            String formattedValues = values.optJSONObject(0).optString("name");
            for (int i = 1; i < values.length(); i++) {
                formattedValues += ", " + values.optJSONObject(i).optString("name");
            }
            dropDownItemView.setText(formattedValues);
            dropDownItemView.setTag(values);
        }
        // Maps date and time types to the "number" operator key, as bindField does; other types
        // use their own name as the key.
        if (type.equals("number") || type.equals("date") || type.equals("time") || type.equals("dateTime") || selectedItem.optBoolean("number")) {
            type = "number";
        }
        JSONArray criteria = fieldTypeOptions.optJSONArray(type);
        for (int i = 0; i < criteria.length(); i++) {
            // Matches the saved "operator" against each option's "id" and stops at the first
            // match; with no match the operator stays "Select".
            if (filter.optString("operator").equals(criteria.optJSONObject(i).optString("id"))) {
                criteriaView.setText(criteria.optJSONObject(i).optString("display_lbl"));
                criteriaView.setTag(criteria.optJSONObject(i));
                criteriaView.setTextColor(getResources().getColor(R.color.black));
                ImageView arrow = criteriaLayout.findViewById(R.id.dropDownIcon);
                arrow.setImageResource(R.drawable.ic_arrow_drop_down);
                break;
            }
        }
    }

    /**
     * Builds the toolbar styler from the toolbar and theme, then styles the bar, so initToolbar
     * must run first.
     */
    public void initActionBarHelper() {
        contentHelper = new ToolbarStyler(toolbar, theme);
        setupActionBar();
    }

    /**
     * The local flag starts true and turns false when the frequency, the custom dates or any row
     * changed. False asks for discard confirmation, whose confirm finishes with result code 1;
     * true finishes at once. Any exception while checking also finishes directly.
     */
    @Override
    public void onBackPressed() {
        try {
            boolean filtersChanged = true;
            if (frequencyApplicable && !frequency.equals(((JSONObject) frequencyText.getTag()).optString(AppConstants.idKey))) {
                filtersChanged = false;
            }
            if (frequencyApplicable && ((JSONObject) frequencyText.getTag()).optString(AppConstants.idKey).equals("custom")) {
                boolean changedFrom = !fromDateEdit.getText().toString().equals(fromDateValue);
                boolean changedTo = !toDateEdit.getText().toString().equals(toDateValue);
                if (changedFrom || changedTo) {
                    filtersChanged = false;
                }
            }
            for (FilterRow row : filterRows) {
                if (row.changed) {
                    filtersChanged = false;
                    break;
                }
            }
            if (!filtersChanged) {
                FeedViewUtils.showDialogSafely(DashboardFilterActivity.this, getString(R.string.discard_confirmation_text), 0, 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishWithResult();
                    }
                }, getString(R.string.cancel), getString(R.string.yes));
            } else {
                finishWithResult();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishWithResult();
        }
    }

    /**
     * The theme is created before toolbar styling, the extras are read before initViews, and the
     * receiver is registered before loadFields. The error icon is bounded to 30 by 30 pixels for
     * setError.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = new DrawableTheme(getApplicationContext(), 1);
        setContentView(R.layout.activity_dashboard_filters);
        errorIcon = getResources().getDrawable(R.drawable.dialog_error_icon);
        errorIcon.setBounds(0, 0, 30, 30);
        initToolbar();
        initActionBarHelper();
        readIntentExtras();
        initViews();
        // Seeds the baseline so that a broadcast reporting the current state does not rebuild the
        // rows.
        connected = NetworkUtils.isNetworkConnected(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver2, intentFilter);
        loadFields();
        JSONObject searchObject = new JSONObject();
        String userId = accountDetails.optString("userId");
        try {
            searchObject.put("search", "tags");
            searchObject.put("type", "user");
            searchObject.put("_id", userId);
            searchObject.put("name", "man");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Apply runs buildFilterArray; a null result keeps the screen open with its error shown. A
     * non-null result is returned with RESULT_OK only while online, and otherwise a toast is shown
     * and the activity stays open.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        TextView applyView = menu.findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText);
        applyView.setText(getString(R.string.apply));
        applyView.setTextColor(theme.applyColor);
        applyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = buildFilterArray();
                if (result != null) {
                    boolean connectivityStatus = NetworkUtils.isNetworkConnected(getApplicationContext());
                    if (connectivityStatus) {
                        setResult(RESULT_OK, result);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.no_connectivity, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(connectivityReceiver2);
    }

    @Override
    public String getScreenName() {
        return null;
    }

}
