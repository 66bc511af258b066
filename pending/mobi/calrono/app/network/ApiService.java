package mobi.calrono.app.network;

import com.google.gson.k;

import io.reactivex.d_2;

import mobi.calrono.app.eventAttendace.models.AttendanceUserListResponse;
import mobi.calrono.app.misdashboard.DashboardResponse;
import mobi.calrono.app.myday.data.pojo.MyDayOrderResponse;
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse;
import mobi.calrono.app.settings.reOrderMyDay.MyDayOrderPostResponse;
import mobi.calrono.appsv2.dropdown.models.ApiDropdownResponse;

import okhttp3.c0;
import okhttp3.e0;

import retrofit2.b;
import retrofit2.w.a;
import retrofit2.w.f_2;
import retrofit2.w.o;
import retrofit2.w.s;
import retrofit2.w.t;

/**
 * Endpoints relative to AppConstants.baseUrl. A path starting with "/" is resolved from the host
 * root and drops any path in the base URL. Paths without it are appended to that path. The two
 * forms only meet when the base URL has no path. MyCall methods go through MyCallAdapterFactory.
 * Other return types fall through to the next adapter registered in RetrofitFactory.
 */
public interface ApiService {
    @f_2("/my-day/landing/")
    d_2<e0> getMyDayLanding();

    @f_2("/my-day/userconfig/get/")
    d_2<MyDayOrderResponse> getMyDayUserConfig();

    @o("/my-day/userconfig/")
    d_2<MyDayOrderPostResponse> updateMyDayConfig(@a c0 body);

    /**
     * The raw response is handed back unparsed, so callers read the JSON themselves.
     */
    @o("calrono/get-app-data/")
    MyCall<e0> getAppData(@a c0 body);

    @o("calrono/settings/")
    MyCall<e0> getSettings(@a c0 body);

    @o("calrono/preview-action/")
    MyCall<e0> previewAction(@a c0 body);
    @o("calrono/preview-invoice/")
    MyCall<e0> previewInvoice(@a c0 body);
    @f_2("feeds/channel/{channelId}/")
    MyCall<e0> getChannel(@s("channelId") String channelId);

    @f_2("feeds/group/{id}/")
    MyCall<e0> getGroup(@s("id") String id);

    @o("feeds/poll/multi/vote/")
    MyCall<e0> votePoll(@a c0 body);

    @o("feeds/pin/create/")
    MyCall<e0> createPin(@a c0 body);
    @o("/my-day/details/")
    MyCall<e0> getMyDayDetails(@a c0 body);
    @f_2("feeds/follow/channel/{id}/")
    MyCall<e0> followChannel(@s("id") String id);
    /**
     * Path values are URL-encoded by Retrofit by default, so a "/" inside an id is escaped rather
     * than adding a segment.
     */
    @f_2("feeds/{accountId}/{userId}/follow/channel/{id}/")
    MyCall<e0> followChannelForAccount(@s("accountId") String accId,@s("userId") String userId,@s("id") String id);

    @o("feeds/post/")
    MyCall<e0> createPost(@a c0 body);

    @o("feeds/add-members/")
    MyCall<e0> addMembers(@a c0 body);

    @o("feeds/{accountId}/{userId}/remove-members/")
    MyCall<e0> removeMembers(@s("accountId") String accId,@s("userId") String userId, @a c0 body);

    @f_2("feeds/{accountId}/{userId}/delete-channel/{id}/")
    MyCall<e0> deleteChannel(@s("accountId") String accId,@s("userId") String userId,@s("id") String id);
    @o("feeds/channel/name/validate/")
    MyCall<e0> validateChannelName(@a c0 body);
    @o("feeds/channel/delete-profile-picture/")
    MyCall<e0> deleteProfilePicture(@a c0 body);
    @o("feeds/channel/delete-cover-picture/")
    MyCall<e0> deleteCoverPicture(@a c0 body);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null shareID sends no
     * share_id at all.
     */
    @f_2("links/fetch/")
    MyCall<e0> fetchLink(@t("share_id") String shareID);
    @o("integrations/google/device/threads/get/")
    MyCall<e0> getGoogleThreads(@a c0 body);

    @f_2("integrations/google/device/thread/{threadId}/get/")
    MyCall<e0> getGoogleThread(@s("threadId") String threadId);

    @o("integrations/google/device/gmails/update-read-status/")
    MyCall<e0> updateGmailReadStatus(@a c0 body);

