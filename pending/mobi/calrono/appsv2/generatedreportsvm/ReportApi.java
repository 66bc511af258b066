package mobi.calrono.appsv2.generatedreportsvm;

import io.reactivex.h_2;

import mobi.calrono.appsv2.generatedReports.models.GenereratedReportFilesResponse;
import mobi.calrono.appsv2.generatedReports.models.GenereratedReportResponse;

import retrofit2.w.f_2;
import retrofit2.w.s;
import retrofit2.w.t;

/**
 * Endpoints for generated reports and report queries of one app.
 */
public interface ReportApi {

    /**
     * Files of one generated report, requested a page at a time through start and offset.
     */
    @f_2("mis/mgenerated-reports/{reportId}")
    h_2<GenereratedReportFilesResponse> fetchGeneratedReportFiles(
            @s("reportId") String reportId,
            @t("start") int start,
            @t("offset") int offset);

    @f_2("mis/mqueries/")
    h_2<GenereratedReportResponse> fetchReportQueries(@t("app_id") String appId);
}
