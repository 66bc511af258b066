/*
 * Validates a form's fields against its data, sending each field to a check chosen by its "type".
 * The result lives in two shared members, valid and invalidIndexes. validate resets both, and the
 * text, date, rating and supply chain validators write to them directly. A failing field also gets
 * an "errorMessage" put on its own JSON object. Callers read the outcome from validate's return
 * value and from getInvalidIndexes.
 */
package mobi.calrono.appsv2.validation;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.JsonHelper;
import mobi.calrono.appsv2.AppFormActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormValidator {
    /**
     * validate sets this so that validateLocation can read the current data.
     */
    public JSONObject formData;
    AppFormActivity context;
    List<Integer> invalidIndexes = new ArrayList<>();
    boolean valid;
    TextFieldValidator textValidator;
    DateFieldHandler dateValidator;
    RatingValidator ratingValidator;

    public FormValidator(AppFormActivity ctx) {
        this.context = ctx;
        this.textValidator = new TextFieldValidator(FormValidator.this);
        this.dateValidator = new DateFieldHandler(context, FormValidator.this);
        this.ratingValidator = new RatingValidator(this);
    }

    /**
     * Hidden or empty-flagged fields, display and fetch-only sub types, workflow comments, dd_cc,
     * dd_wf and autoIncrement fields are never validated.
     */
    private boolean isSkipped(JSONObject field) {
        return field.optBoolean("hidden") ||
                field.optBoolean("fieldEmpty") ||
                field.optString("sub_type").equals("dataFetchSub") ||
                field.optString("sub_type").equals("ddDisply") ||
                field.optString("type").equals("workflowComment") ||
                field.optString("type").equals("dd_cc") ||
                field.optString("type").equals("dd_wf") ||
                field.optBoolean("dataFetchSub") ||
                field.optString("type").equals("autoIncrement");
    }

    /**
     * A repeating field counts as filled only if at least one entry in its "data" array is a
     * non-empty object; then the whole array's text is used, otherwise the value stays "". A
     * non-repeating field uses its value read as a string.
     */
    private void validateLocation(JSONObject field, int index) {
        String data = "";
        if (field.optBoolean("repeating")) {
            if (formData.has(field.optString("_id")) &&
                    formData.optJSONObject(field.optString("_id")).optJSONArray("data") != null &&
                    formData.optJSONObject(field.optString("_id")).optJSONArray("data").length() > 0) {
                for (int i = 0; i < formData.optJSONObject(field.optString("_id")).optJSONArray("data").length(); i++) {
                    if (formData.optJSONObject(field.optString("_id")).optJSONArray("data").optJSONObject(i) != null &&
                            formData.optJSONObject(field.optString("_id")).optJSONArray("data").optJSONObject(i).length() > 0) {
                        data = formData.optJSONObject(field.optString("_id")).optJSONArray("data").toString();
                    }
                }
            }
        } else {
            data = formData.optString(field.optString("_id"));
        }

        if (field.optBoolean("required")) {
            if (data == null || data.equals("")) {
                JsonHelper.putSafe(field, "errorMessage", context.getString(R.string.error_msg_field_required));
                valid = false;
                addInvalidIndex(index);
            } else {
                field.remove("errorMessage");
            }
        }
    }


    public void addInvalidIndex(int index) {
        invalidIndexes.add(index);
    }

    /**
     * Returns the live list, which the next validate call clears.
     */
    public List getInvalidIndexes() {
        return invalidIndexes;
    }


    /**
     * Indexes given to the sub-validators are positions in fields. Text fields on a customer or
     * contact composite's linked page are checked against the composite's nested data but reported
     * under the composite's index.
     */
    public boolean validate(ArrayList<JSONObject> fields, JSONObject formData) {
        this.formData = formData;
        // Resetting here keeps each call independent of earlier results.
        valid = true;
        invalidIndexes.clear();
        for (int index = 0; index < fields.size(); index++) {
            JSONObject field = fields.get(index);
            if (isSkipped(field)) {
                continue;
            } else if (field.optString("type").equals("composite") && (field.optString("headerType").equals("customers") || field.optString("headerType").equals("contacts"))) {
                JSONArray fieldList = context.getPageFieldsById(field.optString("linked_page"));
                JSONObject compositeData = formData.optJSONObject(field.optString("_id"));
                for (int j = 0; j < fieldList.length(); j++) {
                    if (fieldList.optJSONObject(j).optString("type").equals("text")) {
                        // A missing composite object counts as empty text for every sub field.
                        textValidator.validate(fieldList.optJSONObject(j), index, compositeData == null ? "" : compositeData.optString(fieldList.optJSONObject(j).optString("_id")));

                    }
                }
                continue;

            } else if (field.optString("type").equals("rating")) ratingValidator.validate(field, index, formData.optJSONObject(field.optString("_id")));
            else if (field.optString("type").equals("dateTime") || field.optString("type").equals("date") || field.optString("type").equals("time")) {
                dateValidator.validateDateField(field, index, formData.optString(field.optString("_id")));
            } else if (field.optString("type").equals("location")) {
                validateLocation(field, index);
            } else if (field.optString("type").equals("composite") || field.optString("type").equals("dd")) {
                // Composite and dropdown fields only need a non-empty string under their "_id".
                if (field.optBoolean("required")) {
                    String data = formData.optString(field.optString("_id"));
                    if (data == null || data.equals("")) {
                        JsonHelper.putSafe(field, "errorMessage", context.getString(R.string.error_msg_field_required));
                        valid = false;
                        addInvalidIndex(index);
                    } else {
                        field.remove("errorMessage");
                    }
                }
            } else if (field.optString("type").equals("supplyChain")) {
                SupplyChainValidator.getInstance(context.getApplicationContext()).validateSupplyChain(this, field, formData, index);
            } else if (field.optString("type").equals("media")) {
                // Any stored value counts as provided, even an empty string; only a missing key
                // fails.
                if (field.optBoolean("required") && formData.opt(field.optString("_id")) == null) {
                    JsonHelper.putSafe(field, "errorMessage", this.context.getString(R.string.error_msg_field_required));
                    this.valid = false;
                    addInvalidIndex(index);
                }
            } else if (field.optString("type").equals("travelReimbursement") && field.optBoolean("required")) {
                // When trips are present, the form fails only if "card_errors" has entries. In
                // that case only a toast is shown, and no index is recorded.
                if (formData.optJSONArray(field.optString("_id")) != null && formData.optJSONArray(field.optString("_id")).length() != 0) {
                    if (formData.optJSONObject("card_errors") != null && formData.optJSONObject("card_errors").length() > 0) {
                        this.valid = false;
                        Toast.makeText(this.context.getApplicationContext(), R.string.claims_invalid_trips_submit, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // With no trips, a "Failed" status shows the delete_claim toast instead of
                    // marking the field.
                    this.valid = false;
                    if (formData.optString("status").equals("Failed")) {
                        Toast.makeText(this.context.getApplicationContext(), R.string.delete_claim, Toast.LENGTH_SHORT).show();
                    } else {
                        JsonHelper.putSafe(field, "errorMessage", this.context.getString(R.string.error_msg_field_required));
                        addInvalidIndex(index);
                    }
                }
            } else if (field.optString("type").equals("dataFetchSub")) {
                continue;
            } else {
                // Any other type goes to the text validator, which receives null rather than the
                // field's value.
                textValidator.validate(field, index, null);
            }
        }
        return valid;
    }
}
