// Stand-in for MPAndroidChart's Utils (the library is not served here): number formatting and label drawing.
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import java.text.DecimalFormat;

public abstract class Utils {

    private static DisplayMetrics mMetrics;

    public static void init(Context context) {
        mMetrics = context.getResources().getDisplayMetrics();
    }

    /** The number with digitCount decimals, its thousands grouped when separateThousands is set. */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        StringBuilder pattern = new StringBuilder(separateThousands ? "#,##0" : "0");
        if (digitCount > 0) {
            pattern.append('.');
            for (int i = 0; i < digitCount; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString()).format(number);
    }

    public static void drawXAxisValue(Canvas c, String text, float x, float y, Paint paint, MPPointF anchor, float angleDegrees) {
        int saveId = c.save();
        c.rotate(angleDegrees, x, y);
        c.drawText(text, x - paint.measureText(text) * anchor.x, y, paint);
        c.restoreToCount(saveId);
    }
}
