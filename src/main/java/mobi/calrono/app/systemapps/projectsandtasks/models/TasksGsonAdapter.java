/*
 * Builds a top-result TasksResult from JSON through the shared task parser, wrapping the integer
 * and task list it returns; type and context are not used.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class TasksGsonAdapter implements JsonDeserializer<TopResultResponse.Result.TasksResult> {
    @Override
    public TopResultResponse.Result.TasksResult deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        kotlin.Pair<java.lang.Integer, java.util.List<mobi.calrono.app.systemapps.projectsandtasks.models.Tasks>> tasks = SearchHuddlesUtils.Companion.parseSearchTask(json);
        // Pair components are passed by position: integer first, list second.
        return new TopResultResponse.Result.TasksResult(tasks.getFirst(), tasks.getSecond());
    }
}
