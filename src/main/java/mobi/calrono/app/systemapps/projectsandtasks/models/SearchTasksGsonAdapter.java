/*
 * Deserializes a task-search result by handing the JSON element to the shared task parser and
 * wrapping the returned integer and task list in SearchTasksResponse.Result.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class SearchTasksGsonAdapter implements JsonDeserializer<SearchTasksResponse.Result> {
    @Override
    public SearchTasksResponse.Result deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // The same parser feeds the top-result TasksResult adapter, so both read task JSON the
        // same way.
        kotlin.Pair<java.lang.Integer, java.util.List<mobi.calrono.app.systemapps.projectsandtasks.models.Tasks>> project = SearchHuddlesUtils.Companion.parseSearchTask(json);
        return new SearchTasksResponse.Result(project.getFirst(), project.getSecond());
    }
}
