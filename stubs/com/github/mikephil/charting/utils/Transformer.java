// Stand-in for MPAndroidChart's Transformer (the library is not served here): maps values to pixels within a ViewPortHandler.
package com.github.mikephil.charting.utils;

public class Transformer {

    protected final ViewPortHandler mViewPortHandler;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }
}
