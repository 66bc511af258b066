/*
 * Persists feed channels in a local SQLite table named channel and turns rows back into
 * FeedChannel objects. Writes go through toContentValues, which flattens a channel into columns
 * and tags it with the account id cached at that moment. Reads rebuild a JSONObject per row in the
 * server's shape, so FeedChannel's JSON constructor serves both network and database data. Bulk
 * inserts from a JSON array run on AsyncTask background threads, and insertAndLoad also parses the
 * same array into an adapter. Cursors returned by queryChannels and queryById stay open for the
 * caller to close.
 */
package mobi.calrono.app.feeds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelStore {
    private Context context;
    private AppDatabase database;
    /**
     * Replaced by a new list on every loadFromCursor call, so a list already returned by
     * getChannels is not changed by a later load.
     */
    private List<FeedChannel> channels;

    public ChannelStore(Context immutableContext){
        // Only the application context is kept, so a store built from an activity does not hold
        // that activity alive.
        context = immutableContext.getApplicationContext();
        database = AppDatabase.getInstance(context);
        channels = new ArrayList<FeedChannel>();
    }

    /**
     * Booleans are stored as 1 or 0, which the cursor readers turn back into true or false. The
     * whole source JSON goes into the data column. accountId is read from CacheStore on each call,
     * so an update also retags the row with the current account.
     */
    private ContentValues toContentValues(FeedChannel feedChannel){
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", feedChannel.getChannelId());
        contentValues.put("name", feedChannel.getName());
        contentValues.put("category", feedChannel.getCategory());
        contentValues.put("description", feedChannel.getDescription());
        contentValues.put("profile_pic_original", feedChannel.getProfilePicOriginal());
        contentValues.put("profile_pic_thumbnail", feedChannel.getProfilePicThumbnail());
        contentValues.put("hashtag", feedChannel.getHashtag());
        contentValues.put("cover_pic", feedChannel.getCoverPic());
        contentValues.put("cover_pic_id", feedChannel.getCoverPicId());
        contentValues.put("followers", feedChannel.getFollowers());
        contentValues.put("invited", feedChannel.isInvited() ? 1: 0);
        contentValues.put("following", feedChannel.isFollowing() ? 1: 0);
        contentValues.put("admin_count", feedChannel.getAdminCount());
        contentValues.put("admin", feedChannel.isAdmin() ? 1: 0);
        contentValues.put("user_id", feedChannel.getUserId());
        contentValues.put("privacy", feedChannel.getPrivacy());
        contentValues.put("data", feedChannel.getJson().toString());
        contentValues.put("accountId", CacheStore.getString(context,"currentAccountId"));

        return contentValues;
    }

    /**
     * Returns at once; each element of the array is inserted on a background thread.
     */
    public void insertAllAsync(JSONArray data){
        ChannelInsertTask task = new ChannelInsertTask();
        task.execute(data);
    }

    public void insert(FeedChannel channel){
        ContentValues contentValues = toContentValues(channel);
        // SQLiteDatabase.insert reports a failed row, such as one that breaks a table constraint,
        // by returning -1 rather than throwing, and that return value is not checked here.
        database.getWritableDatabase().insert("channel", null, contentValues);
    }

    /**
     * Two separate tasks read the same array: one writes rows, and the other parses channels
     * straight from the JSON and appends them to the adapter, so the adapter's contents do not
     * depend on the database write.
     */
    public void insertAndLoad(JSONArray data, ChannelAdapter adapter){
        ChannelInsertTask task = new ChannelInsertTask();
        task.execute(data);

        ChannelLoadTask loadTask = new ChannelLoadTask(adapter);
        loadTask.execute(data);
    }

    public void deleteAll(){
        // Removes rows for every account, while getChannels filters by the current one.
        database.getWritableDatabase().delete("channel", null, null );
    }

    public void deleteById(String channelId){
        database.getWritableDatabase().delete("channel", "_id = ?", new String[] { channelId });
    }

    /**
     * Rebuilds each row of the cursor into a JSON object in the server's shape and then into a
     * FeedChannel. An empty cursor leaves an empty list. The cursor is not closed here.
     */
    public void loadFromCursor(Cursor cursor){
        channels = new ArrayList<FeedChannel>();
        if(cursor.moveToFirst()){
            do{
                JSONObject data = new JSONObject();
                CalronoHelper.putSafe(data,"_id", cursor.getString(cursor.getColumnIndex("_id")));
                CalronoHelper.putSafe(data,"name", cursor.getString(cursor.getColumnIndex("name")));
                CalronoHelper.putSafe(data,"category", cursor.getString(cursor.getColumnIndex("category")));
                CalronoHelper.putSafe(data,"description", cursor.getString(cursor.getColumnIndex("description")));
                CalronoHelper.putSafe(data,"profile_pic_original", cursor.getString(cursor.getColumnIndex("profile_pic_original")));
                CalronoHelper.putSafe(data,"profile_pic_thumbnail", cursor.getString(cursor.getColumnIndex("profile_pic_thumbnail")));
                CalronoHelper.putSafe(data,"cover_pic_id", cursor.getString(cursor.getColumnIndex("cover_pic_id")));
                CalronoHelper.putSafe(data,"hashtag", cursor.getString(cursor.getColumnIndex("hashtag")));
                // followers is read as a string here but as an int in cursorToJson; FeedChannel
                // reads it with optInt, which accepts both, so "12" and 12 both give 12.
                CalronoHelper.putSafe(data,"followers", cursor.getString(cursor.getColumnIndex("followers")));
                CalronoHelper.putSafe(data,"admin_count", cursor.getString(cursor.getColumnIndex("admin_count")));
                CalronoHelper.putSafe(data,"user_id", cursor.getString(cursor.getColumnIndex("user_id")));
                CalronoHelper.putSafe(data,"cover_pic", cursor.getString(cursor.getColumnIndex("cover_pic")));
                // The stored text is parsed back into an object, so the rebuilt channel's json
                // holds the source object nested under the data key, not at top level.
                CalronoHelper.putSafe(data,"data", CalronoHelper.parseJson(cursor.getString(cursor.getColumnIndex("data"))));
                if(cursor.getInt(cursor.getColumnIndex("following"))  == 1 ){
                    CalronoHelper.putSafe(data,"following", true);
                }else{
                    CalronoHelper.putSafe(data,"following", false);
                }
                if(cursor.getInt(cursor.getColumnIndex("admin"))  == 1 ){
                    CalronoHelper.putSafe(data,"admin", true);
                }else{
                    CalronoHelper.putSafe(data,"admin", false);
                }
                if(cursor.getInt(cursor.getColumnIndex("invited"))  == 1 ){
                    CalronoHelper.putSafe(data,"invited", true);
                }else{
                    CalronoHelper.putSafe(data,"invited", false);
                }
                CalronoHelper.putSafe(data,"privacy", cursor.getString(cursor.getColumnIndex("privacy")));
                channels.add(new FeedChannel(data));
            }while (cursor.moveToNext());
        }
    }

    /**
     * When no row matches, cursorToJson returns an empty object and the channel gets empty
     * strings, zeros and false, never null.
     */
    public FeedChannel findById(String channelId){
        Cursor c = queryById(new String[]{channelId});
        JSONObject json = cursorToJson(c);
        c.close();
        return  new FeedChannel(json);
    }

    /**
     * Reads only the first row and leaves the cursor positioned there; later rows are ignored.
     */
    public JSONObject cursorToJson(Cursor cursor){
        JSONObject data = new JSONObject();
        if(cursor.moveToFirst()){
            CalronoHelper.putSafe(data,"_id", cursor.getString(cursor.getColumnIndex("_id")));
            CalronoHelper.putSafe(data,"name", cursor.getString(cursor.getColumnIndex("name")));
            CalronoHelper.putSafe(data,"category", cursor.getString(cursor.getColumnIndex("category")));
            CalronoHelper.putSafe(data,"description", cursor.getString(cursor.getColumnIndex("description")));
            CalronoHelper.putSafe(data,"profile_pic_original", cursor.getString(cursor.getColumnIndex("profile_pic_original")));
            CalronoHelper.putSafe(data,"profile_pic_thumbnail", cursor.getString(cursor.getColumnIndex("profile_pic_thumbnail")));
            CalronoHelper.putSafe(data,"cover_pic_id", cursor.getString(cursor.getColumnIndex("cover_pic_id")));
            CalronoHelper.putSafe(data,"hashtag", cursor.getString(cursor.getColumnIndex("hashtag")));
            CalronoHelper.putSafe(data,"followers", cursor.getInt(cursor.getColumnIndex("followers")));
            CalronoHelper.putSafe(data,"admin_count", cursor.getString(cursor.getColumnIndex("admin_count")));
            CalronoHelper.putSafe(data,"user_id", cursor.getString(cursor.getColumnIndex("user_id")));
            CalronoHelper.putSafe(data,"cover_pic", cursor.getString(cursor.getColumnIndex("cover_pic")));
            CalronoHelper.putSafe(data,"data", CalronoHelper.parseJson(cursor.getString(cursor.getColumnIndex("data"))));
            if(cursor.getInt(cursor.getColumnIndex("following"))  == 1 ){
                CalronoHelper.putSafe(data,"following", true);
            }else{
                CalronoHelper.putSafe(data,"following", false);
            }
            if(cursor.getInt(cursor.getColumnIndex("admin"))  == 1 ){
                CalronoHelper.putSafe(data,"admin", true);
            }else{
                CalronoHelper.putSafe(data,"admin", false);
            }
            if(cursor.getInt(cursor.getColumnIndex("invited"))  == 1 ){
                CalronoHelper.putSafe(data,"invited", true);
            }else{
                CalronoHelper.putSafe(data,"invited", false);
            }
            CalronoHelper.putSafe(data,"privacy", cursor.getString(cursor.getColumnIndex("privacy")));
        }
        return data;
    }

    public List<FeedChannel> getChannels(){
        // Only rows tagged with the currently cached account id are loaded, and the result is also
        // kept in the channels field.
        Cursor c = queryChannels("accountId=?",  new String[]{CacheStore.getString(context,"currentAccountId")} );
        loadFromCursor(c);
        c.close();
        return channels;
    }


    /**
     * A null column array selects every column, which both cursor readers need for their
     * getColumnIndex calls.
     */
    public Cursor queryChannels(String where, String[] whereArgs){
        String columns[] = null;
        Cursor c = database.getReadableDatabase().query("channel", columns,where,whereArgs,null,null,null);
        return c;
    }

    public Cursor queryById(String[] whereArgs){
        String columns[] = null;
        Cursor c = database.getReadableDatabase().query("channel", columns,"_id = ?",  whereArgs,null,null,null);
        return c;
    }

    /**
     * Overwrites every column of the row with this id, including accountId, which becomes the
     * account cached now. If no row has that id, nothing is written.
     */
    public void update(FeedChannel updatedFeedChannel){
        String id = updatedFeedChannel.getChannelId();
        ContentValues contentValues = toContentValues(updatedFeedChannel);
        database.getWritableDatabase().update("channel", contentValues, "_id = ?", new String[]{ id });
    }

    /**
     * Only the first argument array is used; each of its elements becomes one inserted row.
     */
    class ChannelInsertTask extends AsyncTask<JSONArray, Void, Void> {
        @Override
        protected Void doInBackground(JSONArray... data) {
            for(int i =0 ; i<data[0].length(); i++){
                FeedChannel channel = new FeedChannel(data[0].optJSONObject(i));
                insert(channel);
            }
            return null;
        }
    }

    /**
     * Parsing runs in the background, and the adapter is touched only in onPostExecute on the main
     * thread, which Android list adapters require.
     */
    class ChannelLoadTask extends AsyncTask<JSONArray, Void, Void> {
        ChannelAdapter target;
        List<FeedChannel> parsed = new ArrayList<FeedChannel>();

        ChannelLoadTask(ChannelAdapter adapter){
            target = adapter;
        }

        @Override
        protected Void doInBackground(JSONArray... data) {
            for(int i =0 ; i<data[0].length(); i++){
                FeedChannel channel = new FeedChannel(data[0].optJSONObject(i));
                parsed.add(channel);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Channels are appended in array order after any the adapter already holds, and a
            // single notify then refreshes the list.
            for (FeedChannel channel : parsed) {
                target.commentItems.add(channel);
            }
            target.notifyDataSetChanged();
        }
    }
}
