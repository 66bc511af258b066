package mobi.calrono.appsv2.generatedReports.ui;

import mobi.calrono.appsv2.generatedReports.models.GeneratedReportData;

/**
 * Receives the whole clicked report object, not just its id.
 */
public interface GeneratedReportClickListener {
    void onReportClick(GeneratedReportData report);
}
