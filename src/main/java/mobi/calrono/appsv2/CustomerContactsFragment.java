package mobi.calrono.appsv2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.ObjectStash;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the contacts stored on the host's current node and adds new ones through
 * ContactListActivity. It must be hosted by a WorkflowActivity.
 */
public class CustomerContactsFragment extends Fragment {
    WorkflowActivity hostActivity;
    ContactsAdapter adapter;
    FloatingActionButton addButton;
    ImageView emptyView;
    RefreshListener callback;
    JSONObject syncData;

    /**
     * sync_data is optional. syncData stays null when it is absent.
     */
    private void readSyncData() {
        Bundle args = getArguments();
        if (args != null && args.get("sync_data") != null) {
            syncData = CalronoHelper.parseJson(args.getString("sync_data"));
        }
    }

    /**
     * Returns contacts.import_conf_objs.phone from the import config, or null if any level is
     * missing.
     */
    private JSONObject getPhoneImportConf() {
        if (hostActivity.getSummaryJson().optJSONObject("contacts") != null
                && hostActivity.getSummaryJson().optJSONObject("contacts").optJSONObject("import_conf_objs") != null) {
            return hostActivity.getSummaryJson().optJSONObject("contacts").optJSONObject("import_conf_objs").optJSONObject("phone");
        }
        return null;
    }

