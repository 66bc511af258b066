package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;

import java.io.IOException;

import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.network.Callback;

/**
 * Passes successful responses to GroupsParseTask. The error callbacks do nothing, so networkState
 * and the seq ids keep their values.
 */
class GroupsCallback implements Callback<JsonElement> {

    final GroupFeedsViewModel viewModel;
    final boolean initial;

    /**
     * connecting is stored as initial and decides whether cached rows are cleared.
     */
    GroupsCallback(GroupFeedsViewModel viewModel, boolean connecting) {
        this.viewModel = viewModel;
        this.initial = connecting;
    }

    @Override
    public void onSuccess(JsonElement response) {

        new AsyncRunner().execute(new GroupsParseTask(this, response), new Void[0]);
    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onNetworkError(IOException ex) {

    }

    @Override
    public void onFailure(Throwable t) {

    }
}
