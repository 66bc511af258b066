/*
 * Shows trips that can be attached to a travel reimbursement expense, lets the user pick them, and
 * hands the chosen set back to the calling fragment. onCreateView runs readArguments, then
 * initViews, then either pages trips from the server (ADD_EXPENSE) or shows a stored expense item
 * (UPDATE_EXPENSE / READ_EXPENSE). Server pages are added to the shared trips array and regrouped
 * under date header rows by groupTripsByDate; endReached, loading and nextSequence control paging.
 * On Done, saveSelection builds a payload, writes it into the top entry of activity.pageStack
 * under the reimbursement id, and reports to the target fragment with request code 102.
 */
package mobi.calrono.appsv2.claims;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.CommonHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.travelreimbursement.ReimbursementTripsAdapter;
import mobi.calrono.app.systemapps.travelreimbursement.TravelHelper;
import mobi.calrono.appsv2.AppFormActivity;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works in three modes chosen by the expense argument. Each mode changes which rows are hidden or
 * pre-selected, which controls are shown, and how a save merges into page state.
 */
public class ReimbursingTripsFragment extends Fragment {

    private View rootView;
    private RecyclerView tripsList;
    private ReimbursementTripsAdapter adapter;
    private TextView infoText;
    private SwipeRefreshLayout swipeRefresh;
    private TextView createNewButton;
    private EditText amountField;
    private RelativeLayout listHeader;
    private View manualAmountLayout;
    /**
     * Set again whenever the amount field gains focus, so only the first drag after that hides the
     * keyboard.
     */
    private boolean firstScroll = true;
    private boolean manualTripEnabled = true;
    /**
     * When true, the user types the amount for automatic trips. Otherwise the amount is derived
     * from the page's per_km rate.
     */
    private boolean perKmEditable = false;
    /**
     * Shows the remove action and the failed-trips title instead of the page name.
     */
    private boolean failedTripsView = false;

    /**
     * Every trip loaded from the server plus locally added trips, kept in load order and without
     * date headers. The adapter gets a regrouped copy.
     */
    private JSONArray trips = new JSONArray();
    /**
     * Set when the server returns an empty page, which stops scroll-driven paging until a
     * non-empty refresh.
     */
    boolean endReached = false;
    /**
     * True while a request is in flight, so scroll events do not start a second fetch.
     */
    boolean loading = false;
    /**
     * Ids already used by this reimbursement. In add mode these trips are hidden from the list and
     * sent to the server. Ids of the trips chosen on save are appended.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();
    /**
     * Paging cursor: the _id of the last trip in the most recent page. It stays null until a first
     * page arrives.
     */
    String nextSequence = null;

    String travelType;
    Bundle args;
    AppFormActivity activity;
    String pageId;
    JSONObject field;
    /**
     * Required argument. Several methods call expense.equals without a null check.
     */
    TravelHelper.Expense expense;
    String sourceFieldId;
    JSONObject reimbursement;
    /**
     * temp_id of the expense item being edited. saveSelection uses it to find that item in the
     * page state.
     */
    String tempId;
    LinearLayoutManager layoutManager;
    /**
     * Entries with _id and error used to flag failed trips in read mode. The same array is also
     * passed to the adapter.
     */
    JSONArray invalidTrips = new JSONArray();
    TextView removeButton;
    RelativeLayout removeLayout;

