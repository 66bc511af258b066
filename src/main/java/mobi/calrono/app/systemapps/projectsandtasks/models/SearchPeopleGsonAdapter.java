/*
 * Deserializes a people-search result by passing the JSON element to the shared people parser and
 * building a SearchPeopleResponse.Result from the integer and user list it returns.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class SearchPeopleGsonAdapter implements JsonDeserializer<SearchPeopleResponse.Result> {
    @Override
    public SearchPeopleResponse.Result deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // The type and context arguments are not used here.
        kotlin.Pair<java.lang.Integer, java.util.List<mobi.calrono.app.systemapps.projectsandtasks.models.UserNew>> project = SearchHuddlesUtils.Companion.parseSearchPeople(json);

        return new SearchPeopleResponse.Result(project.getFirst(), project.getSecond());
    }
}
