/*
 * Runs a leave status update in the app database on a worker thread, then refreshes attendance on
 * the main thread once that write has finished.
 */
package mobi.calrono.app.gcm;

import android.os.AsyncTask;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.systemapps.attendance.Attnd;

public class BackgroundSyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Expects at least five string arguments and passes them to updateLeaveStatus in the
            // order they were given to execute.
            AppDatabase.getInstance(CalronoApplication.getInstance()).updateLeaveStatus(params[0], params[1], params[2], params[3], params[4]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Attnd.refresh(CalronoApplication.getInstance(), false);
        }


}
