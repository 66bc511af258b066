package mobi.calrono.appsv2;

import java.util.HashMap;

/**
 * Values of the stage being filled that formulas read besides the record: monitor values, keyed by
 * field id.
 */
public class StageValues {
    public HashMap<String, String> monitorValues = new HashMap<>();
}
