package mobi.calrono.appsv2.validation;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

/**
 * Checks one form field at a time against its JSON rules. Each check writes errorMessage into the
 * field on failure and removes it on success; form.valid is only ever set to false here, never
 * back to true.
 */
public class FieldValidator2 {
    FormValidator form;
    String value = null;
    org.json.JSONObject field = null;

    public FieldValidator2(FormValidator formValidator) {
        this.form = formValidator;
    }

    // A phone number must match the pattern and its length must lie within the field's min/max bounds.
    private boolean matchesPhone(String phoneNumber, org.json.JSONObject jSONObject) {
        if (phoneNumber != null && !phoneNumber.trim().equals("")) {
            // Length is taken after trimming, but the pattern sees the untrimmed text. With no
            // bounds set, 10 to 13 characters pass: 12 passes, 9 fails.
            int length = phoneNumber.trim().length();
            if (Patterns.PHONE.matcher(phoneNumber).matches() && length >= jSONObject.optInt("min", 10) && length <= jSONObject.optInt("max", 13)) {
                return true;
            }
        }
        return false;
    }

    private boolean validateEmail(String str) {
        if (!Patterns.EMAIL_ADDRESS.matcher(str).matches()) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", this.form.context.getString(R.string.invalid_email));
            return false;
        }
        this.field.remove("errorMessage");
        return true;
    }

    private boolean validateFixedLength(String str, int i) {
        // Compares the trimmed length, so " 12345 " counts as 5.
        if (str.trim().length() == i) {
            this.field.remove("errorMessage");
            return true;
        }
        this.form.valid = false;
        CalronoHelper.putSafe(this.field, "errorMessage", "size should be " + i);
        return false;
    }

    private boolean validateMaxLength(String str, int i) {
        if (str.trim().length() > i) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", i + " len allowed");
            return false;
        }
        this.field.remove("errorMessage");
        return true;
    }

    private boolean validateMaxPrecision(String str, int i) {
        // split drops trailing empty strings, so "3." gives one part and passes. "3.14159" with a
        // limit of 2 has 5 decimals and fails. Only the text between the first and second dot is
        // counted.
        String[] split = str.split("\\.");
        if (split.length <= 1) {
            this.field.remove("errorMessage");
            return true;
        } else if (split[1].length() > i) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", "max " + i + " precision allowed");
            return false;
        } else {
            this.field.remove("errorMessage");
            return true;
        }
    }

    private boolean validateMax(String str, long j) {
        // An empty string passes without touching errorMessage. A non-numeric value fails with the
        // same message as an out-of-range one.
        if (str.equals("")) {
            return true;
        }
        try {
            if (Double.parseDouble(str) > ((double) j)) {
                this.form.valid = false;
                CalronoHelper.putSafe(this.field, "errorMessage", "max " + j);
                return false;
            }
            this.field.remove("errorMessage");
            return true;
        } catch (Exception e2) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", "max " + j);
            return false;
        }
    }

    private boolean validateMinLength(String str, int i) {
        if (str.trim().length() < i) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", i + " required");
            return false;
        }
        this.field.remove("errorMessage");
        return true;
    }

    private boolean validateMinPrecision(String str, int i) {
        String[] split = str.split("\\.");
        // A value without a fractional part, such as "3" or "3.", always fails when a minimum is
        // set, even a minimum of 0.
        if (split.length <= 1) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", "min " + i + " precision required");
            return false;
        } else if (split[1].length() < i) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", "min " + i + " precision required");
            return false;
        } else {
            this.field.remove("errorMessage");
            return true;
        }
    }

    private boolean validateMin(String str, long j) {
        // Same empty and non-numeric handling as validateMax.
        if (str.equals("")) {
            return true;
        }
        try {
            if (Double.parseDouble(str) < ((double) j)) {
                this.form.valid = false;
                CalronoHelper.putSafe(this.field, "errorMessage", "min " + j);
                return false;
            }
            this.field.remove("errorMessage");
            return true;
        } catch (Exception e2) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", "min " + j);
            return false;
        }
    }

    private boolean validatePhone(String str, org.json.JSONObject jSONObject) {
        if (!matchesPhone(str, jSONObject)) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", this.form.context.getString(R.string.invalid_number));
            return false;
        }
        this.field.remove("errorMessage");
        return true;
    }

    private boolean validateRepeatingEmails(org.json.JSONArray jSONArray, org.json.JSONObject jSONObject) {
        boolean z = true;
        // Errors go on summary_values[i], not on the field. Without summary_values no item is
        // checked and the list passes.
        if (jSONArray == null || jSONArray.length() <= 0 || jSONObject.optJSONArray("summary_values") == null) {
            return true;
        }
        // Every item is visited, so each one gets or loses its own error.
        for (int i = 0; i < jSONArray.length(); i++) {
            if (!Patterns.EMAIL_ADDRESS.matcher(jSONArray.optString(i)).matches()) {
                this.form.valid = false;
                if (!(jSONObject.optJSONArray("summary_values") == null || jSONObject.optJSONArray("summary_values").optJSONObject(i) == null)) {
                    CalronoHelper.putSafe(jSONObject.optJSONArray("summary_values").optJSONObject(i), "errorMessage", this.form.context.getString(R.string.invalid_email));
                }
                z = false;
            } else if (!(jSONObject.optJSONArray("summary_values") == null || jSONObject.optJSONArray("summary_values").optJSONObject(i) == null)) {
                jSONObject.optJSONArray("summary_values").optJSONObject(i).remove("errorMessage");
            }
        }
        return z;
    }

    private boolean validateRepeatingPhones(org.json.JSONArray jSONArray, org.json.JSONObject jSONObject) {
        boolean z = true;
        // Same rules as for repeating emails, with matchesPhone using the field's min/max.
        if (jSONArray == null || jSONArray.length() <= 0 || jSONObject.optJSONArray("summary_values") == null) {
            return true;
        }
        for (int i = 0; i < jSONArray.length(); i++) {
            if (!matchesPhone(jSONArray.optString(i), jSONObject)) {
                this.form.valid = false;
                if (!(jSONObject.optJSONArray("summary_values") == null || jSONObject.optJSONArray("summary_values").optJSONObject(i) == null)) {
                    CalronoHelper.putSafe(jSONObject.optJSONArray("summary_values").optJSONObject(i), "errorMessage", this.form.context.getString(R.string.invalid_number));
                }
                z = false;
            } else if (!(jSONObject.optJSONArray("summary_values") == null || jSONObject.optJSONArray("summary_values").optJSONObject(i) == null)) {
                jSONObject.optJSONArray("summary_values").optJSONObject(i).remove("errorMessage");
            }
        }
        return z;
    }

    // Keeps the field's errorList in step with whether the required value is present.
    private boolean validateRequired(String str, String str2) {
        if (str != null && !str.trim().equals("")) {
            this.field.remove("errorMessage");
            // Only the first matching id is dropped from errorList, and the result of
            // excludeIndices is stored back.
            if (this.field.optJSONArray("errorList") != null) {
                int i = 0;
                while (true) {
                    if (i >= this.field.optJSONArray("errorList").length()) {
                        i = -1;
                        break;
                    } else if (this.field.optJSONArray("errorList").optString(i).equals(str2)) {
                        break;
                    } else {
                        i++;
                    }
                }
                if (i != -1) {
                    List<Integer> arrayList = new ArrayList<>();
                    arrayList.add(Integer.valueOf(i));
                    CalronoHelper.putSafe(this.field, "errorList", CalronoHelper.excludeIndices(arrayList, this.field.optJSONArray("errorList")));
                }
            }
            return true;
        }
        CalronoHelper.putSafe(this.field, "errorMessage", this.form.context.getString(R.string.field_required));
        boolean z = false;
        if (this.field.optJSONArray("errorList") != null) {
            int i2 = 0;
            while (true) {
                if (i2 >= this.field.optJSONArray("errorList").length()) {
                    break;
                } else if (this.field.optJSONArray("errorList").optString(i2).equals(str2)) {
                    z = true;
                    break;
                } else {
                    i2++;
                }
            }
            // The id is added at most once, so repeated failures do not grow the list.
            if (!z) {
                this.field.optJSONArray("errorList").put(str2);
            }
        } else {
            org.json.JSONArray jSONArray = new org.json.JSONArray();
            jSONArray.put(str2);
            CalronoHelper.putSafe(this.field, "errorList", jSONArray);
        }
        // The caller, not this method, records the invalid index.
        this.form.valid = false;
        return false;
    }

    public void validate(org.json.JSONObject jSONObject, int i, String str) {
        this.field = jSONObject;
        if (str != null) {
            this.value = str;
        } else if (jSONObject.optString("type").equals(AppConstants.repeatingTextKey)) {
            // A repeatingText child reads its value from the parent's data array at position pos.
            this.value = this.form.formData.optJSONObject(jSONObject.optString("parentId")).optJSONArray("data").optString(jSONObject.optInt("pos"));
        } else if (this.field.optBoolean("repeating")) {
            if (this.form.formData.has(this.field.optString("_id")) && this.form.formData.optJSONObject(this.field.optString("_id")).optJSONArray("data") != null && this.form.formData.optJSONObject(this.field.optString("_id")).optJSONArray("data").length() > 0) {
                // A repeating field's value is the JSON text of its data array, parsed back before
                // the per-item checks.
                this.value = this.form.formData.optJSONObject(this.field.optString("_id")).optJSONArray("data").toString();
            }
        } else {
            this.value = this.form.formData.optString(jSONObject.optString("_id"));
        }
        // A missing required value stops here. An empty optional value skips all other checks.
        if (jSONObject.optBoolean("required") && !validateRequired(this.value, jSONObject.optString("_id"))) {
            this.form.addInvalidIndex(i);
        } else if (this.value != null && !this.value.trim().equals("")) {
            // Phone fields skip length limits because matchesPhone applies min/max as length
            // bounds. minLength and maxLength must be integer text, or parseInt throws.
            if (!jSONObject.optBoolean("phone") && jSONObject.has("minLength") && !jSONObject.optString("minLength").trim().equals("") && !validateMinLength(this.value, Integer.parseInt(jSONObject.optString("minLength")))) {
                this.form.addInvalidIndex(i);
            } else if (!jSONObject.optBoolean("phone") && jSONObject.has("maxLength") && !jSONObject.optString("maxLength").trim().equals("") && !validateMaxLength(this.value, Integer.parseInt(jSONObject.optString("maxLength")))) {
                this.form.addInvalidIndex(i);
            } else {
                // value is already non-empty here, so every phone field is checked. A phone or
                // email failure returns before the numeric and precision checks.
                if ((jSONObject.optBoolean("phone") && jSONObject.optBoolean("required", false)) || (jSONObject.optBoolean("phone") && !this.value.trim().equals(""))) {
                    if (jSONObject.optBoolean("repeating")) {
                        if (!validateRepeatingPhones(CalronoHelper.parseJsonArray(this.value), jSONObject)) {
                            this.form.addInvalidIndex(i);
                            return;
                        }
                    } else if (!validatePhone(this.value, jSONObject)) {
                        this.form.addInvalidIndex(i);
                        return;
                    }
                }
                if (jSONObject.optBoolean("email") && (jSONObject.optBoolean("required", false) || !this.value.trim().equals(""))) {
                    if (jSONObject.optBoolean("repeating")) {
                        if (!validateRepeatingEmails(CalronoHelper.parseJsonArray(this.value), jSONObject)) {
                            this.form.addInvalidIndex(i);
                            return;
                        }
                    } else if (!validateEmail(this.value)) {
                        this.form.addInvalidIndex(i);
                        return;
                    }
                }
                // Only the first failing check in this chain sets errorMessage and adds the index.
                // Phone and repeating fields skip the numeric min/max comparison.
                if (!jSONObject.optBoolean("phone") && !jSONObject.optBoolean("repeating") && jSONObject.has("min") && !jSONObject.optString("min").trim().equals("") && !validateMin(this.value, jSONObject.optLong("min"))) {
                    this.form.addInvalidIndex(i);
                } else if (jSONObject.optBoolean("phone") || jSONObject.optBoolean("repeating") || !jSONObject.has("max") || jSONObject.optString("max").trim().equals("") || validateMax(this.value, jSONObject.optLong("max"))) {
                    if (jSONObject.has("minPrecision") && !validateMinPrecision(this.value, jSONObject.optInt("minPrecision"))) {
                        this.form.addInvalidIndex(i);
                    } else if (jSONObject.has("maxPrecision") && !validateMaxPrecision(this.value, jSONObject.optInt("maxPrecision"))) {
                        this.form.addInvalidIndex(i);
                    } else if (jSONObject.has("fixedLength") && !validateFixedLength(this.value, jSONObject.optInt("fixedLength"))) {
                        this.form.addInvalidIndex(i);
                    }
                } else {
                    this.form.addInvalidIndex(i);
                }
            }
        }
    }
}
