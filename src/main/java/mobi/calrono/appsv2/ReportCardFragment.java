/*
 * Shows one report as a card. It picks the latest saved draft of the report, or else its workflow
 * node, and binds the user's picture, name, designations, modified date and stage label. Taps on
 * the card's top area go to a CardClickListener holding this fragment and the chosen report. The
 * host activity must be a WorkflowActivity, whose report and app JSON supply the data, and the
 * fragment arguments must carry reportId.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportCardFragment extends Fragment {

    View cardView;
    String reportId;
    WorkflowActivity activity;
	private TextView nameText, designationText, dateText, stageNameText;
    private View profilePicSection;
    RelativeLayout cardTopLayout;
    PageConfig stageLookup;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

	private void loadReportId() {
        Bundle bundle = getArguments();
        // getArguments must be non-null here; a missing reportId key leaves reportId null.
        reportId = bundle.getString("reportId");
	}

    // Latest saved draft for this report if present, else the workflow node
    private JSONObject findReportData(){
        JSONObject savedReports = activity.getReport().optJSONObject("savedReports");
		if (savedReports != null) {
			// An empty draft list falls back to the workflow node.
			JSONArray tempReportList = savedReports.optJSONArray(reportId);
			// The last entry is the newest draft, e.g. three drafts under this reportId return the
			// one at index 2. When no draft is used, the report must hold a nodes object.
			if (tempReportList != null && tempReportList.length() > 0)
                return tempReportList.optJSONObject(tempReportList.length() - 1);
		}
        return activity.getReport().optJSONObject("nodes").optJSONObject(reportId);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		cardView = inflater.inflate(R.layout.card_item, null, false);
        activity = (WorkflowActivity)getActivity();
        // Built fresh for each view from the app JSON and used only to turn stageId into a stage
        // label.
        stageLookup = new PageConfig(activity.getAppJson());
		// locate text views
		nameText = cardView.findViewById(R.id.name);
		designationText = cardView.findViewById(R.id.desig);
		TextView commentText = cardView.findViewById(R.id.comment);
		dateText = cardView.findViewById(R.id.date);
		stageNameText = cardView.findViewById(R.id.stageName);
        cardTopLayout = cardView.findViewById(R.id.card_top_layout);
        profilePicSection = cardView.findViewById(R.id.profilePicSection);

        loadReportId();
        JSONObject report = findReportData(),
					 currUser;
		if (report != null) {
			currUser = report.optJSONObject("user");
			FeedViewUtils.bindProfilePicOnly(profilePicSection, currUser);
			nameText.setText(currUser.optString("name"));
			designationText.setText(currUser.optString("designations"));
			// The raw modified_on string is shown first, so it stays on screen when the converted
			// string fails to parse.
			dateText.setText(report.optString("modified_on"));
            try {
                dateText.setText(
                        DateFormatter.formatOrEmpty(
                                dateFormat.parse(
                                        DateStringConverter.convert(report.optString("modified_on")))));
            } catch (ParseException e) {
                e.printStackTrace();
            }

			stageNameText.setText(stageLookup.getLabelById(report.optString("stageId")));
		}

        // CardActionRunnable later reads this fragment's activity and reportId and the report
        // passed here.
        cardTopLayout.setOnClickListener(new CardClickListener(this, report));
		return cardView;
	}

}
