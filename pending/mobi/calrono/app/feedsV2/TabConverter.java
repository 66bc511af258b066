package mobi.calrono.app.feedsV2;

import java.lang.reflect.Type;
import java.util.List;

import mobi.calrono.app.feedsV2.models.Tab;

/**
 * Converts tab lists to JSON text and back. Null returns null without any parsing.
 */
public class TabConverter {
    public String tabsToJson(List<Tab> tabs) {
        if (tabs == null) {
            return null;
        }
        // The anonymous subclass keeps the element type through erasure.
        Type type = new com.google.gson.u.a<List<Tab>>() {}.getType();
        return new com.google.gson.e_2().u(tabs, type);
    }

    public List<Tab> tabsFromJson(String json) {
        if (json == null) {
            return null;
        }
        Type type = new com.google.gson.u.a<List<Tab>>() {}.getType();
        return (List<Tab>) new com.google.gson.e_2().l(json, type);
    }
}
