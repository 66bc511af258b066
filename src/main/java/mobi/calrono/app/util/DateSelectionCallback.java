/*
 * Receives the moment chosen in a DatePickerHelper picker.
 */
package mobi.calrono.app.util;

import java.util.Date;

public interface DateSelectionCallback {
    void onDateSelected(Date date);
}
