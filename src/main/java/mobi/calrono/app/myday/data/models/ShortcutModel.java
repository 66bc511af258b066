/*
 * Shortcut card whose apps are kept as a list of JSONObject.
 */
package mobi.calrono.app.myday.data.models;

import java.util.List;

import org.json.JSONObject;

public class ShortcutModel extends MyDayBaseModel {

    public List<JSONObject> apps;

}
