// Stand-in for MPAndroidChart's PieDataSet (the library is not served here): holds the slices and their spacing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> implements IPieDataSet {

    private float mSliceSpace, mSelectionShift = 18f;

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    public void setSelectionShift(float shift) {
        mSelectionShift = shift;
    }

    public void setSliceSpace(float spaceDp) {
        mSliceSpace = spaceDp;
    }
}
