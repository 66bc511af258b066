/*
 * Pairs a text label with a float value; both are set once in the constructor and are only read
 * afterwards through the two getters.
 */
package mobi.calrono.app.misdashboard.graphFragments.values;

public class LabelValue implements Comparable<Float>{
    private String label;
    private float value;

    public LabelValue(String label, float value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public float getValue() {
        return value;
    }

    @Override
    public int compareTo(Float aFloat) {
        return 0;
    }
}
