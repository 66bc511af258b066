package mobi.calrono.appsv2.fieldholders;

import android.view.View;

import java.util.ArrayList;

import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONObject;

/**
 * A holder that binds nothing and takes part in no action.
 */
public class EmptyFieldHolder extends BaseFieldViewHolder {

    public EmptyFieldHolder(View root) {
        super(root);
    }

    @Override
    public void attachContext(RecordDetailFragment formHost) {
        // Sets the base class fields even though this holder binds nothing. The host's activity
        // must be an AppFieldDisplyActivity, or the cast throws.
        this.formHost = formHost;
        activity = (AppFieldDisplyActivity) formHost.getActivity();
    }

    @Override
    public void bindValue(JSONObject fieldJson, int pos) {
        // nothing to bind, this is an empty field
    }

    @Override
    public void onResult() {
        //nothing to do
    }

    @Override
    public void onAssignAction(FieldListBuilder flb, ArrayList<JSONObject> fields, JSONObject fieldJSON, String prevId,JSONObject node) {
        // nothing to do, we don't accept data
    }

    @Override
    public void onCompleteAction(FieldListBuilder flb, ArrayList<JSONObject> fields, JSONObject currentField, String prevId,JSONObject node) {
        // nothing to do, we don't accept data
    }

    @Override
    public void onSubmitAction(FieldListBuilder flb, ArrayList<JSONObject> fields, JSONObject currentField, String prevId,JSONObject node) {
        // nothing to do here
    }
}
