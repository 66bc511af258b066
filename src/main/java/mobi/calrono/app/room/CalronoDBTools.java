/*
 * Defines the app's Room database as a lazily built singleton, along with the ordered chain of
 * schema migrations that bring an on-device database from version 1 up to 13. getInstance builds
 * the database once from the application context and registers every Migration object. After that
 * it hands the same instance to all callers, and Room runs whichever migrations bridge the stored
 * version and the target. Most steps only add columns or create tables with raw SQL. migration4To5
 * also copies dashboard records out of AppDatabase, and migration7To8 replaces the older per-type
 * card tables with three wide tables. The abstract getters at the end expose the DAOs that Room
 * generates.
 */
package mobi.calrono.app.room;

import android.content.ContentValues;
import android.content.Context;

import androidx.room.RoomDatabase;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.misdashboard.DashboardStore;
import mobi.calrono.app.myday.MyDayDao;
import mobi.calrono.app.room.dao.EmailDao;
import mobi.calrono.app.room.dao.EventDao;
import mobi.calrono.app.room.dao.FeedDao;
import mobi.calrono.app.room.dao.PostDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is abstract because Room generates a subclass that implements the DAO getters. Callers
 * should obtain it through getInstance rather than building another copy, so that all of them
 * share one open database.
 */
public abstract class CalronoDBTools extends RoomDatabase {

    /**
     * Holds the single database built by getInstance. It is null until the first call and is never
     * reset in this class.
     */
    private static CalronoDBTools instance;
    /**
     * The method is synchronized on the class, so two threads calling at once cannot both see null
     * and build two databases on the same file. The Context argument is only used on the first
     * call; later calls ignore it.
     */
    public static synchronized CalronoDBTools getInstance(Context context) {
        if (instance == null) {
            // The application context is taken so the singleton does not keep an activity alive.
            // "data" is the file name, so changing it would open a new, empty database instead of
            // upgrading the existing one.
            RoomDatabase.Builder<CalronoDBTools> builder = Room.databaseBuilder(context.getApplicationContext(), CalronoDBTools.class, "data");
            // Without this, Room throws an IllegalStateException when a query runs on the main
            // thread. With it, callers may query from the UI thread, which then blocks for as long
            // as the query takes.
            builder.allowMainThreadQueries();
            // Room picks migrations by their start and end versions, so the argument order does
            // not matter, but the chain must be unbroken. A database stored at version 6, for
            // example, runs 6To7, 7To8 and so on through 12To13 in turn. No destructive fallback
            // is set, so a stored version with no path to the target makes Room fail to open the
            // database.
            builder.addMigrations(migration1To2, migration2To3, migration3To4,
                    migration4To5, migration5To6, migration6To7,
                    migration7To8, migration8To9, migration9To10,
                    migration10To11, migration11To12, migration12To13);
            // build() only configures the database. The file is opened, and any needed migrations
            // run, on first access through a DAO or the open helper.
            instance = builder.build();
        }
        return instance;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return null;
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        return null;
    }

    /**
     * ALTER TABLE ADD COLUMN fails if the column already exists, so this step must not be replayed
     * on an upgraded database. None of the new columns has a default, so rows already stored read
     * them as null.
     */
    static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Three flat columns hold the profile data itself, followed by four blocks of seven
            // columns for field slots 0 to 3. With bio, that makes 3 + 4 × 7 + 1 = 32 new
            // userProfile columns.
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data__id TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_name TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_template REAL");

            // The slot number is built into each column name, so these columns have room for four
            // field slots. A fifth slot would need seven more columns in a later migration.
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0_id TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0dialing_code TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0lbl TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0mobile TEXT");
            // SQLite ignores the extra space before TEXT, so the column names end at email and
            // type.
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0email  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0type  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__0value TEXT");

            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1_id TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1dialing_code TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1lbl TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1mobile TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1email  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1type  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__1value TEXT");

            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2_id TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2dialing_code TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2lbl TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2mobile TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2email  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2type  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__2value TEXT");

            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3_id TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3dialing_code TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3lbl TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3mobile TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3email  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3type  TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN profile_data_field__3value TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN bio TEXT ");

