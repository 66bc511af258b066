/*
 * Decides whether JSON rule conditions hold for a form's field values. evaluateRules joins rules
 * with all or any; for each rule, resolveOperand builds the left side from field and fieldType and
 * the right side from value and valueType, using field data, a hard-coded string or a cached node
 * map. evaluateCondition picks a comparator by the left field's type and passes the right value
 * first, the field value second. An instance keeps parsed dates in fields and shares its
 * SimpleDateFormat objects, so it should serve one thread at a time.
 */
package mobi.calrono.appsv2;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleEvaluator {

    /**
     * Scratch values of the latest date comparison, reset to null before each parse attempt.
     */
    Date leftDate, rightDate;
    /**
     * Parses the rule side of dateTime rules; the field side uses the same pattern without the a
     * marker.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm a", Locale.US);
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Raw field data; JSONObject entries may carry stageId, and more than one entry lets
     * same-stage fields resolve across pages.
     */
    List<Object> fields;
    /**
     * The rule given at construction, passed as context to fieldData; the methods below take their
     * own rule arguments.
     */
    JSONObject rule;
    /**
     * Forms the nodes_ cache key read by getNodeValue.
     */
    String formId;
    WorkflowFieldResolver fieldData;
    /**
     * Optional; when null, the stage id is taken from the stageId found in fields.
     */
    PageConfig pageConfig;

    /**
     * Leaves pageConfig null, so getFieldValue falls back to scanning fields for a stage id.
     */
    public RuleEvaluator(JSONObject rule, List<Object> fields, String formId){
        this.fields = fields;
        this.rule = rule;
        this.formId=formId;
        new WorkflowFieldResolver("summary_fields", fields);
        fieldData = new WorkflowFieldResolver("field_ata", fields);
    }

    public RuleEvaluator(JSONObject rule, List<Object> fields, PageConfig pageConfig, String formId){
        this.pageConfig = pageConfig;
        this.fields = fields;
        this.rule = rule;
        this.formId=formId;
        new WorkflowFieldResolver("summary_fields", fields);
        fieldData = new WorkflowFieldResolver("field_ata", fields);
    }

    /**
     * Missing operands become empty strings and both sides are trimmed; the rule must contain a
     * field object, since the comparator is chosen from it.
     */
    public boolean evaluateRule(JSONObject rule) {

        Object leftValue = resolveOperand(rule, true);
        Object rightValue = resolveOperand(rule, false);

        if (leftValue == null) leftValue = "";
        if (rightValue == null) rightValue = "";

        JSONObject field = rule.optJSONObject("field");

        return evaluateCondition(field, leftValue.toString().trim(), rightValue.toString().trim(), rule);
    }

    /**
     * Null or empty rules pass. With all, the first failing rule returns false; with any, the
     * first passing rule returns true; after the loop all gives true and any gives false, so any
     * over false, false is false. Any other operator evaluates every rule and returns false.
     */
    public boolean evaluateRules(JSONArray rules, String operator) {
        if (rules == null || rules.length() == 0) return true;

        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            boolean result = evaluateRule(rule);

            if (operator.equals("all") && !result) return false;
            if (operator.equals("any") && result) return true;
        }

        return operator.equals("all");
    }

    /**
     * An unrecognised type gives null, which evaluateRule turns into an empty string.
     */
    private Object resolveOperand(JSONObject rule, boolean isLeft) {

        String type = rule.optString(isLeft ? "fieldType" : "valueType");
        JSONObject operand = rule.optJSONObject(isLeft ? "field" : "value");

        switch (type) {

            case "field":
                return getFieldValue(operand);

            case "hardCoded":
                return operand.optString("data").trim();

            case "senderNode":
                return getNodeValue(operand);
        }

        return null;
    }

    private Object getFieldValue(JSONObject field) {
        // Marks the operand with summary_fields=true before resolving, which changes the rule JSON
        // itself.
        CalronoHelper.putSafe(field, "summary_fields", true);
        String stageId= pageConfig==null? getStageId():pageConfig.getStageId();
        // A field from the current stage resolves across pages only when fields holds more than
        // one entry; otherwise the shared resolver reads it.
        if(stageId.equals(field.optString("stage_id")) && fields.size()>1){
            return WorkflowFieldResolver.resolveFromPages(field,fields);
        }else{
            return fieldData.getFieldValue(field,this.rule);
        }
    }

    private Object getNodeValue(JSONObject operand) {

        // Node values come from a JSON object cached per form; no cache gives null, and a missing
        // key gives an empty string.
        Context context = CalronoApplication.getInstance().getApplicationContext();
        JSONObject dataSource = CacheStore.getJsonObject(context, "nodes_" + formId);

        if (dataSource != null) {
            return dataSource.optString(operand.optString("_id"));
        }

        return null;
    }

    /**
     * data1 is the left, field-side value and data2 the right, rule-side value; every comparator
     * receives data2 first.
     */
    private boolean evaluateCondition(JSONObject field, String data1, String data2, JSONObject rule) {

        String type = field.optString("type");

        switch (type) {
            case "text":
                // Text fields flagged number compare numerically, so both values must parse as
                // doubles.
                if (field.optBoolean("number")) {
                    return compareNumbers(data2, data1, rule.optString("operator"));
                } else {
                    return compareStrings(data2, data1, rule.optString("operator"));
                }
            case "rating":
                return compareNumbers(data2, data1, rule.optString("operator"));

            case "formula":
                return compareNumbers(data2, data1, rule.optString("operator"));

            case "autoIncrement":
                return compareNumbers(data2, data1, rule.optString("operator"));

            case "supplyChain":
                return checkListOperator(data2, data1, rule.optString("operator"));

            case "media":
                return checkMediaOperator(data2, data1, rule.optString("operator"));

            case "repeating":
                // A count aggregate on either side compares numbers; otherwise only exist or
                // does_not_exist on the field's array is supported.
                if(isCountOperand(rule)){
                    return compareNumbers(data2, data1, rule.optString("operator"));
                }else{
                    return checkArrayExists(data1, rule.optString("operator"));
                }
            case "multiSelect":
                // App-sourced multi-selects compare text directly; others compare id arrays,
                // treating the right side as an id list only when its operand is itself a
                // multiSelect.
                if (field.optString("source").equals("app")) {
                    if (isCountOperand(rule)) {
                        return compareNumbers(data2, data1, rule.optString("operator"));
                    } else {
                        return compareStrings(data2,data1,rule.optString("operator"));
                    }

                } else {

                    if (rule.optString("valueType").equals("field")) {
                        // A right-side dropdown field holds dropdown JSON, so only its _id is
                        // kept.
                        data2 = resolveDropdownId(rule.optJSONObject("value"), data2);
                    }
                    if (isCountOperand(rule)) {
                        return compareNumbers(data2, data1,  rule.optString("operator"));
                    } else {

                     return compareArrays(data2 , data1 , rule.optString("operator"), isMultiSelect(rule.optJSONObject("value")));
                    }
                }

            case "dd":
                // dropdowns are resolved after the switch
                break;
            // Each date-like case returns once both sides parse; a parse exception falls through
            // to the next format, from date to dateTime to time.
            case "date":
                try {
                    leftDate = null;
                    rightDate = null;
                    if (data2 != null && !data2.trim().equals(""))
                        leftDate = dateFormat.parse(data2);
                    if (data1 != null && !data1.trim().equals(""))
                        rightDate = dateFormat.parse(data1);
                    return compareDates(leftDate, rightDate, rule.optString("operator"));
                } catch (Exception ignored) {
                }
                // falls through to the date-time and time formats
            case "dateTime":
                try {
                    leftDate = null;
                    rightDate = null;
                    if (data2 != null && !data2.trim().equals(""))
                        leftDate = dateTimeFormat.parse(data2);
                    // The field side uses the pattern without the a marker, unlike the rule side
                    // parsed just above.
                    if (data1 != null && !data1.trim().equals(""))
                        rightDate = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).parse(data1);
                    return compareDates(leftDate, rightDate, rule.optString("operator"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case "time":
                try {
                    leftDate = null;
                    rightDate = null;
                    if (data2 != null && !data2.trim().equals(""))
                        leftDate = timeFormat.parse(data2);
                    if (data1 != null && !data1.trim().equals(""))
                        rightDate = timeFormat.parse(data1);
                    return compareDates(leftDate, rightDate, rule.optString("operator"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the time formats fail too, this break leads into the dropdown comparison
                // after the switch, not to a false result.
                break;
            case "location":
                return compareStrings(data2, data1, rule.optString("operator"));
            // Unknown field types never match.
            default:
                return false;
        }

        // Non-app dropdowns compare by _id. App-sourced ones recurse with the display field's
        // type, or compare the raw text when no display field is found.
        if (!field.optString("source").equals("app")) {
            // Both sides end up as _id strings; e.g. data1 {"_id":"x1"} against a hard-coded x1
            // with operator is gives true.
            if (rule.optString("valueType").equals("field")) {
                data2 = CalronoHelper.parseJson(data2).optString("_id");
            }

            return compareStrings(data2, CalronoHelper.parseJson(data1).optString("_id"), rule.optString("operator"));
        } else {

            JSONObject displayField = resolveDisplayField(field);
            // resolveDisplayField returns an app dropdown only when it has no display fields, so
            // recursing with it would repeat this step endlessly; raw text is compared instead.
            if (displayField.optString("type").equals("dd")
                    && displayField.optString("source").equals("app")) {
                return compareStrings(data2, data1, rule.optString("operator"));
            }

            return evaluateCondition(displayField, data1, data2, rule);
        }
    }


    /**
     * A dropdown operand's value is dropdown JSON and only its _id is kept; other operand types
     * pass through unchanged.
     */
    private String resolveDropdownId(JSONObject operand, String data2) {


        if (operand.optString("type").equals("dd")) {

            return CalronoHelper.parseJson( data2).optString("_id");
        }

        return  data2;
    }

    /**
     * Follows only the first display field, descending through nested app dropdowns until a field
     * of another kind; a field without display fields comes back as it is.
     */
    private JSONObject resolveDisplayField(JSONObject dropdownField) {

        JSONArray desplayFields = dropdownField.optJSONArray("display_fields");

        if (desplayFields != null && desplayFields.length() > 0) {

            JSONObject displayField = desplayFields.optJSONObject(0);
            if (displayField.optString("type").equals("dd") &&
                    displayField.optString("source").equals("app")) {

                // Nested dropdown → recurse into it
                return resolveDisplayField(displayField);

            } else {

                // Terminal field
                return displayField;
            }
        }

        return dropdownField;
    }

    /**
     * operand1 is the field's JSON array of objects with _id. For contains, field
     * [{_id:a},{_id:b}] with a single right value a is true; with a multiSelect right side
     * [{_id:a},{_id:c}] it is false, since c is missing.
     */
    private boolean compareArrays(String operand2, String operand1, String operator, boolean multiSelect) {
        JSONArray repeatingData = CalronoHelper.parseJsonArray(operand1);
        switch (operator) {

            case "contains":
                if(multiSelect){
                   return containsAllIds(operand2, operand1);
                }else{
                    return containsId(  repeatingData,operand2 );
                }

            case "does_not_contain":
                if(multiSelect){
                    return !containsAllIds(operand2, operand1);
                }else{
                    return !containsId(repeatingData,operand2);
                }

            case "exist":
                return repeatingData != null && repeatingData.length() > 0;

            case "does_not_exist":
                return repeatingData == null || repeatingData.length() == 0;

            case "contains_any":
                return containsAnyId(operand2, operand1);

            case "does_not_contain_any":
                return !containsAnyId(operand2, operand1);

            case "is":
                return equalsIdSets(operand2, operand1);

            case "is_not":
                return !equalsIdSets(operand2, operand1);

            default:

        }

        return false;
    }

    /**
     * True when both arrays have the same length and every id of json2 occurs among json1's ids,
     * ignoring order, so [a,b] is [b,a].
     */
    private boolean equalsIdSets(String json1, String json2) {

        if (json1 == null || json2 == null) return false;

        JSONArray arr1 = CalronoHelper.parseJsonArray(json1);
        JSONArray arr2 = CalronoHelper.parseJsonArray(json2);

        List<String> list1 = new ArrayList<>();
        List<String> list2 = new ArrayList<>();

        if (arr1 == null || arr2 == null) return false;

        if (arr1.length() != arr2.length()) return false;

        for (int i = 0; i < arr1.length(); i++) {
            list1.add(arr1.optJSONObject(i).optString("_id"));
            list2.add(arr2.optJSONObject(i).optString("_id"));
        }

        return list1.containsAll(list2);
    }

    /**
     * A null array or non-object entry counts as no match.
     */
    private boolean containsId(JSONArray repeatingData, String id) {

        if (repeatingData != null) {
            for (int i = 0; i < repeatingData.length(); i++) {
                JSONObject item = repeatingData.optJSONObject(i);

                if (item != null && item.optString("_id").equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the two arrays share at least one _id; an empty side or a null parse result gives
     * false.
     */
    private boolean containsAnyId(String json1, String json2) {

        if (json1 == null || json2 == null) return false;

        JSONArray arr1 = CalronoHelper.parseJsonArray(json1);
        JSONArray arr2 = CalronoHelper.parseJsonArray(json2);

        if (arr1 == null || arr1.length() <= 0) return false;
        if (arr2 == null || arr2.length() <= 0) return false;

        for (int i = 0; i < arr1.length(); i++) {
            JSONObject item1 = arr1.optJSONObject(i);

            for (int j = 0; j < arr2.length(); j++) {
                JSONObject item2 = arr2.optJSONObject(j);
                if (item2.optString("_id").equals(item1.optString("_id"))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when every _id in json1, the rule side, appears in json2, the field side; an empty side
     * gives false.
     */
    private boolean containsAllIds(String json1, String json2) {

        if (json1 == null || json2 == null) return false;

        JSONArray arr1 = CalronoHelper.parseJsonArray(json1);
        JSONArray arr2 = CalronoHelper.parseJsonArray(json2);

        List<String> list1 = new ArrayList<>();
        List<String> list2 = new ArrayList<>();

        if (arr1 == null || arr1.length() <= 0) return false;
        if (arr2 == null || arr2.length() <= 0) return false;

        for (int i = 0; i < arr1.length(); i++) {
            list1.add(arr1.optJSONObject(i).optString("_id"));
        }

        for (int i = 0; i < arr2.length(); i++) {
            list2.add(arr2.optJSONObject(i).optString("_id"));
        }

        return list2.containsAll(list1);
    }

    /**
     * operand1 is the field value and operand2 the rule value, so hello world ends_with world is
     * true. exist and does_not_exist look only at the field value; unknown operators give false.
     */
    public boolean compareStrings(String operand2, String operand1, String operator) {
        switch (operator) {
            case "contains":
                return operand1.contains(operand2);
            case "does_not_contain":
                return !operand1.contains(operand2);
            case "exist":
                return !operand1.equals("");
            case "does_not_exist":
                return operand1.equals("");
            case "is":
                return operand2.equals(operand1);
            case "is_not":
                return !operand2.equals(operand1);
            case "does_not_ends_with":
                return !operand1.endsWith(operand2);
            case "ends_with":
                return operand1.endsWith(operand2);
            case "start_with":
                return operand1.startsWith(operand2);
            case "does_not_start_with":
                return !operand1.startsWith(operand2);


            default:
                return false;
        }
    }

    /**
     * Existence is checked before parsing. Otherwise an empty side gives false and a non-numeric
     * side throws NumberFormatException out of evaluateRule. left is the rule value, right the
     * field value: field 10, rule 5, greater_than gives 10 > 5, true.
     */
    private boolean compareNumbers(String operand2, String operand1, String operator) {

        if (operator.equals("exist")) return !operand1.trim().equals("");
        if (operator.equals("does_not_exist")) return operand1.trim().equals("");

        if (operand1.trim().equals("") || operand2.trim().equals("")) return false;

        double left = Double.parseDouble(operand2);
        double right = Double.parseDouble(operand1);

        switch (operator) {
            case "greater_than":
                return right > left;
            case "less_than":
                return right < left;
            case "greater_than_equal_to":
                return right >= left;
            case "less_than_equal_to":
                return right <= left;
            case "equal_to":
                return right == left;
            case "not_equal_to":
                return right != left;
        }

        return false;
    }

    /**
     * Only the existence of the field content is tested; other operators give false.
     */
    public boolean checkListOperator(String data, String content, String operator) {
        switch (operator) {
            case "exist":
                return !content.equals("");
            case "does_not_exist":
                return content.equals("");

        }
        return false;
    }

    /**
     * Media values are likewise tested only for existence.
     */
    public boolean checkMediaOperator(String data, String content, String operator) {
        switch (operator) {
            case "exist":
                return !content.equals("");
            case "does_not_exist":
                return content.equals("");


        }
        return false;
    }

    /**
     * d1 is the rule date and d2 the field date; ordering and equality need both, so less_than
     * means the field date precedes the rule date. Existence depends on the field date alone, and
     * operators other than these six give false.
     */
    private boolean compareDates(Date d1, Date d2, String operator) {

        switch (operator) {

            case "equal_to":
                return d1 != null && d2 != null && d1.equals(d2);

            case "not_equal_to":
                return d1 != null && d2 != null && !d1.equals(d2);

            case "less_than":
                return d1 != null && d2 != null && d2.before(d1);

            case "greater_than":
                return d1 != null && d2 != null && d2.after(d1);


            case "exist":
                return d2 != null;

            case "does_not_exist":
                return d2 == null;

            default:
                return false;
        }
    }

    /**
     * A null or empty parse result counts as not existing.
     */
    private boolean checkArrayExists(String userValue, String operator) {
        JSONArray repeatingData = CalronoHelper.parseJsonArray(userValue);

        switch (operator) {

            case "exist":
                return repeatingData != null  && repeatingData.length()>0;

            case "does_not_exist":
                return repeatingData==null || repeatingData.length()==0;

            default:
                return false;
        }
    }

    private boolean isMultiSelect(JSONObject field) {
        return field != null && field.optString("type").equals("multiSelect");
    }

    /**
     * True when either side is a field operand whose aggregate function key is count, which
     * switches repeating and multi-select rules to numeric comparison.
     */
    private boolean isCountOperand(JSONObject rule) {
        boolean result = (rule.optJSONObject("field") != null
                && rule.optString("fieldType").equals("field")
                && rule.optJSONObject("field").optString(AppConstants.aggregateFunctionKey).equals("count"))

                ||

                (rule.optJSONObject("value") != null
                        && rule.optString("valueType").equals("field")
                        && rule.optJSONObject("value").optString(AppConstants.aggregateFunctionKey).equals("count"));

        return result;
    }

    /**
     * Returns the first non-empty stageId among JSONObject entries, skipping other entries, or an
     * empty string when none is found or fields is null.
     */
    private String getStageId(){
            if(fields==null) {
                return "";
            }
            for (int i = 0; i < fields.size(); i++) {
                if(fields.get(i) instanceof JSONObject){
                    JSONObject json=(JSONObject) fields.get(i);
                    if(!json.optString("stageId").equals("")){
                        return json.optString("stageId");
                    }
                }
            }
        return "";
    }
}
