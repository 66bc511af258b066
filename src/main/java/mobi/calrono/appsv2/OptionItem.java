/*
 * Mutable pair of a label string and a value string, both null until set.
 */
package mobi.calrono.appsv2;

public class OptionItem {

    String label;
    String value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
