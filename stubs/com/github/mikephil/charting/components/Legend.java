// Stand-in for MPAndroidChart's Legend (the library is not served here): the chart's own legend, which the app switches off.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
