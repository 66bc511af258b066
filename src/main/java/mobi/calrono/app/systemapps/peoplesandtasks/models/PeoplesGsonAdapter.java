/*
 * Lets Gson build a PeoplesResult from raw JSON by delegating the parsing to SearchHuddlesUtils.
 * It wraps the returned integer and user list, in that order, into the result.
 */
package mobi.calrono.app.systemapps.peoplesandtasks.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.List;

import kotlin.Pair;

import mobi.calrono.app.systemapps.projectsandtasks.models.SearchHuddlesUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.TopResultResponse;
import mobi.calrono.app.systemapps.projectsandtasks.models.UserNew;

public final class PeoplesGsonAdapter implements JsonDeserializer<TopResultResponse.Result.PeoplesResult> {
    @Override
    public TopResultResponse.Result.PeoplesResult deserialize(JsonElement json, Type type, JsonDeserializationContext contextjj) {
        // The type and Gson context arguments are ignored; only the JSON element is parsed.
        Pair<Integer, List<UserNew>> res =  SearchHuddlesUtils.Companion.parseSearchPeople(json);
        return new TopResultResponse.Result.PeoplesResult(res.getFirst(), res.getSecond());
    }
}
