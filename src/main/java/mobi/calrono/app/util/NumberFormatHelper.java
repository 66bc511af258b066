/*
 * Formats numbers with the locale stored in a user's cached details. formatNumber reads the cached
 * object "userDetails_" plus id, parses its "locale" text as JSON and uses its language and
 * country, falling back to the device locale when that object is null or empty.
 */
package mobi.calrono.app.util;

import java.text.NumberFormat;
import java.util.Locale;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class NumberFormatHelper {
    public static String formatNumber(Object value, String id) {
        try{
            JSONObject localeObj = CalronoHelper.parseJson(CacheStore.getJsonObject(CalronoApplication.getInstance().getApplicationContext(), "userDetails_" + id).optString("locale"));
            if (localeObj != null && localeObj.length() > 0)
                return NumberFormat.getNumberInstance(new Locale(localeObj.optString("language"), localeObj.optString("country"))).format(value);
            else
                return NumberFormat.getNumberInstance(Locale.getDefault()).format(value);
        }catch(Exception ex){
            ex.printStackTrace();
            // Any failure, such as missing cache data, returns the value's plain text unformatted.
            return String.valueOf(value);
        }
    }
    /**
     * Only formula fields, and text fields flagged number, are formatted; other fields, null and
     * blank values come back unchanged. For example, 1234.5 with language de and country DE
     * becomes "1.234,5". Non-numeric text throws NumberFormatException, since the parse sits
     * outside any try.
     */
    public static Object formatValue(JSONObject field, Object value, String id){
        JSONObject actualField = CalronoHelper.unwrapDisplayField(field);
        if(actualField!=null){
            if(actualField.optString("type").equals("formula") || (actualField.optString("type").equals("text") && actualField.optBoolean("number"))){
                if(value!=null && !value.toString().trim().equals("")) {
                    double doubleValue = Double.parseDouble(value.toString());
                    return formatNumber(doubleValue, id);
                }else{
                    return value;
                }
            }else{
                return value;
            }
        }else{
            return value;
        }
    }
}
