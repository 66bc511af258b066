/*
 * Shows a tabbed pager of customer and contact lists for the owning WorkflowActivity, with an
 * activities timeline and an optional email tab added when the activity's field is empty. Views
 * and pages are built once and kept in rootView, so later onCreateView calls only hide the
 * keyboard. Each list or email page is also stored in fragmentsByTag, and the search listener, the
 * done action and the sync receiver walk that map to reload, filter or submit. Importing a device
 * contact goes through a permission check, the picker result, a background cursor read and then
 * the activity's create-form flow. A manual sync starts a service for apps not already pending,
 * shows a dialog and listens for broadcasts until the sync completes; onDestroy unregisters the
 * receivers.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.sync.OfflineAppReportsSyncService;
import mobi.calrono.appsv2.activityTimeline.TimelineFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerContactLandingFragment extends Fragment {

    /**
     * Request code passed with setTargetFragment to each list page, so those pages can report back
     * to this fragment.
     */
    private static final int CONTACTS_REQUEST = 77;
    /**
     * Used both as the READ_CONTACTS permission request code and as the picker's activity request
     * code; onActivityResult acts only on this code.
     */
    private static final int PICK_CONTACT = 179;

    View rootView;
    TabLayout tabLayout;
    ViewPager viewPager;
    WorkflowActivity activity;
    LandingPagerAdapter pagerAdapter;
    /**
     * Holds pages keyed "customers", "contacts" or "email". A later page for the same key replaces
     * the earlier entry. HashMap iteration order is unspecified, which affects
     * refreshFirstFragment.
     */
    HashMap<String, Fragment> fragmentsByTag;
    AlertDialog syncDialog;
    /**
     * Set before registering, so the receiver is registered at most once; onDestroy unregisters
     * only while it is true.
     */
    boolean syncReceiversRegistered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of these steps matters. fragmentsByTag must exist before setupViewPager,
        // because building the adapter calls createAppFragment and createEmailFragment, which
        // write into the map. findViews must run before the pager and tabs are set up.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.customer_contact_fragment, null, false);
            activity = (WorkflowActivity) getActivity();
            fragmentsByTag = new HashMap<>();
            findViews();
            setHasOptionsMenu(true);
            setupViewPager();
            setupTabs();
            setupToolbarNavigation();
            setHasOptionsMenu(true);

            // If a sync for either app was already pending when the page opened, this listens so
            // the lists reload when that sync finishes.
            registerSyncReceiverIfSynced();
        } else { //on backnavigation, we need to hide the keyboard
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        return rootView;
    }

    private void findViews() {
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
    }

    /**
     * An empty field adds the timeline and email tabs and makes a manual sync cover both apps
     * instead of just the field's own _id.
     */
    private boolean isAccountDetailsEmpty() {
        return activity.field == null || activity.field.length() == 0;
    }

    private void registerSyncReceiverIfSynced() {
        // The check is made separately for each app present in the summary, using that app's _id.
        // A pending sync for either app is enough to register the receivers.
        if((activity.getSummaryJson().optJSONObject("customers") != null
                && OfflineAppReportsSyncService.isPending(activity.getAccountId(), activity.getSummaryJson().optJSONObject("customers").optString("_id")))
            || (activity.getSummaryJson().optJSONObject("contacts") != null
                && OfflineAppReportsSyncService.isPending(activity.getAccountId(), activity.getSummaryJson().optJSONObject("contacts").optString("_id")))) {
            registerSyncReceivers();
        }
    }

    private void setupViewPager() {
        pagerAdapter = new LandingPagerAdapter(activity.getApplicationContext(), activity.getSupportFragmentManager());
        // There are at most four pages: customers, contacts, activities and email. A limit of 3
        // therefore keeps every page alive from any position.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
    }

    private void setupTabs() {
        // In customers/contacts mode the tab strip is hidden, but the pager still holds every page
        // that buildPages produced.
        if(activity.reportIdAlt != null && (activity.reportIdAlt.equals("customers")
                                    || activity.reportIdAlt.equals("contacts"))) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.calrono_title));
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    class LandingPagerAdapter extends FragmentStatePagerAdapter {

        JSONArray titles = new JSONArray();
        List<Fragment> fragments = new ArrayList<>();

        public LandingPagerAdapter(Context ctx, FragmentManager fm) {
            super(fm);
            buildPages();
        }

        /**
         * titles and fragments are filled in step, so position i has a matching title and page.
         * With both apps present and reportIdAlt not "contacts", the order is customers then
         * contacts. With reportIdAlt "contacts", only the contacts page is built. The timeline and
         * email pages are appended only when the field is empty and at least one app page exists.
         */
        private void buildPages() {
            if(activity.getSummaryJson() != null) {
                if(activity.getSummaryJson().has("contacts") && activity.getSummaryJson().has("customers")
                        && !"contacts".equals(activity.reportIdAlt)) {
                    titles.put(activity.getSummaryJson().optJSONObject("customers").optString("appname"));
                    titles.put(activity.getSummaryJson().optJSONObject("contacts").optString("appname"));
                    fragments.add(createAppFragment("customers"));
                    fragments.add(createAppFragment("contacts"));
                } else if(activity.getSummaryJson().has("contacts")) {
                    titles.put(activity.getSummaryJson().optJSONObject("contacts").optString("appname"));
                    fragments.add(createAppFragment("contacts"));
                } else if(activity.getSummaryJson().has("customers")) {
                    titles.put(activity.getSummaryJson().optJSONObject("customers").optString("appname"));
                    fragments.add(createAppFragment("customers"));
                }
                if(isAccountDetailsEmpty() && titles.length() > 0) {
                    titles.put(getString(R.string.activities));
                    fragments.add(new TimelineFragment());

                    // rootView is inflated before setupViewPager runs, so it has a context here.
                    Context cont = rootView.getContext();
                    if(CalronoHelper.isEmailEnabled(cont, FeedViewUtils.getCurrentAccountId(cont))) {
                        titles.put(getString(R.string.email));
                        fragments.add(createEmailFragment());
                    }
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            if(titles == null) {
                return 0;
            }
            // The page count follows titles, which always grow together with fragments in
            // buildPages.
            return titles.length();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // optString returns an empty string for a position with no title.
            return titles.optString(position);
        }
    }

    /**
     * The email page is given this account's app ids, all set to true and the account details as a
     * string. It is registered under "email", so search text reaches it through setSearchQuery.
     */
    private CustomerEmailFragment createEmailFragment() {
        CustomerEmailFragment mFragment = new CustomerEmailFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString("accountId", activity.getAccountId());
        mBundle.putString("app_ids", buildAppIdsJson());
        mBundle.putBoolean("all", true);
        mBundle.putString("accountDetailsDto",activity.accountDetails.toString());
        mFragment.setArguments(mBundle);

        if(fragmentsByTag.containsKey("email")) {
            fragmentsByTag.remove("email");
        }
        fragmentsByTag.put("email", mFragment);

        return mFragment;
    }

    /**
     * Only apps present in the summary are included, with contacts first and then customers, so
     * the array holds zero to two ids.
     */
    private String buildAppIdsJson() {
        JSONArray apps = new JSONArray();
        if(activity.getSummaryJson().has("contacts")) {
            apps.put(activity.getSummaryJson().optJSONObject("contacts").optString("_id"));
        }
        if(activity.getSummaryJson().has("customers")) {
            apps.put(activity.getSummaryJson().optJSONObject("customers").optString("_id"));
        }
        return apps.toString();
    }

    /**
     * The parameter is the summary key ("customers" or "contacts") and shadows the field, so
     * this.activity is needed to reach the summary JSON. The key is also used as the map tag and
     * the "activity" argument.
     */
    private Fragment createAppFragment(String activity) {
        Fragment fragment = new ContactListFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString("activity", activity);
        mBundle.putString("appId", this.activity.getSummaryJson().optJSONObject(activity).optString("_id"));

        fragment.setArguments(mBundle);

        if(fragmentsByTag.containsKey(activity)) {
            fragmentsByTag.remove(activity);
        }
        fragment.setTargetFragment(this, CONTACTS_REQUEST);
        fragmentsByTag.put(activity, fragment);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.customer_contact_landing, menu);
        // The menu and a person-add overflow icon are handed to the activity's content helper
        // before the items are configured.
        activity.getContentHelper().setMenu(menu);
        activity.getContentHelper().setOverflowIcon(ContextCompat.getDrawable(activity, R.drawable.person_add_vector));

        updateTitle();
        activity.getToolbar().setTitleTextColor(activity.theme.toolbarTextColor);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem importItem = menu.findItem(R.id.import_contact);
        MenuItem doneItem = menu.findItem(R.id.done);

        setupSearchView(searchItem);
        activity.contentHelper.setSearchItem(searchItem);
        // When finishOnSave is set, the search field opens expanded straight away.
        if(activity.finishOnSave) {
            searchItem.expandActionView();
        }

        // In customers/contacts mode, import is hidden and done appears only when the field's type
        // is "multiSelect". Otherwise done is hidden, and import is shown only when a contacts app
        // exists, because the imported contact opens in the contacts form.
        if(activity.reportIdAlt != null && (activity.reportIdAlt.equals("customers")
                || activity.reportIdAlt.equals("contacts"))) {
            importItem.setVisible(false);
            if(activity.field != null && activity.field.optString("type").equals("multiSelect")) {
                doneItem.setVisible(true);
            }
            activity.getContentHelper().setSearchItem(searchItem);
        } else {
            doneItem.setVisible(false);
            searchItem.setVisible(true);
            if(activity.getSummaryJson().has("contacts")) {
                importItem.setVisible(true);
            } else {
                importItem.setVisible(false);
            }
        }
    }

    private void updateTitle() {
        if(activity.reportIdAlt != null && (activity.reportIdAlt.equals("customers")
                || activity.reportIdAlt.equals("contacts"))) {
            if(activity.reportIdAlt.equals("contacts")) {
                activity.getToolbar().setTitle(getString(R.string.contacts));
            } else if(activity.reportIdAlt.equals("customers")) {
                activity.getToolbar().setTitle(getString(R.string.customers));
            }
        } else {
            // Outside customers/contacts mode, the title comes from the summary's own appname.
            activity.getToolbar().setTitle(activity.getSummaryJson().optString("appname"));
        }
    }

    private void setupToolbarNavigation() {
        activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

    }

    /**
     * Styles the search text and hint white and binds the searchable info. The cursor is set by
     * writing TextView's private mCursorDrawableRes field through reflection; any failure there is
     * caught and printed, leaving the default cursor.
     */
    public void setupSearchView(MenuItem searchItem) {
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        activity.searchInput = (EditText) searchView.findViewById(R.id.search_src_text);
        if (searchView != null && activity.searchInput != null) {
            activity.searchInput.setTextColor(Color.WHITE);
            activity.searchInput.setHint("Search");
            activity.searchInput.setHintTextColor(getResources().getColor(R.color.white));

            try {
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(activity.searchInput, R.drawable.white_cursor); //use a white cursor in the search field
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SearchView searchView1 = null;
        if (searchItem != null) {
            searchView1 = (SearchView) searchItem.getActionView();
        }
        if (searchView1 != null) {
            searchView1.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        }

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            // Every text change reloads every list page and passes the query to the email page.
            // Exceptions are logged, and the event is still reported as handled.
            public boolean onQueryTextChange(String newText) {
                try {
                    filterFragments(newText, true);
                } catch (Exception e) {
                    Log.e("IOException", e.getMessage());
                }
                return true;
            }

            // Submitting the query is consumed with no further action, since filtering already
            // happens as the user types.
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        };
        if (searchView != null) {
            searchView.setOnQueryTextListener(queryTextListener);
        }
        try {
            ImageView searchImgView = (ImageView) searchView
                    .findViewById(R.id.search_mag_icon);
            searchImgView.setImageResource(R.drawable.search_vector);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items fall through to the superclass call, whose return value is the result
        // for every item.
        switch(item.getItemId()) {
            case R.id.import_contact :
                pickContact();
                break;
            case R.id.done :
                refreshFirstFragment();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Submits the selection of whichever entry the HashMap iterator yields first. That is decided
     * by hash order, not by tab order, and nothing happens if that entry is the email page.
     */
    private void refreshFirstFragment() {
        if(fragmentsByTag != null) {
            Iterator<String> iterator = fragmentsByTag.keySet().iterator();
            if(iterator.hasNext()) {
                String tag = iterator.next();
                Fragment fragment = fragmentsByTag.get(tag);
                if(fragment instanceof ContactListFragment) {
                    ((ContactListFragment) fragment).submitSelection();
                }
            }
        }
    }

    /**
     * Both the list pages and the email page get the same text. The append flag is passed on only
     * to the list pages.
     */
    private void filterFragments(String newText, boolean append) {
        if(fragmentsByTag != null) {
            for(String tag : fragmentsByTag.keySet()) {
                Fragment fragment = fragmentsByTag.get(tag);
                if(fragment instanceof ContactListFragment) {
                    ((ContactListFragment) fragment).reload(newText, append);
                } else if(fragment instanceof CustomerEmailFragment) {
                    ((CustomerEmailFragment) fragment).setSearchQuery(newText);
                }
            }
        }
    }

    /**
     * When READ_CONTACTS is not granted, this call only requests the permission, and only on API
     * 16 or higher; the picker opens only when permission is already held.
     */
    private void pickContact() {
        int hasWriteContactsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
        if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, PICK_CONTACT);
            }
        } else {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType(ContactsContract.Contacts.CONTENT_TYPE);
            startActivityForResult(i, PICK_CONTACT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the contact picker is handled; cancellations and other
        // request codes are ignored.
        if(resultCode == Activity.RESULT_OK && requestCode == PICK_CONTACT) {
            final Uri contactUri = data.getData();
            final ContactImporter importer = new ContactImporter(activity);
            new AsyncTask<Void, Void, JSONObject>() {

                @Override
                protected JSONObject doInBackground(Void... args) {
                    JSONObject result = new JSONObject();
                    Cursor cursor = activity.getContentResolver().query(
                            contactUri,
                            null,
                            null,
                            null,
                            null);
                    if(cursor != null) {
                        result = importer.toContactJson(cursor, contactUri);
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);
                    // Runs on the main thread. It switches the activity to the contacts app
                    // profile and sets create mode, then rebuilds pageStack as an empty object
                    // followed by the imported record, and opens the form with importContact set
                    // and fieldId taken from the app's linked_page.
                    activity.setupProfile(activity.getSummaryJson().optJSONObject("contacts"));
                    activity.pageStack.clear();
                    activity.pageMode = "create";
                    activity.saveMode = "create";
                    activity.editable = true;
                    activity.setReport(result);
                    Bundle extras = new Bundle();
                    extras.putString("mode", "create");
                    extras.putBoolean("importContact", true);
                    extras.putString("fieldId", activity.getAppJson().optString("linked_page"));
                    activity.pageStack.add(new JSONObject());
                    activity.pageStack.add(result);
                    activity.openFormPage(extras);
                }
            }.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The same receiver was registered twice, once with LocalBroadcastManager and once on the
        // context, so both registrations are removed.
        if(syncReceiversRegistered) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncReceiver);
            getContext().unregisterReceiver(syncReceiver);
            syncReceiversRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {

    }

    /**
     * Receives local "app-updated" broadcasts and global "dd_sync_completed_broadcast" broadcasts.
     * It acts only when the syncedCompleted extra is true. The parsed metaData value is not used.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CalronoHelper.parseJson(intent.getStringExtra("metaData"));
            boolean completed = intent.getBooleanExtra("syncedCompleted", false);
            if(completed) {
                if (activity.searchInput != null) {
                    activity.searchInput.setText("");
                }
                // The search text has just been cleared, so the query is an empty string in both
                // branches and every list reloads unfiltered.
                String query = "";
                if (activity.searchInput != null) {
                    query = activity.searchInput.getText().toString();
                }
                filterFragments(query, true);
                if (syncDialog != null) {
                    syncDialog.dismiss();
                }
            }
        }
    };

    /**
     * The dialog is kept in syncDialog so that syncReceiver can dismiss it when the sync
     * completes.
     */
    public void showSyncDialog() {
        syncDialog = FeedViewUtils.showUpdateDialog(getActivity(), getString(R.string.syncing));
        syncDialog.show();
    }

    /**
     * Builds a list of {_id, accountId} entries for the service. With an empty field, each present
     * app that is not already pending is added. For example, if customers is pending and contacts
     * is not, only contacts is sent. Otherwise the single entry is the field's _id. An empty list,
     * or a missing context, starts nothing, registers no receiver and shows no dialog.
     */
    public void startManualSync() {
        Intent intent = new Intent(getContext(), OfflineAppReportsSyncService.class);
        intent.putExtra("accountId", activity.getAccountId());
        intent.putExtra("isManualSync", true);
        JSONArray list = new JSONArray();
        if(isAccountDetailsEmpty()) {
            if(activity.getSummaryJson().optJSONObject("customers") != null
                    && !OfflineAppReportsSyncService.isPending(activity.getAccountId(),
                                    activity.getSummaryJson().optJSONObject("customers").optString("_id"))) {
                JSONObject obj = new JSONObject();
                CalronoHelper.putSafe(obj, "_id", activity.getSummaryJson().optJSONObject("customers").optString("_id"));
                CalronoHelper.putSafe(obj, "accountId", activity.getAccountId());
                list.put(obj);
            }
            if(activity.getSummaryJson().optJSONObject("contacts") != null
                    && !OfflineAppReportsSyncService.isPending(activity.getAccountId(), activity.getSummaryJson().optJSONObject("contacts").optString("_id"))) {
                JSONObject obj = new JSONObject();
                CalronoHelper.putSafe(obj, "_id", activity.getSummaryJson().optJSONObject("contacts").optString("_id"));
                CalronoHelper.putSafe(obj, "accountId", activity.getAccountId());
                list.put(obj);
            }
        } else {
                JSONObject obj = new JSONObject();
                CalronoHelper.putSafe(obj, "_id", activity.field.optString("_id"));
                CalronoHelper.putSafe(obj, "accountId", activity.getAccountId());
                list.put(obj);

        }
        Context ctx = getContext();

        if(ctx != null && list.length() > 0) {
            registerSyncReceivers();
            showSyncDialog();
            intent.putExtra("list", list.toString());
            // On API 26 and higher the service is started as a foreground service; older versions
            // use a plain startService.
            if( Build.VERSION.SDK_INT >= 26) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        }
    }

    private void registerSyncReceivers() {
        // Repeated calls, from onCreateView and from startManualSync, register the receivers only
        // once.
        if(syncReceiversRegistered) {
            return;
        }
        syncReceiversRegistered = true;
        IntentFilter recordsSyncIntentFilter = new IntentFilter("app-updated");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncReceiver, recordsSyncIntentFilter);
        IntentFilter completedFilter = new IntentFilter("dd_sync_completed_broadcast");
        getContext().registerReceiver(syncReceiver, completedFilter);
    }
}
