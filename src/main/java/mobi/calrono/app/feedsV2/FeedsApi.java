/*
 * Retrofit interface for the feed endpoints, with paths relative to the client's base URL. Most
 * calls POST a RequestBody and return the reply parsed as a Gson JsonElement, wrapped in MyCall.
 * The two GET calls return the raw ResponseBody instead and carry their arguments only in path
 * segments.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.JsonElement;

import mobi.calrono.app.network.MyCall;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface FeedsApi {
    @POST("feeds/groups/")
    MyCall<JsonElement> getGroups(@Body RequestBody body);

    @POST("feeds/choose-members/")
    MyCall<JsonElement> getChoosableMembers(@Body RequestBody body);

    /**
     * The accountId and userId arguments are placed into the URL path, and the body is still
     * posted alongside them.
     */
    @POST("feeds/{accountId}/{userId}/suggestions/")
    MyCall<JsonElement> getSuggestions(@Body RequestBody body, @Path("accountId") String accountId, @Path("userId") String userId);

    @POST("feeds/wall/")
    MyCall<JsonElement> getWall(@Body RequestBody body);

    @POST("feeds/profile/images/get/")
    MyCall<JsonElement> getProfileImages(@Body RequestBody body);

    @POST("feeds/events/get/")
    MyCall<JsonElement> getEvents(@Body RequestBody body);

    /**
     * getMembersList and getMembers below post to the same feeds/members/ path with the same kind
     * of body and reply.
     */
    @POST("feeds/members/")
    MyCall<JsonElement> getMembersList(@Body RequestBody body);

    @POST("feeds/social-interests/")
    MyCall<JsonElement> getSocialInterests(@Body RequestBody body);

    @POST("feeds/search/")
    MyCall<JsonElement> searchFeeds(@Body RequestBody body);

    @POST("feeds/channels/")
    MyCall<JsonElement> getChannels(@Body RequestBody body);

    @POST("feeds/event/team/status/")
    MyCall<JsonElement> getTeamEventStatus(@Body RequestBody body);

    @POST("feeds/users/team/")
    MyCall<JsonElement> getTeamUsers(@Body RequestBody body);

    @POST("feeds/pin/get/")
    MyCall<JsonElement> getPinnedPosts(@Body RequestBody body);

    /**
     * One event as the server holds it, with the asking user's answer and check-in.
     */
    @GET("feeds/{accountId}/{userId}/event/{id}/")
    MyCall<ResponseBody> getEvent(@Path("accountId") String accountId, @Path("userId") String userId, @Path("id") String id);

    /**
     * The owner's "cancel" or "delete" of an event; answers the event as it is afterwards.
     */
    @GET("feeds/{accountId}/{userId}/event/{id}/{action}/")
    MyCall<ResponseBody> changeEvent(@Path("accountId") String accountId, @Path("userId") String userId, @Path("id") String id, @Path("action") String action);

    /**
     * Same endpoint and signature shape as getMembersList above.
     */
    @POST("feeds/members/")
    MyCall<JsonElement> getMembers(@Body RequestBody body);
}
