/*
 * Turns raw field values stored in record JSON into the shape each consumer needs. That can be
 * short display text for summaries, display values for data fetches, structured JSON for
 * transfers, or epoch-second strings for formulas. The mode passed to the constructor picks the
 * branch: resolveValue walks a dotted field _id to the value, and convertByMode hands it to
 * summarize, convertByType, convertForAta or convertWithType, or returns it unchanged for
 * "field_copy". resolveCompositeId builds on resolveValue for ids joined with "+". Within each
 * branch the field's "type" decides the conversion, and most conversions parse the value's string
 * form as JSON first.
 */
package mobi.calrono.appsv2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldValueConverter  {

    /**
     * Conversion mode, not a field type: one of "summary_fields", "data_fetch", "field_ata",
     * "field_copy" or "formulaField". Any other value makes convertByMode return a bare Object.
     */
    String fieldType;
    public FieldValueConverter(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * True when the field's aggregate function is "count", which makes several types return a
     * number of entries instead of their content.
     */
    private boolean isCountType(JSONObject field){
       return "count".equals(field.optString(AppConstants.aggregateFunctionKey));
    }

    /**
     * The value is stored as JSON; this returns its "data" member for display.
     */
    private String extractAutoIncrement(Object o) {
        return CalronoHelper.parseJson(o.toString()).optString("data");
    }

    private Object extractAutoIncrementValue(Object o) {
        return CalronoHelper.parseJson(o.toString()).opt("value");
    }

    /**
     * Counts the entries under "products": one gives "1Item" and three give "3Items". A missing or
     * empty array gives "".
     */
    private Object summarizeProducts(Object orig) {
        JSONObject jsonObject = CalronoHelper.parseJson(orig.toString());
        if (jsonObject != null && jsonObject.optJSONArray("products") != null && jsonObject.optJSONArray("products").length() > 0) {
            int size = jsonObject.optJSONArray("products").length();
            return (size < 2) ? size + "Item" : size + "Items";
        } else
            return "";
    }

    /**
     * Unwraps {"data": [...]} to the array. Null, an empty string, or a value without a data array
     * yields an empty JSONArray.
     */
    private Object toJsonArrayData(Object orig){
        if(orig != null && !orig.equals("")) {
            JSONObject json = CalronoHelper.parseJson(orig.toString());
            if(json != null && json.optJSONArray("data") != null){
              return json.optJSONArray("data");
            }
        }
        return new JSONArray();
    }

    /**
     * Only repeating fields are unwrapped to their data array; a non-repeating value is passed
     * back unchanged.
     */
    private Object extractRepeating(JSONObject field, Object orig) {
            if (field.optBoolean("repeating")){
                if(orig != null && !orig.equals("")) {
                    JSONObject json = CalronoHelper.parseJson(orig.toString());
                    if(json != null && json.optJSONArray("data") != null){
                        return json.optJSONArray("data");
                    }
                }
                return new JSONArray();
            }
            return orig;
    }

    /**
     * Repeating locations join each entry's address with ", ", e.g. entries "A" and "B" give "A,
     * B". A single location returns its own address.
     */
    private String buildAddress(JSONObject field, JSONObject locDetails) {
        String value = "";
        if (field.optBoolean("repeating")) {
            JSONArray list = locDetails.optJSONArray("data");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject values = list.optJSONObject(i);
                    if (values != null) {
                        if (i == list.length() - 1)
                            value = value + values.optString("address");
                        else
                            value = value + values.optString("address") + ", ";
                    }
                }
            }
        } else
            value = locDetails.optString("address");
        return value;
    }


    /**
     * Returns the "data" member of the parsed value, or "" when parsing gives null.
     */
    private String extractDataField(Object orig) {
        JSONObject obj = CalronoHelper.parseJson(orig.toString());
        if (obj != null)
            return obj.optString("data");
        else
            return "";
    }

    /**
     * Returns the array's JSON text when it has at least one entry, else "".
     */
    private String listJson(Object o) {
        if (o != null) {
            JSONArray array = CalronoHelper.parseJsonArray(o.toString());
            return (array != null && array.length() > 0) ? array.toString() : "";
        } else
            return "";
    }

    /**
     * Labels a media array by size: one entry gives "1 File", four give "4 Files", and an empty
     * array or null gives "".
     */
    private String countFiles(Object o) {
        if (o != null) {
            JSONArray array = CalronoHelper.parseJsonArray(o.toString());
            if (array != null && array.length() > 0) {
                return (array.length() == 1) ? 1 + " " + "File" : array.length() + " " + "Files";
            } else return "";
        } else
            return "";
    }

    /**
     * Returns the array length. Null input, or any exception while parsing or measuring, is
     * printed and yields 0.
     */
    private Object countItems(Object o) {
        if(o != null){
            try{
                return CalronoHelper.parseJsonArray(o.toString()).length();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return 0;

    }
    /**
     * Uses its own fieldType argument, not the mode field. A null or blank value returns the
     * string "0", date, time and dateTime return epoch-second strings, and any other type returns
     * the integer 0.
     */
    public Object convertToEpoch( String fieldType,Object value){
     if(value != null && !value.toString().trim().equals("")) {
         switch (fieldType) {
            case "date":
                return toEpochSecondsDate(value);
            case "time":
                return toEpochSecondsTime(value);
            case "dateTime":
                return toEpochSecondsDateTime(value);
        }
    }else
            return "0";
        return 0;
}
    /**
     * Short display text for summary rows, chosen by the field's type; null values and unknown
     * types give "".
     */
    public Object summarize(JSONObject field, Object value) {
        if (value != null) {
            switch (field.optString("type")) {
                case "repeating":
                    // Count aggregates return the number of rows. Otherwise the size is labelled,
                    // with 0 and 1 both getting "Item": "0Item", "1Item", "2Items".
                    if (isCountType(field))
                        return countItems(value);
                    JSONArray array = CalronoHelper.parseJsonArray(value.toString());
                    if (array != null) {
                        int size = array.length();
                        return (size < 2) ? size + "Item" : size + "Items";
                    } else {
                        return "";
                    }
                case "location":
                    return buildAddress(field, CalronoHelper.parseJson(value.toString()));
                case "multiSelect":
                    if (isCountType(field)) {
                        return countItems(value);
                    } else
                        return joinNames(value);

                case "rating":
                    return extractDataField(value);

                case "codeScanner":
                    return CalronoHelper.parseJson(value.toString()).optString("data");

                case "formula":
                case "text":
                     if (!field.optBoolean("repeating")) {
                        return value.toString();
                    } else
                        return joinArrayValues(value.toString());

                case "dd":

                        // Dropdowns sourced from an app keep the raw value. Others show "data",
                        // falling back to "name" when data is empty.
                        if (field.optString("source").equals("app"))
                            return value;
                         else {
                            if (CalronoHelper.parseJson(value.toString()).optString("data").equals(""))
                                return  CalronoHelper.parseJson(value.toString()).optString("name");
                            else
                                return  CalronoHelper.parseJson(value.toString()).optString("data");
                        }


                case "media":
                    // Count aggregates give a number; otherwise a label such as "3 Files".
                    return isCountType(field) ? countItems(value) : countFiles(value);
                case "date":
                    return formatDate(value);
                case "time":
                    return formatTime(value);
                case "dateTime":
                    return formatDateTime(value);
                case "supplyChain":
                    return summarizeProducts(value);

                case "travelReimbursement":
                    // Expects the value to already be a JSONArray; it is cast, not parsed.
                    return ((JSONArray) value).length();
                case "autoIncrement":
                    return extractAutoIncrement(value);
                default:
                    return "";

            }
        } else
            return "";

    }

    /**
     * Walks the field's dotted _id through the record: for "address.city" it steps into the
     * "address" object, then converts its "city" value. A missing intermediate object returns "",
     * while a missing final key passes null to the mode's converter.
     */
    public  Object resolveValue(JSONObject field, JSONObject dataObject) {
        if (dataObject == null) {
            return "";
        }
        String[] keyParts = field.optString("_id").split("\\.");
        int size = keyParts.length;
        Object result = null;
        // Parses the record's string form, so the traversal works on a separate object.
        JSONObject newData = CalronoHelper.parseJson(dataObject.toString());
        for (int i = 0; i < size; i++) {
            if (newData == null)
                return "";
            if (i < size - 1)
                newData = newData.optJSONObject(keyParts[i]);
            else
                result = convertByMode(field, newData.opt(keyParts[i]));
        }

        return result;
    }
    /**
     * Dispatches on the mode held in fieldType, not on the field's type.
     */
    private Object convertByMode(JSONObject field, Object orig) {
        switch (fieldType){
            case "summary_fields":
                return summarize(field, orig);

            case "data_fetch":
                return convertByType(field, orig);

            case "field_ata":
                return convertForAta(field, orig);

            case "field_copy":
                return orig;
            case "formulaField":
                return convertWithType(field,orig);

            default:
                return new Object();
        }
    }
    /**
     * Joins the strings in a {"data": [...]} value with ", ", e.g. ["a","b"] gives "a, b";
     * anything else gives "".
     */
    private static String joinArrayValues(String values) {
        String arrays = "";
        if (values != null && !values.equals("")) {
            JSONObject json = CalronoHelper.parseJson(values);
            if (json != null && json.optJSONArray("data") != null) {
                JSONArray array = json.optJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    if (i == array.length() - 1)
                        arrays = arrays + array.optString(i);
                    else
                        arrays = arrays + array.optString(i) + ", ";
                }
            }
        }
        return arrays;
    }
    /**
     * Handles ids joined with "+", such as "first+last"; each part is resolved with a copy of the
     * field that carries that part as its _id.
     */
    public Object resolveCompositeId(JSONObject field, JSONObject dataObject) {
        if (field == null)
            return "";
        String fieldKey = field.optString("_id");
        Object value = null;
        // The plus sign is escaped because split takes a regular expression.
        String[] keys = fieldKey.split("\\" + "+");
        int listSize = keys.length;
        if (listSize > 0) {
            for (int i = 0; i < listSize; i++) {
                JSONObject newField = CalronoHelper.parseJson(field.toString());
                CalronoHelper.putSafe(newField, "_id", keys[i]);
                // String results are appended with a space between parts, so "x" and "y" give "x
                // y". A non-string result replaces whatever was built so far.
                if ((resolveValue(newField, dataObject)) instanceof String) {
                    if (value == null)
                        value = "";
                    value = "" + value + resolveValue(newField, dataObject);
                    if (i < listSize - 1)
                        value = value + " ";
                } else {
                    value = resolveValue(newField, dataObject);
                }

            }
        } else {
            value = resolveValue(field, dataObject);
        }
        return value;


    }
    /**
     * Converts 24-hour "HH:mm" into 12-hour text, e.g. "14:05" gives "02:05 PM"; unparseable input
     * is returned as is.
     */
    private static String formatTime(Object time) {
        SimpleDateFormat parser = new SimpleDateFormat("hh:mm a", Locale.US);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
        if (time != null) {
            try {
                return parser.format(formatter.parse(time.toString()));
            } catch (ParseException e) {
                e.printStackTrace();
                return time.toString();
            }
        } else
            return "";

    }

    /**
     * Parses and re-formats with the same "dd-MM-yyyy" pattern. SimpleDateFormat is lenient by
     * default, so out-of-range parts roll over and day 32 moves into the next month. Unparseable
     * input comes back unchanged.
     */
    private static String formatDate(Object date) {
        SimpleDateFormat parser = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        if (date != null) {
            try {
                return formatter.format(parser.parse(date.toString()));
            } catch (ParseException e) {
                e.printStackTrace();
                return date.toString();
            }
        } else
            return "";
    }

    /**
     * Turns "dd-MM-yyyy HH:mm:ss" into "dd-MM-yyyy hh:mm a" and drops the seconds, so a time of
     * 14:05:30 becomes 02:05 PM. Unparseable input comes back unchanged.
     */
    private static String formatDateTime(Object dateTime) {
        SimpleDateFormat parser = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
        if (dateTime != null) {
            try {
                return formatter.format(parser.parse(dateTime.toString()));
            } catch (ParseException e) {
                e.printStackTrace();
                return dateTime.toString();
            }
        } else
            return "";
    }
    /**
     * With only hours and minutes, the parsed instant falls on the epoch day in the default time
     * zone, so in UTC "01:30" gives "5400". A parse failure returns the input itself.
     */
    private String toEpochSecondsTime(Object time) {
        SimpleDateFormat parser = new SimpleDateFormat("HH:mm", Locale.US);
        if (time != null) {
            try {
                return String.valueOf(parser.parse(time.toString()).getTime() / 1000);
            } catch (ParseException e) {
                return time.toString();
            }
        } else
            return "";
    }

    /**
     * Seconds since the epoch for midnight of that day in the default time zone; a parse failure
     * gives "".
     */
    private  String toEpochSecondsDate(Object date) {
        SimpleDateFormat parser = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        if (date != null) {
            try {
                return String.valueOf(parser.parse(date.toString()).getTime() / 1000);
            } catch (ParseException e) {
                e.printStackTrace();
                return "";
            }
        } else
            return "";
    }
    /**
     * Seconds are zeroed before converting, so ":30" and ":00" in the same minute give the same
     * result; any failure gives "".
     */
    private String toEpochSecondsDateTime(Object dateTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        if (dateTime != null) {
            try {
                Date date = dateFormat.parse(dateTime.toString());
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.set(Calendar.SECOND, 0);
                return String.valueOf(cal.getTimeInMillis() / 1000);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else
            return "";

    }

    /**
     * Joins each entry's "name", or its "data" when the name is empty, with "," and no space.
     * Blank names are skipped, so [{"name":"A"},{"data":"B"},{"name":""}] gives "A,B".
     */
    private String joinNames(Object value) {
        JSONArray array = CalronoHelper.parseJsonArray(value.toString());
        String names = "";
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String name = array.optJSONObject(i).optString("name").equals("") ?
                        array.optJSONObject(i).optString("data") : array.optJSONObject(i).optString("name");
                if (!name.trim().equals("")) {
                    if (!names.equals(""))
                        names = names + ",";
                    names = names + name;
                }
            }
        }
        return names;
    }
    /**
     * Display values for data fetch. Scalars become text, repeating text stays a JSONArray, and
     * media, repeating, supplyChain and booking values pass through raw unless counted.
     */
    public  Object convertByType( JSONObject field, Object orig) {
        if (orig == null)
            return "";
        switch (field.optString("type")) {
            case "text":
            case "formula":
                if (!field.optBoolean("repeating")) {
                    return orig.toString();
                } else
                    return toJsonArrayData(orig.toString());

            case "multiSelect":
                return isCountType(field) ? countItems(orig) : joinNames(orig);

            case "rating":
                return orig;

            case "date":
                return formatDate(orig);

            case "time":
                return formatTime(orig);

            case "dateTime":
                return formatDateTime(orig);

            // Prefers "data" and falls back to "name" when data is empty.
            case "dd":
                if (CalronoHelper.parseJson(orig.toString()).optString("data").equals(""))
                    return  CalronoHelper.parseJson(orig.toString()).optString("name");
                else
                    return  CalronoHelper.parseJson(orig.toString()).optString("data");

            case "autoIncrement":
                return extractAutoIncrement(orig);


            case "media":
            case "repeating":
                return isCountType(field) ? countItems(orig) : orig;

            case "location":
                return extractRepeating(field,orig);

            case "codeScanner":
                return CalronoHelper.parseJson(orig.toString()).optString("data");

            case "supplyChain":
            case "booking":
                return orig;

            default:
                return "";

        }

    }
    /**
     * Keeps structure for transfer: multiSelect and repeating values become parsed arrays,
     * dropdowns a parsed object, and media its array text. Date types stay as text, or as a data
     * array when repeating.
     */
    public  Object convertForAta( JSONObject field, Object orig) {
        if (orig == null)
            return "";
        switch (field.optString("type")) {
            case "text":
            case "formula":
                if (!field.optBoolean("repeating")) {
                    return orig.toString();
                } else
                    return toJsonArrayData(orig.toString());
            case "multiSelect":
                return isCountType(field) ? countItems(orig) : CalronoHelper.parseJsonArray(orig.toString());

            case "rating":
                return extractDataField(orig);

            case "date":
            case "time":
            case "dateTime":
                if (!field.optBoolean("repeating")) {
                    return orig.toString();
                } else
                    return toJsonArrayData(orig.toString());

            case "dd":
                return CalronoHelper.parseJson(orig.toString());

            case "media":
                return listJson(orig);


            case "autoIncrement":
                // Transfers take the "value" member, whereas display uses "data".
                return extractAutoIncrementValue(orig);

            case "repeating":
                return isCountType(field) ? countItems(orig) : CalronoHelper.parseJsonArray(orig.toString());

            case "location":
            case "codeScanner":
            case "supplyChain":
                return orig;

            default:
                return "";

        }

    }
    /**
     * Formula inputs: date types become epoch-second strings, repeating and multiSelect become
     * their entry count, and every other type falls back to the summary text.
     */
    public  Object convertWithType( JSONObject field, Object orig) {
        if (orig == null)
            return "";
        switch (field.optString("type")) {
            case "date":
                return toEpochSecondsDate(orig);

            case "time":
                return toEpochSecondsTime(orig);

            case "dateTime":
                return toEpochSecondsDateTime(orig);

            case "repeating":
            case "multiSelect":
                return countItems(orig);

            default:
                return summarize(field, orig);
        }

    }



    /**
     * Leaves the mode unset. The public converters taking a field and a value work without it,
     * while resolveValue depends on it.
     */
    public FieldValueConverter(){

    }
   }
