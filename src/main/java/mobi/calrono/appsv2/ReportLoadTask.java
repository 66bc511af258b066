/*
 * Stores the report returned by a workflow action off the UI thread, then updates the screen.
 * doInBackground either merges a report the data store lacks or marks an existing one online, and
 * records which case applied in the shared flag. onPostExecute passes that flag to
 * refreshReportFragment, then either opens the report for editing or leaves the workflow.
 */
package mobi.calrono.appsv2;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

class ReportLoadTask extends AsyncTask<Void,Void, JSONObject> {

        final ActionResponseHandler handler;
        final JSONObject response;
        final boolean[] savedFlag;

        ReportLoadTask(ActionResponseHandler handler, JSONObject response, boolean[] savedFlag){
            this.handler = handler;
            this.response = response;
            this.savedFlag = savedFlag;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            JSONObject report = response.optJSONObject("result").optJSONObject("reports");

            // The flag is written here on the background thread and read in onPostExecute, which
            // AsyncTask runs on the UI thread after this method returns.
            savedFlag[0] = handler.workflowActivity.dataStore.hasReport(report);

            if(!savedFlag[0])
            {
                JSONArray reports = new JSONArray();
                reports.put(report);
                // A new report is merged as a one-element array under the activity's app and
                // account ids.
                handler.workflowActivity.dataStore.mergeReports(reports, handler.workflowActivity.appId, handler.workflowActivity.accountId);

            }else
            {
                handler.workflowActivity.dataStore.updateAppReportStatus(report,"online");
            }

            return report;
        }

        @Override
        protected void onPostExecute(JSONObject report) {

            super.onPostExecute(report);

            try {
                handler.workflowActivity.refreshReportFragment(report, savedFlag[0]);

                if (handler.switchToEdit) {
                    handler.workflowActivity.switchToEdit(report);
                } else {
                    // Standalone or shortcut launches close the activity; otherwise the workflow
                    // returns to its root page.
                    if (handler.workflowActivity.standalone || handler.workflowActivity.getIntent().getBooleanExtra("shortcut", false)) {
                        handler.workflowActivity.closeActivity();
                    } else {
                        handler.workflowActivity.popToRoot();
                    }
                }
            }catch(Exception ex){
                // An error while refreshing or navigating is only printed.
                ex.printStackTrace();
            }

        }
}
