// Stand-in for MPAndroidChart's LineDataSet (the library is not served here): holds the line and circle settings it is given.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    public enum Mode {
        LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER
    }

    private Mode mMode = Mode.LINEAR;
    private float mLineWidth = 2.5f, mCircleRadius = 8f, mCircleHoleRadius = 4f;
    private int mCircleColor = 0xFF8CEAFF, mCircleHoleColor = 0xFFFFFFFF;
    private boolean mDrawCircles = true, mDrawCircleHole = true;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * The width is kept as given, whereas MPAndroidChart clamps it to 0 to 10 and converts it from
     * dp to pixels.
     */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setCircleHoleColor(int color) {
        mCircleHoleColor = color;
    }

    public void setCircleHoleRadius(float radius) {
        mCircleHoleRadius = radius;
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }
}
