/*
 * Keeps groups in the local groups table and turns rows back into GroupItem objects. Writes go
 * through toContentValues, which tags each row with the current account id from CacheStore, and
 * saveGroup updates or inserts by _id. SaveTask saves server batches on a background thread, while
 * AdapterLoadTask builds items from the same JSON and appends them to a GroupsAdapter on the UI
 * thread. getGroups reloads the shared groupList field for the current account.
 */
package mobi.calrono.app.feeds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.helpers.CacheStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupStore {
    private AppDatabase dbHelper;
    private List<GroupItem> groupList;
    private Context context;

    public GroupStore(Context context) {
        // Keeps only the application context, so the store holds no activity alive. The database
        // helper is a shared instance.
        this.context = context.getApplicationContext();

        dbHelper = AppDatabase.getInstance(this.context);
        groupList = new ArrayList<>();
    }

    /**
     * Maps a group to one row, with admin stored as 1 or 0 and the full JSON kept as text in data.
     * The account id is read at call time, so a row is stamped with whichever account is current
     * when it is written.
     */
    private ContentValues toContentValues(GroupItem group) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("_id", group.getId());
        contentValues.put("name", group.getName());
        contentValues.put("profile_pic_original", group.getProfilePicOriginal());
        contentValues.put("profile_pic_thumbnail", group.getProfilePicThumbnail());
        contentValues.put("admin", group.isAdmin() ? 1 : 0);
        contentValues.put("member_count", group.getMemberCount());
        contentValues.put("data", group.getJson().toString());

        contentValues.put("accountId", CacheStore.getString(this.context, "currentAccountId"));

        return contentValues;
    }

    public void saveGroupsAsync(JSONArray groups) {
        new SaveTask().execute(groups);
    }

    /**
     * The lookup is by _id only and not by account, so an existing row is updated in place,
     * including its accountId, and is not duplicated.
     */
    public void saveGroup(GroupItem group) {
        ContentValues contentValues = toContentValues(group);
        String query = "SELECT * FROM groups WHERE _id = ?";
        Cursor c = dbHelper.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(group.getId())});
        if (c.moveToNext()) {
            updateGroup(group);
        } else {
            dbHelper.getWritableDatabase().insert("groups", null, contentValues);
        }
        c.close();
    }

    /**
     * The adapter is filled from the JSON itself and not read back from the table, so the display
     * does not wait for the save to finish.
     */
    public void saveAndDisplay(JSONArray data, GroupsAdapter adapter) {
        new SaveTask().execute(data);
        new AdapterLoadTask(adapter).execute(data);
    }

    public void clearGroups() {
        dbHelper.getWritableDatabase().delete("groups", null, null);
    }

    public void deleteById(String id) {
        dbHelper.getWritableDatabase().delete(
                "groups", "_id = ?",
                new String[]{id}
        );
    }

    public void deleteGroup(GroupItem groupItem) {
        String id = groupItem.getId();
        ContentValues values = toContentValues(groupItem);
        dbHelper.getWritableDatabase().delete(
                "groups", "_id = ?",
                new String[]{id}
        );
    }

    /**
     * Replaces groupList with a new list, so lists returned by earlier getGroups calls stay as
     * they were. member_count comes back as text, and the stored JSON is nested under data, so
     * getJson on these items returns this wrapper and not the server object. The cursor is not
     * closed here; the caller owns it.
     */
    public void loadFromCursor(Cursor cursor) {
        groupList = new ArrayList<>();
        Cursor c = cursor;
        if (c.moveToFirst()) {
            do {
                JSONObject profile = new JSONObject();

                AppHelper.putSafe(profile, "_id", c.getString(c.getColumnIndex("_id")));
                AppHelper.putSafe(profile, "name", c.getString(c.getColumnIndex("name")));
                AppHelper.putSafe(profile, "profile_pic_original", c.getString(c.getColumnIndex("profile_pic_original")));
                AppHelper.putSafe(profile, "profile_pic_thumbnail", c.getString(c.getColumnIndex("profile_pic_thumbnail")));
                AppHelper.putSafe(profile, "member_count", c.getString(c.getColumnIndex("member_count")));
                AppHelper.putSafe(profile, "data", AppHelper.parseJson(c.getString(c.getColumnIndex("data"))));

                if (c.getInt(c.getColumnIndex("admin")) == 1) {
                    AppHelper.putSafe(profile, "admin", Boolean.TRUE);
                } else {
                    AppHelper.putSafe(profile, "admin", Boolean.FALSE);
                }
                groupList.add(new GroupItem(profile));
            } while (c.moveToNext());
        }
    }

    /**
     * When no row matches, cursorToJson returns an empty object, and the result has empty strings,
     * admin false and zero members instead of being null.
     */
    public GroupItem getGroup(String id) {
        Cursor c = queryById(new String[]{id});
        JSONObject profile = cursorToJson(c);
        c.close();
        return new GroupItem(profile);
    }

    /**
     * Reads only the first row and leaves out the stored data column.
     */
    public JSONObject cursorToJson(Cursor c) {
        JSONObject profile = new JSONObject();
        if (c.moveToFirst()) {
            AppHelper.putSafe(profile, "_id", c.getString(c.getColumnIndex("_id")));
            AppHelper.putSafe(profile, "name", c.getString(c.getColumnIndex("name")));
            AppHelper.putSafe(profile, "profile_pic_original", c.getString(c.getColumnIndex("profile_pic_original")));
            AppHelper.putSafe(profile, "profile_pic_thumbnail", c.getString(c.getColumnIndex("profile_pic_thumbnail")));
            AppHelper.putSafe(profile, "member_count", c.getString(c.getColumnIndex("member_count")));

            if (c.getInt(c.getColumnIndex("admin")) == 1) {
                AppHelper.putSafe(profile, "admin", Boolean.TRUE);
            } else {
                AppHelper.putSafe(profile, "admin", Boolean.FALSE);
            }
        }
        return profile;
    }

    /**
     * Returns only rows stamped with the current account id. The list returned is the groupList
     * field itself, which the next load replaces.
     */
    public List<GroupItem> getGroups() {
        String[] selectionArgs = new String[]{CacheStore.getString(context, "currentAccountId")};
        String selection = "accountId=?";
        Cursor c = queryGroups(selection, selectionArgs);

        loadFromCursor(c);
        c.close();

        return groupList;
    }

    /**
     * A null selection returns every row for every account.
     */
    public Cursor queryGroups(String selection, String[] selectionArgs) {
        return dbHelper.getReadableDatabase().query(
                "groups", null,
                selection,
                selectionArgs,
                null, null, null
        );
    }

    public Cursor queryById(String[] selectionArgs) {
        String selection = "_id = ?";
        return dbHelper.getReadableDatabase().query(
                "groups", null,
                selection,
                selectionArgs,
                null, null, null
        );
    }

    public void updateGroup(GroupItem groupItem) {
        String id = groupItem.getId();
        ContentValues contentValues = toContentValues(groupItem);
        dbHelper.getWritableDatabase().update(
                "groups",
                contentValues,
                "_id = ?",
                new String[]{id}
        );
    }

    class SaveTask extends AsyncTask<JSONArray, Void, Void> {

        @Override
        protected Void doInBackground(JSONArray... data) {
            JSONArray result = data[0];
            // Each array entry is saved on the background thread, and saveGroup chooses update or
            // insert for it.
            for (int i = 0; i < result.length(); i++) {
                JSONObject chat = result.optJSONObject(i);
                GroupItem groupItem = new GroupItem(chat);
                saveGroup(groupItem);
            }
            return null;
        }
    }

    class AdapterLoadTask extends AsyncTask<JSONArray, Void, Void> {
        GroupsAdapter adapter;
        private final List<GroupItem> loaded = new ArrayList<>();
        AdapterLoadTask(GroupsAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(JSONArray... data) {
            JSONArray result = data[0];
            for (int i = 0; i < result.length(); i++) {
                JSONObject chat = result.optJSONObject(i);
                GroupItem groupItem = new GroupItem(chat);
                loaded.add(groupItem);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            for (GroupItem item : loaded) {
                adapter.feedItems.add(item);
            }
            adapter.notifyDataSetChanged();
        }
    }
}
