/*
 * Turns report JSON records into SQLite row values and SQL text for per-app offline tables, driven
 * by an app definition's filter_fields, field_mappings, search_fields and sort settings.
 * buildReportRows passes each record to expandRows. expandRows either builds one plain row, or
 * combines fillRow's single-value columns with buildMultiValueRows' per-item copies of that row.
 * addSearchValues and addSortValues add the "search" and "col_sort" columns. createTableSql
 * declares the same "cl_" columns by hashing field ids through columnName, and buildFilterClause
 * emits a WHERE fragment over them, so table, rows and queries agree only because all of them use
 * that one method.
 */
package mobi.calrono.app.database;

import android.content.ContentValues;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mobi.calrono.appsv2.WorkflowFieldResolver;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineReportMapper {

    /**
     * Joins the non-blank value of each search field, each prefixed with "_", into one "search"
     * column; for example, values "Ann" and "Kampala" give "_Ann_Kampala". Ids missing from
     * field_mappings and values that resolve to blank are skipped, and when every value is blank
     * no "search" entry is put at all.
     */
    private void addSearchValues(JSONObject app, ContentValues valueSet, JSONObject record) {
        JSONArray search_fields = app.optJSONArray("search_fields");
        JSONObject fields = app.optJSONObject("field_mappings");
        //work out search field
        if(fields != null && search_fields != null && search_fields.length() > 0) {
            WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields");
            StringBuilder search_value = new StringBuilder();
            for (int i = 0; i < search_fields.length(); i++) {
                JSONObject searchField = fields.optJSONObject(search_fields.optString(i));
                if(searchField != null) {
                    Object sv = resolver.getFieldValue(searchField, record);
                    if (sv != null && !sv.toString().trim().equals("")) {
                        search_value.append("_");
                        search_value.append(sv.toString());
                    }
                }
            }
            if(!search_value.toString().trim().equals("")) {
                valueSet.put("search", search_value.toString());

            }
        }
    }

    /**
     * Only the first entry of the "sort" array counts. Its "key" selects the mapping whose
     * resolved value is lowercased into col_sort, so "Zebra" and "apple" are stored as "zebra" and
     * "apple" and order without regard to case. A blank value leaves col_sort unset.
     */
    private void addSortValues(JSONObject app, ContentValues valueSet, JSONObject record) {
        JSONArray sortFieldList = app.optJSONArray("sort");
        JSONObject fields = app.optJSONObject("field_mappings");

        //work out sort field
        if(fields != null && sortFieldList != null && sortFieldList.length() > 0) {
            JSONObject sortField = sortFieldList.optJSONObject(0);
            if(sortField != null) {
                WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields");
                JSONObject field = fields.optJSONObject(sortField.optString("key"));
                if(field != null) {
                    Object value = resolver.getFieldValue(field, record);
                    if (value != null && !value.toString().trim().equals("")) {
                        valueSet.put("col_sort", String.valueOf(value.toString().toLowerCase()));
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh ContentValues with every entry stored as a String through toString, so each
     * multi-value row can change one column without touching the shared base row. Numeric or
     * boolean entries therefore end up in their text form.
     */
    private ContentValues copyValues(ContentValues values) {
        ContentValues vs = new ContentValues();
        for (Map.Entry<String, Object> v : values.valueSet()) {
            vs.put(v.getKey(), v.getValue().toString());
        }
        return vs;
    }

    /**
     * Maps a field definition to a SQLite column type. "number" gives INTEGER, and the date and
     * time kinds give DATETIME with a current-timestamp default. "text" gives REAL when its
     * "number" flag is true and TEXT otherwise. Any other or missing type also gives TEXT.
     */
    private String sqlColumnType(JSONObject field) {
        String type = field.optString("type");
        String typeName = "TEXT";
        switch (type) {
            case "number":
                typeName = "INTEGER";
                break;
            case "date":
            case "time":
            case "dateTime":
                typeName = "DATETIME DEFAULT CURRENT_TIMESTAMP";
                break;
            case "text":
                typeName = field.optBoolean("number") ? "REAL" : "TEXT";
                break;
        }
        return typeName;
    }

    /**
     * Returns the rows for one record. When filter fields exist, the base row from fillRow is kept
     * if it holds a single-value filter field or if no multi-value rows came back, and the
     * multi-value copies follow it. Example: one plain field plus a repeating text field "a, b"
     * gives three rows: the base row, then one with "a" and one with "b". Without filter fields,
     * one row with id, report, appId, temporary id, search and sort is built.
     */
    private List<ContentValues> expandRows(JSONObject app, JSONObject record) {
        List<ContentValues> vs = new ArrayList<>();

        JSONArray filterFieldList = app.optJSONArray("filter_fields");
        JSONObject fields = app.optJSONObject("field_mappings");

        //check to avoid unnecessary crashes
        if (!(fields == null || filterFieldList == null || filterFieldList.length() <= 0)) {
            ContentValues valueSet = new ContentValues();

            //fill row data
            boolean filledRow = fillRow(app, filterFieldList, fields, record, valueSet);

            //process multi value fields
            List<ContentValues> contentValuesList = buildMultiValueRows(filterFieldList, fields, record, valueSet);

            // When every filter field is multi-value and items were produced, the base row is left
            // out, since each copy already carries its id, report and search columns.
            if (filledRow || contentValuesList.size() == 0) {
                vs.add(valueSet);
            }
            if (contentValuesList.size() > 0) {
                vs.addAll(contentValuesList);
            }
        } else {
            ContentValues contentValues = new ContentValues();
            // The record's "_id" is used as the row id; optString gives "" when it is absent, and
            // the code then falls back to temporary_report_id.
            contentValues.put("id", record.optString("_id").equals("") ? record.optString("temporary_report_id") : record.optString("_id"));
            contentValues.put("report", record.toString());
            contentValues.put("appId", record.optString("appId"));
            contentValues.put("temporary_report_id", record.optString("temporary_report_id"));
            addSearchValues(app, contentValues, record);
            addSortValues(app, contentValues, record);

            vs.add(contentValues);
        }

        return vs;
    }

    /**
     * Returns the SQL tail for one column comparison. Numeric text fields get an unquoted value,
     * such as " = 42". All other values are quoted with any single quotes doubled, so O'Neil
     * becomes " = 'O''Neil'". An empty value gives " IS NULL " in both branches. A numeric text
     * field holding "abc" falls through to the quoted form.
     */
    private Object buildCondition(JSONObject valueField, String valueText) {
        //numeric text fields are compared without quotes
        if (valueField.optString("type").equals("text") && valueField.optBoolean("number") && (valueText.equals("") || isNumeric(valueText))) {
            return !valueText.equals("") ? " = " + valueText : " IS NULL ";
        } else {
            return !valueText.equals("") ? " = '" + valueText.replace("'", "''") + "'" : " IS NULL ";
        }
    }

    /**
     * BigDecimal's string constructor serves as the numeric test, so "-1.5" and "1e3" pass, while
     * " 1" and "1,000" throw NumberFormatException and return false.
     */
    private boolean isNumeric(String text) {
        try {
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * For each single-value filter field with a non-blank value, puts one trimmed "cl_" column
     * into valueSet, then adds the id, report, appId, temporary id, search and sort columns;
     * buildMultiValueRows later copies this row. Returns true when at least one single-value
     * filter field exists in field_mappings, even if all such values were blank.
     */
    private boolean fillRow(JSONObject app, JSONArray filterFieldList, JSONObject fields, JSONObject record, ContentValues valueSet) {
        WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields");

        //add row data
        boolean filledRow = false;

        OfflineReportMapper mapper = new OfflineReportMapper();

        //collect row data
        for (int i = 0; i < filterFieldList.length(); i++) {
            JSONObject filterField = fields.optJSONObject(filterFieldList.optString(i));
            // Repeating text fields and list-backed multi-select fields are left to
            // buildMultiValueRows.
            if (filterField != null && !(isRepeatingText(filterField)
                    || isMultiSelect(filterField))) {
                filledRow = true;
                //get field value
                Object value = resolver.getFieldValue(filterField, record);

                if (value != null && !value.toString().trim().equals("")) {
                    valueSet.put("cl_" + mapper.columnName(filterField.optString("_id")), value.toString().trim());
                }
            }
        }

        valueSet.put("id", record.optString("_id").equals("") ? record.optString("temporary_report_id") : record.optString("_id"));
        valueSet.put("temporary_report_id", record.optString("temporary_report_id"));
        valueSet.put("report", record.toString());
        valueSet.put("appId", record.optString("appId"));
        addSearchValues(app, valueSet, record);
        addSortValues(app, valueSet, record);

        return filledRow;
    }

    /**
     * For each multi-value filter field, splits its resolved value on commas and emits one copy of
     * the base row per item, with the trimmed item in that field's column. Each copy starts from
     * the base row, so two multi-value fields with 2 and 3 items give 5 rows, not 6, and no row
     * holds both fields. This must run after fillRow so the base row already has its id, report
     * and search columns.
     */
    private List<ContentValues> buildMultiValueRows(JSONArray filterFieldList, JSONObject fields, JSONObject record, ContentValues valueSet) {
        List<ContentValues> contentValuesList = new ArrayList<>();
        WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields");

        OfflineReportMapper mapper = new OfflineReportMapper();

        //collect multi value rows
        for (int i = 0; i < filterFieldList.length(); i++) {
            JSONObject filterField = fields.optJSONObject(filterFieldList.optString(i));
            if (filterField != null && (isRepeatingText(filterField)
                    || isMultiSelect(filterField))) {

                Object value = resolver.getFieldValue(filterField, record);

                if (value != null && !value.toString().trim().equals("")) {

                    // String.split drops trailing empty strings, so "a,b," gives two items; ",a"
                    // still gives an empty first item, which is stored as "".
                    String[] items = value.toString().trim().split(",");

                    if (items != null && items.length > 0) {
                        for (int i1 = 0; i1 < items.length; i1++) {
                            ContentValues contentValues = copyValues(valueSet);
                            contentValues.put("cl_" + mapper.columnName(filterField.optString("_id")), items[i1].trim());
                            contentValuesList.add(contentValues);
                        }
                    }
                }
            }
        }
        return contentValuesList;
    }

    /**
     * Only multi-select fields whose source is "system" or "list" count as multi-value;
     * multi-select fields from other sources are handled as single values in fillRow.
     */
    private boolean isMultiSelect(JSONObject _field) {
        return _field.optString("type").equals("multiSelect") && (_field.optString("source").equals("system") || _field.optString("source").equals("list"));
    }

    private boolean isRepeatingText(JSONObject _field) {
        return _field.optString("type").equals("text") && _field.optBoolean("repeating");
    }

    /**
     * Builds one "cl_<column><condition>" term for each filter whose valueType is "field", joined
     * with " AND ". The value is resolved from record through a resolver that is given args. Other
     * filter kinds add nothing, so a list with none of them gives "". Example: two field filters
     * can give "cl_x = 'A' AND cl_y IS NULL ".
     */
    public String buildFilterClause(JSONArray filter_fields, JSONObject record, List<Object> args) {
        StringBuilder clause = new StringBuilder();
        WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields", args);

        for (int i = 0; i < filter_fields.length(); i++) {
            JSONObject _filterField = filter_fields.optJSONObject(i);

            //process only field based query
            if (_filterField.optString("valueType").equals("field")) {
                // The separator test looks at the builder, not the index, so skipped non-field
                // entries never leave a leading " AND ".
                if (!clause.toString().trim().equals("")) {
                    clause.append(" AND ");
                }
                Object value = resolver.getFieldValue(_filterField.optJSONObject("value"), record);

                //add sql equality clause
                clause.append("cl_").append(columnName(_filterField.optJSONObject("field").optString("_id"))).append(buildCondition(_filterField.optJSONObject("value"), value == null ? "" : value.toString().trim()));

            }
        }

        return clause.toString();
    }

    /**
     * Derives a fixed column name from a field id. Dots become underscores, the bytes are hashed
     * into a name-based UUID, and the UUID's hyphens become underscores. The result is 36
     * characters of hex digits and underscores. The same id always yields the same name, which
     * keeps createTableSql, fillRow and buildFilterClause aligned.
     */
    public String columnName(String _id) {
        return UUID.nameUUIDFromBytes(_id.replace(".", "_").getBytes()).toString().replace("-", "_");
    }

    /**
     * Builds CREATE TABLE IF NOT EXISTS for offlineDD_<accountId>_<appId>. It adds one typed "cl_"
     * column per filter field found in field_mappings, then a col_sort column typed from the first
     * sort entry's field, then fixed id, search, status, temporary id, appId and report text
     * columns. An existing table is left as it is, so columns for newly added filter fields appear
     * only after the table is dropped.
     */
    String createTableSql(JSONObject app, String accountId) {
        String appId = app.optString("_id");
        JSONArray filter_fields = app.optJSONArray("filter_fields");
        JSONArray sort = app.optJSONArray("sort");
        StringBuilder builder = new StringBuilder("create table if not exists offlineDD_" + accountId + "_" + appId + " (");

        //add filter fields
        if (filter_fields != null) {
            for (int i = 0; i < filter_fields.length(); i++) {
                JSONObject filterField = app.optJSONObject("field_mappings").optJSONObject(filter_fields.optString(i));
                if (filterField != null) {
                    builder.append("cl_").append(columnName(filterField.optString("_id"))).append(" ").append(sqlColumnType(filterField)).append(", ");
                }
            }
        }

        //check for sort
        if (sort != null && sort.length() > 0) {

            JSONObject sortField = sort.optJSONObject(0);
            if (sortField != null) {
                JSONObject fieldDetails = app.optJSONObject("field_mappings").optJSONObject(sortField.optString("key"));
                builder.append("col_sort").append(" ").append(sqlColumnType(fieldDetails)).append(", ");
            }
        }

        //default columns
        builder.append("id TEXT, search TEXT,status TEXT, temporary_report_id TEXT,appId TEXT,report TEXT)");

        return builder.toString();
    }

    /**
     * Expands every record in rawReports into rows, in array order. Any exception ends the loop,
     * and the rows built so far are returned, so a failure partway through gives a partial list
     * rather than an error.
     */
    public List<ContentValues> buildReportRows(JSONObject app, JSONArray rawReports) {
        List<ContentValues> contentValues = new ArrayList<>();
        try {
            for (int i = 0; i < rawReports.length(); i++) {
                Calendar.getInstance().getTime();
                JSONObject record = rawReports.optJSONObject(i);
                //each new record processed
                List<ContentValues> vs = expandRows(app, record);
                contentValues.addAll(vs);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentValues;
    }
}