            // events_wall gets both event_event_location_name and event_location_name, while
            // feeds, text_post_wall and polls_wall get only the first of the two.
            database.execSQL("ALTER TABLE events_wall  ADD COLUMN event_event_location_name TEXT ");
            database.execSQL("ALTER TABLE events_wall  ADD COLUMN event_location_name TEXT ");
            database.execSQL("ALTER TABLE feeds  ADD COLUMN event_event_location_name TEXT ");
            database.execSQL("ALTER TABLE text_post_wall  ADD COLUMN event_event_location_name TEXT ");
            database.execSQL("ALTER TABLE polls_wall  ADD COLUMN event_event_location_name TEXT ");
        }
    };

    /**
     * Adds one nullable message_type column to userProfile; existing profiles read it as null.
     */
    static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN message_type TEXT");
        }
    };

    /**
     * Adds videos, share_link and channel_share_link to each of the four card tables, adds
     * share_link to channels and userProfile, then creates two new tables.
     */
    static final Migration migration3To4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE text_post_wall  ADD COLUMN videos TEXT");
            database.execSQL("ALTER TABLE text_post_wall  ADD COLUMN share_link TEXT");
            database.execSQL("ALTER TABLE text_post_wall  ADD COLUMN channel_share_link TEXT");

            database.execSQL("ALTER TABLE feeds  ADD COLUMN videos TEXT");
            database.execSQL("ALTER TABLE feeds  ADD COLUMN share_link TEXT");
            database.execSQL("ALTER TABLE feeds  ADD COLUMN channel_share_link TEXT");

            database.execSQL("ALTER TABLE events_wall  ADD COLUMN videos TEXT");
            database.execSQL("ALTER TABLE events_wall  ADD COLUMN share_link TEXT");
            database.execSQL("ALTER TABLE events_wall  ADD COLUMN channel_share_link TEXT");

            database.execSQL("ALTER TABLE polls_wall  ADD COLUMN videos TEXT");
            database.execSQL("ALTER TABLE polls_wall  ADD COLUMN share_link TEXT");
            database.execSQL("ALTER TABLE polls_wall  ADD COLUMN channel_share_link TEXT");

            database.execSQL("ALTER TABLE channels  ADD COLUMN share_link TEXT");
            database.execSQL("ALTER TABLE userProfile  ADD COLUMN share_link TEXT");

            // IF NOT EXISTS keeps this from failing when the table is already present. id is the
            // text primary key, so a plain insert of a second row with the same id is rejected.
            database.execSQL("CREATE TABLE IF NOT EXISTS `unsynced_post` (`id` TEXT NOT NULL, " +
                    "`url` TEXT, `source_id` TEXT, `source` TEXT, `data` TEXT, " +
                    "`videoModels` TEXT, PRIMARY KEY(`id`))");

            // Every column except lastPlayPos is NOT NULL, so each row inserted here needs all six
            // text values; only lastPlayPos may be left null.
            database.execSQL("CREATE TABLE IF NOT EXISTS `video_post` (`actualFilename` TEXT NOT NULL, " +
                    "`fileUuid` TEXT NOT NULL, `id` TEXT NOT NULL, `filename` TEXT NOT NULL, " +
                    "`filepath` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `lastPlayPos` INTEGER, " +
                    "PRIMARY KEY(`id`))");
        }
    };

    /**
     * Moves dashboards in three stages: it creates the new table, copies what it can parse from
     * AppDatabase, and clears the old store only if every element parsed.
     */
    static final Migration migration4To5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Moves the dashboards kept in AppDatabase into this database
            database.execSQL("CREATE TABLE IF NOT EXISTS `Dashboards` (`accountId` TEXT NOT NULL, `dashboardId` TEXT NOT NULL, `version` TEXT , `name` TEXT, `data` TEXT , PRIMARY KEY(`accountId`,`dashboardId`))");

            // AppDatabase is reached through the application singleton rather than a passed
            // context. The application object must therefore be set up before this database is
            // first opened at version 4.
            AppDatabase appDatabase = AppDatabase.getInstance(CalronoApplication.getInstance().getApplicationContext());
            // The loop reads each element's accountId, _id, name and version. The data column of
            // the new table is never filled, so copied rows leave it null.
            JSONArray dashboards = appDatabase.getDashboards();
            // Becomes false on the first JSONException and stays false for the rest of the loop,
            // which decides whether the old store is dropped below.
            boolean copiedAll = true;
            for(int i = 0; i < dashboards.length(); i++){
                try {
                    JSONObject obj = dashboards.getJSONObject(i);
                    // getString throws JSONException when accountId or _id is missing, which sends
                    // that dashboard to the catch and skips it. name and version become SQL NULL
                    // when absent or set to JSON null, since isNull is true in both cases. For
                    // example, {"_id":"d1","accountId":"a1"} is copied with a null name and
                    // version.
                    String accountId = obj.getString("accountId");
                    String name = obj.isNull("name") ? null : obj.optString("name");
                    String dashboardId = obj.getString("_id");
                    String version = obj.isNull("version") ? null : obj.optString("version");
                    ContentValues values = new ContentValues();
                    values.put("accountId", accountId);
                    values.put("dashboardId", dashboardId);
                    values.put("version", version);
                    values.put("name", name);
                    // The table was created as Dashboards, but SQLite table names are not case
                    // sensitive, so this reaches the same table. Conflict algorithm 4 is
                    // SQLiteDatabase.CONFLICT_IGNORE. A dashboard whose accountId and dashboardId
                    // pair is already present is therefore dropped silently and does not clear
                    // copiedAll.
                    database.insert("dashboards", 4, values);
                } catch (JSONException e) {
                    // A bad element does not stop the loop, so the remaining dashboards are still
                    // copied.
                    copiedAll = false;
                    e.printStackTrace();
                }
            }
            // The old store is dropped only when no entry was skipped by the catch, so skipped
            // entries stay in the old store.
            if (copiedAll) {
                // dropDashboards acts on AppDatabase, not on the database being migrated here, so
                // it runs outside this database's schema change.
                appDatabase.dropDashboards();
            }
        }
    };

    /**
     * The new NOT NULL columns need a default, because SQLite cannot add a NOT NULL column without
     * one. Polls already stored get 0 in both columns.
     */
    static final Migration migration5To6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE polls_wall  ADD COLUMN allow_multiple_options INT NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE polls_wall  ADD COLUMN multiple_option_selected INT NOT NULL DEFAULT 0");
        }
    };

    /**
     * completion_percentage and the two profile_data flags start at 0 for stored profiles, while
     * profile_edit_fields and quick_actions start as null. Unlike in 5To6, these integer columns
     * still allow null later.
     */
    static final Migration migration6To7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE userProfile ADD COLUMN profile_edit_fields TEXT");
            database.execSQL("ALTER TABLE userProfile ADD COLUMN completion_percentage INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE userProfile ADD COLUMN quick_actions TEXT");
            database.execSQL("ALTER TABLE userProfile ADD COLUMN profile_data_enable_bio INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE userProfile ADD COLUMN profile_data_cover_pic_editable INTEGER DEFAULT 0");
        }
    };

    /**
     * The rows in the six dropped tables are not copied anywhere, so any cached cards are lost on
     * this upgrade and the three new tables start empty.
     */
    static final Migration migration7To8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            /**
             * The video, text post, poll, event wall, feeds and unsynced post tables are dropped.
             * Cards are now kept in three tables:
             * 1. feeds_wall
             * 2. other_post
             * 3. events
             * **/
            database.execSQL("DROP TABLE video_post");
            // A plain DROP TABLE, without IF EXISTS, fails when the table is missing. All six
            // tables from earlier versions must therefore exist here; video_post and unsynced_post
            // come from 3To4.
            database.execSQL("DROP TABLE text_post_wall");
            database.execSQL("DROP TABLE polls_wall");
            database.execSQL("DROP TABLE events_wall");
            database.execSQL("DROP TABLE feeds");
            database.execSQL("DROP TABLE unsynced_post");

            // feeds_wall is keyed by id alone, so it holds one row per card id, and it has a temp
            // column the other two tables lack. After migrating, Room compares each table with its
            // entity, so names, types, NOT NULL flags and keys here must match the entity exactly
            // or the database fails to open.
            database.execSQL("CREATE TABLE IF NOT EXISTS `feeds_wall` (`temp` TEXT, `id` TEXT NOT NULL, `temp_id` TEXT, `seq_id` TEXT, `type` TEXT, `createdAt` TEXT, `text` TEXT, `postedIn` TEXT, `account_id` TEXT, `liked_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `share_link` TEXT, `liked` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `hideOnHome` INTEGER NOT NULL, `images` TEXT, `tags` TEXT, `docs` TEXT, `pins` TEXT, `videos` TEXT, `description` TEXT, `end_date` INTEGER, `going_count` INTEGER NOT NULL, `not_going_count` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `canceled` INTEGER NOT NULL, `checkin_enabled` INTEGER NOT NULL, `invited_count` INTEGER NOT NULL, `is_expired` INTEGER NOT NULL, `channelId` TEXT, `groupId` TEXT, `seat_limit_enabled` INTEGER NOT NULL, `seat_limit` INTEGER NOT NULL, `waiting_list_count` INTEGER NOT NULL, `checkin_open` INTEGER NOT NULL, `checkin_close` INTEGER NOT NULL, `maybe_count` INTEGER NOT NULL, `name` TEXT, `privacy` TEXT, `start_date` TEXT, `website` TEXT, `status` TEXT NOT NULL, `user_checkin_status` TEXT NOT NULL, `can_vote` INTEGER NOT NULL, `expire_schedule_id` TEXT, `options` TEXT, `question` TEXT, `reminder_schedule_id` TEXT, `time_left` TEXT, `total_votes` INTEGER, `voted` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `source` TEXT, `allow_multiple_options` INTEGER NOT NULL, `multiple_option_selected` INTEGER NOT NULL, `user__id` TEXT, `user_cover_pic` TEXT, `user_designations` TEXT, `user_following` INTEGER, `user_gender` TEXT, `user_name` TEXT, `user_pic_color` TEXT, `user_profile_pic_original` TEXT, `user_profile_pic_thumbnail` TEXT, `user_admin` INTEGER, `user_template` INTEGER, `user_deletedUser` INTEGER, `post_link_url` TEXT, `post_link_root_url` TEXT, `post_link_title` TEXT, `post_link_description` TEXT, `post_link_image` TEXT, `channel_id` TEXT, `channel_admin` INTEGER, `channel_admin_count` INTEGER, `channel_category` TEXT, `channel_cover_pic_id` INTEGER, `channel_followers` INTEGER, `channel_following` INTEGER, `channel_hashtag` TEXT, `channel_name` TEXT, `channel_share_link` TEXT, `channel_pic_color` TEXT, `channel_privacy` TEXT, `channel_type` TEXT, `channel_user_id` TEXT, `channel_cover_pic` TEXT, `channel_seq_id` TEXT, `channel_description` TEXT, `channel_profile_pic_original` TEXT, `channel_profile_pic_thumbnail` TEXT, `channel_pins` TEXT, `channel_follower_data` TEXT, `channel_sourceType` TEXT, `channel_account_id` TEXT, `group_id` TEXT, `group_admin` INTEGER, `group_admin_count` INTEGER, `group_category` TEXT, `group_cover_pic_id` INTEGER, `group_member_count` INTEGER, `group_following` INTEGER, `group_hashtag` TEXT, `group_name` TEXT, `group_pic_color` TEXT, `group_privacy` TEXT, `group_type` TEXT, `group_seq_id` TEXT, `group_profile_pic_original` TEXT, `group_profile_pic_thumbnail` TEXT, `group_user_id` TEXT, `group_account_id` TEXT, `event_id` TEXT, `event_temp_id` TEXT, `event_seq_id` TEXT, `event_type` TEXT, `event_createdAt` TEXT, `event_text` TEXT, `event_postedIn` TEXT, `event_account_id` TEXT, `event_user_checkin_status` TEXT, `event_checkin_enabled` INTEGER, `event_checkin_open` INTEGER, `event_checkin_close` INTEGER, `event_liked_count` INTEGER, `event_comment_count` INTEGER, `event_waiting_list_count` INTEGER, `event_liked` INTEGER, `event_disabled` INTEGER, `event_deleted` INTEGER, `event_tags` TEXT, `event_description` TEXT, `event_end_date` TEXT, `event_going_count` INTEGER, `event_invited` INTEGER, `event_invited_count` INTEGER, `event_is_expired` INTEGER, `event_maybe_count` INTEGER, `event_name` TEXT, `event_privacy` TEXT, `event_start_date` TEXT, `event_website` TEXT, `event_status` TEXT, `event_eventId` TEXT, `event_pins` TEXT, `event_images` TEXT, `event_user__id` TEXT, `event_user_cover_pic` TEXT, `event_user_designations` TEXT, `event_user_following` INTEGER, `event_user_gender` TEXT, `event_user_name` TEXT, `event_user_pic_color` TEXT, `event_user_profile_pic_original` TEXT, `event_user_profile_pic_thumbnail` TEXT, `event_user_admin` INTEGER, `event_user_template` INTEGER, `event_user_deletedUser` INTEGER, `event_event_location_address` TEXT, `event_event_location_name` TEXT, `event_event_location_latitude` REAL, `event_event_location_longitude` REAL, `event_event_location_timezone` TEXT, `event_type_name` TEXT, `event_type_type` TEXT, `event_type__id` TEXT, `event_location_address` TEXT, `event_location_name` TEXT, `event_location_latitude` REAL, `event_location_longitude` REAL, `event_location_timezone` TEXT, PRIMARY KEY(`id`))");
            // other_post is keyed by sourceType and id together, so the same card id may be stored
            // once per sourceType. For example, id "x" under two different sourceType values gives
            // two rows.
            database.execSQL("CREATE TABLE IF NOT EXISTS `other_post` (`sourceType` TEXT NOT NULL, `id` TEXT NOT NULL, `temp_id` TEXT, `seq_id` TEXT, `type` TEXT, `createdAt` TEXT, `text` TEXT, `postedIn` TEXT, `account_id` TEXT, `liked_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `share_link` TEXT, `liked` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `hideOnHome` INTEGER NOT NULL, `images` TEXT, `tags` TEXT, `docs` TEXT, `pins` TEXT, `videos` TEXT, `description` TEXT, `end_date` INTEGER, `going_count` INTEGER NOT NULL, `not_going_count` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `canceled` INTEGER NOT NULL, `checkin_enabled` INTEGER NOT NULL, `invited_count` INTEGER NOT NULL, `is_expired` INTEGER NOT NULL, `channelId` TEXT, `groupId` TEXT, `seat_limit_enabled` INTEGER NOT NULL, `seat_limit` INTEGER NOT NULL, `waiting_list_count` INTEGER NOT NULL, `checkin_open` INTEGER NOT NULL, `checkin_close` INTEGER NOT NULL, `maybe_count` INTEGER NOT NULL, `name` TEXT, `privacy` TEXT, `start_date` TEXT, `website` TEXT, `status` TEXT NOT NULL, `user_checkin_status` TEXT NOT NULL, `can_vote` INTEGER NOT NULL, `expire_schedule_id` TEXT, `options` TEXT, `question` TEXT, `reminder_schedule_id` TEXT, `time_left` TEXT, `total_votes` INTEGER, `voted` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `source` TEXT, `allow_multiple_options` INTEGER NOT NULL, `multiple_option_selected` INTEGER NOT NULL, `user__id` TEXT, `user_cover_pic` TEXT, `user_designations` TEXT, `user_following` INTEGER, `user_gender` TEXT, `user_name` TEXT, `user_pic_color` TEXT, `user_profile_pic_original` TEXT, `user_profile_pic_thumbnail` TEXT, `user_admin` INTEGER, `user_template` INTEGER, `user_deletedUser` INTEGER, `post_link_url` TEXT, `post_link_root_url` TEXT, `post_link_title` TEXT, `post_link_description` TEXT, `post_link_image` TEXT, `channel_id` TEXT, `channel_admin` INTEGER, `channel_admin_count` INTEGER, `channel_category` TEXT, `channel_cover_pic_id` INTEGER, `channel_followers` INTEGER, `channel_following` INTEGER, `channel_hashtag` TEXT, `channel_name` TEXT, `channel_share_link` TEXT, `channel_pic_color` TEXT, `channel_privacy` TEXT, `channel_type` TEXT, `channel_user_id` TEXT, `channel_cover_pic` TEXT, `channel_seq_id` TEXT, `channel_description` TEXT, `channel_profile_pic_original` TEXT, `channel_profile_pic_thumbnail` TEXT, `channel_pins` TEXT, `channel_follower_data` TEXT, `channel_sourceType` TEXT, `channel_account_id` TEXT, `group_id` TEXT, `group_admin` INTEGER, `group_admin_count` INTEGER, `group_category` TEXT, `group_cover_pic_id` INTEGER, `group_member_count` INTEGER, `group_following` INTEGER, `group_hashtag` TEXT, `group_name` TEXT, `group_pic_color` TEXT, `group_privacy` TEXT, `group_type` TEXT, `group_seq_id` TEXT, `group_profile_pic_original` TEXT, `group_profile_pic_thumbnail` TEXT, `group_user_id` TEXT, `group_account_id` TEXT, `event_id` TEXT, `event_temp_id` TEXT, `event_seq_id` TEXT, `event_type` TEXT, `event_createdAt` TEXT, `event_text` TEXT, `event_postedIn` TEXT, `event_account_id` TEXT, `event_user_checkin_status` TEXT, `event_checkin_enabled` INTEGER, `event_checkin_open` INTEGER, `event_checkin_close` INTEGER, `event_liked_count` INTEGER, `event_comment_count` INTEGER, `event_waiting_list_count` INTEGER, `event_liked` INTEGER, `event_disabled` INTEGER, `event_deleted` INTEGER, `event_tags` TEXT, `event_description` TEXT, `event_end_date` TEXT, `event_going_count` INTEGER, `event_invited` INTEGER, `event_invited_count` INTEGER, `event_is_expired` INTEGER, `event_maybe_count` INTEGER, `event_name` TEXT, `event_privacy` TEXT, `event_start_date` TEXT, `event_website` TEXT, `event_status` TEXT, `event_eventId` TEXT, `event_pins` TEXT, `event_images` TEXT, `event_user__id` TEXT, `event_user_cover_pic` TEXT, `event_user_designations` TEXT, `event_user_following` INTEGER, `event_user_gender` TEXT, `event_user_name` TEXT, `event_user_pic_color` TEXT, `event_user_profile_pic_original` TEXT, `event_user_profile_pic_thumbnail` TEXT, `event_user_admin` INTEGER, `event_user_template` INTEGER, `event_user_deletedUser` INTEGER, `event_event_location_address` TEXT, `event_event_location_name` TEXT, `event_event_location_latitude` REAL, `event_event_location_longitude` REAL, `event_event_location_timezone` TEXT, `event_type_name` TEXT, `event_type_type` TEXT, `event_type__id` TEXT, `event_location_address` TEXT, `event_location_name` TEXT, `event_location_latitude` REAL, `event_location_longitude` REAL, `event_location_timezone` TEXT, PRIMARY KEY(`sourceType`, `id`))");
            // events has the same NOT NULL sourceType column as other_post, but its key is id
            // alone. Two rows with one id and different sourceType values therefore collide here.
            database.execSQL("CREATE TABLE IF NOT EXISTS `events` (`sourceType` TEXT NOT NULL, `id` TEXT NOT NULL, `temp_id` TEXT, `seq_id` TEXT, `type` TEXT, `createdAt` TEXT, `text` TEXT, `postedIn` TEXT, `account_id` TEXT, `liked_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `share_link` TEXT, `liked` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `hideOnHome` INTEGER NOT NULL, `images` TEXT, `tags` TEXT, `docs` TEXT, `pins` TEXT, `videos` TEXT, `description` TEXT, `end_date` INTEGER, `going_count` INTEGER NOT NULL, `not_going_count` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `canceled` INTEGER NOT NULL, `checkin_enabled` INTEGER NOT NULL, `invited_count` INTEGER NOT NULL, `is_expired` INTEGER NOT NULL, `channelId` TEXT, `groupId` TEXT, `seat_limit_enabled` INTEGER NOT NULL, `seat_limit` INTEGER NOT NULL, `waiting_list_count` INTEGER NOT NULL, `checkin_open` INTEGER NOT NULL, `checkin_close` INTEGER NOT NULL, `maybe_count` INTEGER NOT NULL, `name` TEXT, `privacy` TEXT, `start_date` TEXT, `website` TEXT, `status` TEXT NOT NULL, `user_checkin_status` TEXT NOT NULL, `can_vote` INTEGER NOT NULL, `expire_schedule_id` TEXT, `options` TEXT, `question` TEXT, `reminder_schedule_id` TEXT, `time_left` TEXT, `total_votes` INTEGER, `voted` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `source` TEXT, `allow_multiple_options` INTEGER NOT NULL, `multiple_option_selected` INTEGER NOT NULL, `user__id` TEXT, `user_cover_pic` TEXT, `user_designations` TEXT, `user_following` INTEGER, `user_gender` TEXT, `user_name` TEXT, `user_pic_color` TEXT, `user_profile_pic_original` TEXT, `user_profile_pic_thumbnail` TEXT, `user_admin` INTEGER, `user_template` INTEGER, `user_deletedUser` INTEGER, `post_link_url` TEXT, `post_link_root_url` TEXT, `post_link_title` TEXT, `post_link_description` TEXT, `post_link_image` TEXT, `channel_id` TEXT, `channel_admin` INTEGER, `channel_admin_count` INTEGER, `channel_category` TEXT, `channel_cover_pic_id` INTEGER, `channel_followers` INTEGER, `channel_following` INTEGER, `channel_hashtag` TEXT, `channel_name` TEXT, `channel_share_link` TEXT, `channel_pic_color` TEXT, `channel_privacy` TEXT, `channel_type` TEXT, `channel_user_id` TEXT, `channel_cover_pic` TEXT, `channel_seq_id` TEXT, `channel_description` TEXT, `channel_profile_pic_original` TEXT, `channel_profile_pic_thumbnail` TEXT, `channel_pins` TEXT, `channel_follower_data` TEXT, `channel_sourceType` TEXT, `channel_account_id` TEXT, `group_id` TEXT, `group_admin` INTEGER, `group_admin_count` INTEGER, `group_category` TEXT, `group_cover_pic_id` INTEGER, `group_member_count` INTEGER, `group_following` INTEGER, `group_hashtag` TEXT, `group_name` TEXT, `group_pic_color` TEXT, `group_privacy` TEXT, `group_type` TEXT, `group_seq_id` TEXT, `group_profile_pic_original` TEXT, `group_profile_pic_thumbnail` TEXT, `group_user_id` TEXT, `group_account_id` TEXT, `event_id` TEXT, `event_temp_id` TEXT, `event_seq_id` TEXT, `event_type` TEXT, `event_createdAt` TEXT, `event_text` TEXT, `event_postedIn` TEXT, `event_account_id` TEXT, `event_user_checkin_status` TEXT, `event_checkin_enabled` INTEGER, `event_checkin_open` INTEGER, `event_checkin_close` INTEGER, `event_liked_count` INTEGER, `event_comment_count` INTEGER, `event_waiting_list_count` INTEGER, `event_liked` INTEGER, `event_disabled` INTEGER, `event_deleted` INTEGER, `event_tags` TEXT, `event_description` TEXT, `event_end_date` TEXT, `event_going_count` INTEGER, `event_invited` INTEGER, `event_invited_count` INTEGER, `event_is_expired` INTEGER, `event_maybe_count` INTEGER, `event_name` TEXT, `event_privacy` TEXT, `event_start_date` TEXT, `event_website` TEXT, `event_status` TEXT, `event_eventId` TEXT, `event_pins` TEXT, `event_images` TEXT, `event_user__id` TEXT, `event_user_cover_pic` TEXT, `event_user_designations` TEXT, `event_user_following` INTEGER, `event_user_gender` TEXT, `event_user_name` TEXT, `event_user_pic_color` TEXT, `event_user_profile_pic_original` TEXT, `event_user_profile_pic_thumbnail` TEXT, `event_user_admin` INTEGER, `event_user_template` INTEGER, `event_user_deletedUser` INTEGER, `event_event_location_address` TEXT, `event_event_location_name` TEXT, `event_event_location_latitude` REAL, `event_event_location_longitude` REAL, `event_event_location_timezone` TEXT, `event_type_name` TEXT, `event_type_type` TEXT, `event_type__id` TEXT, `event_location_address` TEXT, `event_location_name` TEXT, `event_location_latitude` REAL, `event_location_longitude` REAL, `event_location_timezone` TEXT, PRIMARY KEY(`id`))");

            // follower_data and account_id start as null on channels that are already stored.
            database.execSQL("ALTER TABLE channels ADD COLUMN follower_data TEXT");
            // Stored channel rows get 'channel' in sourceType; the default is required because the
            // column is NOT NULL.
            database.execSQL("ALTER TABLE channels ADD COLUMN sourceType TEXT NOT NULL DEFAULT 'channel'");
            database.execSQL("ALTER TABLE channels ADD COLUMN account_id TEXT");
            // groups gains account_id here as well; 10To11 later adds seven more columns to the
            // same table.
            database.execSQL("ALTER TABLE groups ADD COLUMN account_id TEXT");
        }
    };

    /**
     * Creates the mail inbox and thread message tables
     */
    static final Migration migration8To9 = new Migration(8, 9) {
        // mail_inbox must be created first, because thread_message declares a foreign key that
        // refers to it.
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // _id is the text primary key of each inbox entry. has_attachment and
            // receiver_open_mail_count are NOT NULL with no default, so every insert must supply
            // them.
            database.execSQL("CREATE TABLE IF NOT EXISTS `mail_inbox` (`_id` TEXT NOT NULL, `Subject` TEXT, " +
                    "`thread_id` TEXT, `report_id` TEXT, `account_id` TEXT, `app_id` TEXT, " +
                    "`thread_emails` TEXT, `unread_message_ids` TEXT, `has_attachment` INTEGER NOT NULL, " +
                    "`receiver_open_mail_count` INTEGER NOT NULL, PRIMARY KEY(`_id`))");

            // SQLite assigns auto_id, so callers leave it unset, and message_id is required. When
            // foreign key enforcement is on, deleting a mail_inbox row also deletes the messages
            // whose thread_parent_id matches its _id. The column name to is quoted because it is
            // an SQL keyword.
            database.execSQL("CREATE TABLE IF NOT EXISTS `thread_message` (`auto_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "`date` INTEGER, `from_mail` TEXT, `labelIds` TEXT, `message_id` TEXT NOT NULL, " +
                    "`thread_parent_id` TEXT, `snippet` TEXT, `html_body` TEXT, `text_body` TEXT, " +
                    "`to` TEXT, `cc` TEXT, `message_reply_id` TEXT, `attachments` TEXT, `unread_message` INTEGER NOT NULL, " +
                    "`actionable` INTEGER NOT NULL, `sender__id` TEXT, `sender_name` TEXT, " +
                    "`sender_profile_pic_original` TEXT, `sender_profile_pic_thumbnail` TEXT, FOREIGN KEY(`thread_parent_id`) " +
                    "REFERENCES `mail_inbox`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        }
    };

    /**
     * Creates the my day table
     * */
    static final Migration migration9To10 = new Migration(9, 10) {
        // accountId is the primary key, so the table holds at most one value per account, and both
        // columns are NOT NULL.
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `myDayTable` (`accountId` TEXT PRIMARY KEY NOT NULL , `value` TEXT NOT NULL)");
        }
    };

    /**
     * Adds group fields to the groups table and the wall post tables
     */
    static final Migration migration10To11 = new Migration(10, 11) {
        // Adds seven columns to groups and the same seven, prefixed with group_, to each of the
        // three card tables, 28 columns in all. Every one is nullable text, so rows already stored
        // read null until rewritten.
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            /*"groups" table Start*/

            // Field : join_type
            database.execSQL("ALTER TABLE groups ADD COLUMN join_type TEXT");

            // Field : feed_create_scope
            database.execSQL("ALTER TABLE groups ADD COLUMN feed_create_scope TEXT");

            // Field : join_status
            database.execSQL("ALTER TABLE groups ADD COLUMN join_status TEXT");

            // Field : description
            database.execSQL("ALTER TABLE groups ADD COLUMN description TEXT");

            //Field : pins
            database.execSQL("ALTER TABLE groups ADD COLUMN pins TEXT");

            //Field : group_type
            database.execSQL("ALTER TABLE groups ADD COLUMN group_type TEXT");

            //Field : share_link
            database.execSQL("ALTER TABLE groups ADD COLUMN share_link TEXT");

            /*"groups" table End*/

            /*"feeds_wall" table Start*/

            //Field : group_join_type
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_join_type TEXT");

            //Field : group_feed_create_scope
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_feed_create_scope TEXT");

            //Field : group_join_status
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_join_status TEXT");

            //Field : group_description
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_description TEXT");

            //Field : group_pins
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_pins TEXT");

            //Field : group_group_type
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_group_type TEXT");

            //Field : group_share_link
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN group_share_link TEXT");

            /*"feeds_wall" table End*/

            /*"other_post" table Start*/

            //Field : group_join_type
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_join_type TEXT");

            //Field : group_feed_create_scope
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_feed_create_scope TEXT");

            //Field : group_join_status
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_join_status TEXT");

            //Field : group_description
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_description TEXT");

            //Field : group_pins
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_pins TEXT");

            //Field : group_group_type
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_group_type TEXT");

            //Field : group_share_link
            database.execSQL("ALTER TABLE other_post ADD COLUMN group_share_link TEXT");

            /*"other_post" table End*/

            /*"events" table Start*/

            //Field : group_join_type
            database.execSQL("ALTER TABLE events ADD COLUMN group_join_type TEXT");

            //Field : group_feed_create_scope
            database.execSQL("ALTER TABLE events ADD COLUMN group_feed_create_scope TEXT");

            //Field : group_join_status
            database.execSQL("ALTER TABLE events ADD COLUMN group_join_status TEXT");

            //Field : group_description
            database.execSQL("ALTER TABLE events ADD COLUMN group_description TEXT");

            //Field : group_pins
            database.execSQL("ALTER TABLE events ADD COLUMN group_pins TEXT");

            //Field : group_group_type
            database.execSQL("ALTER TABLE events ADD COLUMN group_group_type TEXT");

            //Field : group_share_link
            database.execSQL("ALTER TABLE events ADD COLUMN group_share_link TEXT");
            /*"events"* table End*/
        }
    };

    /**
     * Adds the same seven attendance columns to each of the three card tables, 21 in all. Only
     * attendance_enabled is NOT NULL, which is why it needs DEFAULT 0. The other integer columns
     * are nullable but still start at 0 on stored rows, and attendance_owners starts as null.
     */
    static final Migration migration11To12 = new Migration(11, 12) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // columns of "feeds_wall" table
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN attendance_enabled INTEGER NOT NULL DEFAULT 0");
            // attendance_open and attendance_close may later hold null, unlike attendance_enabled
            // above.
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN attendance_open INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN attendance_close INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN attendance_owners TEXT");
            // The three eventsdashboard counters begin at 0 for rows cached before version 12.
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN eventsdashboard_fully_attended INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN eventsdashboard_not_attended INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN eventsdashboard_partially_attended INTEGER DEFAULT 0");


            // columns of "other_post" table
            database.execSQL("ALTER TABLE other_post ADD COLUMN attendance_enabled INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE other_post ADD COLUMN attendance_open INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE other_post ADD COLUMN attendance_close INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE other_post ADD COLUMN attendance_owners TEXT");
            database.execSQL("ALTER TABLE other_post ADD COLUMN eventsdashboard_fully_attended INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE other_post ADD COLUMN eventsdashboard_not_attended INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE other_post ADD COLUMN eventsdashboard_partially_attended INTEGER DEFAULT 0");


            // columns of "events" table
            database.execSQL("ALTER TABLE events ADD COLUMN attendance_enabled INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE events ADD COLUMN attendance_open INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE events ADD COLUMN attendance_close INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE events ADD COLUMN attendance_owners TEXT");
            database.execSQL("ALTER TABLE events ADD COLUMN eventsdashboard_fully_attended INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE events ADD COLUMN eventsdashboard_not_attended INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE events ADD COLUMN eventsdashboard_partially_attended INTEGER DEFAULT 0");

        }
    };

    /**
     * Adds one nullable text column, attendance_statuses, to each card table; rows cached before
     * the upgrade read it as null.
     */
    static final Migration migration12To13 = new Migration(12, 13) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // columns of "feeds_wall" table
            database.execSQL("ALTER TABLE feeds_wall ADD COLUMN attendance_statuses TEXT");


            // columns of "other_post" table
            database.execSQL("ALTER TABLE other_post ADD COLUMN attendance_statuses TEXT");


            // columns of "events" table
            database.execSQL("ALTER TABLE events ADD COLUMN attendance_statuses TEXT");

        }
    };


    /**
     * Each getter returns the DAO type shown, whatever its method name says: getEventDao and
     * groupDao give the wall, channels, groups and profiles, getChannelDao the events, getGroupDao
     * the other posts, and getFeedDao, getEmailDao and mydayEmailDao the mail.
     */
    public abstract DashboardStore getMisDashboardDao();
    /**
     * Room implements each abstract getter in the class it generates. Callers reach them through
     * the singleton, for example getInstance(context).getChannelDao() to obtain the EventDao.
     */
    public abstract FeedDao getEventDao();
    public abstract FeedDao groupDao();
    public abstract EmailDao getFeedDao();
    public abstract EventDao getChannelDao();
    public abstract PostDao getGroupDao();
    public abstract MyDayDao getMyDayDao();
    /**
     * getFeedDao, this getter and mydayEmailDao all declare EmailDao, so any of the three leads to
     * the mail DAO.
     */
    public abstract EmailDao getEmailDao();
    public abstract EmailDao mydayEmailDao();
}
