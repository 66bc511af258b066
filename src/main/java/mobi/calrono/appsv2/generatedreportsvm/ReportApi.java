/*
 * Retrofit declarations for generated reports. One call pages through a report's files using start
 * and offset. The other lists the report queries for an app id. Each call emits a single RxJava
 * response.
 */
package mobi.calrono.appsv2.generatedreportsvm;

import io.reactivex.Single;

import mobi.calrono.appsv2.generatedReports.models.GenereratedReportFilesResponse;
import mobi.calrono.appsv2.generatedReports.models.GenereratedReportResponse;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ReportApi {

    @GET("mis/mgenerated-reports/{reportId}")
    Single<GenereratedReportFilesResponse> fetchGeneratedReportFiles(
            @Path("reportId") String reportId,
            @Query("start") int start,
            @Query("offset") int offset);

    @GET("mis/mqueries/")
    Single<GenereratedReportResponse> fetchReportQueries(@Query("app_id") String appId);
}