    @o("/calrono/get-report-members/")
    MyCall<e0> getReportMembers(@a c0 body);
    @o("/calrono/report-members/")
    MyCall<e0> reportMembers(@a c0 body);

    @o("calrono/url-metadata/")
    MyCall<e0> getUrlMetadata(@a c0 body);
    @o("calrono/notifications/")
    MyCall<e0> getNotifications(@a c0 body);

    @o("feeds/event/action/")
    MyCall<e0> eventAction(@a c0 body);
    @o("feeds/event/checkin/")
    MyCall<e0> checkInEvent(@a c0 body);
    @o("feeds/event/team/action/")
    MyCall<e0> eventTeamAction(@a c0 body);
    @o("feeds/get-cognito-login-details/")
    MyCall<e0> getCognitoLoginDetails(@a c0 body);

    /**
     * action is a free path segment, so whatever string the caller passes picks the endpoint.
     */
    @f_2("feeds/{accountId}/{userId}/{id}/{action}/")
    MyCall<e0> performFeedAction(@s("accountId") String accId,@s("userId") String userId,@s("id") String feedId, @s("action") String action);

    @o("tracking/get-trips-to-reimburse/")
    MyCall<e0> getTripsToReimburse(@a c0 body);
    @o("tracking/store-visit-location/")
    MyCall<e0> storeVisitLocation(@a c0 body);

    @o("tracking/store-users-location-data/")
    MyCall<e0> storeVisitLocationData(@a c0 body);
    @o("checks/store-checkin-checkout-data/")
    MyCall<e0> storeCheckInOutData(@a c0 body);
    @o("calrono/sync-device-logs/")
    MyCall<e0> syncDeviceLogs(@a c0 body);


    @o("reimbursement/user/reports/")
    MyCall<e0> getUserReimbursementReports(@a c0 body);
    @o("reimbursement/manager/reports/")
    MyCall<e0> getManagerReimbursementReports(@a c0 body);

    @o("reimbursement/user/action/")
    MyCall<e0> userReimbursementAction(@a c0 body);
    @o("reimbursement/manager/action/")
    MyCall<e0> managerReimbursementAction(@a c0 body);
    @o("reimbursement/report/")
    MyCall<e0> createReimbursementReport(@a c0 body);



    @o("attendance/offices/")
    MyCall<e0> getAttendanceOffices(@a c0 body);
    @o("attendance/last-session/")
    MyCall<e0> getLastSession(@a c0 body);
    @o("attendance/update-location/")
    MyCall<e0> updateLocation(@a c0 body);
    @o("attendance/get-attendance-history/")
    MyCall<e0> getAttendanceHistory(@a c0 body);
    @o("attendance/manager-attendance-details/")
    MyCall<e0> getManagerAttendanceDetails(@a c0 body);

    @o("attendance/get-location/")
    MyCall<e0> getAttendanceLocation(@a c0 body);
    @o("attendance/store-attendance-details/")
    MyCall<e0> storeAttendanceDetails(@a c0 body);
    @o("/feeds/event/attendance/action/")
    MyCall<e0> eventAttendanceAction(@a c0 body);
    /**
     * Same route as addMembers but written from the host root and with a typed response. The two
     * match only while the base URL has no path.
     */
    @o("/feeds/add-members/")
    MyCall<AttendanceUserListResponse> addMembersWithList(@a c0 body);
    @o("feeds/members/")
    MyCall<AttendanceUserListResponse> getFeedMembers(@a c0 body);



    @o("/leave/team-users/")
    b<k> getTeamUsers(@a c0 body);
    @o("/members-directory/grid-details/")
    b<k> getMembersGridDetails(@a c0 body);

    @o("/leave/onleave-users/get/")
    b<k> getOnLeaveUsers(@a c0 body);

    @o("/calrono/get-dropdown-options/")
    MyCall<ApiDropdownResponse> getDropdownOptions(@a c0 body);

    /**
     * Not a MyCall, so the main-thread callback delivery of MyCallAdapterFactory does not apply
     * here.
     */
    @o("/resource/drop-down/")
    d_2<ResourceItemResponse> getResourceDropdown(@a c0 body);

    /**
     * Same endpoint as getMisDashboard, exposed with a different return type so callers can choose
     * how to run it.
     */
    @o("/mis/dashboard-data/")
    b<DashboardResponse> getMisDashboardCall(@a c0 body);

    @o("/mis/dashboard-data/")
    d_2<DashboardResponse> getMisDashboard(@a c0 body);
}
