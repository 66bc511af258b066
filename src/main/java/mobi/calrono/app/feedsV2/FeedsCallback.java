/*
 * Receives the outcome of FeedsRequest: the parsed JSON and feed list on success, or the raw body
 * text on failure.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;

import java.util.List;

import mobi.calrono.app.feedsV2.models.Feeds;

public interface FeedsCallback {

    void handleSuccessResponse(JsonElement jsonResponse, List<Feeds> feeds);

    void handleError(String response);
}
