/*
 * Shows the expense types a travel reimbursement offers and passes a trip selection back to the
 * fragment that opened it. On first view creation it parses the reimbursement JSON from the
 * arguments. If the activity's shared draftNodes map already has entries, it builds the list from
 * them right away. Otherwise a background task fetches the fields of the reimbursement's linked
 * page, adds the ones not flagged demised to draftNodes, and builds the list once it finishes. A
 * result for request 102 is forwarded to the target fragment, and this fragment is then popped off
 * the back stack.
 */
package mobi.calrono.appsv2.claims;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFormActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddExpenseFragment extends Fragment {

    AppFormActivity activity;
    private View rootView;
    private RecyclerView recyclerView;
    private JSONObject reimbursementData;
    private JSONArray linkedItems;

    /**
     * Expects arguments to be set. reimbursementData stays null when the travelReimbursement key
     * is absent, yet LoadLinkedPagesTask and onActivityResult both read it, so callers are
     * expected to supply it.
     */
    private void loadArguments() {
        Bundle bundle = getArguments();

        if (bundle.getString("travelReimbursement") != null) {
            reimbursementData = CalronoHelper.parseJson(bundle.getString("travelReimbursement"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and reused when the fragment returns from the back
        // stack, so inflating, argument parsing and the fetch-or-build step run only on first
        // creation.
        if (rootView == null) {
            activity = (AppFormActivity) getActivity();
            rootView = inflater.inflate(R.layout.fragment_add_expense, container, false);
            recyclerView = rootView.findViewById(R.id.rv_add_expense);
            loadArguments();
            linkedItems = new JSONArray();

            final LinkedHashMap<String, JSONObject> items = activity.draftNodes;
            // draftNodes lives on the activity, so entries filled in an earlier visit are reused
            // instead of being fetched again.
            if (items == null || items.size() <= 0) {
                new LoadLinkedPagesTask().execute();
            } else {
                setupList();
            }
        }
        // Runs on every onCreateView, including returns from the back stack, so the title is
        // restored each time.
        activity.getContentHelper().setTitle(activity.getString(R.string.add_expense));

        return rootView;
    }

    /**
     * Copies draftNodes values in the map's insertion order. It touches the RecyclerView, so it is
     * called only from onCreateView or onPostExecute, both on the main thread.
     */
    private void setupList() {
        final ArrayList<JSONObject> items = new ArrayList<>(activity.draftNodes.values());

        TravelTypeAdapter adapter = new TravelTypeAdapter(activity, this, items, reimbursementData);
        LinearLayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    private class LoadLinkedPagesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... strings) {

            // Runs on a worker thread; setupList waits for onPostExecute.
            JSONArray fetchFields = activity.getFieldsFromPage(reimbursementData.optString("appid"),  reimbursementData.optString("linked_page"));
            if (fetchFields != null && fetchFields.length() > 0) {
                for (int iF = 0; iF < fetchFields.length(); iF++) {
                    JSONObject newField = fetchFields.optJSONObject(iF);
                    // Fields flagged demised are dropped: from three fetched fields with one
                    // demised, two reach draftNodes. Entries are keyed by _id, so a repeated _id
                    // replaces the earlier value but keeps its original list position.
                    boolean getNote = !newField.optBoolean("demised", false);
                    if (getNote) {
                        linkedItems.put(newField);
                        activity.draftNodes.put(newField.optString("_id"), newField);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setupList();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int returnCode, Intent pass_in) {
        super.onActivityResult(requestCode, returnCode, pass_in);
        // Only request 102 with returnCode Activity.RESULT_OK is handled.
        if (requestCode == 102) {
            if (returnCode == Activity.RESULT_OK) {
                // Defaults to an empty array, so a missing intent or extra still forwards "[]".
                JSONArray selectedTrips = new JSONArray();
                if (pass_in != null) {
                    if (pass_in.getStringExtra("selectedIds") != null) {
                        selectedTrips = CalronoHelper.parseJsonArray(pass_in.getStringExtra("selectedIds"));
                    }
                }

                // Hand the selection on to the target fragment and close this one
                Intent returnIntent = new Intent();
                returnIntent.putExtra("selectedIds", selectedTrips.toString());
                returnIntent.putExtra("field", reimbursementData.toString());
                // -1 is the value of Activity.RESULT_OK. The reimbursement JSON rides along under
                // "field".
                getTargetFragment().onActivityResult(102, -1, returnIntent);
                activity.getSupportFragmentManager().popBackStack();
            }
        }
    }
}
