/*
 * Base click handler for a field view. Each click asks the RecordDetailFragment to refresh any
 * fields listed under dependantFields, resets the field's fieldValueStatus to the cleared default,
 * and then runs the subclass's onAfterClick.
 */
package mobi.calrono.appsv2;

import android.view.View;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.fieldholders.BaseFieldViewHolder;

import org.json.JSONObject;

public abstract class FieldClickListener implements View.OnClickListener {

    RecordDetailFragment controller;
    JSONObject fieldJson;

    public FieldClickListener(RecordDetailFragment controller, JSONObject fieldJson){
        this.controller = controller;
        this.fieldJson = fieldJson;
    }
    @Override
    public void onClick(View v) {

        if(fieldJson.optJSONArray("dependantFields") != null){
            controller.refreshDependants(fieldJson.optJSONArray("dependantFields"));
        }
        CalronoHelper.putSafe(fieldJson, "fieldValueStatus",BaseFieldViewHolder.defaultClearedState);
        onAfterClick();
    }

    public abstract void onAfterClick();

}
