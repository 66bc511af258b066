package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;

import java.io.IOException;

import mobi.calrono.app.network.Callback;
import mobi.calrono.app.util.AsyncRunner;

/**
 * Hands each response to ChannelResponseTask. On any error nothing is stored and the offsets stay
 * as they are; a first load still shows the cached list, as after a parse error.
 */
class ChannelFetchCallback implements Callback<JsonElement>{

    final boolean reset;
    final ChannelFeedViewModel viewModel;
    final boolean markLoaded;

    ChannelFetchCallback(ChannelFeedViewModel viewModel,boolean reset,boolean markLoaded){
        this.viewModel = viewModel;
        this.reset = reset;
        this.markLoaded = markLoaded;
    }

    @Override
    public void onSuccess(JsonElement response) {
        new AsyncRunner().execute(new ChannelResponseTask(this,response), new Void[0]);
    }

    @Override
    public void onNetworkError(IOException e) {
        viewModel.loadInitialIfNeeded(reset);
    }

    @Override
    public void onFailure(Throwable t) {
        viewModel.loadInitialIfNeeded(reset);
    }

    @Override
    public void onError(String errorMessage) {
        viewModel.loadInitialIfNeeded(reset);
    }
}
