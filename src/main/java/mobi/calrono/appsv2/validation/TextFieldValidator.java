/*
 * Checks one form field, described by a JSON definition, against whichever rules that definition
 * enables, and records the outcome on shared state. validate resolves the value, stores the
 * definition in field, then runs the required, length, phone, email, numeric range, precision and
 * fixed-length checks in that order. Each helper writes or clears an errorMessage key on field, or
 * on summary_values entries for repeating fields, and on failure sets form.valid to false, while
 * validate reports the failing index through form.addInvalidIndex. Helpers read field and form
 * directly, so they depend on validate having set field first.
 */
package mobi.calrono.appsv2.validation;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

public class TextFieldValidator {
    /**
     * Shared form state: its valid flag is cleared on any failure, its context supplies localized
     * messages, and its formData supplies values when validate is given none.
     */
    FormValidator form;
    /**
     * Value under check, set by validate; for a repeating field it holds the data array as JSON
     * text.
     */
    String value = null;
    /**
     * Definition of the field being validated; helpers add or remove its errorMessage and
     * errorList keys.
     */
    org.json.JSONObject field = null;

    public TextFieldValidator(FormValidator formValidator) {
        this.form = formValidator;
    }

    // A phone number must match the pattern and its length must lie within the field's min/max bounds.
    private boolean matchesPhone(String phoneNumber, org.json.JSONObject fieldDef) {
        if (phoneNumber != null && !phoneNumber.trim().equals("")) {
            int length = phoneNumber.trim().length();
            // The pattern is matched on the untrimmed text but the length on the trimmed text;
            // without min or max keys the bounds are 10 to 13, so a 9-character number fails under
            // the defaults.
            if (Patterns.PHONE.matcher(phoneNumber).matches() && length >= fieldDef.optInt("min", 10) && length <= fieldDef.optInt("max", 13)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On success any errorMessage from an earlier pass is removed, so a corrected value clears its
     * stale message.
     */
    private boolean validateEmail(String email) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", this.form.context.getString(R.string.invalid_email));
            return false;
        }
        this.field.remove("errorMessage");
        return true;
    }

    /**
     * With fixedLength 4, " 1234 " trims to length 4 and passes, while "123" fails with "size
     * should be 4".
     */
    private boolean validateFixedLength(String text, int fixedLength) {
        if (text.trim().length() == fixedLength) {
            this.field.remove("errorMessage");
            return true;
        }
        this.form.valid = false;
        CalronoHelper.putSafe(this.field, "errorMessage", "size should be " + fixedLength);
        return false;
    }

    /**
     * Trimmed length is compared: with maxLength 5, "abcdef" has length 6 and fails with "5 len
     * allowed".
     */
    private boolean validateMaxLength(String text, int maxLength) {
        if (text.trim().length() > maxLength) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", maxLength + " len allowed");
            return false;
        }
        this.field.remove("errorMessage");
        return true;
    }

