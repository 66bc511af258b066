/*
 * Builds a top-result ProjectsResult from JSON by handing the whole element to the shared project
 * parser, then wrapping the integer and project list it returns.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class ProjectGsonAdapter implements JsonDeserializer<TopResultResponse.Result.ProjectsResult> {
    @Override
    public TopResultResponse.Result.ProjectsResult deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        kotlin.Pair<java.lang.Integer, java.util.List<mobi.calrono.app.systemapps.projectsandtasks.models.Projects>> project = mobi.calrono.app.systemapps.projectsandtasks.models.SearchHuddlesUtils.Companion.parseSearchProject(json);
        // The pair's first (integer) and second (list) map in that order onto the constructor
        // arguments.
        return new TopResultResponse.Result.ProjectsResult(project.getFirst(), project.getSecond());
    }
}
