package mobi.calrono.app.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through only edits that leave a number between min and max (both included). A partial
 * entry such as "" or "." is allowed while typing.
 */
public class RangeInputFilter implements InputFilter {

    private final double min;
    private final double max;

    public RangeInputFilter(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Bounds given as text; text that is not a number counts as 0.
     */
    public RangeInputFilter(String min, String max) {
        this(parse(min), parse(max));
    }

    private static double parse(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty() || result.equals(".")) return null;
        try {
            double value = Double.parseDouble(result);
            return value >= min && value <= max ? null : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
