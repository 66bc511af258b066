/*
 * Converts a list of Suggestion to and from a JSON string with Gson. A null input gives null in
 * both directions.
 */
package mobi.calrono.app.feedsV2;

import java.lang.reflect.Type;
import java.util.List;

import mobi.calrono.app.feedsV2.models.Suggestion;

public class SuggestionConverter {
    public String suggestionsToJson(List<Suggestion> suggestions) {
        if (suggestions == null) {
            return null;
        }
        // The anonymous TypeToken subclass captures List<Suggestion>. Gson then builds Suggestion
        // elements rather than generic maps.
        Type type = new com.google.gson.reflect.TypeToken<List<Suggestion>>() {}.getType();
        return new com.google.gson.Gson().toJson(suggestions, type);
    }

    public List<Suggestion> suggestionsFromJson(String json) {
        if (json == null) {
            return null;
        }
        Type type = new com.google.gson.reflect.TypeToken<List<Suggestion>>() {}.getType();
        // The unchecked cast holds because the type passed to fromJson is List<Suggestion>.
        return (List<Suggestion>) new com.google.gson.Gson().fromJson(json, type);
    }
}
