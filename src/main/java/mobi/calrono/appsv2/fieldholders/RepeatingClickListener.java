/*
 * Click listener for one row of a repeating field. It holds the row's holder, item and fragment,
 * and 300 ms after a tap it runs DelayedOpenRunnable, which opens that row's page.
 */
package mobi.calrono.appsv2.fieldholders;

import android.view.View;

import org.json.JSONObject;

import mobi.calrono.appsv2.RecordDetailFragment;

class RepeatingClickListener implements View.OnClickListener {
    final RepeatingItemHolder holder;
    final JSONObject item;
    final RecordDetailFragment fragment;

    RepeatingClickListener(RepeatingItemHolder holder, JSONObject item, RecordDetailFragment fragment) {
        this.holder = holder;
        this.item = item;
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        v.postDelayed(new DelayedOpenRunnable(this, v), 300);
    }
}
