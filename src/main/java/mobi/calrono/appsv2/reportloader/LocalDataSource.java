package mobi.calrono.appsv2.reportloader;

import android.content.Context;
import android.os.AsyncTask;

import mobi.calrono.app.database.AppDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used for app-type definitions. Reads attendance history from the local database, advancing 10
 * rows per call.
 */
public class LocalDataSource  extends DataSource {
    public LocalDataSource(Context context, String accountId){ super(context,accountId); }

    @Override
    public void load(JSONObject filters, boolean loadCached, LoadCallback callback){
        // The definition is passed as the sequence, and loadCached is ignored.
        fetch(filters,null,null, null,null,null,null, callback);
    }

    @Override
    public void refresh(String appId, JSONObject scrollReq, LoadCallback callback){
        fetch(scrollReq,null,null, null,null,null,appId, callback);
    }

    @Override
    public void fetch(JSONObject sequence, JSONObject filter, String requestedView,
                      JSONObject dropdown, String searchText,
                      JSONArray nodes, String sequenceId, LoadCallback callback) {
        // The page is the one asked for now: a reload's resetOffset, or another fetch, before the
        // pool thread runs this one must not move it (the list then loaded past its rows, empty).
        final int from = offset;
        new AsyncTask<Void, Void, JSONArray>() {
            private boolean read;

            @Override
            protected JSONArray doInBackground(Void... voids) {

                try {
                    // Without a sequence the result is null, which toReportList turns into an
                    // empty list.
                    if(sequence != null){

                        JSONArray attendanceData = AppDatabase.getInstance(context).getAttendanceHistory(
                                sequence,
                                accountId,
                                requestedView,
                                searchText,
                                from
                        );

                        read = true;

                        return attendanceData;
                    }
                } catch (Exception e) {
                    // Any exception is logged and yields a null result.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(JSONArray attendanceData) {
                super.onPostExecute(attendanceData);
                // Both load and refresh advance the cursor: 0, 10, 20 and so on, unless a
                // resetOffset or another fetch moved it meanwhile. Only resetOffset starts again
                // from 0.
                if (read && offset == from) {
                    offset = from + 10;
                }

                callback.onRefreshed(attendanceData);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
