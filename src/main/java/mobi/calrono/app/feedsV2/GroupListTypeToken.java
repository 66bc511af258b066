/*
 * Captures the generic type List<GroupModel> at runtime so Gson can build a typed group list.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import mobi.calrono.app.feedsV2.models.GroupModel;

class GroupListTypeToken extends TypeToken<List<GroupModel>> {
    GroupListTypeToken(GroupsParseTask groupsParseTask) {
    }
}
