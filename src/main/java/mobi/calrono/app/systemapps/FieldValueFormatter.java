package mobi.calrono.app.systemapps;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.util.NumberFormatHelper;

import org.json.JSONObject;

/**
 * The text of one field of a record for a summary label (the claim trips' labels): the record's
 * value under the field's _id, a dropdown value by its name, numbers in the user's locale, and,
 * with withUnit, the field's unit after it ("12.5 km").
 */
public class FieldValueFormatter {

    private final JSONObject field;
    private final JSONObject record;
    private final boolean withUnit;

    public FieldValueFormatter(JSONObject field, JSONObject record, boolean withUnit) {
        this.field = field;
        this.record = record;
        this.withUnit = withUnit;
    }

    // null when the field is not among the report's fields
    public String format() {
        if (field == null || record == null) return null;
        Object value = record.opt(field.optString("_id"));
        if (value == null || JSONObject.NULL.equals(value)) return "";
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).optString("name", value.toString());
        }
        String accountId = CacheStore.getString(CalronoApplication.getInstance(), "currentAccountId");
        String text = String.valueOf(NumberFormatHelper.formatValue(field, value, accountId));
        String unit = field.optString("unit");
        return withUnit && !unit.isEmpty() ? text + " " + unit : text;
    }
}
