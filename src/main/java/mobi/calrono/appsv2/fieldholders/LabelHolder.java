/*
 * Displays a read-only label: bindValue shows the field's "lbl" text in the view that
 * attachContext looks up, so attachContext must come first. The holder stores no value and adds
 * nothing to any builder result list.
 */
package mobi.calrono.appsv2.fieldholders;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONObject;

public class LabelHolder extends BaseFieldViewHolder {

    public LabelHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindValue(JSONObject fieldObj, int position) {
        // A missing "lbl" shows as an empty string.
        this.labelView.setText(fieldObj.optString("lbl"));
    }

    @Override
    public void attachContext(RecordDetailFragment hostFragment) {
        this.labelView = ((TextView) this.itemView.findViewById(R.id.lbl));
    }

    @Override
    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject fieldObj, String subType, JSONObject data) {

    }

    @Override
    public void onCompleteAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject fieldObj, String subType, JSONObject data) {

    }

    @Override
    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject fieldObj, String subType, JSONObject data) {

    }

    @Override
    public void onResult() {

    }
}
