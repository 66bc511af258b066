/*
 * Converts a list of Tab to and from a JSON string with Gson. A null input gives null both ways.
 */
package mobi.calrono.app.feedsV2;

import java.lang.reflect.Type;
import java.util.List;

import mobi.calrono.app.feedsV2.models.Tab;

public class TabConverter {
    public String tabsToJson(List<Tab> tabs) {
        if (tabs == null) {
            return null;
        }
        // The TypeToken keeps the element type Tab, which Gson needs to read the list back as Tab
        // objects.
        Type type = new com.google.gson.reflect.TypeToken<List<Tab>>() {}.getType();
        return new com.google.gson.Gson().toJson(tabs, type);
    }

    public List<Tab> tabsFromJson(String json) {
        if (json == null) {
            return null;
        }
        Type type = new com.google.gson.reflect.TypeToken<List<Tab>>() {}.getType();
        return (List<Tab>) new com.google.gson.Gson().fromJson(json, type);
    }
}
