/*
 * Resolves the value of a workflow field definition against a record's JSON, locating stage data
 * by "stage_id" and following links into other apps. In getFieldValue, a "formulaOnFly" field goes
 * to FormulaDateCalculator and a non-blank value from the page list comes next. Otherwise
 * findLatestStage picks a stage to read directly, through a linked customers or contacts record,
 * or through other-app records whose values are joined with commas. A FieldValueConverter built
 * from the constructor's type string does the reading, while getObjectByPath and getArrayByPath
 * follow dotted "_id" paths. The page list's second element counts as the current page.
 */
package mobi.calrono.appsv2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.FormulaDateCalculator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowFieldResolver {
    /**
     * Reads single values from a field and a record; built from the type string given to the
     * constructor.
     */
    FieldValueConverter evaluator;
    /**
     * When true, the customers or contacts lookup for a non-dd display field searches stages even
     * without "summary_fields".
     */
    boolean forceStageLookup = false;
    /**
     * Pages searched by getPageValue and passed to formula evaluation; index 1 must be the current
     * page, a JSONObject carrying "stageId".
     */
    public List<Object> pageList;
    /**
     * When true, plain fields are read from the given record as is, with no stage search.
     */
    boolean stageLookupDisabled = false;

    // Orders stage records by their "modified_on" timestamp, oldest first.
    class StageDateComparator implements Comparator<JSONObject> {
        /**
         * Each comparator has its own format, and findLatestStage makes a new comparator for every
         * call, so no SimpleDateFormat is shared between calls.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

        StageDateComparator() {
        }

        @Override
        public int compare(JSONObject first, JSONObject second) {
            try {
                // A missing "modified_on" gives "", which fails to parse; the wrapped exception
                // stops the sort, and findLatestStage then returns null.
                return this.sdf.parse(first.optString("modified_on")).compareTo(this.sdf.parse(second.optString("modified_on")));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public void setForceStageLookup(boolean forceStageLookup) {
        this.forceStageLookup = forceStageLookup;
    }

    public void setStageLookupDisabled(boolean stageLookupDisabled) {
        this.stageLookupDisabled = stageLookupDisabled;
    }

    public WorkflowFieldResolver(String fieldType) {
        this.evaluator = new FieldValueConverter(fieldType);
    }

    public WorkflowFieldResolver(String fieldType, List<Object> pages) {
        this.pageList = pages;
        this.evaluator = new FieldValueConverter(fieldType);
    }

    private Object evaluateFormula(JSONObject field, JSONObject recordData) {
        JSONArray optJSONArray = field.optJSONArray("formula");
        // Without a non-empty "formula" array no calculation runs. A null result or any exception
        // from the calculator yields "", so callers always get a String.
        if (optJSONArray != null && optJSONArray.length() > 0) {
            try {
                String calculateFormulaDate = FormulaDateCalculator.calculateFormulaDate(recordData, field, this.pageList);
                if (calculateFormulaDate != null) {
                    return String.valueOf(calculateFormulaDate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static Object resolveFromPages(JSONObject field, List<Object> pages) {
        JSONObject currentPage;
        // Returns null unless there are at least two pages and the field's "stage_id" matches the
        // current page's "stageId". For example, a field of stage "s1" is resolved only while page
        // 1 has stageId "s1".
        if (field == null || pages == null || pages.size() <= 1 || (currentPage = (JSONObject) pages.get(1)) == null || !field.optString("stage_id").equals(currentPage.optString("stageId"))) {
            return null;
        }
        // The temporary resolver has no page list, so its getFieldValue skips the page step and
        // reads each page as a record.
        WorkflowFieldResolver workflowFieldResolver = new WorkflowFieldResolver("field_ata");
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i) instanceof JSONObject) {
                // Pages are tried in list order from index 0; the first non-blank value wins, and
                // entries that are not JSONObjects are skipped.
                Object fieldValue = workflowFieldResolver.getFieldValue(field, (JSONObject) pages.get(i));
                if (fieldValue != null && !fieldValue.toString().trim().equals("")) {
                    return fieldValue;
                }
            }
        }
        return null;
    }

    /**
     * Walks a dotted path over a re-parsed form of data. For "a.b" it steps into object "a" and
     * returns its object "b". A missing middle segment or null data gives an empty JSONObject, but
     * a missing last segment gives null, so callers check for null.
     */
    public JSONObject getObjectByPath(String path, JSONObject data) {
        if (data == null) {
            return new JSONObject();
        }
        String[] split = path.split("\\.");
        int length = split.length;
        JSONObject parseJson = CalronoHelper.parseJson(data.toString());
        for (int i = 0; i < length; i++) {
            if (parseJson == null) {
                return new JSONObject();
            }
            if (i == length - 1) {
                return parseJson.optJSONObject(split[i]);
            }
            parseJson = parseJson.optJSONObject(split[i]);
        }
        return new JSONObject();
    }

    /**
     * field is the field definition and recordData the record. formulaOnFly wins first, then
     * a non-blank page value, then one of three lookups. Null inputs give "".
     */
    public Object getFieldValue(JSONObject field, JSONObject recordData) {
        JSONObject data = recordData;
        if (field != null && recordData != null) {
            // A formula field is computed and returned at once, even when the result is empty.
            if (field.optString("type").equals("formulaOnFly")) {
                return evaluateFormula(field, recordData);
            }
            // Page values come first. For a dd or multiSelect field sourced from an app, a raw
            // value is returned when "inventory_customer_field" is set, and a JSONObject value is
            // resolved again through the first display field.
            Object pageValue = getPageValue(field);
            if (pageValue != null) {
                if ((field.optString("type").equals("dd") || field.optString("type").equals("multiSelect"))
                        && field.optString("source").equals("app")) {
                    JSONObject displayField = field.optJSONArray("display_fields").optJSONObject(0);
                    if (field.optBoolean("inventory_customer_field")) {
                        return pageValue;
                    }
                    if (pageValue instanceof JSONObject) {
                        return getFieldValue(displayField, (JSONObject) pageValue);
                    }
                }
                // A blank page value is ignored, and resolution continues from the record.
                if (!pageValue.toString().trim().equals("")) {
                    return pageValue;
                }
            }
            // The false case of this test is a dd or multiSelect field from an app other than
            // customers and contacts, which the last branch handles. Inside, the next test
            // separates those same field types from customers or contacts (the middle branch) from
            // all other fields.
            if (!field.optString("type").equals("dd") && !field.optString("type").equals("multiSelect")
                    || !field.optString("source").equals("app") || field.optString("app_code").equals("customers")
                    || field.optString("app_code").equals("contacts")) {
                if (!field.optString("type").equals("dd") && !field.optString("type").equals("multiSelect")
                        || !field.optString("source").equals("app") || !field.optString("app_code")
                        .equals("customers") && !field.optString("app_code").equals("contacts")) {
                    // Plain field: read it from the latest matching stage, if needed
                    if (!stageLookupDisabled && (field.optBoolean("summary_fields") || !field.optString("stage_id").equals("")
                            && !field.optString("app_code").equals("customers")
                            && !field.optString("app_code").equals("contacts"))) {
                        // The search starts at the record's "nodes" object when present.
                        // findLatestStage returns that object itself when no child matches, and
                        // null only on error, which leads to "".
                        data = findLatestStage(field,
                                recordData.optJSONObject("nodes") == null ? data : recordData.optJSONObject("nodes"));
                    }
                    if (data != null) {
                        if (field.optString("type").equals("formulaOnFly")) {
                            return evaluateFormula(field, recordData);
                        }
                        // The converter reads the field from the chosen stage, or from the record
                        // itself.
                        return evaluator.resolveCompositeId(field, data);
                    }
                } else {
                    // Lookup into the customers or contacts app
                    JSONArray displayFields = field.optJSONArray("display_fields");
                    int i = 0;
                    // Only the first display field is used; without one the result is "".
                    JSONObject displayField = displayFields.optJSONObject(0);
                    if (displayField == null) {
                        return "";
                    }
                    // A dd display field is a further link: the linked object at the field's "_id"
                    // path is resolved again with the display field. The display field first
                    // receives this field's "summary_fields" flag, which changes the field
                    // definition it belongs to, so the nested call searches stages the same way.
                    if (displayField.optString("type").equals("dd")) {
                        if (!field.optString("stage_id").equals("")) {
                            if (recordData.optJSONObject("nodes") != null) {
                                data = recordData.optJSONObject("nodes");
                            }
                            data = findLatestStage(field, data);
                        }
                        if (data != null) {
                            JSONObject nested = getObjectByPath(field.optString("_id"), data);
                            if (nested != null) {
                                CalronoHelper.putSafe(displayField, "summary_fields", field.optBoolean("summary_fields"));
                                return getFieldValue(displayField, nested);
                            }
                        }
                    } else {
                        // Here app_code is customers or contacts, so only forceStageLookup or
                        // "summary_fields" start the stage search.
                        if (forceStageLookup || field.optBoolean("summary_fields") || !field.optString("stage_id").equals("")
                                && !field.optString("app_code").equals("customers")
                                && !field.optString("app_code").equals("contacts")) {
                            data = findLatestStage(field,
                                    recordData.optJSONObject("nodes") == null ? data : recordData.optJSONObject("nodes"));
                        }
                        if (data != null) {
                            if (!field.optString("type").equals("dd")) {
                                // For a multiSelect field the linked records form an array, and
                                // the display field picks the stage within each record. Since
                                // findLatestStage returns the record itself when no stage matches,
                                // the first object entry in the array normally decides the value;
                                // no usable entry gives "".
                                JSONArray records = getArrayByPath(field.optString("_id"), data);
                                if (records != null) {
                                    for (; i < records.length(); i++) {
                                        JSONObject record = records.optJSONObject(i);
                                        if (record != null) {
                                            if (record.optJSONObject("nodes") != null) {
                                                record = record.optJSONObject("nodes");
                                            }
                                            JSONObject stage = findLatestStage(displayField, record);
                                            if (stage != null) {
                                                if (displayField.optString("type").equals("formulaOnFly")) {
                                                    return evaluateFormula(displayField, recordData);
                                                }
                                                return evaluator.resolveCompositeId(displayField, stage);
                                            }
                                        }
                                    }
                                }
                                return "";
                            }
                            // A single dd link reads the display field from the linked object; a
                            // null object falls through to the final "".
                            JSONObject nested = getObjectByPath(field.optString("_id"), data);
                            if (nested != null) {
                                if (displayField.optString("type").equals("formulaOnFly")) {
                                    return evaluateFormula(displayField, recordData);
                                }
                                return evaluator.resolveCompositeId(displayField, nested);
                            }
                        }
                    }
                }
            } else {
                // Lookup into another app: join the display values of the linked records
                JSONObject displayField = field.optJSONArray("display_fields").optJSONObject(0);
                if (displayField == null) {
                    displayField = new JSONObject();
                }
                // Unlike in the other branches, the stage search here always runs.
                JSONObject stageData = findLatestStage(field,
                        recordData.optJSONObject("nodes") == null ? data : recordData.optJSONObject("nodes"));
                if (displayField.optString("type").equals("dd")) {
                    if (stageData != null) {
                        JSONObject nested = getObjectByPath(field.optString("_id"), stageData);
                        if (nested != null) {
                            CalronoHelper.putSafe(displayField, "summary_fields", field.optBoolean("summary_fields"));
                            return getFieldValue(displayField, nested);
                        }
                    }
                } else if (stageData != null) {
                    if (!field.optString("type").equals("dd")) {
                        // For multiSelect, each linked record gives the display value of its
                        // matching stage, and non-blank values are trimmed and joined with commas:
                        // "A", " " and "B " give "A,B". With no display field the raw array is
                        // returned, and with no array the result is "".
                        JSONArray records = getArrayByPath(field.optString("_id"), stageData);
                        StringBuilder builder = new StringBuilder();
                        if (records != null) {
                            if (displayField.length() == 0) {
                                return records;
                            }
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject record = records.optJSONObject(i);
                                if (record != null) {
                                    if (record.optJSONObject("nodes") != null) {
                                        record = record.optJSONObject("nodes");
                                    }
                                    JSONObject stage = findLatestStage(displayField, record);
                                    if (stage != null) {
                                        Object value = evaluator.resolveCompositeId(displayField, stage);
                                        if (value != null && !value.toString().trim().equals("")) {
                                            if (builder.length() > 0) {
                                                builder.append(",");
                                            }
                                            builder.append(value.toString().trim());
                                        }
                                    }
                                }
                            }
                        }
                        return builder.toString();
                    }
                    // A single link returns the raw linked object when there is no display field.
                    // Otherwise the display field is read from the linked object's latest matching
                    // stage, starting from its "nodes" when present.
                    JSONObject nested = getObjectByPath(field.optString("_id"), stageData);
                    if (nested != null) {
                        if (displayField.length() == 0) {
                            return nested;
                        }
                        JSONObject stage = findLatestStage(displayField,
                                nested.optJSONObject("nodes") == null ? nested : nested.optJSONObject("nodes"));
                        if (nested != null && stage != null) {
                            if (displayField.optString("type").equals("formulaOnFly")) {
                                return evaluateFormula(displayField, recordData);
                            }
                            return evaluator.resolveCompositeId(displayField, stage);
                        }
                    }
                }
            }
            return "";
        }
        return "";
    }

    /**
     * Same rules as resolveFromPages, but reads with this converter's resolveValue, and a field
     * can opt out with "skipCurrentPageValue".
     */
    public Object getPageValue(JSONObject field) {
        List<Object> list;
        if (field == null || (list = this.pageList) == null || list.size() <= 1 || field.optBoolean("skipCurrentPageValue")) {
            return null;
        }
        JSONObject currentPage = (JSONObject) this.pageList.get(1);
        if (currentPage == null || !field.optString("stage_id").equals(currentPage.optString("stageId"))) {
            return null;
        }
        for (int i = 0; i < this.pageList.size(); i++) {
            if (this.pageList.get(i) instanceof JSONObject) {
                JSONObject page = (JSONObject) this.pageList.get(i);
                Object resolveValue = this.evaluator.resolveValue(field, page);
                if (resolveValue != null && !resolveValue.toString().trim().equals("")) {
                    return resolveValue;
                }
            }
        }
        return null;
    }

    /**
     * Like getObjectByPath, but the last segment is read as an array: null if that segment is
     * missing, an empty array if data or a middle segment is missing.
     */
    public JSONArray getArrayByPath(String path, JSONObject data) {
        if (data == null) {
            return new JSONArray();
        }
        String[] split = path.split("\\.");
        int length = split.length;
        JSONObject parseJson = CalronoHelper.parseJson(data.toString());
        for (int i = 0; i < length; i++) {
            if (parseJson == null) {
                return new JSONArray();
            }
            if (i == length - 1) {
                return parseJson.optJSONArray(split[i]);
            }
            parseJson = parseJson.optJSONObject(split[i]);
        }
        return new JSONArray();
    }

    /**
     * Picks the stage that matches the field's "stage_id". That is data itself if its own
     * "stageId" matches, else the matching child with the latest "modified_on", else data
     * unchanged. Null data or any exception, including an unparsable date or a null field, gives
     * null.
     */
    public JSONObject findLatestStage(JSONObject field, JSONObject data) {
        if (data == null) {
            return null;
        }
        try {
            if (data.optString("stageId").equals(field.optString("stage_id"))) {
                return data;
            }
            ArrayList arrayList = new ArrayList();
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                JSONObject optJSONObject = data.optJSONObject(next);
                if (optJSONObject != null && optJSONObject.optString("stageId").equals(field.optString("stage_id"))) {
                    arrayList.add(optJSONObject);
                }
            }
            // The sort is ascending, so the last element is the most recent stage; matches with
            // equal times keep their key order, because Collections.sort is stable.
            Collections.sort(arrayList, new StageDateComparator());
            return arrayList.size() > 0 ? (JSONObject) arrayList.get(arrayList.size() - 1) : data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
