/*
 * Declares the app's HTTP endpoints for Retrofit, which builds an implementation from these
 * annotations through a Retrofit instance such as those from RetrofitFactory. The return type
 * picks the call adapter. MyCall results go through MyCallAdapterFactory and reach a four-way
 * Callback on the main thread. Single results come from the RxJava 2 adapter, and plain Call is
 * Retrofit's own. Most requests send a prebuilt RequestBody and get a raw ResponseBody for callers
 * to parse, while a few are decoded by Gson into model classes. Paths starting with a slash
 * resolve from the host root; the others resolve relative to the base URL's path.
 */
package mobi.calrono.app.network;

import com.google.gson.JsonElement;

import io.reactivex.Single;

import mobi.calrono.app.eventAttendace.models.AttendanceUserListResponse;
import mobi.calrono.app.misdashboard.DashboardResponse;
import mobi.calrono.app.myday.data.pojo.MyDayOrderResponse;
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse;
import mobi.calrono.app.settings.reOrderMyDay.MyDayOrderPostResponse;
import mobi.calrono.appsv2.dropdown.models.ApiDropdownResponse;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    /**
     * The leading slash makes Retrofit resolve this from the host root and drop any path in the
     * base URL, and the same holds for every slash-prefixed path below.
     */
    @GET("/my-day/landing/")
    Single<ResponseBody> getMyDayLanding();

    /**
     * Gson decodes the body into MyDayOrderResponse, and the Single emits it once; a non-2xx
     * status arrives as an error instead of a value.
     */
    @GET("/my-day/userconfig/get/")
    Single<MyDayOrderResponse> getMyDayUserConfig();

    @POST("/my-day/userconfig/")
    Single<MyDayOrderPostResponse> updateMyDayConfig(@Body RequestBody body);

    /**
     * Because this returns MyCall, the body is delivered only on status 200, and any other status
     * reaches Callback.onError with the reply's JSON error field.
     */
    @POST("calrono/get-app-data/")
    MyCall<ResponseBody> getAppData(@Body RequestBody body);

    @POST("calrono/settings/")
    MyCall<ResponseBody> getSettings(@Body RequestBody body);

    @POST("calrono/manage-app-data/")
    MyCall<ResponseBody> updateBulkData(@Body RequestBody body);

    @POST("calrono/preview-action/")
    MyCall<ResponseBody> previewAction(@Body RequestBody body);
    @POST("calrono/preview-invoice/")
    MyCall<ResponseBody> previewInvoice(@Body RequestBody body);
    /**
     * Retrofit URL-encodes path values, so a channel id with reserved characters stays a single
     * path segment.
     */
    @GET("feeds/channel/{channelId}/")
    MyCall<ResponseBody> getChannel(@Path("channelId") String channelId);

    @GET("feeds/group/{id}/")
    MyCall<ResponseBody> getGroup(@Path("id") String id);

    @POST("feeds/poll/multi/vote/")
    MyCall<ResponseBody> votePoll(@Body RequestBody body);

    @POST("feeds/pin/create/")
    MyCall<ResponseBody> createPin(@Body RequestBody body);
    @POST("/my-day/details/")
    MyCall<ResponseBody> getMyDayDetails(@Body RequestBody body);
    @GET("feeds/follow/channel/{id}/")
    MyCall<ResponseBody> followChannel(@Path("id") String id);
    @GET("feeds/{accountId}/{userId}/follow/channel/{id}/")
    MyCall<ResponseBody> followChannelForAccount(@Path("accountId") String accId,@Path("userId") String userId,@Path("id") String id);

    @POST("feeds/post/")
    MyCall<ResponseBody> createPost(@Body RequestBody body);

    @POST("feeds/add-members/")
    MyCall<ResponseBody> addMembers(@Body RequestBody body);

    @POST("feeds/{accountId}/{userId}/remove-members/")
    MyCall<ResponseBody> removeMembers(@Path("accountId") String accId,@Path("userId") String userId, @Body RequestBody body);

    @GET("feeds/{accountId}/{userId}/delete-channel/{id}/")
    MyCall<ResponseBody> deleteChannel(@Path("accountId") String accId,@Path("userId") String userId,@Path("id") String id);
    @POST("feeds/channel/name/validate/")
    MyCall<ResponseBody> validateChannelName(@Body RequestBody body);
    @POST("feeds/channel/delete-profile-picture/")
    MyCall<ResponseBody> deleteProfilePicture(@Body RequestBody body);
    @POST("feeds/channel/delete-cover-picture/")
    MyCall<ResponseBody> deleteCoverPicture(@Body RequestBody body);

    /**
     * If shareID is null, Retrofit leaves the share_id query parameter out.
     */
    @GET("links/fetch/")
    MyCall<ResponseBody> fetchLink(@Query("share_id") String shareID);
    @POST("integrations/google/device/threads/get/")
    MyCall<ResponseBody> getGoogleThreads(@Body RequestBody body);

    @GET("integrations/google/device/thread/{threadId}/get/")
    MyCall<ResponseBody> getGoogleThread(@Path("threadId") String threadId);

    @POST("integrations/google/device/gmails/update-read-status/")
    MyCall<ResponseBody> updateGmailReadStatus(@Body RequestBody body);

    @POST("/calrono/get-report-members/")
    MyCall<ResponseBody> getReportMembers(@Body RequestBody body);
    @POST("/calrono/report-members/")
    MyCall<ResponseBody> reportMembers(@Body RequestBody body);

    @POST("calrono/url-metadata/")
    MyCall<ResponseBody> getUrlMetadata(@Body RequestBody body);
    @POST("calrono/notifications/")
    MyCall<ResponseBody> getNotifications(@Body RequestBody body);

    @POST("feeds/event/action/")
    MyCall<ResponseBody> eventAction(@Body RequestBody body);
    @POST("feeds/event/checkin/")
    MyCall<ResponseBody> checkInEvent(@Body RequestBody body);
    @POST("feeds/event/team/action/")
    MyCall<ResponseBody> eventTeamAction(@Body RequestBody body);
    @POST("feeds/get-cognito-login-details/")
    MyCall<ResponseBody> getCognitoLoginDetails(@Body RequestBody body);

    /**
     * Both the item id and the action word are path segments, so this one GET signature serves
     * every action the server routes under this pattern.
     */
    @GET("feeds/{accountId}/{userId}/{id}/{action}/")
    MyCall<ResponseBody> performFeedAction(@Path("accountId") String accId,@Path("userId") String userId,@Path("id") String feedId, @Path("action") String action);

    @POST("tracking/get-trips-to-reimburse/")
    MyCall<ResponseBody> getTripsToReimburse(@Body RequestBody body);
    @POST("tracking/store-visit-location/")
    MyCall<ResponseBody> syncVisitLocations(@Body RequestBody body);

    @POST("tracking/store-users-location-data/")
    MyCall<ResponseBody> syncTrackingPoints(@Body RequestBody body);
    @POST("checks/store-checkin-checkout-data/")
    MyCall<ResponseBody> syncCheckIns(@Body RequestBody body);
    @POST("calrono/sync-device-logs/")
    MyCall<ResponseBody> syncDeviceLogs(@Body RequestBody body);


    @POST("reimbursement/user/reports/")
    MyCall<ResponseBody> getUserReimbursementReports(@Body RequestBody body);
    @POST("reimbursement/manager/reports/")
    MyCall<ResponseBody> getManagerReimbursementReports(@Body RequestBody body);

    @POST("reimbursement/user/action/")
    MyCall<ResponseBody> userReimbursementAction(@Body RequestBody body);
    @POST("reimbursement/manager/action/")
    MyCall<ResponseBody> managerReimbursementAction(@Body RequestBody body);
    @POST("reimbursement/report/")
    MyCall<ResponseBody> createReimbursementReport(@Body RequestBody body);



    @POST("attendance/offices/")
    MyCall<ResponseBody> getAttendanceOffices(@Body RequestBody body);
    @POST("attendance/last-session/")
    MyCall<ResponseBody> getLastSession(@Body RequestBody body);
    @POST("attendance/update-location/")
    MyCall<ResponseBody> updateLocation(@Body RequestBody body);
    @POST("attendance/get-attendance-history/")
    MyCall<ResponseBody> getAttendanceHistory(@Body RequestBody body);
    @POST("attendance/manager-attendance-details/")
    MyCall<ResponseBody> getManagerAttendanceDetails(@Body RequestBody body);

    @POST("attendance/get-location/")
    MyCall<ResponseBody> getAttendanceLocation(@Body RequestBody body);
    @POST("attendance/store-attendance-details/")
    MyCall<ResponseBody> storeAttendanceDetails(@Body RequestBody body);
    @POST("/feeds/event/attendance/action/")
    MyCall<ResponseBody> eventAttendanceAction(@Body RequestBody body);
    /**
     * This is the same endpoint as addMembers only when the base URL has no path, since this one
     * starts with a slash; here Gson maps the reply to AttendanceUserListResponse.
     */
    @POST("/feeds/add-members/")
    MyCall<AttendanceUserListResponse> addMembersWithList(@Body RequestBody body);
    @POST("feeds/members/")
    MyCall<AttendanceUserListResponse> getFeedMembers(@Body RequestBody body);



    /**
     * Retrofit's built-in adapter handles this plain Call, not MyCallAdapterFactory, so the caller
     * sees the raw Response with any status and the reply's shape as a JsonElement.
     */
    @POST("/leave/team-users/")
    Call<JsonElement> getTeamUsers(@Body RequestBody body);
    @POST("/members-directory/grid-details/")
    Call<JsonElement> getMembersGridDetails(@Body RequestBody body);

    @POST("/leave/onleave-users/get/")
    Call<JsonElement> getOnLeaveUsers(@Body RequestBody body);

    @POST("/calrono/get-dropdown-options/")
    MyCall<ApiDropdownResponse> getDropdownOptions(@Body RequestBody body);

    /**
     * Subscribing to this Single sends the request, and with the RxJava 2 adapter each new
     * subscription sends it again.
     */
    @POST("/resource/drop-down/")
    Single<ResourceItemResponse> getResourceDropdown(@Body RequestBody body);

    /**
     * Two methods share this endpoint and model and differ only in return type, so callers can
     * pick a Call or an RxJava Single.
     */
    @POST("/mis/dashboard-data/")
    Call<DashboardResponse> getMisDashboardCall(@Body RequestBody body);

    @POST("/mis/dashboard-data/")
    Single<DashboardResponse> getMisDashboard(@Body RequestBody body);
}
