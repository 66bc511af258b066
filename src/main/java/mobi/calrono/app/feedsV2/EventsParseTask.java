/*
 * Turns an events response into stored rows, then tells the view model the fetch is done.
 * runInBackground parses the result list with Gson, keeps the next page cursor and writes the
 * events to the local cache. onResult, or onError after a failure, copies the cursor into the view
 * model and calls loadInitialIfNeeded, so a first load builds its paged list.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.TaskCallback;

class EventsParseTask implements TaskCallback<Boolean, Void> {
    final JsonElement response;
    final EventsResponseCallback callback;
    /**
     * Stays null when the response carries no cursor. The view model's pagination then keeps its
     * value, which equals the cursor already sent, and this stops further page requests.
     */
    Integer nextPagination;

    EventsParseTask(EventsResponseCallback callback, JsonElement response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public Boolean runInBackground(Void... voids) {
        // A null or unsuccessful response stores nothing but still returns true, so onResult runs
        // as it does for a success.
        if (!response.isJsonNull() && response.getAsJsonObject().get("success").getAsBoolean()) {
            Gson gson = new Gson();
            List<Events> items = gson.fromJson(response.getAsJsonObject().get("result"),
                    new TypeToken<List<Events>>(){}.getType());
            // Only global search responses fall back to seq_id as the cursor.
            if (response.getAsJsonObject().has("pagination") && !response.getAsJsonObject().get("pagination").isJsonNull())
                nextPagination = response.getAsJsonObject().get("pagination").getAsInt();
            else if (callback.viewModel.profilePostMethodObj.getType().equals("global_search"))
                if (response.getAsJsonObject().has("seq_id") && !response.getAsJsonObject().get("seq_id").isJsonNull())
                    nextPagination = response.getAsJsonObject().get("seq_id").getAsInt();

            String type = "event";
            if (callback.viewModel.profilePostMethodObj.getType().equals("tags"))
                type = "tags";

            // Stored rows are cleared on a refresh of a tags or global search list, or after the
            // search term changed. A refresh of an upcoming or past list only adds rows.
            if ((callback.refresh && (type.equals("tags") || callback.viewModel.profilePostMethodObj.getType().equals("global_search"))) ||
                    callback.viewModel.searchChanged)
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getChannelDao().clearEvents(callback.viewModel.profilePostMethodObj.getSeqId(), type);

            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getChannelDao().insertEvents(items, type);
        }
        return true;
    }

    @Override
    public void onError(Throwable throwable) {
        callback.viewModel.loadInitialIfNeeded(callback.refresh);
    }

    @Override
    public void onResult(Boolean result) {
        if (nextPagination != null)
            callback.viewModel.pagination = nextPagination;
        callback.viewModel.loadInitialIfNeeded(callback.refresh);
    }
}
