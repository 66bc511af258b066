/*
 * Retrofit endpoints for the leave screens; each posts a raw request body and returns a MyCall
 * over the raw response body.
 */
package mobi.calrono.app.leavemanagement;

import mobi.calrono.app.network.MyCall;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LeaveApi {

    /**
     * The leading slash makes Retrofit resolve this path from the host root, not relative to the
     * base URL's path.
     */
    @POST("/leave/manager/get-applied-leaves/")
    MyCall<ResponseBody> getAppliedLeaves(@Body RequestBody body);

    @POST("leave/balance/")
    MyCall<ResponseBody> getLeaveBalance(@Body RequestBody body);

    @POST("leave/compensatory-dates/")
    MyCall<ResponseBody> getCompensatoryDates(@Body RequestBody body);

    @POST("leave/reportee/get-applied-leaves/")
    MyCall<ResponseBody> getReporteeAppliedLeaves(@Body RequestBody body);

    @POST("leave/landing/")
    MyCall<ResponseBody> getLanding(@Body RequestBody body);
}
