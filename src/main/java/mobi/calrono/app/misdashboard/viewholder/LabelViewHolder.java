/*
 * Shows a row of up to three labels, taken from the lbl field of the response's headers entries
 * and placed in left, middle and right text views.
 */
package mobi.calrono.app.misdashboard.viewholder;

import android.view.View;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.misdashboard.WidgetsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class LabelViewHolder extends DashboardViewHolder {
    public TextView firstLabel, secondLabel, thirdLabel;

    public LabelViewHolder(View itemView) {
        super(itemView);
        firstLabel = (TextView) itemView.findViewById(R.id.label1);
        secondLabel = (TextView) itemView.findViewById(R.id.label2);
        thirdLabel = (TextView) itemView.findViewById(R.id.label3);
    }

    @Override
    public void updateItem(JSONObject widgetData, int itemPosition) {
    }

    @Override
    public void markDownloading(JSONArray data, int itemPosition) {

    }

    @Override
    public void bind(JSONObject parsedResponse, WidgetsFragment fragment, int itemPosition) {
        JSONArray headerArray = parsedResponse.optJSONArray("headers");
        JSONObject firstItem = headerArray.optJSONObject(0);
        firstLabel.setText(firstItem.optString("lbl"));

        JSONObject secondObject = headerArray.optJSONObject(1);
        // With exactly two headers the second label goes to the right view and the middle view is
        // hidden, so the two labels sit at the ends.
        if (headerArray.length() == 2) {
            thirdLabel.setText(secondObject.optString("lbl"));
            secondLabel.setVisibility(View.GONE);
        } else {
            // With one header secondObject is null, so the middle view shows empty text; with
            // three or more headers it shows the second lbl.
            secondLabel.setText(secondObject != null ? secondObject.optString("lbl") : "");
            secondLabel.setVisibility(View.VISIBLE);
        }

        // The right view is set only when there are at least three headers, and entries after the
        // third are ignored. With one header it keeps its earlier text and visibility.
        if (headerArray.length() > 2) {
            JSONObject thirdItem = headerArray.optJSONObject(2);
            thirdLabel.setText(thirdItem.optString("lbl"));
            thirdLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void openFilter(int position, JSONObject widgetData, JSONObject data) {

    }
}
