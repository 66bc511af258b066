/*
 * Converts a list of QuickActionsFieldsModel to and from a JSON string with Gson, mapping null to
 * null in both directions.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import mobi.calrono.app.feedsV2.models.QuickActionsFieldsModel;

public class QuickActionsConverter {
    public String toJson(List<QuickActionsFieldsModel> actionsFieldsModelList) {
        if (actionsFieldsModelList == null) return null;
        Gson gson = new Gson();
        // The TypeToken keeps the list's element type, which erasure would otherwise hide from
        // Gson.
        Type type = new TypeToken<List<QuickActionsFieldsModel>>() {
        }.getType();
        return gson.toJson(actionsFieldsModelList, type);
    }

    public List<QuickActionsFieldsModel> fromJson(String json) {
        if (json == null) return null;
        Gson gson = new Gson();
        Type type = new TypeToken<List<QuickActionsFieldsModel>>() {
        }.getType();
        return gson.fromJson(json, type);
    }
}
