/*
 * Gson adapter between a Long of epoch milliseconds and text in the "dd-MM-yyyy HH:mm:ss" pattern.
 * It uses the US locale and the device's default time zone. Both directions share the pattern, so
 * a round trip drops milliseconds. The same text can also give different values on devices in
 * different zones.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateConverter implements JsonDeserializer<Long>, JsonSerializer<Long> {


    @Override
    public Long deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        // Stays null if parsing fails, so bad text turns into a null Long after the stack trace is
        // printed.
        Long dateTime = null;
        String temp = json.getAsString();
        if (temp == null)
            return null;
        // A new formatter is made per call because SimpleDateFormat is not safe to share between
        // threads. It is lenient by default, so an out-of-range day such as 32 rolls over into the
        // next month instead of failing.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        Date date = null;
        try {
            // DateFormat.parse reads from the start of the text and ignores any trailing
            // characters after a match.
            date = format.parse(temp);
            if (date == null)
                return null;
            else
                dateTime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateTime;
    }


    @Override
    public JsonElement serialize(Long src, Type typeOfSrc, JsonSerializationContext context) {
        // A null Long yields a null element rather than a JSON value.
        if (src == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        // Seconds are the finest unit written, so a value ending in 999 milliseconds comes back
        // 999 lower after reading.
        Date date = new Date(src);
        return new JsonPrimitive(format.format(date));
    }

}
