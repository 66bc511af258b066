package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;

import java.io.IOException;

import mobi.calrono.app.network.Callback;
import mobi.calrono.app.util.AsyncRunner;

/**
 * Carries the refresh flag from the request to the parse task. On an error nothing is stored, and
 * a first load still shows the cached list, as after a parse error.
 */
class EventsResponseCallback implements Callback<JsonElement> {
    final EventsViewModel viewModel;
    final boolean refresh;

    EventsResponseCallback(EventsViewModel viewModel, boolean refresh) {
        this.viewModel = viewModel;
        this.refresh = refresh;
    }

    @Override
    public void onSuccess(JsonElement response) {
        AsyncRunner parseTask = new AsyncRunner();
        // Parsing and database writes are handed to AsyncRunner rather than done in this callback.
        parseTask.execute(new EventsParseTask( this, response), new Void[0]);
    }

    @Override
    public void onError(String s) {
        viewModel.loadInitialIfNeeded(refresh);
    }

    @Override
    public void onNetworkError(IOException e) {
        viewModel.loadInitialIfNeeded(refresh);
    }

    @Override
    public void onFailure(Throwable t) {
        viewModel.loadInitialIfNeeded(refresh);
    }
}
