/*
 * Turns a tap on a report card into a CardActionRunnable posted with no delay to the card's top
 * layout, so it runs after onClick returns.
 */
package mobi.calrono.appsv2;

import android.view.View;

import org.json.JSONObject;

class CardClickListener implements View.OnClickListener{
	final ReportCardFragment fragment;
	final JSONObject report;

	CardClickListener(ReportCardFragment fragment, JSONObject report) {
		this.fragment = fragment;
		this.report = report;
	}

	@Override
    public void onClick(View view) {

		fragment.cardTopLayout.postDelayed(new CardActionRunnable(this), 0);
    }
}
