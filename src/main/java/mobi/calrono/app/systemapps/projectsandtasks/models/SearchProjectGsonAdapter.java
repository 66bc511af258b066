/*
 * Deserializes a project-search result through the same project parser the top-result
 * ProjectsResult adapter uses, wrapping the returned integer and project list in
 * SearchProjectsResponse.Result.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class SearchProjectGsonAdapter implements JsonDeserializer<SearchProjectsResponse.Result> {
    @Override
    public SearchProjectsResponse.Result deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        kotlin.Pair<java.lang.Integer, java.util.List<mobi.calrono.app.systemapps.projectsandtasks.models.Projects>> project = SearchHuddlesUtils.Companion.parseSearchProject(json);
        // First goes to the integer argument and second to the list, in constructor order.
        return new SearchProjectsResponse.Result(project.getFirst(), project.getSecond());
    }
}
