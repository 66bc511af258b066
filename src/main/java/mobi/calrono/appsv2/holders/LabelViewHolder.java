/*
 * Row holder that only shows a text label: bind puts the row's lbl value into the view, or an
 * empty string when the key is missing.
 */
package mobi.calrono.appsv2.holders;

import android.view.View;
import android.widget.TextView;

import mobi.calrono.app.R;

import org.json.JSONObject;

public class LabelViewHolder extends BaseFieldViewHolder {
    private TextView label;
    public LabelViewHolder(View itemView) {
        super(itemView);
        this.label = itemView.findViewById(R.id.lbl);
    }

    @Override
    public void bind(JSONObject data, int position) {
        this.label.setText(data.optString("lbl"));
    }
}
