package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;

import java.io.IOException;

import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.network.Callback;

/**
 * Passes successful responses to GroupsParseTask. The error callbacks keep the seq ids, and a first
 * load still shows the cached list, as after a parse error.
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
        viewModel.loadInitialData(initial);
    }

    @Override
    public void onNetworkError(IOException ex) {
        viewModel.loadInitialData(initial);
    }

    @Override
    public void onFailure(Throwable t) {
        viewModel.loadInitialData(initial);
    }
}
