/*
 * Handles a successful group response: runInBackground parses the "result" array into GroupModel
 * objects and writes them to the database for the response's accountId. In search mode it also
 * stores the server's seq_id as the view model's cursor. On an initial load or after a phrase
 * change it first clears the cached groups of the current mode, so the new page replaces the old
 * rows. onResult and onError both end in loadInitialData, so a failed parse still shows the cached
 * list.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.TaskCallback;

class GroupsParseTask implements TaskCallback<Boolean, Void> {

    final JsonElement response;
    final GroupsCallback groupsCallback;

    GroupsParseTask(GroupsCallback groupsCallback, JsonElement response) {
        this.groupsCallback = groupsCallback;
        this.response = response;
    }

    @Override
    public Boolean runInBackground(Void... voids) {

        List<GroupModel> feeds = (List<GroupModel>) new com.google.gson.Gson().fromJson(
                response.getAsJsonObject().get("result"),
                new GroupListTypeToken(this).getType()
        );

        if(groupsCallback.viewModel.filter.initialized) {
            // loadGroups leaves seqId alone in search mode, so this value is the only cursor the
            // next search request sends.
            groupsCallback.viewModel.seqId = ((JsonObject)response).get("seq_id").getAsString();
        }

        // The table cleared matches the query createDataSource uses: search groups when
        // initialized, explore groups when refreshing, else plain groups.
        if (groupsCallback.initial|| groupsCallback.viewModel.phraseChanged) {

            if (groupsCallback.viewModel.filter.initialized) {
                CalronoDBTools.getInstance(CalronoApplication
                        .getInstance()
                        .getApplicationContext()
                ).getEventDao().clearSearchGroups(response.getAsJsonObject().get("accountId").getAsString());
            } else {
                if (groupsCallback.viewModel.filter.refreshing) {
                    CalronoDBTools.getInstance(CalronoApplication
                            .getInstance()
                            .getApplicationContext()
                    ).getEventDao().clearExploreGroups(response.getAsJsonObject().get("accountId").getAsString());
                }else {
                    CalronoDBTools.getInstance(CalronoApplication
                            .getInstance()
                            .getApplicationContext()
                    ).getEventDao().clearGroups(response.getAsJsonObject().get("accountId").getAsString());
                }
            }
        }

        // Insert follows any clear, so after a reset only this page is in the table until more
        // pages arrive.
        CalronoDBTools.getInstance(CalronoApplication
                .getInstance()
                .getApplicationContext()
        ).getEventDao().insertGroups(feeds, response.getAsJsonObject().get("accountId").getAsString());

        return true;
    }

    @Override
    public void onError(Throwable t) {

        groupsCallback.viewModel.loadInitialData(groupsCallback.initial);

    }

    @Override
    public void onResult(Boolean result) {

        groupsCallback.viewModel.loadInitialData(groupsCallback.initial);

    }
}
