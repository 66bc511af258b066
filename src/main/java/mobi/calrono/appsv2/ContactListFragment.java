/*
 * Shows a paged list of customer or contact records inside the workflow activity and lets the user
 * open, add, select or delete them. onCreateView wires everything once: it binds views, reads
 * arguments, builds the adapter, sets listeners and then loadContent picks a data source and
 * fetches the first page. Further pages come from the scroll listener, which uses the last item's
 * sequence as the cursor, and the loading and endReached flags keep fetches from overlapping or
 * repeating. Results from launched screens (place search, record create or edit) come back through
 * onActivityResult and update the list in place.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance.LocationData;
import mobi.calrono.app.systemapps.attendance.LocationTracker;
import mobi.calrono.appsv2.reportloader.DataSource;
import mobi.calrono.appsv2.reportloader.DropdownDataSource;
import mobi.calrono.appsv2.reportloader.LoadCallback;
import mobi.calrono.appsv2.reportloader.LocalDataSource;
import mobi.calrono.appsv2.reportloader.ResultNotifier;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactListFragment extends RecordListFragment {

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
       // Intentionally does not save state.
    }  
	
	/**
	 * List widget and its linear layout manager; the scroll listener reads the manager to decide
	 * when to load the next page.
	 */
	RecyclerView recyclerView;
	LinearLayoutManager layoutManager;
    /**
     * Adapter holding the shown records in items; every fetch, insert, replace and delete changes
     * this list and then notifies the adapter.
     */
    ContactListAdapter2 adapter5;
    /**
     * Chosen in loadContent as a local or dropdown source; stays null until then, so fetches
     * before that are skipped.
     */
    DataSource dataSource;
    /**
     * Offline dropdown data for the current app, passed to every fetch and to the edit page; it
     * can be null when the source is not local.
     */
    JSONObject syncData;
    View fragmentRoot;
    /**
     * Set once a page comes back empty so scrolling stops asking for more; only reload clears it.
     */
    boolean endReached = false;
    /**
     * True while a fetch is in flight; the scroll listener returns early while it is set.
     */
    boolean loading;

    /**
     * Both flags are set in setupAdapter from the field type and reportIdAlt and steer how taps
     * are handled in editItem.
     */
    boolean multiSelect;
    boolean contactMode;
    /**
     * Progress area shown while a geo-fenced list waits for a location fix.
     */
    View locationSection;

    /**
     * Needs non-null arguments; missing keys give empty strings, so entityType and stage are never
     * null after this.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        entityType = bundle.getString("activity", "");
        stage = bundle.getString("appId", "");
    }

    /**
     * Returns the "sequence" of the last shown record, used as the paging cursor, or null when the
     * list is empty so the fetch starts from the top.
     */
    private String getLastSequence() {
        if (adapter5.items != null && adapter5.items.size() > 0) {
            return adapter5.items.get(adapter5.items.size() - 1).optString("sequence");
        }
        return null;
    }

    /**
     * Request 178 is the place search started in launchPlaceAutocomplete; 11 inserts a returned
     * report at the top and 12 swaps one in place.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 178) {
            if (resultCode == Activity.RESULT_OK) {
               // The picked place is mapped to a customer JSON using the app definition; a usable
               // one opens a prefilled create form, an empty one falls back to a blank record.
               JSONObject customer = new PlaceJsonMapper(dataController.getAppJson()).toJson(Autocomplete.getPlaceFromIntent(data));
               if (customer != null && customer.length() > 0) {
                   importPlace(customer);
               } else {
                   super.createRecord(null);
               }
            }
        }
        else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
        	JSONObject report = CalronoHelper.parseJson(data.getStringExtra("report"));
			adapter5.items.add(0, report);
			adapter5.notifyItemInserted(0);
        }
        else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
        	replaceReport(CalronoHelper.parseJson(data.getStringExtra("report")));
		} else if (requestCode != 11 && requestCode != 12 && requestCode != 777) {
            super.createRecord(null);
        }
    }

    /**
     * A report owned by another user cannot be deleted; reports without a "user" object are
     * allowed.
     */
    private boolean canDelete(JSONObject report) {
		boolean canDelete = true;
		if (report.optJSONObject("user") != null && !report.optJSONObject("user").optString("_id").equals(dataController.getUserId())) {
			canDelete = false;
			// Drops the last character of entityType for the message, so "customers" reads as
			// "customer".
			Toast.makeText(dataController.getApplicationContext(), "You can not delete a " + entityType.substring(0, entityType.length() - 1) + " which is not created by you", Toast.LENGTH_SHORT).show();
		}
		return canDelete;
	}
    
    /**
     * Reports with neither a record_version nor an _id exist only offline and are removed from
     * local storage outright; others are marked "removed" in the background. The row is then taken
     * out of the adapter.
     */
    private void deleteLocalReport(JSONObject report, int position) {
        if (report.optString("record_version").isEmpty() && report.optString("_id").isEmpty()) {
            filters.deleteOfflineDropdown(stage, dataController.getAccountId(), report.optString("_id"), report.optString("temporary_report_id"));
        } else {
            filters.refreshDropdownInBackground(stage, dataController.getAccountId(), report, "removed");
        }
        adapter5.items.remove(position);
        adapter5.notifyItemRemoved(position);
    }
    
    /**
     * Deletes the row at position: local removal happens first so the list updates at once, then
     * the server request is sent and its reply only cleans up offline copies.
     */
    final void deleteReport(int position) {
    	JSONObject report = adapter5.items.get(position);
    	if (report != null && canDelete(report)) {
	    	JSONObject request  = new JSONObject();
	    	JSONObject postData = new JSONObject();
	    	
	    	// Records not yet saved on the server have a blank _id, so their temporary_report_id
	    	// is sent as the record id instead.
	    	String recordId = report.optString(report.optString("_id").trim().equals("") ? "temporary_report_id" : "_id");
        	CalronoHelper.putSafe(postData, "accountId", dataController.getAccountId());
        	CalronoHelper.putSafe(postData, "userId",    dataController.getUserId());
        	CalronoHelper.putSafe(postData, "appId",            stage);
        	CalronoHelper.putSafe(postData, "record_id",   	   recordId);
        	CalronoHelper.putSafe(postData, "record_version",   report.optInt("record_version"));
	    	CalronoHelper.putSafe(request, "url",  AppConstants.baseUrl + "calrono/delete-report/");
	    	CalronoHelper.putSafe(request, "data", postData);
	    	
	    	deleteLocalReport(report, position);
	    	
	    	new HttpRequestTask(dataController, new PostCallback() {
				
				@Override
				public void onResult(String result, int statusCode) {
					// Only a 200 reply with success and a deleted_reports list triggers local
					// cleanup and the toast; any other reply leaves the already-removed row gone
					// with no message.
					if (statusCode == 200) {
						JSONObject response = CalronoHelper.parseJson(result);
						if (response.optBoolean("success") && response.optJSONObject("result").has("deleted_reports")) {
							JSONArray deletedReports = response.optJSONObject("result").optJSONArray("deleted_reports");
							// Removes the offline copies for every id the server reports as
							// deleted.
							filters.deleteOfflineDropdowns(stage, dataController.getAccountId(), deletedReports);
							Toast.makeText(dataController, FeedViewUtils.capitalize(entityType.substring(0, entityType.length() -1)) +" deleted", Toast.LENGTH_SHORT).show();
						}
					}
				}				
			}, 2, dataController.getAccountId()).execute(request);
    	}
    }

    /**
     * Must run before setupAdapter and setListeners, which use the views found here.
     */
    private void bindViews() {
        recyclerView = fragmentRoot.findViewById(R.id.list);
        fab         = fragmentRoot.findViewById(R.id.fab_btn);
        swipeRefresh = fragmentRoot.findViewById(R.id.swipe_container);
        // rootView here is the empty-list placeholder, not the fragment root (that is fragmentRoot).
        rootView    = fragmentRoot.findViewById(R.id.empty_list);
        locationSection = fragmentRoot.findViewById(R.id.locationSection);

        // Pull-to-refresh starts off; setRefreshing is still used as a loading spinner during
        // fetches.
        swipeRefresh.setEnabled(false);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
    }

    // ── Data ──────────────────────────────────────────────────────────────────

    private boolean isOfflineAvailable() {
        // True only when the field exists and is flagged offline_available; a missing flag counts
        // as false.
        return dataController.field != null && dataController.field.optBoolean("offline_available");
    }

    /**
     * A null or empty field means the list was opened from the app summary rather than from a form
     * field.
     */
    private boolean isAppDataEmpty() {
        return dataController.field == null || dataController.field.length() == 0;
    }

    /**
     * Loads page one with a null cursor and replaces the whole list, then shows or hides the empty
     * placeholder.
     */
    private void fetchFirstPage() {
        swipeRefresh.setRefreshing(true);
        loading = true;
        dataSource.fetch(syncData, dataController.field, modelName, buildLocationJson(),
                dataController.label, dataController.fieldsArray, null, new LoadCallback() {
            @Override public void onLoaded(JSONArray data, boolean fromServer) {
                // The list is changed only in onRefreshed here; onLoaded passes its data and the
                // source flag to ResultNotifier along with this callback.
                ResultNotifier.dispatch(this, data, fromServer);
            }
            @Override public void onRefreshed(JSONArray data) {
                adapter5.items = (ArrayList<JSONObject>) CalronoHelper.toList(data);
                adapter5.notifyDataSetChanged();
                updateEmptyView();
                loading = false;
                swipeRefresh.setRefreshing(false);
            }
            @Override public void onFailed() {
                updateEmptyView();
                loading = false;
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Picks the data source in three cases: no field uses local storage keyed by the summary
     * entry's _id, an offline_available field uses local storage keyed by the field's _id, and any
     * other field uses the dropdown source.
     */
    private void loadContent() {
        if (isAppDataEmpty()) {
            syncData = filters.getOfflineDropdown(dataController.getSummaryJson().optJSONObject(entityType).optString("_id"), dataController.getAccountId());
            dataSource = new LocalDataSource(getContext(), dataController.getAccountId());
            // Without offline data the app is treated as out of date: a toast is shown, apps are
            // synced in the background and the activity closes without fetching.
            if (syncData == null) {
                Toast.makeText(getContext(), dataController.getString(R.string.outdated_cc_offline_app), Toast.LENGTH_LONG).show();
                CalronoHelper.syncAppsAsync(CalronoApplication.getInstance().getApplicationContext());
                dataController.finish();
            } else {
                fetchFirstPage();
            }
        } else if (isOfflineAvailable()) {
            syncData = filters.getOfflineDropdown(dataController.field.optString("_id"), dataController.getAccountId());
            dataSource = new LocalDataSource(getContext(), dataController.getAccountId());
            if (syncData == null) {
                Toast.makeText(getContext(), dataController.getString(R.string.outdated_cc_offline_app), Toast.LENGTH_LONG).show();
                CalronoHelper.syncAppsAsync(CalronoApplication.getInstance().getApplicationContext());
                dataController.finish();
            } else {
                fetchFirstPage();
            }
        } else {
            syncData = filters.getOfflineDropdown(dataController.field.optString("_id"), dataController.getAccountId());
            DropdownDataSource dropdownDataSource = new DropdownDataSource(getContext(), dataController.getAccountId());
            // The dropdown source is given the activity's searchText as its dropdown id.
            dropdownDataSource.setDropdownId(dataController.searchText);
            dataSource = dropdownDataSource;
            // Geo-fenced fields hold back the first fetch until a location arrives, so results can
            // be filtered by where the user is.
            if (dataController.field != null && dataController.field.optBoolean("geo_fence")) {
                locationSection.setVisibility(View.VISIBLE);
                new LocationTracker(getContext(), new AttendanceLocationCallback() {
                    @Override public void onAttendanceChanged(LocationData locationData) {
                        // The location reply can arrive after the fragment is detached, so it is
                        // ignored unless still added.
                        if (isAdded()) {
                            locationSection.setVisibility(View.GONE);
                            // An empty or null status means a fix was obtained: the location is
                            // stored and page one is fetched. A status with play_services false
                            // prompts a Play Services check; the key defaults to true, so its
                            // absence does not. Any other status just hides the progress area with
                            // no fetch.
                            if (locationData.getStatus() == null || locationData.getStatus().length() <= 0) {
                                location = locationData.getLocation();
                                fetchFirstPage();
                            } else if (!locationData.getStatus().optBoolean("play_services", true)) {
                                CalronoHelper.checkPlayServices(dataController);
                            }
                        }
                    }
                    @Override public void onLocationChanged(Location location) {}
                }, "customer_contact_dd", true, dataController.getAccountId()).startLocationUpdates();
            } else {
                fetchFirstPage();
            }
        }
    }

    /**
     * Builds the adapter with any preselected items, the summary fields to show and the mode
     * flags.
     */
    private void setupAdapter() {
        // Load selected items map (multi-select mode)
        Map<String, JSONObject> selected = new HashMap<>();
        // Preselected items come as a JSON array in the intent and are keyed by _id, so a repeated
        // _id keeps the last entry.
        if (dataController.getIntent().getStringExtra("selectedList") != null) {
            JSONArray arr = CalronoHelper.parseJsonArray(dataController.getIntent().getStringExtra("selectedList"));
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    selected.put(item.optString("_id"), item);
                }
            }
        }

        JSONObject summaryFields;
        // Summary fields come from the field when one is set, otherwise from this entity's entry
        // in the app summary.
        boolean fieldReadMode = dataController.field != null && dataController.field.length() != 0;
        if (fieldReadMode) {
            summaryFields = dataController.field.optJSONObject("summary_fields");
        } else {
            JSONObject appSummary = dataController.getSummaryJson().optJSONObject(entityType);
            summaryFields = appSummary.optJSONObject("summary_fields");
        }

        multiSelect = dataController.field != null && dataController.field.optString("type").equals("multiSelect");
        contactMode = dataController.reportIdAlt != null &&
                (dataController.reportIdAlt.equals("customers") || dataController.reportIdAlt.equals("contacts"));

        adapter5 = new ContactListAdapter2(getContext(), summaryFields, selected, contactMode, multiSelect, dataController.theme, this);
        recyclerView.setAdapter(adapter5);
        // Hides the activity-level rootView now that the list is in place.
        dataController.rootView.setVisibility(View.GONE);
    }

    /**
     * Shows the placeholder when the list is null or has no rows.
     */
    private void updateEmptyView() {
        if (adapter5.items == null || adapter5.items.size() == 0) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the add button, pull-to-refresh and paging on scroll.
     */
    private void setListeners() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataController.setupProfile(dataController.getSummaryJson().optJSONObject(entityType));
                // Customers with google_place_import enabled get an options sheet first; its
                // target request code 777 is the one onActivityResult skips.
                if (entityType.equals("customers") && dataController.getAppJson().optBoolean("google_place_import")) {
                    NewCustomerOptionsSheet sheet = new NewCustomerOptionsSheet();
                    sheet.setTargetFragment(ContactListFragment.this, 777);
                    sheet.show(getActivity().getSupportFragmentManager(), "");

                } else {
                    ContactListFragment.super.createRecord(ContactListFragment.this);
                }
            }
        });

        // Pull-to-refresh does not refetch here; it stops the spinner and asks a
        // CustomerContactLandingFragment target, if there is one, to run a manual sync.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            Fragment fragment = getTargetFragment();
            if (fragment != null && fragment instanceof CustomerContactLandingFragment) {
                ((CustomerContactLandingFragment) fragment).startManualSync();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalCount = layoutManager.getItemCount();
                int lastVisible  = layoutManager.findLastVisibleItemPosition();
                // Fetches only when idle, not at the end, and the last row is visible: with 20
                // rows and last visible index 17, 20 > 18 returns; at index 19, 20 > 20 is false
                // so the next page loads.
                if (loading || endReached || totalCount > lastVisible + 1) return;
                swipeRefresh.setRefreshing(true);
                loading = true;
                if (dataSource == null) return;
                // Unlike page one this passes a null label and the last sequence as the cursor.
                dataSource.fetch(syncData, dataController.field, modelName, buildLocationJson(),
                        null, dataController.fieldsArray, getLastSequence(), new LoadCallback() {
                    @Override public void onLoaded(JSONArray data, boolean fromServer) {
                        ResultNotifier.dispatch(this, data, fromServer);
                    }
                    @Override public void onRefreshed(JSONArray data) {
                        // An empty page marks the end so later scrolls do nothing; otherwise rows
                        // are appended.
                        if (data == null || data.length() == 0) {
                            endReached = true;
                        } else {
                            adapter5.items.addAll(CalronoHelper.toList(data));
                            adapter5.notifyDataSetChanged();
                        }
                        updateEmptyView();
                        loading = false;
                        swipeRefresh.setRefreshing(false);
                    }
                    @Override public void onFailed() {
                        updateEmptyView();
                        loading = false;
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * Puts the activity into create mode with a fresh page stack and the imported place as the
     * report, then opens the linked form page.
     */
    private void importPlace(JSONObject customer) {
        dataController.resetPageLists();
        dataController.editable = true;
        dataController.pageStack.clear();
        dataController.pageMode = "create";
        dataController.saveMode = "create";
        dataController.setReport(customer);

        Bundle b2 = new Bundle();
        b2.putString("mode", "create");
        b2.putBoolean("pageReadMode", false);
        b2.putBoolean("importContact", true);
        b2.putString("fieldId", dataController.getAppJson().optString("linked_page"));
        // For customers and contacts, non-blank search text is passed as the default name of the
        // new record.
        if (entityType != null && (entityType.equals("customers") || entityType.equals("contacts")) && dataController.searchInput != null && !dataController.searchInput.getText().toString().trim().equals("")) {
            b2.putString("defaultName", dataController.searchInput.getText().toString().trim());
        }
        dataController.openFormPageRequest(b2, this);
    }

    private void updateFabVisibility() {
        // A read-only summary hides the add button; any other access, or no summary, shows it.
        if (dataController.getSummaryJson() != null && dataController.getSummaryJson().optString("access").equals("read")) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
    }

    private void applyFabTint() {
        fab.setBackgroundTintList(ColorStateList.valueOf(dataController.theme.accentColor));
    }

    /**
     * Finds the first row whose temporary_report_id matches the returned report and swaps it in;
     * with no match the list is unchanged.
     */
    private void replaceReport(JSONObject report) {
        try {
            if (adapter5 != null && adapter5.items != null && adapter5.items.size() > 0) {
                for (int i = 0; i < adapter5.items.size(); i++) {
                    if (adapter5.items.get(i).optString("temporary_report_id").equals(report.optString("temporary_report_id"))) {
                        try {
                            adapter5.items.set(i, report);
                            adapter5.notifyItemChanged(i);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the selected records back to the caller with result code 1 and closes the activity;
     * with nothing selected a toast is shown and the screen stays.
     */
    public void submitSelection() {
        JSONArray result = new JSONArray();
        // The selection map is keyed by _id, so each record appears once in the result.
        for (String id : adapter5.selectedItems.keySet()) {
            result.put(adapter5.selectedItems.get(id));
        }
        if (result.length() > 0) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("_id", stage);
            resultIntent.putExtra("fieldId", dataController.field.optString("_id"));
            resultIntent.putExtra("field", dataController.field.toString());
            resultIntent.putExtra("data", result.toString());
            dataController.setResult(1, resultIntent);
            dataController.finish();
        } else {
            Toast.makeText(dataController.getApplicationContext(), R.string.select_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the row menu with only delete visible; the listener gets the row position to act on.
     */
    public boolean showPopupMenu(View v, int position) {
        PopupMenu popup = new PopupMenu(dataController, v);
        popup.setOnMenuItemClickListener(new ReportMenuListener(this, position));
        popup.inflate(R.menu.report_popup);
        // Items are picked by index, so this depends on report_popup listing delete first; the
        // two after it are hidden here.
        MenuItem location = popup.getMenu().getItem(1);
        MenuItem share = popup.getMenu().getItem(2);
        MenuItem delete = popup.getMenu().getItem(0);
        delete.setTitle(R.string.delete);
        share.setVisible(false);
        location.setVisible(false);
        popup.show();
        // Returns false so the long press is not reported as consumed.
        return false;
    }

    /**
     * A parent contact starts the place search; anything else opens a blank create form with this
     * fragment as target.
     */
    public void addItem(boolean parentContact) {
        dataController.setupProfile(dataController.getSummaryJson().optJSONObject(entityType));
        if (parentContact) {
            launchPlaceAutocomplete();
        } else {
			super.createRecord(this);
		}
    }

    /**
     * In contact mode a tap replaces the contact directly, and in multi-select contact mode
     * nothing happens here. Otherwise, after a 200 ms delay, the row is loaded into the activity
     * in edit mode and the customer page is opened.
     */
    public void editItem(View v, final int position) {
        if (contactMode) {
            if (!multiSelect) {
                dataController.replaceContact(adapter5.items.get(position));
            }
        } else {
            v.postDelayed(new Runnable() {
                @Override public void run() {
                    dataController.setupProfile(dataController.getSummaryJson().optJSONObject(entityType));
                    dataController.pageStack.clear();
                    dataController.saveMode = "edit";
                    JSONObject report = adapter5.items.get(position);
                    // Removes temp_pic from the report object held in the list itself, so the row
                    // loses it too.
                    report.remove("temp_pic");
                    dataController.setReport(report);
                    dataController.pageStack.add(report);
                    Bundle args = new Bundle();
                    args.putString("data",      report.toString());
                    args.putString("app_code",  entityType);
                    // sync_data is added only when offline data was found.
                    if (syncData != null) {
                        args.putString("sync_data", syncData.toString());
                    }
                    args.putString("accountId", dataController.accountId);
                    dataController.openCustomerPageFor(args, ContactListFragment.this);
                }
            }, 200);
        }
    }

    public void onLongPress(View v, int position) {
		showPopupMenu(v, position);
    }

    /**
     * Initialises Places on first use, then opens the full-screen search limited to
     * establishments; the result comes back to onActivityResult as request 178.
     */
    public void launchPlaceAutocomplete() {
        if (!Places.isInitialized()) {
            Places.initialize(getContext(), getString(R.string.dev_places_key));
        }
        List<Place.Field> fieldList = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.WEBSITE_URI, Place.Field.PHOTO_METADATAS, Place.Field.PHONE_NUMBER);
        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fieldList)
                .setTypeFilter(TypeFilter.ESTABLISHMENT)
                .build(getContext());
        startActivityForResult(intent, 178);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across calls, so returning to this fragment reuses it and only
        // refreshes the adapter instead of rebuilding and refetching.
        if (fragmentRoot == null) {
            fragmentRoot = inflater.inflate(R.layout.customer_contact_list_fragment, container, false);
            dataController = (WorkflowActivity) getActivity();
            bindViews();
            // Order matters: views must be bound before setupAdapter and showEmptyState use them,
            // arguments read before entityType is used, and the database and adapter ready before
            // loadContent's callbacks touch them.
            readArguments();
            filters = AppDatabase.getInstance(dataController.getApplicationContext());
            setupAdapter();
            setListeners();
            showEmptyState();
            updateFabVisibility();
            applyFabTint();
            loadContent();
        } else {
            adapter5.notifyDataSetChanged();
        }
        return fragmentRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Only contacts and customers get their own text and image; other types keep what the layout
     * defines.
     */
    public void showEmptyState() {
        if (rootView != null) {
            ImageView img  = rootView.findViewById(R.id.emptyImage);
            TextView infoText = rootView.findViewById(R.id.info);
            TextView addText  = rootView.findViewById(R.id.addInfo);
            img.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (entityType.equals("contacts")) {
                infoText.setText(R.string.no_contacts);
                addText.setText(R.string.add_new_contact);
                img.setImageResource(R.drawable.empty_contacts_list_vector);
            } else if (entityType.equals("customers")) {
                infoText.setText(R.string.no_customers);
                addText.setText(R.string.add_new_customer);
                img.setImageResource(R.drawable.empty_customers_list_vector);
            }
        }
    }

    /**
     * Switches the list to another model and loads it from the start.
     */
    protected void reload(String newModelName, boolean forceRefresh) {
        modelName = newModelName;
        // The list is emptied first, so getLastSequence below returns null and the fetch starts
        // from the top. endReached is cleared so paging can resume for the new model.
        endReached = false;
        adapter5.items = new ArrayList<>();
        adapter5.notifyDataSetChanged();
        if (dataSource != null) {
            // The source offset is reset before fetching so it does not carry on from the old
            // model.
            dataSource.resetOffset();
            loading = true;
            dataSource.fetch(syncData, dataController.field, modelName, buildLocationJson(),
                    dataController.label, dataController.fieldsArray, getLastSequence(), new LoadCallback() {
                @Override public void onLoaded(JSONArray data, boolean fromServer) {
                    ResultNotifier.dispatch(this, data, fromServer);
                }
                // Replaces the list with the new rows; unlike the other fetches this does not
                // touch the refresh spinner.
                @Override public void onRefreshed(JSONArray data) {
                    adapter5.items = (ArrayList<JSONObject>) CalronoHelper.toList(data);
                    adapter5.notifyDataSetChanged();
                    loading = false;
                    updateEmptyView();
                }
                @Override public void onFailed() {
                    loading = false;
                }
            });
        }
    }
}