    /**
     * Splits the resolved phone value on commas without trimming the pieces. For example, "123,
     * 456" gives ["123", " 456"]. Returns null for a blank value or any exception, including a
     * null value.
     */
    private JSONArray buildSummaryArray(JSONObject phoneConf, JSONObject contactSummary) {
        try {
            WorkflowFieldResolver fr = new WorkflowFieldResolver("summary_fields");
            Object phoneValue = fr.getFieldValue(phoneConf, contactSummary);

            if (!phoneValue.toString().trim().equals("")) {
                return new JSONArray(Arrays.asList(phoneValue.toString().split(",")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The picker gets the report as a fresh object parsed from its JSON text, stashed under a
     * random UUID it receives as "workingCopyUUID".
     */
    private void launchContactPicker() {
        Intent intent = new Intent(hostActivity, ContactListActivity.class);
        UUID u = UUID.randomUUID();
        intent.putExtra("workingCopyUUID", u.toString());
        ObjectStash.put(u.toString(), CalronoHelper.parseJson(hostActivity.getReport().toString()));
        intent.putExtra("accountId", hostActivity.getAccountId());
        if (syncData != null) {
            intent.putExtra("sync_data", syncData.toString());
        }
        intent.putExtra("appId", hostActivity.getAppJson().optString("_id"));
        // The app JSON must contain summary_fields, or this throws.
        intent.putExtra("summary_fields", hostActivity.getAppJson().optJSONObject("summary_fields").toString());
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * Runs off the main thread and builds one summary per stored contact. Every entry in the
     * contacts array is expected to be a JSON object.
     */
    private ArrayList<JSONObject> buildContactList(JSONObject confObject) {
        JSONArray contacts = hostActivity.getCurrentNode().optJSONArray("contacts");
        JSONObject phoneConf = getPhoneImportConf();
        JSONArray summaryContacts = new JSONArray();
        ArrayList<JSONObject> items = new ArrayList<>();
        if (contacts != null) {
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject summary = new JSONObject();
                JSONObject data = contacts.optJSONObject(i);
                copyProfilePicture(summary, confObject.optJSONObject("image"), data);
                copyLabels(summary, confObject, data);
                CalronoHelper.putSafe(summary, "phone", buildSummaryArray(phoneConf, data));
                CalronoHelper.putSafe(summary, "_id", data.optString("_id"));
                items.add(summary);
            }
        }
        return items;
    }

    /**
     * Without a "contacts" summary config nothing is loaded and the empty view is not updated.
     */
    private void loadContacts() {
        JSONObject confObject = hostActivity.getSummaryFieldsOf("contacts");
        if (confObject != null) {
            new AsyncTask<Void, Void, ArrayList<JSONObject>>() {
                @Override
                protected ArrayList<JSONObject> doInBackground(Void... voids) {
                    ArrayList<JSONObject> items = buildContactList(confObject);
                    return items;
                }

                @Override
                protected void onPostExecute(ArrayList<JSONObject> jsonObjects) {
                    super.onPostExecute(jsonObjects);
                    // The fragment may be detached before the background work finishes.
                    if (isAdded()) {
                        adapter.items = jsonObjects;
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    private void setFabListener() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchContactPicker();
            }
        });
    }

    /**
     * Also shows the empty view when the adapter or its list is null.
     */
    private void updateEmptyView() {
        if (adapter != null && adapter.items != null && adapter.items.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The image field holds JSON array text. Only the first entry's filepath becomes the
     * thumbnail.
     */
    private void copyProfilePicture(JSONObject toObject, JSONObject imageConf, JSONObject data) {
        if (imageConf != null) {
            WorkflowFieldResolver fr = new WorkflowFieldResolver("field_copy");
            Object profilePic = fr.getFieldValue(imageConf, data);

            if (profilePic != null && !profilePic.toString().trim().equals("")) {
                JSONArray images = CalronoHelper.parseJsonArray(profilePic.toString());
                if (images != null && images.length() > 0) {
                    CalronoHelper.putSafe(toObject, "profile_pic_thumbnail", images.optJSONObject(0).optString("filepath"));
                }
            }
        }
    }

    private void copyLabels(JSONObject toObject, JSONObject confObject, JSONObject data) {
        WorkflowFieldResolver fr = new WorkflowFieldResolver("summary_fields");
        Object leftTopLbl = fr.getFieldValue(confObject.optJSONObject("leftTopLbl"), data);

        CalronoHelper.putSafe(toObject, "leftTopLbl", leftTopLbl);
        // The top-left label is also stored as the contact name.
        CalronoHelper.putSafe(toObject, "name", leftTopLbl);

        Object leftMiddleLbl = fr.getFieldValue(confObject.optJSONObject("leftMiddleLbl"), data);
        CalronoHelper.putSafe(toObject, "leftMiddleLbl", leftMiddleLbl);

        Object leftBottomLbl = fr.getFieldValue(confObject.optJSONObject("leftBottomLbl"), data);
        CalronoHelper.putSafe(toObject, "leftBottomLbl", leftBottomLbl);
    }

    /**
     * Creates the contacts array on first use, then refreshes the offline dropdown data.
     */
    private void addContact(JSONObject contactSummary) {
        if (hostActivity.getCurrentNode().optJSONArray("contacts") == null) {
            CalronoHelper.putSafe(hostActivity.getCurrentNode(), "contacts", new JSONArray());
        }
        hostActivity.getCurrentNode().optJSONArray("contacts").put(contactSummary);
        AppDatabase.getInstance(getContext()).refreshDropdownInBackground(hostActivity.getAppJson().optString("_id"), hostActivity.getAccountId(), hostActivity.getCurrentNode(), "offline");
    }

    /**
     * Contacts are merged into the host before the entry at index is removed.
     */
    void applyContacts(JSONArray contacts, int index) {
        hostActivity.manageContacts(contacts, true);
        hostActivity.removeContact(index);
        if (callback != null) {
            callback.onRefresh();
        }
        updateEmptyView();
    }

    public void setCallback(RefreshListener callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode 1 is the picker's own success code, not RESULT_OK.
        if (requestCode == 1 && resultCode == 1) {
            addContact(CalronoHelper.parseJson(data.getStringExtra("data")));
            AppDatabase.getInstance(hostActivity.getApplicationContext()).refreshDropdownInBackground(hostActivity.getAppJson().optString("_id"), hostActivity.getAccountId(), hostActivity.getCurrentNode(),
                    "offline");
            hostActivity.manageContacts(CalronoHelper.parseJsonArray(data.getStringExtra("contacts")), false);
            loadContacts();
            if (callback != null) {
                callback.onRefresh();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts_in_customer, container, false);
        // Any other host activity makes this cast throw.
        hostActivity = (WorkflowActivity) getActivity();
        RecyclerView list = v.findViewById(R.id.list);
        addButton = v.findViewById(R.id.fab_btn);
        emptyView = v.findViewById(R.id.emptyScreen);
        // Must run before the FAB listener, which forwards syncData to the picker.
        readSyncData();
        list.setAdapter(adapter = new ContactsAdapter(this));
        loadContacts();
        setFabListener();
        return v;
    }
}
