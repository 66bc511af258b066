package mobi.calrono.app.feedsV2.models;

import com.google.gson.i_2;
import com.google.gson.j_2;
import com.google.gson.k;
import com.google.gson.o;
import com.google.gson.p;
import com.google.gson.q;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Maps epoch milliseconds to text of the form "dd-MM-yyyy HH:mm:ss" and back, with no time zone in
 * the text.
 */
public class DateConverter implements j_2<Long>, q<Long> {


    @Override
    public Long deserialize(k json, Type typeOfT, i_2 context) {

        Long dateTime = null;
        // A null text yields null.
        String temp = json.j();
        if (temp == null)
            return null;
        // Created on each call because SimpleDateFormat is not thread-safe. Locale.US keeps the
        // digits ASCII on any device locale. Uses the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        Date date = null;
        try {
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
    public k serialize(Long src, Type typeOfSrc, p context) {
        // Null stays null.
        if (src == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        Date date = new Date(src);
        return new o(format.format(date));
    }

}
