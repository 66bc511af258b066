/*
 * Sends one page request for a feed and reports the result to a FeedsCallback. fetch wraps the url
 * and a data object in a JSON envelope and runs it through HttpRequestTask on the shared
 * thread-pool executor. The reply is parsed with Gson. After each non-empty successful page, a
 * cursor taken from the last item is kept in seqId and sent as seq_id on the next fetch.
 * fetchAfter sets that cursor explicitly before fetching.
 */
package mobi.calrono.app.feedsV2;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;

import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.FeedsHelper;

import org.json.JSONObject;

public class FeedsRequest {
    private Context context;
    private FeedRequestParams params;
    private FeedsCallback callback;
    private String seqId;

    public FeedsRequest(Context context, FeedRequestParams params, FeedsCallback callback) {
        this.context = context;
        this.params = params;
        this.callback = callback;
    }

    /**
     * Needs a non-empty list, and handleResponse checks this first. For type "all" the cursor is
     * the last item's seq_id; for any other type it is the last item's id. For example, a last
     * item with seq_id s9 and id p9 gives s9 for "all" and p9 for other types.
     */
    private String pickCursor(List<Feeds> feeds) {
        String seqId;
        if ("all".equals(params.getType())) {
            seqId = feeds.get(feeds.size() - 1).getSeq_id();
        } else {
            seqId = feeds.get(feeds.size() - 1).getId();
        }
        return seqId;
    }

    /**
     * Counts as success only when the code is 200, the body parses to a JSON object, and its
     * "success" field is true. Any other reply, including one that is not JSON, reaches
     * handleError as the raw text.
     */
    private void handleResponse(String response, int responseCode) {

        JsonElement jsonResponse = null;
        try {
            jsonResponse = new JsonParser().parse(response);
        } catch (RuntimeException e) {
            // Body is not JSON; it is passed on to handleError below.
        }
        if (responseCode == 200 && jsonResponse != null && jsonResponse.isJsonObject()
                && jsonResponse.getAsJsonObject().has("success")
                && jsonResponse.getAsJsonObject().get("success").getAsBoolean()) {
            List<Feeds> result = FeedsHelper.parseFeeds(jsonResponse.getAsJsonObject().getAsJsonArray("result"), false);

            // An empty or null page leaves the cursor unchanged, so the next fetch asks for the
            // same position again.
            if (result != null && result.size() > 0) {
                seqId = pickCursor(result);
            }
            callback.handleSuccessResponse(jsonResponse, result);
        } else {
            callback.handleError(response);
        }
    }

    public void fetch() {

        JSONObject requestObj = new JSONObject();
        JSONObject dataObj = new JSONObject();
        CalronoHelper.putSafe(dataObj, "type", params.getType());
        // The types "all" and "poll" send only type plus an optional seq_id. Any other type also
        // adds a key/value entry: a key of k and a value of v produce data {"type":..., "k":"v"}.
        if (!"all".equals(params.getType())) {
            if (!"poll".equals(params.getType())) {
                CalronoHelper.putSafe(dataObj, params.getKey(), params.getValue());
            }
        }
        // seqId is null on the very first fetch, so the first page goes out without a cursor.
        if (seqId != null) {
            CalronoHelper.putSafe(dataObj, "seq_id", seqId);
        }
        CalronoHelper.putSafe(requestObj, "url", params.getUrl());
        CalronoHelper.putSafe(requestObj, "data", dataObj);

        new HttpRequestTask(context, (response, responseCode) -> {
            handleResponse(response, responseCode);
        }, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestObj);
    }

    /**
     * The cursor given here can later be overwritten by handleResponse when the page comes back
     * non-empty.
     */
    public void fetchAfter(String seqId) {
        this.seqId = seqId;
        fetch();
    }
}
