/*
 * Declares a callback contract whose three methods, for assign, complete and submit, share one
 * signature: a FieldListBuilder, the selected report fields as JSON, the action, a mode and a
 * component.
 */
package mobi.calrono.appsv2;

import java.util.ArrayList;

import org.json.JSONObject;

public interface WorkflowCallback{

    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> selectedReportFields, JSONObject action,String mode, JSONObject component);

    public void onCompleteAction(FieldListBuilder builder,ArrayList<JSONObject> selectedReportFields,JSONObject action,String mode, JSONObject component);

    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> selectedReportFields,JSONObject action,String mode,JSONObject component);
}
