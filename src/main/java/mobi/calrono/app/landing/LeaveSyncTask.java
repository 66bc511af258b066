/*
 * Fetches applied leave data for each account in a list of sync tokens and stores it in the local
 * database. doInBackground takes a Context and a JSONArray of objects holding accountId and
 * userId. While the database has no user leave inbox, each account's cached leave, holiday and
 * workday profiles are posted together with the first leave profile's id and version. Successful
 * responses go to saveLeaveData, which writes inbox rows and leave balances.
 */
package mobi.calrono.app.landing;

import android.content.Context;
import android.os.AsyncTask;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveSyncTask extends AsyncTask<Object, Void, Void> {

    /**
     * Nothing is stored when result parses to null or to an empty array. Otherwise the inbox rows
     * and the leaves balance array are saved under the accountId taken from the response.
     */
    private void saveLeaveData(JSONObject response, Context context) {
        JSONArray leaveInboxData = CalronoHelper.parseJsonArray(response.optString("result"));
        if (leaveInboxData != null && leaveInboxData.length() != 0) {
            AppDatabase appDatabase = AppDatabase.getInstance(context);

            appDatabase.insertLeaveData(leaveInboxData, "UserLeaveInbox", response.optString("accountId"));
            appDatabase.saveLeaveBalance(response.optJSONArray("leaves"), response.optString("accountId"));
        }
    }

    /**
     * Accounts with no cached leaveProfiles, or an empty array of them, send nothing. A version
     * such as "1.5" is sent as the float 1.5.
     */
    private void syncProfiles(String accountId,
                              String userId,
                              Context ctx) {
        JSONArray leaveProfiles = CacheStore.getJsonArray(ctx, "leaveProfiles_" + accountId);
        if (leaveProfiles !=null && leaveProfiles.length() > 0) {
            String profileId = leaveProfiles.optJSONObject(0).optString("_id");
            // Only the first profile's id and version are sent. An empty or non-numeric version
            // skips this account.
            float version;
            try {
                version = Float.parseFloat(
                        CacheStore.getJsonArray(ctx, "leaveProfiles_" + accountId)
                                .optJSONObject(0)
                                .optString("version"));
            } catch (NumberFormatException e) {
                return;
            }

            JSONObject postData = new JSONObject();
            JSONObject data = new JSONObject();

            CalronoHelper.putSafe(data, "leaveProfiles", CalronoHelper.buildAppVersionList(CacheStore.getJsonArray(ctx, "leaveProfiles_" + accountId)));
            CalronoHelper.putSafe(data, "holidayProfiles", CalronoHelper.buildAppVersionList(CacheStore.getJsonArray(ctx, "holidayProfiles_" + accountId)));
            CalronoHelper.putSafe(data, "workdayProfiles", CalronoHelper.buildAppVersionList(CacheStore.getJsonArray(ctx, "workdayProfiles_" + accountId)));
            CalronoHelper.putSafe(data, "profile_id", profileId);
            CalronoHelper.putSafe(data, "version", version);
            CalronoHelper.putSafe(data, AppConstants.userIdKey, userId);
            CalronoHelper.putSafe(data, "accountId", accountId);
            CalronoHelper.putSafe(postData, "url", AppConstants.baseUrl + "leave/get-applied-leaves/");
            CalronoHelper.putSafe(postData, "data", data);
            fetchLeaves(accountId, postData, ctx);
        }


    }

    /**
     * Only a 200 with a non-null body whose success is true is saved; every other response is
     * dropped without notice.
     */
    private void fetchLeaves(String accountId, JSONObject postData, Context ctx) {
        ServerRequestTask serverRequestTask =
                new ServerRequestTask(ctx, new ResultCallback() {
                    @Override
                    public void onResult(JSONObject response, int statusCode) {
                        if (statusCode == 200) {
                            if (response != null) {
                                if(response.optBoolean("success")) {
                                    saveLeaveData(response, ctx);
                                }
                            }
                        }
                    }
                }, ServerRequestTask.POST, accountId);
        serverRequestTask.execute(postData);
    }

    @Override
    protected Void doInBackground(Object... lists) {
        Context ctx = (Context) lists[0];
        AppDatabase db = AppDatabase.getInstance(ctx);
        JSONArray syncTokens = (JSONArray) lists[1];
        for(int i=0;i<syncTokens.length();i++) {
            JSONObject syncObject = syncTokens.optJSONObject(i);
            String accountId = syncObject.optString("accountId");
            String userId = syncObject.optString("userId");
            if(!db.hasUserLeaveInbox()) {
                syncProfiles(accountId, userId, ctx);
            }
        }

        return null;
    }

}
