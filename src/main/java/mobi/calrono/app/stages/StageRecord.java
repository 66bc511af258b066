package mobi.calrono.app.stages;

import android.content.Context;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stored app's metadata (pages, stages, access) and, built on first use, its fields by _id.
 */
public class StageRecord {

    private final JSONObject data;
    private final Context context;
    private JSONObject converted;

    public StageRecord(String metaData, Context context) {
        this(CalronoHelper.parseJson(metaData), context);
    }

    public StageRecord(JSONObject metaData, Context context) {
        this.data = metaData;
        this.context = context;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Every field of the app's pages by its _id (see CalronoHelper.buildPageFieldMap).
     */
    public JSONObject getConverted() {
        if (converted == null) converted = convert(context, data);
        return converted;
    }

    /**
     * The stages of the app that the user may act on, as the app's metadata lists them.
     */
    public JSONArray getStageAccess() {
        JSONArray stageAccess = data.optJSONArray("stageAccess");
        return stageAccess != null ? stageAccess : new JSONArray();
    }

    public static JSONObject convert(Context context, JSONObject metaData) {
        if (metaData == null || metaData.optJSONArray("pages") == null) return new JSONObject();
        return CalronoHelper.buildPageFieldMap(metaData, context);
    }
}
