/*
 * Keeps a record list screen's state and uses the shared WorkflowActivity in dataController to
 * start a new record and to build request JSON. createRecord switches the activity's page state to
 * create mode and then opens the form page with request code 1. buildQueryParams and
 * buildLocationJson each assemble a JSON body. dataController must be set before createRecord or
 * buildQueryParams runs.
 */
package mobi.calrono.appsv2;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.reportloader.ReportListViewModel;

import org.json.JSONObject;

public class RecordListFragment extends Fragment {

    public View rootView;
    public WorkflowActivity dataController;
    public Location location;
    FloatingActionButton fab;
    AppDatabase filters;
    ReportListViewModel filterAdapter;
    ReportAdapter adapter;
    ReportFilterAdapter filterTags;
    String modelName;
    String entityType;
    SwipeRefreshLayout swipeRefresh;
    String stage;

    /**
     * Records of type "customers" or "contacts" take their id from the linked app stored under
     * that type, so getSummaryJson() must hold an object for it. Every other type uses the app's
     * own id.
     */
    private String currentRecordId() {
        if (entityType != null && (entityType.equals("customers") || entityType.equals("contacts"))) {
            return dataController.getSummaryJson().optJSONObject(entityType).optString("_id");
        } else {
            return dataController.getAppJson().optString("_id");
        }
    }

    public void createRecord(Fragment fragment) {
        // The page lists, node map and report are reset before the form opens, so the form starts
        // from a blank state in create mode.
        dataController.resetPageLists();
        dataController.editable = true;
        dataController.nodesById.clear();
        dataController.saveMode = "create";
        dataController.pageMode = "create";
        dataController.setReport(new JSONObject());
        Bundle bundle = new Bundle();
        bundle.putString("mode", "create");
        bundle.putBoolean("pageReadMode", false);
        // optString returns an empty string when the app has no linked_page.
        bundle.putString("fieldId", dataController.getAppJson().optString("linked_page"));

        if (entityType != null &&
                (entityType.equals("customers") ||
                        entityType.equals("contacts"))) {
            EditText nameInput = dataController.searchInput;
            // Typed search text is trimmed and passed as defaultName only when something remains,
            // so "  north site " becomes "north site" and blank input adds nothing.
            if (nameInput != null &&
                    !nameInput.getText().toString().trim().equals(""))
                bundle.putString("defaultName", dataController.searchInput.getText().toString().trim());
        }

        dataController.openFormPageForResult(bundle, fragment, 1);
    }

    public JSONObject buildQueryParams(boolean isForServer) {
        JSONObject jsonObject = new JSONObject();
        // groupByStages is always 1, and appId follows the customer/contact rule in
        // currentRecordId.
        CalronoHelper.putSafe(jsonObject, "groupByStages", 1);
        CalronoHelper.putSafe(jsonObject, "appId", currentRecordId());
        CalronoHelper.putSafe(jsonObject, "userId", dataController.getUserId());
        CalronoHelper.putSafe(jsonObject, "accountId", dataController.getAccountId());
        // Applied filters and selected tag ids are added only for server requests, and filter_tags
        // is left out while filterTags is null.
        if (isForServer) {
            CalronoHelper.putSafe(jsonObject, "filters", dataController.appliedFilters);
            if (filterTags != null)
                CalronoHelper.putSafe(jsonObject, "filter_tags", filterTags.getSelectedIds());
        }

        return jsonObject;
    }

    public JSONObject buildLocationJson() {
        JSONObject object = new JSONObject();
        // Returns null rather than an empty object when no location is known, so callers must
        // check for null. Latitude 12.5 and longitude -3.0 give
        // {"location":{"lat":12.5,"lon":-3.0}}.
        if (location != null) {
            JSONObject loc = new JSONObject();
            CalronoHelper.putSafe(loc, "lat", location.getLatitude());
            CalronoHelper.putSafe(loc, "lon", location.getLongitude());
            CalronoHelper.putSafe(object, "location", loc);
        } else
            return null;
        return object;
    }
}
