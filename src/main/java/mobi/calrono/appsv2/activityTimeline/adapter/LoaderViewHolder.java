/*
 * Holder for the pagination loader row, whose layout needs no data, so bind does nothing.
 */
package mobi.calrono.appsv2.activityTimeline.adapter;

import android.view.View;

import org.json.JSONObject;

public class LoaderViewHolder extends BaseViewHolder {
    public LoaderViewHolder(View view) {
        super(view);
    }

    @Override
    public void bind(JSONObject item) {

    }
}
