/*
 * Field holder with no visible binding that adds a field's fetched value to the result lists built
 * through FieldListBuilder. When the page resolves a non-blank value, an object parsed from the
 * field's JSON text is added with that value under "text" and "sub_type" set to "dataFetchSub". A
 * null or blank value adds nothing.
 */
package mobi.calrono.appsv2.fieldholders;

import android.view.View;

import java.util.ArrayList;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONObject;

public class DataFetchHolder extends BaseFieldViewHolder {

    public DataFetchHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindValue(JSONObject fieldObj, int position) {

    }

    @Override
    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject fieldObj, String subType, JSONObject data) {

    }

    @Override
    public void onCompleteAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject fieldObj, String subType, JSONObject data) {
        // Completion always takes the fetched-value path, whatever subType is passed.
        Object value = builder.getPage().getFieldValue(fieldObj, builder, data);
        if (value != null && !value.toString().trim().equals("")) {
            JSONObject copy = CalronoHelper.parseJson(fieldObj.toString());
            CalronoHelper.putSafe(copy, "text", value);
            CalronoHelper.putSafe(copy, "sub_type", "dataFetchSub");
            result.add(copy);
        }
    }

    @Override
    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject fieldObj, String subType, JSONObject data) {
        // Only the "dataFetchSub" sub-type resolves a value; any other sub-type adds a plain
        // parsed object of the field with no "text" set.
        if (subType.equals("dataFetchSub")) {
            Object value = builder.getPage().getFieldValue(fieldObj, builder, data);
            if (value != null && !value.toString().trim().equals("")) {
                JSONObject copy = CalronoHelper.parseJson(fieldObj.toString());
                CalronoHelper.putSafe(copy, "text", value);
                CalronoHelper.putSafe(copy, "sub_type", "dataFetchSub");
                result.add(copy);
            }
        } else {
            result.add(CalronoHelper.parseJson(fieldObj.toString()));
        }
    }

    @Override
    public void onResult() {

    }

    @Override
    public void attachContext(RecordDetailFragment hostFragment) {
        // Only the activity is kept; the fragment itself is not stored.
        activity = (AppFieldDisplyActivity) hostFragment.getActivity();
    }
}
