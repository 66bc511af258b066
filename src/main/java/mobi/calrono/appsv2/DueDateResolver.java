/*
 * Works out a due date from the due-date settings in a workflow node's JSON, kept under
 * AppConstants.dueDateAlternateKey. For a "hardCoded" type, resolve returns now plus a stored
 * number of hours. For a "field" type, it reads a workflow field's value through
 * WorkflowFieldResolver and parses it as a date. Any other type resolves to null. Each public
 * method reads the settings object again from node and expects it to be present.
 */
package mobi.calrono.appsv2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.helpers.AppConstants;

import org.json.JSONObject;

public class DueDateResolver {
    JSONObject node;

    DueDateResolver(JSONObject node){
        this.node=node;
    }

    /**
     * Returns null when the field has no value or only whitespace; the same value object's "type"
     * chooses the parse pattern.
     */
    private Date resolveFieldDate(List<Object> content, JSONObject flowData){
        JSONObject alternateKey=node.optJSONObject(AppConstants.dueDateAlternateKey);
        WorkflowFieldResolver resolver=new WorkflowFieldResolver("field_copy",content);
        Object value=resolver.getFieldValue(alternateKey.optJSONObject("value"),flowData);
        if(value!=null && !value.toString().trim().equals("")) {
            return parseDate(alternateKey.optJSONObject("value").optString("type"), value.toString());
        }
        return null;
    }

    private Date parseDate(String type, String value) {
        Date date=null;
        String pattern;
        boolean calcEod=false;
        // Only "dateTime" keeps a time of day; any other type, including a missing one, parses as
        // date-only and moves from midnight to 23:59.
        if(type.equals("dateTime"))pattern="dd-MM-yyyy HH:mm:ss";
        else {
            pattern="dd-MM-yyyy";
            calcEod=true;
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            date = formatter.parse(value);


            // date-only values are due at the last minute of that day
            if(calcEod){
                Calendar calendar=Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.MINUTE,1439);
                date=calendar.getTime();
            }
        } catch (ParseException e) {
            // On a parse failure date stays null, so the caller gets null as if no value were set.
            e.printStackTrace();
        }
        return date;
    }

    public Date resolve(List<Object>content, JSONObject flowData){
        // The hard-coded check runs first, so the field lookup happens only for the "field" type.
        if(isHardCoded()){
            return defaultDate();
        }else if(isFieldSource()){
            return resolveFieldDate(content,flowData);
        }
        return null;
    }

    public String getRequiredMessage(){
        JSONObject alternateKey=node.optJSONObject(AppConstants.dueDateAlternateKey);
        // Builds the validation text from the source field's label.
        return alternateKey.optJSONObject("value").optString("lbl")+" is required for due date";
    }

    public Date defaultDate(){
        JSONObject alternateKey=node.optJSONObject(AppConstants.dueDateAlternateKey);
        // -1 marks "no default". defaultValue counts hours, so 1.5 adds 90 minutes to now; any
        // fraction of a minute is dropped by the int cast.
        if(alternateKey.optDouble("defaultValue",-1) != -1){
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, (int)(alternateKey.optDouble("defaultValue",-1)*60));
            return cal.getTime();
        }
        return null;
    }

    public boolean isFieldSource(){
        JSONObject alternateKey=node.optJSONObject(AppConstants.dueDateAlternateKey);
        return alternateKey.optString(AppConstants.dueDateTypeKey).equals("field");
    }

    public boolean isHardCoded(){
        JSONObject alternateKey=node.optJSONObject(AppConstants.dueDateAlternateKey);
        return alternateKey.optString(AppConstants.dueDateTypeKey).equals("hardCoded");
    }
}
