// Stand-in for MPAndroidChart's AxisBase (the library is not served here): holds the axis settings and label formatter it is given.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {

    protected ValueFormatter mAxisValueFormatter;
    protected float mAxisMinimum, mAxisMaximum, mGranularity = 1f;
    protected boolean mCustomAxisMin, mCustomAxisMax, mGranularityEnabled, mCenterAxisLabels;
    protected boolean mDrawAxisLine = true, mDrawGridLines = true;
    protected int mGridColor = 0xFFA0A0A0;

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setCenterAxisLabels(boolean enabled) {
        mCenterAxisLabels = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    /**
     * A null formatter stays null and getValueFormatter returns null, whereas MPAndroidChart puts
     * a default axis formatter in its place.
     */
    public void setValueFormatter(ValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mAxisValueFormatter;
    }
}
