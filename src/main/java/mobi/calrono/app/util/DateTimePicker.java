package mobi.calrono.app.util;

/**
 * The trail cards' name for DatePickerHelper.
 */
public class DateTimePicker extends DatePickerHelper {
}
