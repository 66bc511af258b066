// Stand-in for MPAndroidChart's CandleEntry (the library is not served here): a candle's high, low, open and close at x.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

    private final float shadowHigh, shadowLow, open, close;

    public CandleEntry(float x, float shadowH, float shadowL, float open, float close) {
        super(x, (shadowH + shadowL) / 2f);
        this.shadowHigh = shadowH;
        this.shadowLow = shadowL;
        this.open = open;
        this.close = close;
    }

    public float getHigh() {
        return shadowHigh;
    }
}