    /**
     * Only attached in add mode (see configureButtons). It forwards every scroll to loadMoreTrips,
     * which decides whether the end of the list is actually visible.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // if we have reached the end, there is no more data.
            // we can ignore the event completely
            if (endReached) {
                return;
            }
            if (!loading) {
                loadMoreTrips();
            }
        }
    };
    /**
     * Opens the form page for creating a manual trip. It first pushes a page-state entry onto
     * activity.pageStack, so the form page runs with this trip page's travel type, page id and
     * type id on the stack.
     */
    View.OnClickListener addTripClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            JSONObject pageState = new JSONObject();
            CommonHelper.putSafe(pageState, "travel_type", travelType);
            CommonHelper.putSafe(pageState, "page_id", field.optString("_id"));
            CommonHelper.putSafe(pageState, "type_id", sourceFieldId);
            activity.pageStack.add(pageState);
            Bundle formBundle = new Bundle();
            formBundle.putBoolean("composite", true);
            formBundle.putString("title", field.optString("name"));
            formBundle.putString("fieldId", field.optString("_id"));
            formBundle.putBoolean("claimsTripsView", true);
            // The whole reimbursement JSON is passed on, so the form page sees the same
            // selectedIds and _id as this fragment.
            formBundle.putString("travelReimbursement", reimbursement.toString());
            activity.openFormPageRequest(formBundle, ReimbursingTripsFragment.this);
        }
    };

    /**
     * Appends in order without checking for duplicate _id values.
     */
    private void addTrips(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            trips.put(items.optJSONObject(i));
        }
    }

    /**
     * Precondition: items is non-empty, because the last element is read directly.
     * handleTripsResponse checks for that before calling here.
     */
    private JSONArray prepareNextPage(JSONArray items) {
        nextSequence = items.optJSONObject(items.length() - 1).optString("_id");
        addTrips(items);
        // Regroups the whole accumulated list, not just the new page. Date headers and tripNo
        // values are therefore recomputed across page boundaries.
        JSONArray pagedTrips = groupTripsByDate(trips);
        // groupTripsByDate only outputs entries whose type is trip. Each leading entry without a
        // type is put back into the grouped array at index 0 through CommonHelper.replaceAt.
        for (int i = 0; i < trips.length(); i++) {
            JSONObject curTrip = trips.optJSONObject(i);
            if (curTrip.has("type")) {
                break;
            }
            pagedTrips = CommonHelper.replaceAt(pagedTrips, curTrip, 0);
        }
        return pagedTrips;
    }

    /**
     * Refresh path. Loaded trips are dropped except the leading untyped entries, endReached is
     * cleared, and the given page becomes the first page.
     */
    private JSONArray prepareTrips(JSONArray items) {
        // Entries before the first typed one are where onActivityResult places trips returned from
        // the form, so they survive a pull-to-refresh. Everything after them is server data and is
        // discarded.
        JSONArray keptTrips = new JSONArray();
        for (int i = 0; i < trips.length(); i++) {
            JSONObject curTrip = trips.optJSONObject(i);
            if (curTrip.has("type")) {
                break;
            }
            keptTrips.put(curTrip);
        }
        trips = keptTrips;
        endReached = false;
        return prepareNextPage(items);
    }

    /**
     * Must run before initViews, which needs pageId, travelType and expense to find the page and
     * build the adapter.
     */
    private void readArguments() {
        args = getArguments();
        if (args != null) {
            travelType = args.getString("travel_type");
            sourceFieldId = args.getString("source_field_id");
            pageId = args.getString("page_id", "");
            expense = (TravelHelper.Expense) args.get("expense_status");
            if (args.containsKey("travelReimbursement")) {
                reimbursement = CommonHelper.parseJson(args.getString("travelReimbursement"));
                // Missing or absent selectedIds leaves the list empty. Ids are appended, so
                // repeated calls would accumulate duplicates.
                JSONArray tripIds = reimbursement.optJSONArray("selectedIds");
                if (tripIds != null) {
                    for (int i = 0; i < tripIds.length(); i++) {
                        selectedIds.add(tripIds.optString(i));
                    }
                }
            }
            if (args.containsKey("invalid_trips")) {
                String strInvalidTrips = args.getString("invalid_trips");
                // An empty string keeps the default empty array rather than parsing.
                if (strInvalidTrips != null && !strInvalidTrips.equals("")) {
                    invalidTrips = CommonHelper.parseJsonArray(strInvalidTrips);
                }
            }
            failedTripsView = args.getBoolean("failed_trips_view", false);
        }
        // Falls back to trip when no arguments or no travel_type was given.
        if (travelType == null) {
            travelType = "trip";
        }
    }

    /**
     * Divides distance by 1000 before applying the per_km rate. Example: distance 12500 with
     * per_km 0.4 gives 12.5 × 0.4 = 5.0. A page without per_km yields NaN through optDouble.
     */
    private float calculateKmCost(float distance) {
        double perKmAmount = field.optDouble("per_km");
        double total = distance / 1000.0 * perKmAmount;
        return (float) total;
    }

    /**
     * Expects trips with the same trip_date to be adjacent, since a new header starts whenever the
     * date differs from the previous kept trip. Example: trips dated A, A, B become [header A
     * (num_of_trips 2), trip tripNo 1, trip tripNo 2, header B (num_of_trips 1), trip tripNo 1].
     * Non-trip entries are left out of the result.
     */
    private JSONArray groupTripsByDate(JSONArray trips) {
        if (trips == null || trips.length() == 0) {
            return new JSONArray();
        }

        String separatorDate = "";
        int tripsCount = 0;
        JSONObject dateObj = null;
        JSONArray data = new JSONArray();
        JSONObject tripObj;
        for (int i = 0; i < trips.length(); i++) {
            tripObj = trips.optJSONObject(i);
            // In add mode, already-used trips are skipped entirely. If the skipped trip ended its
            // date group, the header still gets the count of the trips kept so far plus
            // show_select_all.
            if (selectedIds != null && selectedIds.contains(tripObj.optString("_id")) && expense.equals(TravelHelper.Expense.ADD_EXPENSE)) {
                if (i <= trips.length() - 1) {
                    if (i == trips.length() - 1) {
                        if (dateObj != null) {
                            CommonHelper.putSafe(dateObj, "num_of_trips", tripsCount);
                            CommonHelper.putSafe(dateObj, "show_select_all", Boolean.TRUE);
                        }
                    } else {
                        JSONObject nextObj = trips.optJSONObject(i + 1);
                        if (!nextObj.optString("trip_date").equals(separatorDate)) {
                            if (dateObj != null) {
                                CommonHelper.putSafe(dateObj, "num_of_trips", tripsCount);
                                CommonHelper.putSafe(dateObj, "show_select_all", Boolean.TRUE);
                            }
                        }
                    }
                }
                continue;
            }
            // In update mode every incoming trip starts out selected. This is why loadExpenseItem
            // reads the selected count after grouping.
            if (expense.equals(TravelHelper.Expense.UPDATE_EXPENSE)) {
                adapter.selectedTrips.put(tripObj.optString("_id"), tripObj);
            } else if (expense.equals(TravelHelper.Expense.READ_EXPENSE)) {
                // In read mode a trip whose _id matches an invalid entry, ignoring case, is marked
                // with isInvalid and that entry's error text. Only the first match is used.
                if (invalidTrips != null && invalidTrips.length() > 0) {
                    for (int j = 0; j < invalidTrips.length(); j++) {
                        JSONObject invalidObj = invalidTrips.optJSONObject(j);
                        if (invalidObj.optString("_id").equalsIgnoreCase(tripObj.optString("_id"))) {
                            CommonHelper.putSafe(tripObj, "isInvalid", Boolean.TRUE);
                            CommonHelper.putSafe(tripObj, "errorMessage", invalidObj.optString("error"));
                            break;
                        }
                    }
                }

            }
            if (tripObj.optString("type").equals("trip")) {
                if (!tripObj.optString("trip_date").equals(separatorDate)) {
                    separatorDate = tripObj.optString("trip_date");
                    dateObj = new JSONObject();
                    CommonHelper.putSafe(dateObj, "type", "date");
                    CommonHelper.putSafe(dateObj, "date", separatorDate);
                    data.put(dateObj);
                    tripsCount = 0;
                }
                tripsCount++;
                CommonHelper.putSafe(tripObj, "tripNo", tripsCount);
                data.put(tripObj);
                // Closes the current group early when the next trip belongs to another date, so
                // the header's num_of_trips is final before the next header is created.
                if (i < trips.length() - 1) {
                    JSONObject nextObj = trips.optJSONObject(i + 1);
                    if (!nextObj.optString("trip_date").equals(separatorDate)) {
                        if (dateObj != null) {
                            CommonHelper.putSafe(dateObj, "num_of_trips", tripsCount);
                        }
                    }
                }
            }
            // The last input element closes the final group, even if that element was not itself a
            // trip.
            if (i == trips.length() - 1 && tripsCount > 0) {
                if (dateObj != null) {
                    CommonHelper.putSafe(dateObj, "num_of_trips", tripsCount);
                }
            }
        }
        return data;
    }

    /**
     * Needs at least one selected trip. The flow is validate the typed amount, sort, build the
     * payload, merge it into the page state, then notify the target fragment and pop this page.
     */
    private void saveSelection() {
        ArrayList<JSONObject> tripList = new ArrayList<>(adapter.selectedTrips.values());
        if (tripList.size() > 0) {
            // The amount is only checked when it will be used, that is when perKmEditable is set.
            // buildSelectionPayload then parses it with Float.parseFloat.
            if (perKmEditable && !isValidAmount(amountField.getText().toString())) {
                Toast.makeText(getContext(), "Please enter a valid amount", Toast.LENGTH_SHORT).show();
                return;
            }
            sortTrips(tripList);
            JSONObject tripObj = buildSelectionPayload(tripList);
            // The last pageStack entry is the state of the page that opened this one. Expense
            // items for this reimbursement live in an array keyed by its _id, created on first
            // use.
            int pageIndex = activity.pageStack.size();
            JSONObject pageState = (JSONObject) activity.pageStack.get(pageIndex - 1);
            String reimbursementId = reimbursement.optString("_id");
            JSONArray pageData = pageState.optJSONArray(reimbursementId);
            if (pageData == null) {
                pageData = new JSONArray();
                CommonHelper.putSafe(pageState, reimbursementId, pageData);
            }
            // Editing replaces the item whose temp_id matches tempId. An automatic block is stored
            // only if it has trips. It gets a fresh temp_id when tripsChanged reports that the
            // trip set differs, so a changed selection counts as a new item.
            if (expense.equals(TravelHelper.Expense.UPDATE_EXPENSE)) {
                if (pageData.length() > 0) {
                    for (int i = 0; i < pageData.length(); i++) {
                        JSONObject pageTrip = pageData.optJSONObject(i);
                        if (pageTrip.optString("temp_id").equals(tempId)) {
                            if (tripObj.has("automatic")) {
                                JSONObject automatic = tripObj.optJSONObject("automatic");
                                if (automatic != null && automatic.length() > 0 && automatic.optJSONArray("trips").length() > 0) {
                                    try {
                                        JSONObject existingTripItem = pageData.optJSONObject(i);
                                        JSONArray oldTripList = existingTripItem.optJSONArray("trips");
                                        JSONArray automaticTrips = automatic.optJSONArray("trips");
                                        boolean changed = tripsChanged(oldTripList, automaticTrips);
                                        pageData.put(i, automatic);
                                        if (changed) {
                                            pageTrip = pageData.optJSONObject(i);
                                            CommonHelper.putSafe(pageTrip, "temp_id", UUID.randomUUID().toString());
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                try {
                                    pageData.put(i, tripObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    }
                }
            } else {
                if (!tripObj.has("automatic") && !tripObj.has("manual")) {
                    pageData = CommonHelper.prependToArray(pageData, tripObj);
                } else {
                    // Adding creates one combined entry for all automatic trips. Each manual trip
                    // becomes its own separate entry.
                    JSONObject automatic = tripObj.optJSONObject("automatic");
                    if (automatic != null && automatic.length() > 0 && automatic.optJSONArray("trips").length() > 0) {
                        pageData = CommonHelper.prependToArray(pageData, automatic);
                    }
                    JSONArray manualTrips = tripObj.optJSONArray("manual");
                    if (manualTrips != null) {
                        for (int i = 0; i < manualTrips.length(); i++) {
                            pageData = CommonHelper.prependToArray(pageData, manualTrips.optJSONObject(i));
                        }
                    }
                }
                // Stored again because the array returned by prependToArray is what pageData now
                // refers to.
                CommonHelper.putSafe(pageState, reimbursementId, pageData);
            }
            Intent intent = new Intent();
            // selectedIds now also holds the automatic trip ids added by buildSelectionPayload, so
            // the caller can hide them next time.
            intent.putExtra("selectedIds", new JSONArray(selectedIds).toString());
            intent.putExtra("field", reimbursement.toString());
            getTargetFragment().onActivityResult(102, Activity.RESULT_OK, intent);
            activity.getSupportFragmentManager().popBackStack();
        } else {
            Toast.makeText(getContext(), "Please select at least 1 trip", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An unsuccessful body, including the empty object made from an unreadable response, is
     * ignored. An empty result sets endReached, and only a non-empty refresh clears it again.
     */
    private void handleTripsResponse(JSONObject body, boolean refresh) {
        if (body.optBoolean("success")) {
            JSONArray tripItems = body.optJSONArray("result");
            if (tripItems == null || tripItems.length() <= 0) {
                endReached = true;
            } else {
                JSONArray newItems;
                if (refresh) {
                    // A refresh rebuilds the list from this page. Otherwise the page is appended
                    // to what was loaded.
                    newItems = prepareTrips(tripItems);
                } else {
                    newItems = prepareNextPage(tripItems);
                }
                if (newItems != null) {
                    adapter.setTrips(newItems);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reports a change when the old list is longer or any old _id is missing from the new list.
     * New extra ids alone do not count. Example: old [a, b] and new [a, b, c] gives false, while
     * old [a, b] and new [a, c] gives true.
     */
    private boolean tripsChanged(JSONArray oldTrips, JSONArray newTrips) {
        if (oldTrips.length() > newTrips.length()) {
            return true;
        }
        for (int i = 0; i < oldTrips.length(); i++) {
            boolean match = false;
            for (int j = 0; j < newTrips.length(); j++) {
                JSONObject oldTrip = oldTrips.optJSONObject(i);
                if (oldTrip.optString("_id").equals(newTrips.optJSONObject(j).optString("_id"))) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                return true;
            }
        }

        return false;
    }

    /**
     * If the page cannot be found in the app JSON, it returns before the adapter, the remove
     * button and the buttons are set up.
     */
    private void initViews() {
        listHeader = (RelativeLayout) rootView.findViewById(R.id.listHeader);
        infoText = (TextView) rootView.findViewById(R.id.infoText);
        createNewButton = (TextView) rootView.findViewById(R.id.createNew);
        manualAmountLayout = rootView.findViewById(R.id.manualTripAmountInputLayout);
        amountField = (EditText) rootView.findViewById(R.id.manualAmountField);
        amountField.setFocusable(true);
        // Gaining focus re-arms firstScroll so the next drag of the list dismisses the keyboard.
        amountField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                firstScroll = true;
            }
        });
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        tripsList = (RecyclerView) rootView.findViewById(R.id.listOfTrips);
        layoutManager = new LinearLayoutManager(getContext());
        tripsList.setLayoutManager(layoutManager);
        tripsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reacts only to the first drag after focus, not to flings or later drags.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && firstScroll) {
                    firstScroll = false;
                    TaskDisplayUtils.hideKeyboard(getContext(), amountField);
                    amountField.clearFocus();
                }
            }
        });
        field = TravelHelper.findPage(activity.getAppJson(), pageId, travelType);
        if (field == null) {
            return;
        }
        // Manual trips default to enabled and per-km editing to disabled when the page omits the
        // flags.
        manualTripEnabled = field.optBoolean("manual_trip_enabled", true);
        perKmEditable = field.optBoolean("per_km_editable", false);
        adapter = new ReimbursementTripsAdapter(activity, this, new JSONArray(), travelType, field, expense, invalidTrips);
        tripsList.setAdapter(adapter);
        removeButton = (TextView) rootView.findViewById(R.id.remove);
        removeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the original expense item unchanged with request code 105 so the caller
                // can remove it.
                Intent intent = new Intent();
                intent.putExtra("field", args.getString("expense_item_data"));
                getTargetFragment().onActivityResult(105, Activity.RESULT_OK, intent);
                activity.getSupportFragmentManager().popBackStack();
            }
        });
        configureButtons();

    }

    /**
     * Loads the first page (no cursor, not a refresh). When offline it only shows a message and
     * leaves the list empty.
     */
    private void loadTrips() {
        if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            fetchTrips(null, false);
        } else {
            Toast.makeText(activity.getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used in update and read mode to show one stored expense item instead of paging the server.
     * Nothing is shown if the item has no trips array.
     */
    private void loadExpenseItem() {
        String data = args.getString("expense_item_data");
        JSONObject item = CommonHelper.parseJson(data);
        JSONArray manualTripsJson = item.optJSONArray("trips");
        // Kept so saveSelection can find and replace this same item in the page state.
        tempId = item.optString("temp_id");
        if (manualTripsJson != null) {
            Double totalAmount = item.optDouble("total_amount");
            amountField.setText(totalAmount.toString());
            amountField.setSelection(amountField.getText().length());
            // Read mode shows the amount but turns off editing, cursor and keyboard input.
            if (expense == TravelHelper.Expense.READ_EXPENSE) {
                amountField.setEnabled(false);
                amountField.setCursorVisible(false);
                amountField.setInputType(InputType.TYPE_NULL);
                amountField.setTextColor(getResources().getColor(R.color.black));
            }
            // These trips' ids are dropped from selectedIds. Only the trips still selected at save
            // time are added back by buildSelectionPayload.
            removeSelectedIds(manualTripsJson);
            if (manualTripsJson.length() > 0) {
                // Grouping in update mode fills adapter.selectedTrips, so the count is read after
                // this call.
                JSONArray tripsArray = groupTripsByDate(manualTripsJson);
                updateSelectedCount(adapter.selectedTrips.size());
                adapter.setTrips(tripsArray);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Trips of type trip go into one automatic block whose distance is summed from total_distance.
     * Every other entry goes into manual. Example: two trips of 5000 and 7500 give total_distance
     * 12500 and, with per_km 0.4, total_amount 5.0. The automatic block is omitted when the summed
     * distance is zero, but manual is always present.
     */
    private JSONObject buildSelectionPayload(ArrayList<JSONObject> tripList) {
        JSONObject tripObj = new JSONObject();
        JSONObject automaticObj = new JSONObject();
        JSONArray automaticTripsArray = new JSONArray();
        JSONArray manualTripsArray = new JSONArray();
        float totalDistance = 0;
        for (int i = 0; i < tripList.size(); i++) {
            JSONObject tripItem = tripList.get(i);
            if (tripItem.optString("type").equals("trip")) {
                CommonHelper.putSafe(tripItem, "distance", tripItem.optDouble("total_distance"));
                automaticTripsArray.put(tripItem);
                totalDistance += tripItem.optDouble("total_distance");
                // Each chosen automatic trip id is recorded, which the result intent passes back.
                selectedIds.add(tripItem.optString("_id"));
            } else {
                manualTripsArray.put(tripList.get(i));
            }
        }
        if (totalDistance > 0) {
            CommonHelper.putSafe(automaticObj, "trips", automaticTripsArray);
            CommonHelper.putSafe(automaticObj, "travel_type", "trip");
            CommonHelper.putSafe(automaticObj, "sub_type", "automatic");
            CommonHelper.putSafe(automaticObj, "name", CalronoHelper.formatTripDateRange(automaticTripsArray));
            CommonHelper.putSafe(automaticObj, "trip_count", automaticTripsArray.length());
            CommonHelper.putSafe(automaticObj, "total_distance", totalDistance);
            CommonHelper.putSafe(automaticObj, "type_id", sourceFieldId);
            CommonHelper.putSafe(automaticObj, "page_id", pageId);
            // A new item gets a fresh temp_id. An edited one keeps tempId so it stays matched in
            // the page state.
            if (expense.equals(TravelHelper.Expense.ADD_EXPENSE)) {
                CommonHelper.putSafe(automaticObj, "temp_id", UUID.randomUUID().toString());
            } else {
                CommonHelper.putSafe(automaticObj, "temp_id", tempId);
            }
            if (perKmEditable) {
                CommonHelper.putSafe(automaticObj, "total_amount", Float.parseFloat(amountField.getText().toString()));
            } else {
                CommonHelper.putSafe(automaticObj, "total_amount", calculateKmCost(totalDistance));
            }
            CommonHelper.putSafe(tripObj, "automatic", automaticObj);
        }
        CommonHelper.putSafe(tripObj, "manual", manualTripsArray);
        return tripObj;
    }

    /**
     * Empty text, text that does not parse, and values equal to zero are rejected. Example: "0.00"
     * is invalid and "3.5" is valid.
     */
    private boolean isValidAmount(String text) {
        try {
            return !text.trim().equals("") && Float.parseFloat(text) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void removeSelectedIds(JSONArray trips) {
        for (int i = 0; i < trips.length(); i++) {
            JSONObject tripObj = trips.optJSONObject(i);
            selectedIds.remove(tripObj.optString("_id"));
        }
    }

    /**
     * Sets loading before sending, so scroll events arriving during the request skip
     * loadMoreTrips. Every callback path clears loading and the spinner.
     */
    private void fetchTrips(String sequence, boolean refresh) {
        loading = true;
        swipeRefresh.setRefreshing(true);
        JSONObject params = new JSONObject();
        CommonHelper.putSafe(params, "accountId", activity.getAccountId());
        CommonHelper.putSafe(params, "userId", activity.getUserId());
        // The server receives the already-used ids along with the optional paging cursor, all as
        // one JSON string in the bulkData form part.
        CommonHelper.putSafe(params, "selectedIds", new JSONArray(selectedIds));
        if (sequence != null) {
            CommonHelper.putSafe(params, "sequence", sequence);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("bulkData", params.toString());
        MultipartBody requestBody = builder.build();
        ApiService service = RetrofitFactory.createRetrofit(activity.getApplicationContext()).create(ApiService.class);
        service.getTripsToReimburse(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody data) {
                loading = false;
                swipeRefresh.setRefreshing(false);
                JSONObject responseBody;
                try {
                    // An unreadable body becomes an empty object. It has no success flag, so
                    // handleTripsResponse ignores it.
                    responseBody = CommonHelper.parseJson(data.string());
                } catch (Exception e) {
                    responseBody = new JSONObject();
                }
                handleTripsResponse(responseBody, refresh);
            }

            @Override
            public void onError(String message) {
                loading = false;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(Throwable t) {
                loading = false;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onNetworkError(IOException ioException) {
                loading = false;
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Create-new, paging and pull-to-refresh exist only in add mode. The create listener is
     * attached even when the button stays hidden because manual trips are disabled.
     */
    private void configureButtons() {
        if (expense.equals(TravelHelper.Expense.ADD_EXPENSE)) {
            if (manualTripEnabled) {
                createNewButton.setVisibility(View.VISIBLE);
            }
            createNewButton.setOnClickListener(addTripClickListener);
        } else {
            createNewButton.setVisibility(View.GONE);
        }
        if (expense.equals(TravelHelper.Expense.ADD_EXPENSE)) {
            tripsList.addOnScrollListener(scrollListener);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    fetchTrips(null, true);
                }
            });
        } else {
            // Outside add mode the list is fixed, so pull-to-refresh is turned off.
            swipeRefresh.setEnabled(false);
        }
        if (expense.equals(TravelHelper.Expense.READ_EXPENSE)) {
            listHeader.setVisibility(View.GONE);
        }
        if (perKmEditable) {
            manualAmountLayout.setVisibility(View.VISIBLE);
        }

        if (failedTripsView) {
            removeLayout.setVisibility(View.VISIBLE);
        } else {
            removeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Trips that have a page_id are taken out, the rest are sorted by trip_date ascending, the
     * taken ones are appended, and the whole list is reversed. The result is page_id trips first,
     * then the others newest date first.
     */
    private void sortTrips(ArrayList<JSONObject> tripList) {
        ArrayList<JSONObject> sortList = new ArrayList<>();
        List<Integer> removeIndices = new ArrayList<>();
        // trips carrying a page_id are left out of the date sort and appended afterwards
        for (int i = 0; i < tripList.size(); i++) {
            if (tripList.get(i).has("page_id")) {
                sortList.add(tripList.get(i));
                removeIndices.add(i);
            }
        }
        CommonHelper.removeIndices(removeIndices, tripList);
        Collections.sort(tripList, new Comparator<JSONObject>() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    return dateFormat.parse(o1.optString("trip_date")).compareTo(dateFormat.parse(o2.optString("trip_date")));
                } catch (Exception e) {
                    // A trip_date that does not parse as dd-MM-yyyy aborts the sort, and the
                    // exception propagates out of saveSelection.
                    throw new IllegalArgumentException(e);
                }
            }
        });
        if (sortList.size() > 0) {
            tripList.addAll(sortList);
        }
        Collections.reverse(tripList);
    }

    /**
     * Fetches only when the last adapter position is on screen. Example: 10 visible rows starting
     * at position 40 with 50 items gives 50 ≥ 50, so it fetches. With 60 items it returns.
     */
    void loadMoreTrips() {
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
        if ((visibleItemCount + pastVisibleItems) < totalItemCount) {
            return;
        }
        // No cursor exists until the first page has loaded, so scrolling cannot start paging by
        // itself.
        if (nextSequence == null) {
            return;
        }
        fetchTrips(nextSequence, false);
    }

    /**
     * Bolds as many leading characters as the count has digits. Example: 12 bolds the first two
     * characters, which assumes the plural text starts with the number.
     */
    public void updateSelectedCount(int selected) {
        String quantityString = getContext().getResources().getQuantityString(R.plurals.trips_selected,
                selected, selected);
        SpannableStringBuilder builder = new SpannableStringBuilder(quantityString);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, String.valueOf(selected).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        infoText.setText(builder);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only trips returned in add mode are handled.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (expense == TravelHelper.Expense.ADD_EXPENSE) {
                if (data.getStringExtra("claims_trip_item") != null) {
                    JSONObject tripObj = CommonHelper.parseJson(data.getStringExtra("claims_trip_item"));
                    // A returned trip with a temp_id is an edit. It replaces the adapter row with
                    // the same temp_id, becomes selected, and trips is pointed at the adapter's
                    // array.
                    if (tripObj.has("temp_id")) {
                        String tempId = tripObj.optString("temp_id");
                        JSONArray existingTrips = adapter.getTrips();
                        if (existingTrips != null && existingTrips.length() > 0) {
                            for (int i = 0; i < existingTrips.length(); i++) {
                                JSONObject trip = existingTrips.optJSONObject(i);
                                if (trip.optString("temp_id").equals(tempId)) {
                                    try {
                                        existingTrips.put(i, tripObj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                        trips = existingTrips;
                        adapter.setTrips(existingTrips);
                        adapter.notifyDataSetChanged();
                        adapter.selectedTrips.put(tripObj.optString("_id"), tripObj);
                    } else {
                        // A returned trip without a temp_id is new. It gets random temp_id and _id
                        // values, so it can be matched on a later edit and selected by id.
                        CommonHelper.putSafe(tripObj, "temp_id", UUID.randomUUID());
                        CommonHelper.putSafe(tripObj, "_id", UUID.randomUUID());
                        trips = CommonHelper.replaceAt(trips, tripObj, 0);
                        adapter.addTrip(tripObj);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Read mode has no Done action, so nothing can be saved there.
        if (!expense.equals(TravelHelper.Expense.READ_EXPENSE)) {
            inflater.inflate(R.menu.filter_page_menu, menu);
            MenuItem item = menu.findItem(R.id.action_done);
            TextView textView = (TextView) item.getActionView().findViewById(R.id.menuItemText);
            textView.setText(getString(R.string.done));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveSelection();
                }
            });
        }
        activity.getContentHelper().setMenu(menu);
        activity.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back_24px));
        activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.handleBack();
            }
        });
        // The failed-trips view uses a fixed title. Otherwise the page name is shown, which needs
        // field to have been found by initViews.
        if (failedTripsView) {
            activity.getContentHelper().setTitle(getString(R.string.title_failed_trips));
        } else {
            activity.getContentHelper().setTitle(field.optString("name"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused when the fragment comes back from the back stack. This
        // keeps loaded trips and selections without refetching.
        if (rootView == null) {
            activity = (AppFormActivity) getActivity();
            rootView = inflater.inflate(R.layout.activity_reimbursing_trips, container, false);
            setHasOptionsMenu(true);
            readArguments();
            initViews();
            if (expense.equals(TravelHelper.Expense.ADD_EXPENSE)) {
                loadTrips();
            } else {
                loadExpenseItem();
            }
        }
        return rootView;
    }
}
