package mobi.calrono.app.leavemanagement;

import mobi.calrono.app.network.MyCall;

import retrofit2.w.a;
import retrofit2.w.o;

public interface LeaveApi {

    /**
     * This path alone starts with "/". Retrofit resolves it from the host root instead of under
     * the base URL's path, unlike the relative paths below.
     */
    @o("/leave/manager/get-applied-leaves/")
    MyCall<okhttp3.e0> getAppliedLeaves(@a okhttp3.c0 body);

    @o("leave/balance/")
    MyCall<okhttp3.e0> getLeaveBalance(@a okhttp3.c0 body);

    @o("leave/compensatory-dates/")
    MyCall<okhttp3.e0> getCompensatoryDates(@a okhttp3.c0 body);

    @o("leave/reportee/get-applied-leaves/")
    MyCall<okhttp3.e0> getReporteeAppliedLeaves(@a okhttp3.c0 body);

    @o("leave/landing/")
    MyCall<okhttp3.e0> getLanding(@a okhttp3.c0 body);
}
