// Stand-in for MPAndroidChart's PieChart (the library is not served here): holds the hole, rotation and percentage settings it is given.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {

    private boolean mUsePercentValues, mDrawHole = true, mRotateEnabled = true;
    private float mHoleRadiusPercent = 50f, mRotationAngle = 270f;
    private int mHoleColor = 0xFFFFFFFF;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setRotationAngle(float angle) {
        // -90 stays -90 here, whereas MPAndroidChart normalizes a negative angle into 0 to 360,
        // giving 270.
        mRotationAngle = angle % 360;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotateEnabled = enabled;
    }
}
