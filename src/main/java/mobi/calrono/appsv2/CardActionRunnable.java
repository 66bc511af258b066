/*
 * Acts on a tapped report card: a closed report opens the app page with an empty Bundle; any other
 * opens the node form for the activity's report, this node and the report id.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;

import org.json.JSONObject;

class CardActionRunnable implements Runnable {
	private final CardClickListener clickListener;

	CardActionRunnable(CardClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void run() {
		if (clickListener.report.optString("status").equals("closed"))
			clickListener.fragment.activity.openAppPage(new Bundle());
		else
			clickListener.fragment.activity.openNodeForm(
					clickListener.fragment.activity.getReport(),
					clickListener.report, clickListener.fragment.reportId, false);
	}
}
