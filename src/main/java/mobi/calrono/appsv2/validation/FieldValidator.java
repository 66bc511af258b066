/*
 * Keeps the context used for error text and gives subclasses a shared required-value check.
 */
package mobi.calrono.appsv2.validation;

import android.content.Context;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.JsonHelper;

import org.json.JSONObject;

public class FieldValidator {
    Context context;

    FieldValidator(Context c) {
        this.context = c;
    }

    /**
     * Non-required fields are left untouched and keep any earlier errorMessage. A required field
     * fails when the value under its "_id", read as a string, is empty.
     */
    public void validateRequired(FormValidator form, JSONObject f, JSONObject formData, int i) {
        if (f.optBoolean("required")) {
            String data = formData.optString(f.optString("_id"));
            if (data == null || data.equals("")) {
                JsonHelper.putSafe(f, "errorMessage", context.getString(R.string.error_msg_field_required));
                form.valid = false;
                form.addInvalidIndex(i);
            } else {
                f.remove("errorMessage");
            }
        }
    }


}
