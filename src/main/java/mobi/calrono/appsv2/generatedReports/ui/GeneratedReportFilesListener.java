/*
 * Listener for an action on one report file, identified by id and name, and for the loaded file
 * list.
 */
package mobi.calrono.appsv2.generatedReports.ui;

import mobi.calrono.appsv2.generatedReports.models.GeneratedReportFilesData;

public interface GeneratedReportFilesListener {
    void onFileAction(String fileId, String fileName);

    void onFilesReady(GeneratedReportFilesData filesData);
}
