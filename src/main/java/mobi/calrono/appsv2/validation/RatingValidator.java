/*
 * Validates a rating field. The required check runs first; then the rating's numeric "data" picks
 * a settings entry that may demand a comment.
 */
package mobi.calrono.appsv2.validation;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatingValidator {
    FormValidator validator;
    JSONObject ratingField;

    public RatingValidator(FormValidator validator) {
        this.validator = validator;
    }

    /**
     * Returns the first settings entry whose integer "value" equals rating, or null when none
     * matches or there are no settings.
     */
    private JSONObject findSetting(int rating) {
        JSONArray settings = ratingField.optJSONArray("settings");
        if (settings != null) {
            for (int l = 0; l < settings.length(); l++) {
                if (rating == settings.optJSONObject(l).optInt("value")) {
                    return settings.optJSONObject(l);
                }
            }
        }
        return null;
    }

    private boolean isValidRating(JSONObject rating) {
        // Fields not marked as required always pass. Required fields need a non-empty data
        // object.
        return !ratingField.optBoolean("required")|| (rating != null && rating.length() != 0);
    }

    public void validate(JSONObject field, int index, JSONObject fieldData) {
        // Stored so that isValidRating and findSetting read the current field.
        ratingField = field;
        if (isValidRating(fieldData)) {
            field.remove("errorMessage");
        } else {
            JsonHelper.putSafe(field, "errorMessage", validator.context.getString(R.string.field_required));
            validator.addInvalidIndex(index);
            validator.valid = false;
            return;
        }

        JSONObject setting = null;
        float ratingf = 0;
        String rating;
        // A blank or absent "data" leaves the rating at 0, which matches no setting below.
        if(fieldData!=null&&!(rating=fieldData.optString("data")).trim().equals("")) {
            ratingf= Float.parseFloat(rating);
        }

        // Ratings are rounded up to a whole bucket: 3.5 falls in (3, 4] and uses the setting for
        // 4. Values at or below 0, or above 5, match nothing, and the error is cleared.
        if (ratingf > 0 && ratingf <= 1) {
            setting = findSetting(1);
        } else if (ratingf > 1 && ratingf <= 2) {
            setting = findSetting(2);
        } else if (ratingf > 2 && ratingf <= 3) {
            setting = findSetting(3);
        } else if (ratingf > 3 && ratingf <= 4) {
            setting = findSetting(4);
        } else if (ratingf > 4 && ratingf <= 5) {
            setting = findSetting(5);
        }


        if (setting != null) {
            // If the matched setting makes comments mandatory, a blank or missing "comment" fails
            // the field with comment_required.
            if (setting.optBoolean("commentMandatory")) {
                if (fieldData == null || fieldData.optString("comment").trim().equals("")) {
                    JsonHelper.putSafe(field, "errorMessage", validator.context.getString(R.string.comment_required));
                    validator.addInvalidIndex(index);
                    validator.valid = false;
                    return;
                }
            } else {
                field.remove("errorMessage");
            }
        } else {
            field.remove("errorMessage");
        }
    }


}
