/*
 * Callback that receives the GeneratedReportData once a report has been generated.
 */
package mobi.calrono.appsv2.generatedReports.ui;

import mobi.calrono.appsv2.generatedReports.models.GeneratedReportData;

public interface GeneratedReportCallback {
    void onReportGenerated(GeneratedReportData report);
}
