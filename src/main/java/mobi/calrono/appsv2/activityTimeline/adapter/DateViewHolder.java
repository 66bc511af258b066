/*
 * Holder for day title rows; it shows the "date" label that the view model put on a title item and
 * binds nothing else.
 */
package mobi.calrono.appsv2.activityTimeline.adapter;

import android.view.View;
import android.widget.TextView;

import mobi.calrono.app.R;

import org.json.JSONObject;

public class DateViewHolder extends BaseViewHolder {
    TextView dateView;
    public DateViewHolder(View view) {
        super(view);
        dateView = view.findViewById(R.id.date);
    }

    @Override
    public void bind(JSONObject jsonObject) {
        dateView.setText(jsonObject.optString("date"));
    }
}
