/*
 * Displays a report built from a working-copy JSON. The copy is restored from saved state or taken
 * from ObjectStash by the UUID passed in the intent. In search mode it goes to setReport and, when
 * stage actions exist, to openNodeAction; otherwise a ReportFragment is hosted with the copy as an
 * argument. onSaveInstanceState writes the copy back so that recreation does not depend on the
 * stash.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.appsv2.fieldholders.ReportFragment;

import org.json.JSONObject;

public class ReportViewActivity extends AppFormActivity {
    JSONObject workingCopy;
    boolean searchMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_view);
        searchMode = getIntent().getBooleanExtra("search", false);
        if (savedInstanceState != null && savedInstanceState.containsKey("reportViewWorkingCopy")) {
            workingCopy = CalronoHelper.parseJson(savedInstanceState.getString("reportViewWorkingCopy"));
        } else {
            workingCopy = (JSONObject) ObjectStash.take(getIntent().getStringExtra("workingCopyUUID"));
        }
        Bundle args = new Bundle();
        // These arguments are used only by the ReportFragment branch.
        args.putBoolean("conflict_report", true);
        args.putString("appId", getIntent().getStringExtra("appId"));
        args.putString("workingCopy", workingCopy.toString());

        if(searchMode) {
            setReport(workingCopy);
            // openNodeAction receives a freshly parsed copy, so changes it makes do not reach
            // workingCopy.
            if(workingCopy.has("stageActions") && workingCopy.optJSONArray("stageActions").length() > 0)
                openNodeAction(CalronoHelper.parseJson(workingCopy.toString()), false);
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new ReportFragment();
            fragment.setArguments(args);
            ft.replace(R.id.activity_report_view, fragment, "reportViewPage");
            ft.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (workingCopy != null)
            outState.putString("reportViewWorkingCopy", workingCopy.toString());
    }
}