    /**
     * Only the characters after the first dot count: "3.145" with maxPrecision 2 splits into "3"
     * and "145", and 3 > 2 fails. Text without a dot, or "3." (split drops the trailing empty
     * part), passes.
     */
    private boolean validateMaxPrecision(String text, int maxPrecision) {
        String[] split = text.split("\\.");
        if (split.length <= 1) {
            this.field.remove("errorMessage");
            return true;
        } else if (split[1].length() > maxPrecision) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", "max " + maxPrecision + " precision allowed");
            return false;
        } else {
            this.field.remove("errorMessage");
            return true;
        }
    }

    /**
     * Empty text passes without touching errorMessage; text Double.parseDouble cannot read fails
     * with the same message as an out-of-range number. With max 100, "100.5" parses to 100.5 > 100
     * and fails.
     */
    private boolean validateMax(String text, long max) {
        if (text.equals("")) {
            return true;
        }
        try {
            if (Double.parseDouble(text) > max) {
                this.form.valid = false;
                CalronoHelper.putSafe(this.field, "errorMessage", "max " + max);
                return false;
            }
            this.field.remove("errorMessage");
            return true;
        } catch (Exception e) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", "max " + max);
            return false;
        }
    }

    /**
     * Trimmed length is compared: with minLength 3, " ab " trims to 2 and fails with "3 required".
     */
    private boolean validateMinLength(String text, int minLength) {
        if (text.trim().length() < minLength) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", minLength + " required");
            return false;
        }
        this.field.remove("errorMessage");
        return true;
    }

    /**
     * Unlike the max check, text without a decimal part fails: with minPrecision 1, "5" and "5."
     * both fail, while "5.0" passes.
     */
    private boolean validateMinPrecision(String text, int minPrecision) {
        String[] split = text.split("\\.");
        if (split.length <= 1) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", "min " + minPrecision + " precision required");
            return false;
        } else if (split[1].length() < minPrecision) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", "min " + minPrecision + " precision required");
            return false;
        } else {
            this.field.remove("errorMessage");
            return true;
        }
    }

    /**
     * Same rules as validateMax with the comparison reversed: with min 18, "17.9" fails, and
     * unparseable text fails too.
     */
    private boolean validateMin(String text, long min) {
        if (text.equals("")) {
            return true;
        }
        try {
            if (Double.parseDouble(text) < min) {
                this.form.valid = false;
                CalronoHelper.putSafe(this.field, "errorMessage", "min " + min);
                return false;
            }
            this.field.remove("errorMessage");
            return true;
        } catch (Exception e) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", "min " + min);
            return false;
        }
    }

    /**
     * Null or blank numbers fail here as well, because matchesPhone rejects them.
     */
    private boolean validatePhone(String phoneNumber, org.json.JSONObject fieldDef) {
        if (!matchesPhone(phoneNumber, fieldDef)) {
            this.form.valid = false;
            CalronoHelper.putSafe(this.field, "errorMessage", this.form.context.getString(R.string.invalid_number));
            return false;
        }
        this.field.remove("errorMessage");
        return true;
    }

    /**
     * Element i's error is written to summary_values entry i; a missing entry is skipped but the
     * element still fails. The loop never stops early, so every bad element gets a message. With
     * no emails or no summary_values, nothing is checked and the result is true.
     */
    private boolean validateRepeatingEmails(org.json.JSONArray emails, org.json.JSONObject fieldDef) {
        boolean allValid = true;
        if (emails == null || emails.length() <= 0 || fieldDef.optJSONArray("summary_values") == null) {
            return true;
        }
        for (int i = 0; i < emails.length(); i++) {
            if (!Patterns.EMAIL_ADDRESS.matcher(emails.optString(i)).matches()) {
                this.form.valid = false;
                if (!(fieldDef.optJSONArray("summary_values") == null || fieldDef.optJSONArray("summary_values").optJSONObject(i) == null)) {
                    CalronoHelper.putSafe(fieldDef.optJSONArray("summary_values").optJSONObject(i), "errorMessage", this.form.context.getString(R.string.invalid_email));
                }
                allValid = false;
            } else if (!(fieldDef.optJSONArray("summary_values") == null || fieldDef.optJSONArray("summary_values").optJSONObject(i) == null)) {
                fieldDef.optJSONArray("summary_values").optJSONObject(i).remove("errorMessage");
            }
        }
        return allValid;
    }

    /**
     * Each element must meet the same pattern and the same min and max length bounds from fieldDef
     * as a single phone; errors are placed per index as in validateRepeatingEmails.
     */
    private boolean validateRepeatingPhones(org.json.JSONArray phoneNumbers, org.json.JSONObject fieldDef) {
        boolean allValid = true;
        if (phoneNumbers == null || phoneNumbers.length() <= 0 || fieldDef.optJSONArray("summary_values") == null) {
            return true;
        }
        for (int i = 0; i < phoneNumbers.length(); i++) {
            if (!matchesPhone(phoneNumbers.optString(i), fieldDef)) {
                this.form.valid = false;
                if (!(fieldDef.optJSONArray("summary_values") == null || fieldDef.optJSONArray("summary_values").optJSONObject(i) == null)) {
                    CalronoHelper.putSafe(fieldDef.optJSONArray("summary_values").optJSONObject(i), "errorMessage", this.form.context.getString(R.string.invalid_number));
                }
                allValid = false;
            } else if (!(fieldDef.optJSONArray("summary_values") == null || fieldDef.optJSONArray("summary_values").optJSONObject(i) == null)) {
                fieldDef.optJSONArray("summary_values").optJSONObject(i).remove("errorMessage");
            }
        }
        return allValid;
    }

    // Keeps the field's errorList in step with whether the required value is present.
    private boolean validateRequired(String text, String fieldId) {
        // A present value clears errorMessage and removes fieldId from errorList when it is
        // listed.
        if (text != null && !text.trim().equals("")) {
            this.field.remove("errorMessage");
            if (this.field.optJSONArray("errorList") != null) {
                // Linear search for fieldId; i ends as -1 when it is not found.
                int i = 0;
                while (true) {
                    if (i >= this.field.optJSONArray("errorList").length()) {
                        i = -1;
                        break;
                    } else if (this.field.optJSONArray("errorList").optString(i).equals(fieldId)) {
                        break;
                    } else {
                        i++;
                    }
                }
                if (i != -1) {
                    // Only the index of the first match is passed to excludeIndices.
                    List<Integer> arrayList = new ArrayList<>();
                    arrayList.add(Integer.valueOf(i));
                    CalronoHelper.putSafe(this.field, "errorList", CalronoHelper.excludeIndices(arrayList, this.field.optJSONArray("errorList")));
                }
            }
            return true;
        }
        // Blank or null text sets the required message and adds fieldId to errorList only if it is
        // not already there, creating the list when absent, so repeated calls add it once.
        CalronoHelper.putSafe(this.field, "errorMessage", this.form.context.getString(R.string.field_required));
        boolean alreadyListed = false;
        if (this.field.optJSONArray("errorList") != null) {
            int j = 0;
            while (true) {
                if (j >= this.field.optJSONArray("errorList").length()) {
                    break;
                } else if (this.field.optJSONArray("errorList").optString(j).equals(fieldId)) {
                    alreadyListed = true;
                    break;
                } else {
                    j++;
                }
            }
            if (!alreadyListed) {
                // put appends to the existing array in place, so no putSafe is needed here.
                this.field.optJSONArray("errorList").put(fieldId);
            }
        } else {
            org.json.JSONArray errorList = new org.json.JSONArray();
            errorList.put(fieldId);
            CalronoHelper.putSafe(this.field, "errorList", errorList);
        }
        this.form.valid = false;
        return false;
    }

    public void validate(org.json.JSONObject fieldDef, int index, String value) {
        this.field = fieldDef;
        // An explicit value takes precedence; otherwise it is read from form.formData according to
        // the field kind.
        if (value != null) {
            this.value = value;
        } else if (fieldDef.optString("type").equals(AppConstants.repeatingTextKey)) {
            // Reads element pos of the parent's data array: for parentId P and pos 2 this is
            // formData[P].data[2].
            this.value = this.form.formData.optJSONObject(fieldDef.optString("parentId")).optJSONArray("data").optString(fieldDef.optInt("pos"));
        } else if (this.field.optBoolean("repeating")) {
            // The whole data array becomes JSON text, and the repeating checks later parse it back
            // with parseJsonArray; value is assigned only when that array exists and is non-empty.
            if (this.form.formData.has(this.field.optString("_id")) && this.form.formData.optJSONObject(this.field.optString("_id")).optJSONArray("data") != null && this.form.formData.optJSONObject(this.field.optString("_id")).optJSONArray("data").length() > 0) {
                this.value = this.form.formData.optJSONObject(this.field.optString("_id")).optJSONArray("data").toString();
            }
        } else {
            // optString yields an empty string when formData has no entry for _id, so the field
            // counts as blank.
            this.value = this.form.formData.optString(fieldDef.optString("_id"));
        }
        // A failed required check adds the index and skips every other rule; a blank value that is
        // not required skips all rules.
        if (fieldDef.optBoolean("required") && !validateRequired(this.value, fieldDef.optString("_id"))) {
            this.form.addInvalidIndex(index);
        } else if (this.value != null && !this.value.trim().equals("")) {
            // Length limits apply only to non-phone fields; minLength and maxLength are parsed
            // with Integer.parseInt, so a non-numeric entry throws NumberFormatException.
            if (!fieldDef.optBoolean("phone") && fieldDef.has("minLength") && !fieldDef.optString("minLength").trim().equals("") && !validateMinLength(this.value, Integer.parseInt(fieldDef.optString("minLength")))) {
                this.form.addInvalidIndex(index);
            } else if (!fieldDef.optBoolean("phone") && fieldDef.has("maxLength") && !fieldDef.optString("maxLength").trim().equals("") && !validateMaxLength(this.value, Integer.parseInt(fieldDef.optString("maxLength")))) {
                this.form.addInvalidIndex(index);
            } else {
                // value is non-blank at this point, so every phone field reaches this check
                // whether or not it is required.
                if ((fieldDef.optBoolean("phone") && fieldDef.optBoolean("required", false)) || (fieldDef.optBoolean("phone") && !this.value.trim().equals(""))) {
                    if (fieldDef.optBoolean("repeating")) {
                        if (!validateRepeatingPhones(CalronoHelper.parseJsonArray(this.value), fieldDef)) {
                            this.form.addInvalidIndex(index);
                            // Returning here keeps the email and numeric checks from overwriting
                            // the phone errorMessage.
                            return;
                        }
                    } else if (!validatePhone(this.value, fieldDef)) {
                        this.form.addInvalidIndex(index);
                        return;
                    }
                }
                // A repeating email field validates each element of the parsed array; otherwise
                // value itself must match.
                if (fieldDef.optBoolean("email") && (fieldDef.optBoolean("required", false) || !this.value.trim().equals(""))) {
                    if (fieldDef.optBoolean("repeating")) {
                        if (!validateRepeatingEmails(CalronoHelper.parseJsonArray(this.value), fieldDef)) {
                            this.form.addInvalidIndex(index);
                            return;
                        }
                    } else if (!validateEmail(this.value)) {
                        this.form.addInvalidIndex(index);
                        return;
                    }
                }
                // Only the first failing check in this chain sets errorMessage and adds the index.
                // Phone and repeating fields skip the numeric min/max comparison.
                if (!fieldDef.optBoolean("phone") && !fieldDef.optBoolean("repeating") && fieldDef.has("min") && !fieldDef.optString("min").trim().equals("") && !validateMin(this.value, fieldDef.optLong("min"))) {
                    this.form.addInvalidIndex(index);
                } else if (fieldDef.optBoolean("phone") || fieldDef.optBoolean("repeating") || !fieldDef.has("max") || fieldDef.optString("max").trim().equals("") || validateMax(this.value, fieldDef.optLong("max"))) {
                    // Precision and fixed-length checks apply to every field type, and only the
                    // first of them that fails is recorded.
                    if (fieldDef.has("minPrecision") && !validateMinPrecision(this.value, fieldDef.optInt("minPrecision"))) {
                        this.form.addInvalidIndex(index);
                    } else if (fieldDef.has("maxPrecision") && !validateMaxPrecision(this.value, fieldDef.optInt("maxPrecision"))) {
                        this.form.addInvalidIndex(index);
                    } else if (fieldDef.has("fixedLength") && !validateFixedLength(this.value, fieldDef.optInt("fixedLength"))) {
                        this.form.addInvalidIndex(index);
                    }
                } else {
                    this.form.addInvalidIndex(index);
                }
            }
        }
    }
}
