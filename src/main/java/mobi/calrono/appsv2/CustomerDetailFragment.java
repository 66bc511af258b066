/*
 * Shows one customer or contact record: a header with up to three text lines and a profile
 * picture, above swipeable tabs. The header comes from the first composite field of the host
 * WorkflowActivity's current node whose headerType is customers or contacts. The tabs are Details,
 * then Contacts (customers only), Email when it is enabled for the account, and Activities. The
 * view is built once in onCreateView in a fixed order: bindViews sets host, then readArguments,
 * the header and the tabs. The options menu offers an edit form and export to the device's
 * contacts app. The contacts tab calls back through onRefresh to update its count in the tab
 * title.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.fields.CcDisplayFieldsFragment;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.activityTimeline.TimelineFragment;
import mobi.calrono.appsv2.fieldholders.EditableFieldsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerDetailFragment  extends androidx.fragment.app.Fragment implements RefreshListener {

    /**
     * Read from the "app_code" argument; createPagerAdapter uses it to pick the adapter, while the
     * menu titles use host.appCode.
     */
    public String appCode;
    WorkflowActivity host;
    ViewPager viewPager;
    TabLayout tabLayout;
    private TextView nameView;
    private TextView secondaryView;
    private TextView thirdFieldView;
    /**
     * From the "accountId" argument; it decides whether the Email tab exists and is forwarded to
     * that tab.
     */
    private String accountId;
    /**
     * Parsed from the "sync_data" argument and handed back to the contacts tab as a string.
     */
    JSONObject syncData;
    /**
     * Stays null unless the "source" argument is present; the value "newContacts" hides both edit
     * and export.
     */
    String source;
    /**
     * Set when ContactPagerAdapter builds its Contacts tab, so it stays null under
     * DetailPagerAdapter.
     */
    CustomerContactsFragment syncFragment;
    private View profileSection;

    /**
     * Cached so that later onCreateView calls return the same view without rebuilding the header
     * or tabs.
     */
    View rootView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.customer_details, menu);
        host.getContentHelper().tintMenuIcons(menu);
        host.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(host, R.drawable.ic_attendance_sign_out));
        // Edit is shown when the report's userId equals the signed-in user's id, or when the app
        // JSON sets app_admin to true.
        if (host.getReport().optString("userId").equals(host.getUserId()) || host.getAppJson().optBoolean("app_admin")){
            menu.findItem(R.id.edit).setVisible(true);
        } else {
            menu.findItem(R.id.edit).setVisible(false);
        }
		// Any app code other than these two leaves the title and the export item as the menu
		// resource set them.
		if (host.appCode.equals("contacts")) {
			host.getToolbar().setTitle(getString(R.string.contacts));
			menu.findItem(R.id.export).setVisible(true);
		}else if (host.appCode.equals("customers")) {
			//Hide this for customers
			menu.findItem(R.id.export).setVisible(false);
			host.getToolbar().setTitle(getString(R.string.customers));
		}
        // Checked after the rules above, so it overrides their choices for both items.
        if(source != null && source .equals("newContacts")) {
			menu.findItem(R.id.edit).setVisible(false);
			menu.findItem(R.id.export).setVisible(false);
		}

        host.getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.handleBack();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.customer_detail_fragment, null, false);
            // Must run first, because it assigns host and every later step reads it.
            bindViews();
            setHasOptionsMenu(true);
            // optJSONObject gives null when the app JSON has no "contacts_summary_fields" object.
            host.extraData = host.getAppJson().optJSONObject("contacts_summary_fields");
            // Must come before setupTabs, since createPagerAdapter and the tab fragments read
            // appCode and accountId.
            readArguments();
            applyCompositeSection();
            setupTabs();
        }
        return rootView;
    }

    private void setupTabs() {
        FragmentStatePagerAdapter pagerAdapter = createPagerAdapter();
        // There are at most four tabs, so keeping three pages on each side alive keeps every tab
        // attached from any position.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.calrono_title));
        // The tabs take their text from getPageTitle, and updateContactsTabTitle later renames tab
        // 1 by index.
        tabLayout.setupWithViewPager(viewPager);
    }

    private FragmentStatePagerAdapter createPagerAdapter() {
        FragmentStatePagerAdapter pagerAdapter;
        // appCode must be non-null here; only "customers" gets the extra Contacts tab.
        if (appCode.equals("customers"))
            pagerAdapter = new ContactPagerAdapter(host.getApplicationContext(), getChildFragmentManager());
        else{
            pagerAdapter = new DetailPagerAdapter(host.getApplicationContext(), getChildFragmentManager());
        }
        return pagerAdapter;
    }

    /**
     * getArguments must be non-null; a missing "source" leaves the field at its previous value.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        appCode = bundle.getString("app_code");
        accountId = bundle.getString("accountId");
        if (bundle.getString("source") != null) source = bundle.getString("source");
        syncData = CalronoHelper.parseJson(bundle.getString("sync_data"));
    }

    /**
     * Builds its tabs once in the constructor; titles and fragments are filled in step, so index i
     * of one matches index i of the other.
     */
    class DetailPagerAdapter extends FragmentStatePagerAdapter {

        JSONArray titles = new JSONArray();
        List<Fragment> fragments = new ArrayList<>();

        public DetailPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            addTabs();
        }

        /**
         * This gives two tabs, or three with Email. rootView has to be inflated already, because
         * its context is used for the email check.
         */
        private void addTabs() {
            titles.put(getString(R.string.details_lbl));
            fragments.add(createDetailsFragment());
            if(CalronoHelper.isEmailEnabled(rootView.getContext(), accountId)){
                titles.put(getString(R.string.email));
                fragments.add(createEmailFragment());
            }
            titles.put(getString(R.string.activities));
            fragments.add(createActivityFragment());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * titles is set when the adapter is created, so this gives the number of tabs added in
         * addTabs.
         */
        public int getCount() {
            if (titles != null)
                return titles.length();
            else
                return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // optString gives an empty string for a position outside the array instead of
            // throwing.
            return titles.optString(position);
        }

        /**
         * Gives back the same fragment instance built in addTabs each time for a given position.
         */
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Like DetailPagerAdapter, but with Contacts always at index 1, making three or four tabs.
     * updateContactsTabTitle depends on that index.
     */
    class ContactPagerAdapter extends FragmentStatePagerAdapter {

        JSONArray titles = new JSONArray();
        List<Fragment> fragments = new ArrayList<>();

        ContactPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            addTabs();
        }

        private void addTabs() {
            titles.put(getString(R.string.details_lbl));
            fragments.add(createDetailsFragment());
			// With three contacts on the current node the title reads like "Contacts(3)".
			titles.put(getString(R.string.contacts) + getContactsCountSuffix());
			fragments.add(createSyncFragment());

			if(CalronoHelper.isEmailEnabled(rootView.getContext(), accountId)){
				titles.put(getString(R.string.email));
				fragments.add(createEmailFragment());
			}
            titles.put(getString(R.string.activities));
            fragments.add(createActivityFragment());
        }

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		public int getCount() {
            if (titles != null)
                return titles.length();
            else
                return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.optString(position);
        }

        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

	/**
	 * For example, a "contacts" array of length 3 gives "(3)"; with no such array the suffix is
	 * empty and the title shows no count.
	 */
	private String getContactsCountSuffix() {
		String suffix = "";
		if (host.getCurrentNode().optJSONArray("contacts") != null)
			suffix += "(" + host.getCurrentNode().optJSONArray("contacts").length() + ")";
		return suffix;
	}

	/**
	 * Points the fields fragment at the host's report by app code, app id and the report's _id.
	 */
	private CcDisplayFieldsFragment createDetailsFragment() {
		CcDisplayFieldsFragment ccDisplayFieldFragment = new CcDisplayFieldsFragment();
		Bundle argsDetails = new Bundle();
		argsDetails.putString("app_code", appCode);
		argsDetails.putString("appId", host.getAppId());
		argsDetails.putString("_id", host.getReport().optString("_id"));
		ccDisplayFieldFragment.setArguments(argsDetails);
		return ccDisplayFieldFragment;
	}

	/**
	 * "app_ids" is the string form of a JSON array holding only the host's app id; the account
	 * details are passed as their string form.
	 */
	private CustomerEmailFragment createEmailFragment() {
		CustomerEmailFragment emailFragment = new CustomerEmailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("accountId", accountId);
		bundle.putString("app_code", appCode);
		bundle.putString("_id", host.getReport().optString("_id"));
		JSONArray appIds = new JSONArray();
		appIds.put(host.getAppId());
		bundle.putString("app_ids",appIds.toString());
		bundle.putString("accountDetailsDto", host.accountDetails.toString());
		emailFragment.setArguments(bundle);
		return emailFragment;
	}
    /**
     * Registers this fragment as the refresh callback, so changes in the contacts tab reach
     * onRefresh; "sync_data" is left out when syncData is null.
     */
    private CustomerContactsFragment createSyncFragment() {
	    syncFragment = new CustomerContactsFragment();
        syncFragment.setCallback(this);
        Bundle argsSync = new Bundle();
        if (syncData != null)
            argsSync.putString("sync_data", syncData.toString());
        syncFragment.setArguments(argsSync);
        return syncFragment;
    }

    private TimelineFragment createActivityFragment() {
        TimelineFragment activityFragment = new TimelineFragment();
        Bundle argsActivity = new Bundle();
        argsActivity.putString("appId", host.getAppId());
        argsActivity.putString("_id", host.getReport().optString("_id"));
        activityFragment.setArguments(argsActivity);
        return activityFragment;
    }

    /**
     * Fills the header from reportJson[compositeField._id][field._id] for each field of the linked
     * page. Text fields at array positions 1, 2 and 3 go to the name, secondary and third views. A
     * media field gives the filepath of its first item as the picture. For example, fields [media,
     * text, text, text] give the picture from index 0 and the three text lines from 1 to 3.
     */
    private void fillContactFields(JSONObject reportJson, JSONObject compositeField, JSONArray fields) {
        JSONObject syncJson = new JSONObject();
        for (int i = 0 ; i < fields.length(); i++) {
            JSONObject fieldJson = fields.optJSONObject(i);
            if (fieldJson.optString("type").equals("text")) {
                // The switch uses the position in the whole array, not a count of text fields, so
                // a text field at position 0 or after position 3 is not shown.
                switch (i) {
                    case 1:
                        if (reportJson.optJSONObject(compositeField.optString("_id")) != null) {
                            String nameStr = reportJson.optJSONObject(compositeField.optString("_id")).optString(fieldJson.optString("_id"));
                            nameView.setText(nameStr);
                            CalronoHelper.putSafe(syncJson, "name", nameStr);
                        }
                        break;
                    case 2:
                        if (reportJson.optJSONObject(compositeField.optString("_id")) != null) {
                            secondaryView.setText(reportJson.optJSONObject(compositeField.optString("_id")).optString(fieldJson.optString("_id")));
                        }
                        break;
                    case 3:
                        if (reportJson.optJSONObject(compositeField.optString("_id")) != null) {
                            thirdFieldView.setText(reportJson.optJSONObject(compositeField.optString("_id")).optString(fieldJson.optString("_id")));
                        }
                        break;
					default:
						break;
                }
            } else if (fieldJson.optString("type").equals("media")) {
                // All three lookups must succeed: the composite object, the media array, and the
                // media array's first object.
                if (reportJson.optJSONObject(compositeField.optString("_id")) != null && reportJson.optJSONObject(compositeField.optString("_id")).optJSONArray(fieldJson.optString("_id")) != null && reportJson.optJSONObject(compositeField.optString("_id")).optJSONArray(fieldJson.optString("_id")).optJSONObject(0) != null) {
                    CalronoHelper.putSafe(syncJson, "profile_pic_thumbnail", reportJson.optJSONObject(compositeField.optString("_id")).optJSONArray(fieldJson.optString("_id")).optJSONObject(0).optString("filepath"));
                }
            }
        }
        // Runs even when nothing matched, and then gets an empty object.
        FeedViewUtils.bindProfilePicOnly(profileSection, syncJson);
    }

    private void applyCompositeSection() {
        JSONArray fields = host.getPageFields(host.appCode);
        if (fields != null && fields.length() > 0) {
            for (int i = 0 ; i < fields.length() ; i++) {
                JSONObject currentField = fields.optJSONObject(i);
                // Only the first composite field with a customers or contacts headerType is used.
                // If none matches, the header keeps its layout defaults.
                if (currentField.optString("type").equals("composite") && (currentField.optString("headerType").equals("customers") || currentField.optString("headerType").equals("contacts"))) {
                    fillContactFields(host.getCurrentNode(), currentField, host.getPageFieldsById(currentField.optString("linked_page")));
                    break;
                }
            }
        }
    }

    private void bindViews() {
        // The hosting activity must be a WorkflowActivity, or this cast throws ClassCastException.
        host = (WorkflowActivity) getActivity();
        profileSection = rootView.findViewById(R.id.profileSection);
        nameView = rootView.findViewById(R.id.field1);
        secondaryView = rootView.findViewById(R.id.field2);
        thirdFieldView = rootView.findViewById(R.id.field3);
        tabLayout = rootView.findViewById(R.id.tab);
        viewPager = rootView.findViewById(R.id.viewpager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item id other than edit or export finishes the host activity; the superclass result
        // is returned in every case.
        switch (item.getItemId()) {
			case R.id.edit:
				openEditForm();
				break;
			case R.id.export:
				checkContactsPermission();
				break;
			default:
				host.finish();
				break;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Asks for READ_CONTACTS with request code 179 when it is not yet granted; otherwise it
	 * exports at once.
	 */
	private void checkContactsPermission() {
		if (ContextCompat.checkSelfPermission(host, android.Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			requestPermissions(
					new String[]{Manifest.permission.READ_CONTACTS},
					179);
		} else {
			importContact();
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Exports only for this request code with a granted first result; a denial does nothing.
		if (requestCode == 179 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			importContact();
		}
	}

    /**
     * Maps position to a ContactsContract phone type: 0 is TYPE_HOME (1), 1 is TYPE_MOBILE (2), 2
     * is TYPE_WORK (3), and 3 or more is TYPE_OTHER. Four numbers therefore come out as home,
     * mobile, work and other.
     */
    private void addPhoneRow(ArrayList<ContentValues> contact, String phone, int index){
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        int type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        if(index < 3){
            type = index + 1;
        }
        row.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
        contact.add(row);
    }

    /**
     * Position 0 is TYPE_HOME (1), position 1 is TYPE_WORK (2), and any later address is
     * TYPE_OTHER.
     */
    private void addEmailRow(ArrayList<ContentValues> contact, String email, int index){
        ContentValues row = new ContentValues();
        int type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        row.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
        if(index < 2) {
            type = index + 1;
        }
        row.put(ContactsContract.CommonDataKinds.Email.TYPE, type);
        contact.add(row);
    }

	/**
	 * Opens the system insert-contact screen filled from the current node. In "import_conf",
	 * firstname, lastname and image are dotted "composite.subfield" paths that the code needs to
	 * contain a dot; for example "person.first" gives contactFieldId "person" and firstnameId
	 * "first". Phone and email are plain field ids.
	 */
	void importContact() {
	    JSONObject config = host.getAppJson().optJSONObject("import_conf");
        String contactFieldId = config.optString("firstname").split("\\.")[0];
        String firstnameId = config.optString("firstname").split("\\.")[1];
        String lastnameId = config.optString("lastname").split("\\.")[1];
        String photoId = config.optString("image").split("\\.")[1];
        String phoneId = config.optString("phone");
        String emailId = config.optString("email");

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        if(host.getCurrentNode().has(contactFieldId)){
            // Both name parts are read from the composite named before the dot in firstname. A
            // missing part becomes an empty string, so a missing first name leaves a leading
            // space.
            String fullName = host.getCurrentNode().optJSONObject(contactFieldId).optString(firstnameId) + " " + host.getCurrentNode().optJSONObject(contactFieldId).optString(lastnameId);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, fullName);
        }

        ArrayList<ContentValues> contact = new ArrayList<>();

        // The phone field's "data" array gives one phone row for each entry, in order.
        if(host.getCurrentNode().has(phoneId)){
            JSONArray phones = host.getCurrentNode().optJSONObject(phoneId).optJSONArray("data");
            int phoneCount = phones.length();
            for(int i = 0; i < phoneCount; i++) {
                addPhoneRow(contact, phones.optString(i), i);
            }
        }

        if(host.getCurrentNode().has(emailId)){
            JSONArray emails = host.getCurrentNode().optJSONObject(emailId).optJSONArray("data");
            int emailCount = emails.length();
            for(int i=0; i< emailCount; i++){
                addEmailRow(contact, emails.optString(i), i);
            }
        }

        // Insert.DATA takes a list of ContentValues rows, each tagged by its MIMETYPE. The extra
        // is left out when there are no phones or emails.
        if(!contact.isEmpty()) {
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contact);
        }

		host.startActivity(intent);
	}

    /**
     * Marks the host editable and pushes onto the page stack an object parsed from entry 0's
     * string form; the stack must not be empty. It then swaps in the edit form under the "appPage"
     * tag. The back-stack entry lets back return here, and any target fragment is passed on with
     * request code 12.
     */
    public void openEditForm(){
		    host.editable = true;

            List<Object> pageStack = host.pageStack;
            JSONObject secondLastPage = CalronoHelper.parseJson(pageStack.get(0).toString());
            pageStack.add(secondLastPage);

            Bundle arguments = new Bundle();
			arguments.putBoolean("firstPage", true);
			arguments.putBoolean("editContact", true);
			arguments.putString("mode", "edit");
			arguments.putString("fieldId", host.getAppJson().optString("linked_page"));

			Fragment editableFieldsFragment = new EditableFieldsFragment();
			FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
			editableFieldsFragment.setArguments(arguments);
			if(getTargetFragment() != null) {
				editableFieldsFragment.setTargetFragment(getTargetFragment(), 12);
			}

            ft.replace(R.id.layout, editableFieldsFragment, "appPage");
            ft.addToBackStack(AppConstants.tempKey);
            ft.commit();
		}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the soft keyboard whenever a view holds focus on return, for example after leaving
		// the edit form.
		View focusView = host.getCurrentFocus();
		if (focusView != null) {
			InputMethodManager _imm = ((InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE));
			_imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
	}

	void updateContactsTabTitle() {
		try {
			// Index 1 is the Contacts tab in ContactPagerAdapter's order. Any exception, such as
			// from a missing tab, is printed and swallowed.
			TabLayout.Tab contactsTab = tabLayout.getTabAt(1);
			contactsTab.setText(getString(R.string.contacts) + getContactsCountSuffix());
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		updateContactsTabTitle();
	}

}
