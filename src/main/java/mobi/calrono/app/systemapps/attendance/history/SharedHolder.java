package mobi.calrono.app.systemapps.attendance.history;

/**
 * Hands one object from a screen to the screen it starts, for data too large for an Intent extra
 * (the day list that SessionBreakup steps through).
 */
public class SharedHolder {

    private static final SharedHolder instance = new SharedHolder();

    private Object value;

    public static SharedHolder getInstance() {
        return instance;
    }

    public void set(Object value) {
        this.value = value;
    }

    public Object get() {
        return value;
    }

    public void clear() {
        value = null;
    }
}
