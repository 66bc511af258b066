/*
 * Shows a list of field values for the current workflow step inside a WorkflowActivity.
 * onCreateView reads the app code, app id and document id from the arguments, then builds a
 * CustomerFieldsAdapter with them and the host's account details. It fills the adapter at once,
 * and refreshFields can be called again later to rebuild the items from the host's page fields and
 * current node.
 */
package app.fields;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.CustomerFieldsAdapter;
import mobi.calrono.appsv2.WorkflowActivity;

import org.json.JSONArray;

public class CcDisplayFieldsFragment extends Fragment {

    private static final String APP_CODE = "app_code";
    private static final String APP_ID = "appId";
    private static final String DOCUMENT_ID = "_id";

    String appCode;
    String documentId, appId;
    CustomerFieldsAdapter adapter;
    WorkflowActivity host;

    public CcDisplayFieldsFragment() {
        // Required empty public constructor
    }

    /**
     * Missing arguments leave appCode, appId and documentId null, and they reach the adapter that
     * way.
     */
    private void readArguments(){
        Bundle bundle = getArguments();
        if (bundle!=null){
            appCode = bundle.getString(APP_CODE);
            appId = bundle.getString(APP_ID);
            documentId = bundle.getString(DOCUMENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_cc_display_fields, container, false);
        readArguments();
        // The hosting activity must be a WorkflowActivity, or this cast throws ClassCastException.
        host = (WorkflowActivity) getActivity();
        RecyclerView fieldsList = layout.findViewById(R.id.list);
        fieldsList.setAdapter(adapter = new CustomerFieldsAdapter(appCode, documentId, appId, host.accountDetails));
        refreshFields();
        return layout;
    }

    /**
     * Needs host and adapter, so it only works once onCreateView has run. A null field array
     * leaves the current items on screen.
     */
    public void refreshFields(){
        // Looks up fields by the host's appCode, not the appCode read from this fragment's
        // arguments.
        JSONArray formFields = host.getPageFields(host.appCode);
        if (formFields!=null){
            adapter.items = host.buildDisplayItems(formFields, host.getCurrentNode());
            adapter.notifyDataSetChanged();
        }
    }
}
