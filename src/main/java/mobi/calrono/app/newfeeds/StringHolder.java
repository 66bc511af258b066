/*
 * Mutable holder for one String, which is null until setValue is called.
 */
package mobi.calrono.app.newfeeds;

public final class StringHolder {
    private String value;

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
