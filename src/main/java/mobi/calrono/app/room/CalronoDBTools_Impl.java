/*
 * Backs the app's local SQLite store through Room. createOpenHelper wraps a RoomOpenHelper
 * delegate: on a fresh file it creates the tables, on a destructive reset it drops them, and after
 * a migration it compares each table's real layout with the layout this class expects. Every
 * connection passes through onOpen, which stores the connection, enables foreign-key enforcement
 * and starts change tracking before any builder callbacks run. createInvalidationTracker names the
 * same ten tables so observers hear of writes to them. The DAO getters build their implementations
 * lazily under one shared lock, several getters forward to others, and clearAllTables empties
 * everything in one transaction before compacting the file.
 */
package mobi.calrono.app.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import mobi.calrono.app.misdashboard.DashboardDaoImpl;
import mobi.calrono.app.misdashboard.DashboardStore;
import mobi.calrono.app.myday.MyDayDao;
import mobi.calrono.app.myday.MyDayDaoImpl;
import mobi.calrono.app.room.dao.EmailDao;
import mobi.calrono.app.room.dao.EventDao;
import mobi.calrono.app.room.dao.EventDaoImpl;
import mobi.calrono.app.room.dao.FeedDao;
import mobi.calrono.app.room.dao.FeedDaoImpl;
import mobi.calrono.app.room.dao.MailDaoImpl;
import mobi.calrono.app.room.dao.PostDao;
import mobi.calrono.app.room.dao.PostDaoImpl;

/**
 * Room database for CalronoDBTools: ten tables at schema version 13, plus room_master_table. It
 * opens the file, creates or validates the tables, turns on foreign keys for each connection and
 * hands out one instance of each DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CalronoDBTools_Impl extends CalronoDBTools {
    // Caches the FeedDao returned by getEventDao and, through it, by groupDao. It starts null and
    // is written once, under the lock on this object. Because it is volatile, the getter's
    // unlocked read sees either null or a fully constructed FeedDaoImpl, never a half-built one.
    private volatile FeedDao feedDao;

    // Holds the EventDaoImpl handed out by getChannelDao. Like the other DAO fields, it stays null
    // until the first call, is set once, and is reused for every later call on this database
    // instance.
    private volatile EventDao eventDao;

    // Holds the single MailDaoImpl shared by getEmailDao, getFeedDao and mydayEmailDao. All three
    // return this one object, so any state kept inside it is seen by every caller, whichever of
    // the three getters they used.
    private volatile EmailDao emailDao;

    // Holds the PostDaoImpl returned by getGroupDao. It is volatile for the same unlocked
    // fast-path read that every getter in this class uses.
    private volatile PostDao postDao;

    // Holds the MyDayDaoImpl returned by getMyDayDao. It is built on first use, with this database
    // object as its only constructor argument.
    private volatile MyDayDao myDayDao;

    // Typed as DashboardStore but filled with a DashboardDaoImpl by getMisDashboardDao. Callers
    // only see the DashboardStore interface, so changing the implementation class touches only
    // that getter.
    private volatile DashboardStore dashboardDao;

    // Called by RoomDatabase during initialisation with the builder's configuration. The helper it
    // returns does not touch the file yet. Schema work happens later, when the first
    // getWritableDatabase or getReadableDatabase call makes the helper open the file and invoke
    // the RoomOpenHelper callback built here.
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // RoomOpenHelper compares 13 with the file's stored version. A new file goes to
        // createAllTables; a file at, say, version 12 runs the configured 12-to-13 migrations and
        // then validateMigration. The first of the two strings closing this call must equal the
        // hash that createAllTables writes into room_master_table. On every open RoomOpenHelper
        // reads that row back and refuses to continue when it matches neither string, so the two
        // places must always change together.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(13) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Keyed by id alone, so no two rows can share an id. After the plain columns come
                // flattened copies of nested objects, marked by the user_, post_link_, channel_,
                // group_, event_ and eventsdashboard_ prefixes; every one of those is nullable.
                // Several plain counters and flags are NOT NULL, and an insert fails if any of
                // them is null. Any change here must be mirrored in the feeds_wall map in
                // validateMigration, or opening after a migration throws.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `feeds_wall` (`temp` TEXT, `id` TEXT NOT NULL, `temp_id` TEXT, `seq_id` TEXT, `type` TEXT, `createdAt` TEXT, `text` TEXT, `postedIn` TEXT, `account_id` TEXT, `liked_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `share_link` TEXT, `liked` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `hideOnHome` INTEGER NOT NULL, `images` TEXT, `tags` TEXT, `docs` TEXT, `pins` TEXT, `videos` TEXT, `description` TEXT, `end_date` INTEGER, `going_count` INTEGER NOT NULL, `not_going_count` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `canceled` INTEGER NOT NULL, `checkin_enabled` INTEGER NOT NULL, `invited_count` INTEGER NOT NULL, `is_expired` INTEGER NOT NULL, `channelId` TEXT, `groupId` TEXT, `seat_limit_enabled` INTEGER NOT NULL, `seat_limit` INTEGER NOT NULL, `waiting_list_count` INTEGER NOT NULL, `checkin_open` INTEGER NOT NULL, `checkin_close` INTEGER NOT NULL, `maybe_count` INTEGER NOT NULL, `name` TEXT, `privacy` TEXT, `start_date` TEXT, `website` TEXT, `status` TEXT NOT NULL, `user_checkin_status` TEXT NOT NULL, `attendance_open` INTEGER, `attendance_close` INTEGER, `attendance_enabled` INTEGER NOT NULL, `attendance_owners` TEXT, `attendance_statuses` TEXT, `can_vote` INTEGER NOT NULL, `expire_schedule_id` TEXT, `options` TEXT, `question` TEXT, `reminder_schedule_id` TEXT, `time_left` TEXT, `total_votes` INTEGER, `voted` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `source` TEXT, `allow_multiple_options` INTEGER NOT NULL, `multiple_option_selected` INTEGER NOT NULL, `user__id` TEXT, `user_cover_pic` TEXT, `user_designations` TEXT, `user_following` INTEGER, `user_gender` TEXT, `user_name` TEXT, `user_pic_color` TEXT, `user_profile_pic_original` TEXT, `user_profile_pic_thumbnail` TEXT, `user_admin` INTEGER, `user_template` INTEGER, `user_deletedUser` INTEGER, `post_link_url` TEXT, `post_link_root_url` TEXT, `post_link_title` TEXT, `post_link_description` TEXT, `post_link_image` TEXT, `channel_id` TEXT, `channel_admin` INTEGER, `channel_admin_count` INTEGER, `channel_category` TEXT, `channel_cover_pic_id` INTEGER, `channel_followers` INTEGER, `channel_following` INTEGER, `channel_hashtag` TEXT, `channel_name` TEXT, `channel_share_link` TEXT, `channel_pic_color` TEXT, `channel_privacy` TEXT, `channel_type` TEXT, `channel_user_id` TEXT, `channel_cover_pic` TEXT, `channel_seq_id` TEXT, `channel_description` TEXT, `channel_profile_pic_original` TEXT, `channel_profile_pic_thumbnail` TEXT, `channel_pins` TEXT, `channel_follower_data` TEXT, `channel_sourceType` TEXT, `channel_account_id` TEXT, `group_id` TEXT, `group_admin` INTEGER, `group_admin_count` INTEGER, `group_category` TEXT, `group_cover_pic_id` INTEGER, `group_member_count` INTEGER, `group_following` INTEGER, `group_hashtag` TEXT, `group_name` TEXT, `group_pic_color` TEXT, `group_privacy` TEXT, `group_type` TEXT, `group_seq_id` TEXT, `group_profile_pic_original` TEXT, `group_profile_pic_thumbnail` TEXT, `group_user_id` TEXT, `group_account_id` TEXT, `group_join_type` TEXT, `group_feed_create_scope` TEXT, `group_join_status` TEXT, `group_description` TEXT, `group_pins` TEXT, `group_group_type` TEXT, `group_share_link` TEXT, `event_id` TEXT, `event_temp_id` TEXT, `event_seq_id` TEXT, `event_type` TEXT, `event_createdAt` TEXT, `event_text` TEXT, `event_postedIn` TEXT, `event_account_id` TEXT, `event_user_checkin_status` TEXT, `event_checkin_enabled` INTEGER, `event_checkin_open` INTEGER, `event_checkin_close` INTEGER, `event_liked_count` INTEGER, `event_comment_count` INTEGER, `event_waiting_list_count` INTEGER, `event_liked` INTEGER, `event_disabled` INTEGER, `event_deleted` INTEGER, `event_tags` TEXT, `event_description` TEXT, `event_end_date` TEXT, `event_going_count` INTEGER, `event_invited` INTEGER, `event_invited_count` INTEGER, `event_is_expired` INTEGER, `event_maybe_count` INTEGER, `event_name` TEXT, `event_privacy` TEXT, `event_start_date` TEXT, `event_website` TEXT, `event_status` TEXT, `event_eventId` TEXT, `event_pins` TEXT, `event_images` TEXT, `event_user__id` TEXT, `event_user_cover_pic` TEXT, `event_user_designations` TEXT, `event_user_following` INTEGER, `event_user_gender` TEXT, `event_user_name` TEXT, `event_user_pic_color` TEXT, `event_user_profile_pic_original` TEXT, `event_user_profile_pic_thumbnail` TEXT, `event_user_admin` INTEGER, `event_user_template` INTEGER, `event_user_deletedUser` INTEGER, `event_event_location_address` TEXT, `event_event_location_name` TEXT, `event_event_location_latitude` REAL, `event_event_location_longitude` REAL, `event_event_location_timezone` TEXT, `event_type_name` TEXT, `event_type_type` TEXT, `event_type__id` TEXT, `event_location_address` TEXT, `event_location_name` TEXT, `event_location_latitude` REAL, `event_location_longitude` REAL, `event_location_timezone` TEXT, `eventsdashboard_fully_attended` INTEGER, `eventsdashboard_not_attended` INTEGER, `eventsdashboard_partially_attended` INTEGER, PRIMARY KEY(`id`))");
                // Keyed by id. Besides the key, only admin and sourceType are NOT NULL, so a
                // channel row without a sourceType cannot be stored. The same fields embedded
                // elsewhere as channel_admin and channel_sourceType are nullable, so a row valid
                // in those tables is not automatically valid here.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `channels` (`id` TEXT NOT NULL, `admin` INTEGER NOT NULL, `admin_count` INTEGER, `category` TEXT, `cover_pic_id` INTEGER, `followers` INTEGER, `following` INTEGER, `hashtag` TEXT, `name` TEXT, `share_link` TEXT, `pic_color` TEXT, `privacy` TEXT, `type` TEXT, `user_id` TEXT, `cover_pic` TEXT, `seq_id` TEXT, `description` TEXT, `profile_pic_original` TEXT, `profile_pic_thumbnail` TEXT, `pins` TEXT, `follower_data` TEXT, `sourceType` TEXT NOT NULL, `account_id` TEXT, PRIMARY KEY(`id`))");
                // Has 57 columns keyed by id. There are 29 plain and profile_data_ columns,
                // followed by four numbered groups, profile_data_field__0 through __3. Each group
                // has seven columns (_id, dialing_code, lbl, mobile, email, type, value), giving
                // 29 + 4 × 7 = 57. Only four such groups fit; a fifth would need seven new columns
                // here, in validateMigration and in a migration. profile_data_template is REAL,
                // not INTEGER.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `userProfile` (`id` TEXT NOT NULL, `active` INTEGER, `cover_pic` TEXT, `designations` TEXT, `email` TEXT, `bio` TEXT, `followers` INTEGER, `following` INTEGER, `following_count` INTEGER, `gender` TEXT, `location` TEXT, `mobile` TEXT, `name` TEXT, `pic_color` TEXT, `profile_pic_original` TEXT, `profile_pic_thumbnail` TEXT, `message_type` TEXT, `share_link` TEXT, `suggestions` TEXT, `tabs` TEXT, `type` TEXT, `completion_percentage` INTEGER, `profile_edit_fields` TEXT, `quick_actions` TEXT, `profile_data__id` TEXT, `profile_data_name` TEXT, `profile_data_template` REAL, `profile_data_enable_bio` INTEGER, `profile_data_cover_pic_editable` INTEGER, `profile_data_field__0_id` TEXT, `profile_data_field__0dialing_code` TEXT, `profile_data_field__0lbl` TEXT, `profile_data_field__0mobile` TEXT, `profile_data_field__0email` TEXT, `profile_data_field__0type` TEXT, `profile_data_field__0value` TEXT, `profile_data_field__1_id` TEXT, `profile_data_field__1dialing_code` TEXT, `profile_data_field__1lbl` TEXT, `profile_data_field__1mobile` TEXT, `profile_data_field__1email` TEXT, `profile_data_field__1type` TEXT, `profile_data_field__1value` TEXT, `profile_data_field__2_id` TEXT, `profile_data_field__2dialing_code` TEXT, `profile_data_field__2lbl` TEXT, `profile_data_field__2mobile` TEXT, `profile_data_field__2email` TEXT, `profile_data_field__2type` TEXT, `profile_data_field__2value` TEXT, `profile_data_field__3_id` TEXT, `profile_data_field__3dialing_code` TEXT, `profile_data_field__3lbl` TEXT, `profile_data_field__3mobile` TEXT, `profile_data_field__3email` TEXT, `profile_data_field__3type` TEXT, `profile_data_field__3value` TEXT, PRIMARY KEY(`id`))");
                // Keyed by _id, the parent key that thread_message.thread_parent_id references.
                // has_attachment and receiver_open_mail_count are NOT NULL. Deleting a row here
                // also removes its messages in thread_message whenever the connection enforces
                // foreign keys.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `mail_inbox` (`_id` TEXT NOT NULL, `Subject` TEXT, `thread_id` TEXT, `report_id` TEXT, `account_id` TEXT, `app_id` TEXT, `thread_emails` TEXT, `unread_message_ids` TEXT, `has_attachment` INTEGER NOT NULL, `receiver_open_mail_count` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
                // Keyed by id, with admin the only other NOT NULL column. Its 24 columns match the
                // 24 group_ prefixed columns embedded in the post tables by name, but in those
                // tables every one of them is nullable.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` TEXT NOT NULL, `admin` INTEGER NOT NULL, `admin_count` INTEGER, `category` TEXT, `cover_pic_id` INTEGER, `member_count` INTEGER, `following` INTEGER, `hashtag` TEXT, `name` TEXT, `pic_color` TEXT, `privacy` TEXT, `type` TEXT, `seq_id` TEXT, `profile_pic_original` TEXT, `profile_pic_thumbnail` TEXT, `user_id` TEXT, `account_id` TEXT, `join_type` TEXT, `feed_create_scope` TEXT, `join_status` TEXT, `description` TEXT, `pins` TEXT, `group_type` TEXT, `share_link` TEXT, PRIMARY KEY(`id`))");
                // The key is the pair (accountId, dashboardId). One account can hold many
                // dashboards, and a dashboardId may repeat across accounts, but each pair exists
                // only once. For example, ('a1','d1') and ('a1','d2') can both be stored, while a
                // second ('a1','d1') collides with the first. version, name and data may all be
                // null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Dashboards` (`accountId` TEXT NOT NULL, `dashboardId` TEXT NOT NULL, `version` TEXT, `name` TEXT, `data` TEXT, PRIMARY KEY(`accountId`, `dashboardId`))");
                // Has the same 187 columns and types as feeds_wall, except that the first column
                // is sourceType TEXT NOT NULL instead of the nullable temp. The key is still id
                // alone, so an id cannot be stored twice even under different sourceType values.
                // This is exactly where other_post differs.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`sourceType` TEXT NOT NULL, `id` TEXT NOT NULL, `temp_id` TEXT, `seq_id` TEXT, `type` TEXT, `createdAt` TEXT, `text` TEXT, `postedIn` TEXT, `account_id` TEXT, `liked_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `share_link` TEXT, `liked` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `hideOnHome` INTEGER NOT NULL, `images` TEXT, `tags` TEXT, `docs` TEXT, `pins` TEXT, `videos` TEXT, `description` TEXT, `end_date` INTEGER, `going_count` INTEGER NOT NULL, `not_going_count` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `canceled` INTEGER NOT NULL, `checkin_enabled` INTEGER NOT NULL, `invited_count` INTEGER NOT NULL, `is_expired` INTEGER NOT NULL, `channelId` TEXT, `groupId` TEXT, `seat_limit_enabled` INTEGER NOT NULL, `seat_limit` INTEGER NOT NULL, `waiting_list_count` INTEGER NOT NULL, `checkin_open` INTEGER NOT NULL, `checkin_close` INTEGER NOT NULL, `maybe_count` INTEGER NOT NULL, `name` TEXT, `privacy` TEXT, `start_date` TEXT, `website` TEXT, `status` TEXT NOT NULL, `user_checkin_status` TEXT NOT NULL, `attendance_open` INTEGER, `attendance_close` INTEGER, `attendance_enabled` INTEGER NOT NULL, `attendance_owners` TEXT, `attendance_statuses` TEXT, `can_vote` INTEGER NOT NULL, `expire_schedule_id` TEXT, `options` TEXT, `question` TEXT, `reminder_schedule_id` TEXT, `time_left` TEXT, `total_votes` INTEGER, `voted` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `source` TEXT, `allow_multiple_options` INTEGER NOT NULL, `multiple_option_selected` INTEGER NOT NULL, `user__id` TEXT, `user_cover_pic` TEXT, `user_designations` TEXT, `user_following` INTEGER, `user_gender` TEXT, `user_name` TEXT, `user_pic_color` TEXT, `user_profile_pic_original` TEXT, `user_profile_pic_thumbnail` TEXT, `user_admin` INTEGER, `user_template` INTEGER, `user_deletedUser` INTEGER, `post_link_url` TEXT, `post_link_root_url` TEXT, `post_link_title` TEXT, `post_link_description` TEXT, `post_link_image` TEXT, `channel_id` TEXT, `channel_admin` INTEGER, `channel_admin_count` INTEGER, `channel_category` TEXT, `channel_cover_pic_id` INTEGER, `channel_followers` INTEGER, `channel_following` INTEGER, `channel_hashtag` TEXT, `channel_name` TEXT, `channel_share_link` TEXT, `channel_pic_color` TEXT, `channel_privacy` TEXT, `channel_type` TEXT, `channel_user_id` TEXT, `channel_cover_pic` TEXT, `channel_seq_id` TEXT, `channel_description` TEXT, `channel_profile_pic_original` TEXT, `channel_profile_pic_thumbnail` TEXT, `channel_pins` TEXT, `channel_follower_data` TEXT, `channel_sourceType` TEXT, `channel_account_id` TEXT, `group_id` TEXT, `group_admin` INTEGER, `group_admin_count` INTEGER, `group_category` TEXT, `group_cover_pic_id` INTEGER, `group_member_count` INTEGER, `group_following` INTEGER, `group_hashtag` TEXT, `group_name` TEXT, `group_pic_color` TEXT, `group_privacy` TEXT, `group_type` TEXT, `group_seq_id` TEXT, `group_profile_pic_original` TEXT, `group_profile_pic_thumbnail` TEXT, `group_user_id` TEXT, `group_account_id` TEXT, `group_join_type` TEXT, `group_feed_create_scope` TEXT, `group_join_status` TEXT, `group_description` TEXT, `group_pins` TEXT, `group_group_type` TEXT, `group_share_link` TEXT, `event_id` TEXT, `event_temp_id` TEXT, `event_seq_id` TEXT, `event_type` TEXT, `event_createdAt` TEXT, `event_text` TEXT, `event_postedIn` TEXT, `event_account_id` TEXT, `event_user_checkin_status` TEXT, `event_checkin_enabled` INTEGER, `event_checkin_open` INTEGER, `event_checkin_close` INTEGER, `event_liked_count` INTEGER, `event_comment_count` INTEGER, `event_waiting_list_count` INTEGER, `event_liked` INTEGER, `event_disabled` INTEGER, `event_deleted` INTEGER, `event_tags` TEXT, `event_description` TEXT, `event_end_date` TEXT, `event_going_count` INTEGER, `event_invited` INTEGER, `event_invited_count` INTEGER, `event_is_expired` INTEGER, `event_maybe_count` INTEGER, `event_name` TEXT, `event_privacy` TEXT, `event_start_date` TEXT, `event_website` TEXT, `event_status` TEXT, `event_eventId` TEXT, `event_pins` TEXT, `event_images` TEXT, `event_user__id` TEXT, `event_user_cover_pic` TEXT, `event_user_designations` TEXT, `event_user_following` INTEGER, `event_user_gender` TEXT, `event_user_name` TEXT, `event_user_pic_color` TEXT, `event_user_profile_pic_original` TEXT, `event_user_profile_pic_thumbnail` TEXT, `event_user_admin` INTEGER, `event_user_template` INTEGER, `event_user_deletedUser` INTEGER, `event_event_location_address` TEXT, `event_event_location_name` TEXT, `event_event_location_latitude` REAL, `event_event_location_longitude` REAL, `event_event_location_timezone` TEXT, `event_type_name` TEXT, `event_type_type` TEXT, `event_type__id` TEXT, `event_location_address` TEXT, `event_location_name` TEXT, `event_location_latitude` REAL, `event_location_longitude` REAL, `event_location_timezone` TEXT, `eventsdashboard_fully_attended` INTEGER, `eventsdashboard_not_attended` INTEGER, `eventsdashboard_partially_attended` INTEGER, PRIMARY KEY(`id`))");
                // auto_id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it when null is
                // inserted and never reuses a value from a deleted row. message_id is NOT NULL but
                // is neither key nor indexed, so the same message_id can be stored twice. The
                // foreign key ties thread_parent_id to mail_inbox._id with ON DELETE CASCADE. A
                // null thread_parent_id is not checked, and the check only runs on connections
                // where foreign_keys is on.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `thread_message` (`auto_id` INTEGER PRIMARY KEY AUTOINCREMENT, `date` INTEGER, `from_mail` TEXT, `labelIds` TEXT, `message_id` TEXT NOT NULL, `thread_parent_id` TEXT, `snippet` TEXT, `html_body` TEXT, `text_body` TEXT, `to` TEXT, `cc` TEXT, `message_reply_id` TEXT, `attachments` TEXT, `unread_message` INTEGER NOT NULL, `actionable` INTEGER NOT NULL, `sender__id` TEXT, `sender_name` TEXT, `sender_profile_pic_original` TEXT, `sender_profile_pic_thumbnail` TEXT, FOREIGN KEY(`thread_parent_id`) REFERENCES `mail_inbox`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Unlike events, the key is the pair (sourceType, id), so one id may appear once
                // per sourceType. ('X','p1') and ('Y','p1') are two separate rows, while a second
                // ('X','p1') collides with the first. Otherwise the columns match events one for
                // one.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `other_post` (`sourceType` TEXT NOT NULL, `id` TEXT NOT NULL, `temp_id` TEXT, `seq_id` TEXT, `type` TEXT, `createdAt` TEXT, `text` TEXT, `postedIn` TEXT, `account_id` TEXT, `liked_count` INTEGER NOT NULL, `comment_count` INTEGER NOT NULL, `share_link` TEXT, `liked` INTEGER NOT NULL, `disabled` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `hideOnHome` INTEGER NOT NULL, `images` TEXT, `tags` TEXT, `docs` TEXT, `pins` TEXT, `videos` TEXT, `description` TEXT, `end_date` INTEGER, `going_count` INTEGER NOT NULL, `not_going_count` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `canceled` INTEGER NOT NULL, `checkin_enabled` INTEGER NOT NULL, `invited_count` INTEGER NOT NULL, `is_expired` INTEGER NOT NULL, `channelId` TEXT, `groupId` TEXT, `seat_limit_enabled` INTEGER NOT NULL, `seat_limit` INTEGER NOT NULL, `waiting_list_count` INTEGER NOT NULL, `checkin_open` INTEGER NOT NULL, `checkin_close` INTEGER NOT NULL, `maybe_count` INTEGER NOT NULL, `name` TEXT, `privacy` TEXT, `start_date` TEXT, `website` TEXT, `status` TEXT NOT NULL, `user_checkin_status` TEXT NOT NULL, `attendance_open` INTEGER, `attendance_close` INTEGER, `attendance_enabled` INTEGER NOT NULL, `attendance_owners` TEXT, `attendance_statuses` TEXT, `can_vote` INTEGER NOT NULL, `expire_schedule_id` TEXT, `options` TEXT, `question` TEXT, `reminder_schedule_id` TEXT, `time_left` TEXT, `total_votes` INTEGER, `voted` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `source` TEXT, `allow_multiple_options` INTEGER NOT NULL, `multiple_option_selected` INTEGER NOT NULL, `user__id` TEXT, `user_cover_pic` TEXT, `user_designations` TEXT, `user_following` INTEGER, `user_gender` TEXT, `user_name` TEXT, `user_pic_color` TEXT, `user_profile_pic_original` TEXT, `user_profile_pic_thumbnail` TEXT, `user_admin` INTEGER, `user_template` INTEGER, `user_deletedUser` INTEGER, `post_link_url` TEXT, `post_link_root_url` TEXT, `post_link_title` TEXT, `post_link_description` TEXT, `post_link_image` TEXT, `channel_id` TEXT, `channel_admin` INTEGER, `channel_admin_count` INTEGER, `channel_category` TEXT, `channel_cover_pic_id` INTEGER, `channel_followers` INTEGER, `channel_following` INTEGER, `channel_hashtag` TEXT, `channel_name` TEXT, `channel_share_link` TEXT, `channel_pic_color` TEXT, `channel_privacy` TEXT, `channel_type` TEXT, `channel_user_id` TEXT, `channel_cover_pic` TEXT, `channel_seq_id` TEXT, `channel_description` TEXT, `channel_profile_pic_original` TEXT, `channel_profile_pic_thumbnail` TEXT, `channel_pins` TEXT, `channel_follower_data` TEXT, `channel_sourceType` TEXT, `channel_account_id` TEXT, `group_id` TEXT, `group_admin` INTEGER, `group_admin_count` INTEGER, `group_category` TEXT, `group_cover_pic_id` INTEGER, `group_member_count` INTEGER, `group_following` INTEGER, `group_hashtag` TEXT, `group_name` TEXT, `group_pic_color` TEXT, `group_privacy` TEXT, `group_type` TEXT, `group_seq_id` TEXT, `group_profile_pic_original` TEXT, `group_profile_pic_thumbnail` TEXT, `group_user_id` TEXT, `group_account_id` TEXT, `group_join_type` TEXT, `group_feed_create_scope` TEXT, `group_join_status` TEXT, `group_description` TEXT, `group_pins` TEXT, `group_group_type` TEXT, `group_share_link` TEXT, `event_id` TEXT, `event_temp_id` TEXT, `event_seq_id` TEXT, `event_type` TEXT, `event_createdAt` TEXT, `event_text` TEXT, `event_postedIn` TEXT, `event_account_id` TEXT, `event_user_checkin_status` TEXT, `event_checkin_enabled` INTEGER, `event_checkin_open` INTEGER, `event_checkin_close` INTEGER, `event_liked_count` INTEGER, `event_comment_count` INTEGER, `event_waiting_list_count` INTEGER, `event_liked` INTEGER, `event_disabled` INTEGER, `event_deleted` INTEGER, `event_tags` TEXT, `event_description` TEXT, `event_end_date` TEXT, `event_going_count` INTEGER, `event_invited` INTEGER, `event_invited_count` INTEGER, `event_is_expired` INTEGER, `event_maybe_count` INTEGER, `event_name` TEXT, `event_privacy` TEXT, `event_start_date` TEXT, `event_website` TEXT, `event_status` TEXT, `event_eventId` TEXT, `event_pins` TEXT, `event_images` TEXT, `event_user__id` TEXT, `event_user_cover_pic` TEXT, `event_user_designations` TEXT, `event_user_following` INTEGER, `event_user_gender` TEXT, `event_user_name` TEXT, `event_user_pic_color` TEXT, `event_user_profile_pic_original` TEXT, `event_user_profile_pic_thumbnail` TEXT, `event_user_admin` INTEGER, `event_user_template` INTEGER, `event_user_deletedUser` INTEGER, `event_event_location_address` TEXT, `event_event_location_name` TEXT, `event_event_location_latitude` REAL, `event_event_location_longitude` REAL, `event_event_location_timezone` TEXT, `event_type_name` TEXT, `event_type_type` TEXT, `event_type__id` TEXT, `event_location_address` TEXT, `event_location_name` TEXT, `event_location_latitude` REAL, `event_location_longitude` REAL, `event_location_timezone` TEXT, `eventsdashboard_fully_attended` INTEGER, `eventsdashboard_not_attended` INTEGER, `eventsdashboard_partially_attended` INTEGER, PRIMARY KEY(`sourceType`, `id`))");
                // Holds one row per accountId. value is NOT NULL, so storing an account with a
                // null value fails instead of writing an empty row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `myDayTable` (`accountId` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`accountId`))");
                // A bookkeeping table that RoomOpenHelper reads on every open. It is not among the
                // ten tables named elsewhere in this class, so it is never dropped, cleared or
                // tracked.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE at one fixed id keeps at most one identity row. When
                // createAllTables runs again, as a destructive reset does after dropAllTables, it
                // overwrites the stored hash instead of adding a second row. This hash must be the
                // same string passed to RoomOpenHelper as its first hash.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"2be80cf2722fade9282c732a9020d5ee\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // The drop order follows the create order. A table added to createAllTables must
                // also be added here, or it survives a reset with its old layout, and the IF NOT
                // EXISTS create would then keep that layout.
                _db.execSQL("DROP TABLE IF EXISTS `feeds_wall`");
                _db.execSQL("DROP TABLE IF EXISTS `channels`");
                _db.execSQL("DROP TABLE IF EXISTS `userProfile`");
                // mail_inbox is dropped before its child table thread_message. With foreign keys
                // enforced, SQLite first performs an implicit delete of the parent rows, and the
                // CASCADE clause removes the matching child rows. This order therefore does not
                // trip the constraint.
                _db.execSQL("DROP TABLE IF EXISTS `mail_inbox`");
                _db.execSQL("DROP TABLE IF EXISTS `groups`");
                _db.execSQL("DROP TABLE IF EXISTS `Dashboards`");
                _db.execSQL("DROP TABLE IF EXISTS `events`");
                _db.execSQL("DROP TABLE IF EXISTS `thread_message`");
                _db.execSQL("DROP TABLE IF EXISTS `other_post`");
                // room_master_table is deliberately left in place. That is why the identity insert
                // in createAllTables replaces the row rather than plainly inserting it.
                _db.execSQL("DROP TABLE IF EXISTS `myDayTable`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks is null when no callbacks were registered on the builder. In that
                // case the method does nothing beyond the table creation already done.
                if (mCallbacks != null) {
                    // The list size is read once, and callbacks run in registration order, each
                    // receiving the same connection.
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the connection on the database object first. The invalidation tracker set
                // up next and the DAOs reach the file through this field.
                mDatabase = _db;
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Starts change tracking on this connection for the tables named in
                // createInvalidationTracker. It depends on mDatabase being set just above.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    // Builder callbacks run last, once foreign keys and tracking are active, so
                    // work they do through this connection is both constrained and observed.
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // The capacity 187 equals the number of columns put into this map. It is only a
                // sizing hint: HashMap rounds it up to a 256-slot table that holds 192 entries
                // before resizing, so adding a column without raising the number still works.
                final HashMap<String, TableInfo.Column> _columnsFeedsWall = new HashMap<String, TableInfo.Column>(187);
                // Each Column takes a name, a declared type, a NOT NULL flag and the column's
                // position in the primary key, where 0 means the column is not part of it. temp is
                // the nullable first column. It exists only in feeds_wall; events and other_post
                // have sourceType in its place.
                _columnsFeedsWall.put("temp", new TableInfo.Column("temp", "TEXT", false, 0));
                // id forms the whole key at position 1 and is NOT NULL, as declared in CREATE
                // TABLE. Changing it on only one side makes the comparison below fail.
                _columnsFeedsWall.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsFeedsWall.put("temp_id", new TableInfo.Column("temp_id", "TEXT", false, 0));
                _columnsFeedsWall.put("seq_id", new TableInfo.Column("seq_id", "TEXT", false, 0));
                _columnsFeedsWall.put("type", new TableInfo.Column("type", "TEXT", false, 0));
                _columnsFeedsWall.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0));
                _columnsFeedsWall.put("text", new TableInfo.Column("text", "TEXT", false, 0));
                _columnsFeedsWall.put("postedIn", new TableInfo.Column("postedIn", "TEXT", false, 0));
                _columnsFeedsWall.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0));
                // The NOT NULL counters and flags from here on mirror the NOT NULL clauses in
                // CREATE TABLE. A true flag here against a nullable column in the file, or the
                // reverse, counts as a mismatch.
                _columnsFeedsWall.put("liked_count", new TableInfo.Column("liked_count", "INTEGER", true, 0));
                _columnsFeedsWall.put("comment_count", new TableInfo.Column("comment_count", "INTEGER", true, 0));
                _columnsFeedsWall.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0));
                _columnsFeedsWall.put("liked", new TableInfo.Column("liked", "INTEGER", true, 0));
                _columnsFeedsWall.put("disabled", new TableInfo.Column("disabled", "INTEGER", true, 0));
                _columnsFeedsWall.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
                _columnsFeedsWall.put("hideOnHome", new TableInfo.Column("hideOnHome", "INTEGER", true, 0));
                _columnsFeedsWall.put("images", new TableInfo.Column("images", "TEXT", false, 0));
                _columnsFeedsWall.put("tags", new TableInfo.Column("tags", "TEXT", false, 0));
                _columnsFeedsWall.put("docs", new TableInfo.Column("docs", "TEXT", false, 0));
                _columnsFeedsWall.put("pins", new TableInfo.Column("pins", "TEXT", false, 0));
                _columnsFeedsWall.put("videos", new TableInfo.Column("videos", "TEXT", false, 0));
                _columnsFeedsWall.put("description", new TableInfo.Column("description", "TEXT", false, 0));
                // end_date is INTEGER here, while start_date and the embedded event_end_date are
                // TEXT. Each expected type must stay what the CREATE statement declares for that
                // column, not what a similarly named column uses.
                _columnsFeedsWall.put("end_date", new TableInfo.Column("end_date", "INTEGER", false, 0));
                _columnsFeedsWall.put("going_count", new TableInfo.Column("going_count", "INTEGER", true, 0));
                _columnsFeedsWall.put("not_going_count", new TableInfo.Column("not_going_count", "INTEGER", true, 0));
                _columnsFeedsWall.put("invited", new TableInfo.Column("invited", "INTEGER", true, 0));
                _columnsFeedsWall.put("canceled", new TableInfo.Column("canceled", "INTEGER", true, 0));
                _columnsFeedsWall.put("checkin_enabled", new TableInfo.Column("checkin_enabled", "INTEGER", true, 0));
                _columnsFeedsWall.put("invited_count", new TableInfo.Column("invited_count", "INTEGER", true, 0));
                _columnsFeedsWall.put("is_expired", new TableInfo.Column("is_expired", "INTEGER", true, 0));
                _columnsFeedsWall.put("channelId", new TableInfo.Column("channelId", "TEXT", false, 0));
                _columnsFeedsWall.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0));
                _columnsFeedsWall.put("seat_limit_enabled", new TableInfo.Column("seat_limit_enabled", "INTEGER", true, 0));
                _columnsFeedsWall.put("seat_limit", new TableInfo.Column("seat_limit", "INTEGER", true, 0));
                _columnsFeedsWall.put("waiting_list_count", new TableInfo.Column("waiting_list_count", "INTEGER", true, 0));
                _columnsFeedsWall.put("checkin_open", new TableInfo.Column("checkin_open", "INTEGER", true, 0));
                _columnsFeedsWall.put("checkin_close", new TableInfo.Column("checkin_close", "INTEGER", true, 0));
                _columnsFeedsWall.put("maybe_count", new TableInfo.Column("maybe_count", "INTEGER", true, 0));
                _columnsFeedsWall.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsFeedsWall.put("privacy", new TableInfo.Column("privacy", "TEXT", false, 0));
                _columnsFeedsWall.put("start_date", new TableInfo.Column("start_date", "TEXT", false, 0));
                _columnsFeedsWall.put("website", new TableInfo.Column("website", "TEXT", false, 0));
                // Besides id, status and user_checkin_status are the only NOT NULL TEXT columns,
                // so every row must carry non-null strings for both.
                _columnsFeedsWall.put("status", new TableInfo.Column("status", "TEXT", true, 0));
                _columnsFeedsWall.put("user_checkin_status", new TableInfo.Column("user_checkin_status", "TEXT", true, 0));
                _columnsFeedsWall.put("attendance_open", new TableInfo.Column("attendance_open", "INTEGER", false, 0));
                _columnsFeedsWall.put("attendance_close", new TableInfo.Column("attendance_close", "INTEGER", false, 0));
                _columnsFeedsWall.put("attendance_enabled", new TableInfo.Column("attendance_enabled", "INTEGER", true, 0));
                _columnsFeedsWall.put("attendance_owners", new TableInfo.Column("attendance_owners", "TEXT", false, 0));
                _columnsFeedsWall.put("attendance_statuses", new TableInfo.Column("attendance_statuses", "TEXT", false, 0));
                _columnsFeedsWall.put("can_vote", new TableInfo.Column("can_vote", "INTEGER", true, 0));
                _columnsFeedsWall.put("expire_schedule_id", new TableInfo.Column("expire_schedule_id", "TEXT", false, 0));
                _columnsFeedsWall.put("options", new TableInfo.Column("options", "TEXT", false, 0));
                _columnsFeedsWall.put("question", new TableInfo.Column("question", "TEXT", false, 0));
                _columnsFeedsWall.put("reminder_schedule_id", new TableInfo.Column("reminder_schedule_id", "TEXT", false, 0));
                _columnsFeedsWall.put("time_left", new TableInfo.Column("time_left", "TEXT", false, 0));
                _columnsFeedsWall.put("total_votes", new TableInfo.Column("total_votes", "INTEGER", false, 0));
                _columnsFeedsWall.put("voted", new TableInfo.Column("voted", "INTEGER", true, 0));
                _columnsFeedsWall.put("animated", new TableInfo.Column("animated", "INTEGER", true, 0));
                _columnsFeedsWall.put("source", new TableInfo.Column("source", "TEXT", false, 0));
                _columnsFeedsWall.put("allow_multiple_options", new TableInfo.Column("allow_multiple_options", "INTEGER", true, 0));
                _columnsFeedsWall.put("multiple_option_selected", new TableInfo.Column("multiple_option_selected", "INTEGER", true, 0));
                // The user_ columns begin the flattened blocks. From here to the end of the map
                // every column is nullable, matching the CREATE statement.
                _columnsFeedsWall.put("user__id", new TableInfo.Column("user__id", "TEXT", false, 0));
                _columnsFeedsWall.put("user_cover_pic", new TableInfo.Column("user_cover_pic", "TEXT", false, 0));
                _columnsFeedsWall.put("user_designations", new TableInfo.Column("user_designations", "TEXT", false, 0));
                _columnsFeedsWall.put("user_following", new TableInfo.Column("user_following", "INTEGER", false, 0));
                _columnsFeedsWall.put("user_gender", new TableInfo.Column("user_gender", "TEXT", false, 0));
                _columnsFeedsWall.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0));
                _columnsFeedsWall.put("user_pic_color", new TableInfo.Column("user_pic_color", "TEXT", false, 0));
                _columnsFeedsWall.put("user_profile_pic_original", new TableInfo.Column("user_profile_pic_original", "TEXT", false, 0));
                _columnsFeedsWall.put("user_profile_pic_thumbnail", new TableInfo.Column("user_profile_pic_thumbnail", "TEXT", false, 0));
                _columnsFeedsWall.put("user_admin", new TableInfo.Column("user_admin", "INTEGER", false, 0));
                _columnsFeedsWall.put("user_template", new TableInfo.Column("user_template", "INTEGER", false, 0));
                _columnsFeedsWall.put("user_deletedUser", new TableInfo.Column("user_deletedUser", "INTEGER", false, 0));
                _columnsFeedsWall.put("post_link_url", new TableInfo.Column("post_link_url", "TEXT", false, 0));
                _columnsFeedsWall.put("post_link_root_url", new TableInfo.Column("post_link_root_url", "TEXT", false, 0));
                _columnsFeedsWall.put("post_link_title", new TableInfo.Column("post_link_title", "TEXT", false, 0));
                _columnsFeedsWall.put("post_link_description", new TableInfo.Column("post_link_description", "TEXT", false, 0));
                _columnsFeedsWall.put("post_link_image", new TableInfo.Column("post_link_image", "TEXT", false, 0));
                // channel_admin and channel_sourceType are nullable here, although admin and
                // sourceType are NOT NULL in the channels table. The embedded copy can therefore
                // hold a row that the channels table would reject.
                _columnsFeedsWall.put("channel_id", new TableInfo.Column("channel_id", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_admin", new TableInfo.Column("channel_admin", "INTEGER", false, 0));
                _columnsFeedsWall.put("channel_admin_count", new TableInfo.Column("channel_admin_count", "INTEGER", false, 0));
                _columnsFeedsWall.put("channel_category", new TableInfo.Column("channel_category", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_cover_pic_id", new TableInfo.Column("channel_cover_pic_id", "INTEGER", false, 0));
                _columnsFeedsWall.put("channel_followers", new TableInfo.Column("channel_followers", "INTEGER", false, 0));
                _columnsFeedsWall.put("channel_following", new TableInfo.Column("channel_following", "INTEGER", false, 0));
                _columnsFeedsWall.put("channel_hashtag", new TableInfo.Column("channel_hashtag", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_name", new TableInfo.Column("channel_name", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_share_link", new TableInfo.Column("channel_share_link", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_pic_color", new TableInfo.Column("channel_pic_color", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_privacy", new TableInfo.Column("channel_privacy", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_type", new TableInfo.Column("channel_type", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_user_id", new TableInfo.Column("channel_user_id", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_cover_pic", new TableInfo.Column("channel_cover_pic", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_seq_id", new TableInfo.Column("channel_seq_id", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_description", new TableInfo.Column("channel_description", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_profile_pic_original", new TableInfo.Column("channel_profile_pic_original", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_profile_pic_thumbnail", new TableInfo.Column("channel_profile_pic_thumbnail", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_pins", new TableInfo.Column("channel_pins", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_follower_data", new TableInfo.Column("channel_follower_data", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_sourceType", new TableInfo.Column("channel_sourceType", "TEXT", false, 0));
                _columnsFeedsWall.put("channel_account_id", new TableInfo.Column("channel_account_id", "TEXT", false, 0));
                _columnsFeedsWall.put("group_id", new TableInfo.Column("group_id", "TEXT", false, 0));
                _columnsFeedsWall.put("group_admin", new TableInfo.Column("group_admin", "INTEGER", false, 0));
                _columnsFeedsWall.put("group_admin_count", new TableInfo.Column("group_admin_count", "INTEGER", false, 0));
                _columnsFeedsWall.put("group_category", new TableInfo.Column("group_category", "TEXT", false, 0));
                _columnsFeedsWall.put("group_cover_pic_id", new TableInfo.Column("group_cover_pic_id", "INTEGER", false, 0));
                _columnsFeedsWall.put("group_member_count", new TableInfo.Column("group_member_count", "INTEGER", false, 0));
                _columnsFeedsWall.put("group_following", new TableInfo.Column("group_following", "INTEGER", false, 0));
                _columnsFeedsWall.put("group_hashtag", new TableInfo.Column("group_hashtag", "TEXT", false, 0));
                _columnsFeedsWall.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0));
                _columnsFeedsWall.put("group_pic_color", new TableInfo.Column("group_pic_color", "TEXT", false, 0));
                _columnsFeedsWall.put("group_privacy", new TableInfo.Column("group_privacy", "TEXT", false, 0));
                _columnsFeedsWall.put("group_type", new TableInfo.Column("group_type", "TEXT", false, 0));
                _columnsFeedsWall.put("group_seq_id", new TableInfo.Column("group_seq_id", "TEXT", false, 0));
                _columnsFeedsWall.put("group_profile_pic_original", new TableInfo.Column("group_profile_pic_original", "TEXT", false, 0));
                _columnsFeedsWall.put("group_profile_pic_thumbnail", new TableInfo.Column("group_profile_pic_thumbnail", "TEXT", false, 0));
                _columnsFeedsWall.put("group_user_id", new TableInfo.Column("group_user_id", "TEXT", false, 0));
                _columnsFeedsWall.put("group_account_id", new TableInfo.Column("group_account_id", "TEXT", false, 0));
                _columnsFeedsWall.put("group_join_type", new TableInfo.Column("group_join_type", "TEXT", false, 0));
                _columnsFeedsWall.put("group_feed_create_scope", new TableInfo.Column("group_feed_create_scope", "TEXT", false, 0));
                _columnsFeedsWall.put("group_join_status", new TableInfo.Column("group_join_status", "TEXT", false, 0));
                _columnsFeedsWall.put("group_description", new TableInfo.Column("group_description", "TEXT", false, 0));
                _columnsFeedsWall.put("group_pins", new TableInfo.Column("group_pins", "TEXT", false, 0));
                _columnsFeedsWall.put("group_group_type", new TableInfo.Column("group_group_type", "TEXT", false, 0));
                _columnsFeedsWall.put("group_share_link", new TableInfo.Column("group_share_link", "TEXT", false, 0));
                // The event_ columns follow. The event_user_, event_event_location_, event_type_
                // and event_location_ groups inside them are further levels of flattening under
                // the same prefix.
                _columnsFeedsWall.put("event_id", new TableInfo.Column("event_id", "TEXT", false, 0));
                _columnsFeedsWall.put("event_temp_id", new TableInfo.Column("event_temp_id", "TEXT", false, 0));
                _columnsFeedsWall.put("event_seq_id", new TableInfo.Column("event_seq_id", "TEXT", false, 0));
                _columnsFeedsWall.put("event_type", new TableInfo.Column("event_type", "TEXT", false, 0));
                _columnsFeedsWall.put("event_createdAt", new TableInfo.Column("event_createdAt", "TEXT", false, 0));
                _columnsFeedsWall.put("event_text", new TableInfo.Column("event_text", "TEXT", false, 0));
                _columnsFeedsWall.put("event_postedIn", new TableInfo.Column("event_postedIn", "TEXT", false, 0));
                _columnsFeedsWall.put("event_account_id", new TableInfo.Column("event_account_id", "TEXT", false, 0));
                _columnsFeedsWall.put("event_user_checkin_status", new TableInfo.Column("event_user_checkin_status", "TEXT", false, 0));
                _columnsFeedsWall.put("event_checkin_enabled", new TableInfo.Column("event_checkin_enabled", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_checkin_open", new TableInfo.Column("event_checkin_open", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_checkin_close", new TableInfo.Column("event_checkin_close", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_liked_count", new TableInfo.Column("event_liked_count", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_comment_count", new TableInfo.Column("event_comment_count", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_waiting_list_count", new TableInfo.Column("event_waiting_list_count", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_liked", new TableInfo.Column("event_liked", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_disabled", new TableInfo.Column("event_disabled", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_deleted", new TableInfo.Column("event_deleted", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_tags", new TableInfo.Column("event_tags", "TEXT", false, 0));
                _columnsFeedsWall.put("event_description", new TableInfo.Column("event_description", "TEXT", false, 0));
                _columnsFeedsWall.put("event_end_date", new TableInfo.Column("event_end_date", "TEXT", false, 0));
                _columnsFeedsWall.put("event_going_count", new TableInfo.Column("event_going_count", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_invited", new TableInfo.Column("event_invited", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_invited_count", new TableInfo.Column("event_invited_count", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_is_expired", new TableInfo.Column("event_is_expired", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_maybe_count", new TableInfo.Column("event_maybe_count", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_name", new TableInfo.Column("event_name", "TEXT", false, 0));
                _columnsFeedsWall.put("event_privacy", new TableInfo.Column("event_privacy", "TEXT", false, 0));
                _columnsFeedsWall.put("event_start_date", new TableInfo.Column("event_start_date", "TEXT", false, 0));
                _columnsFeedsWall.put("event_website", new TableInfo.Column("event_website", "TEXT", false, 0));
                _columnsFeedsWall.put("event_status", new TableInfo.Column("event_status", "TEXT", false, 0));
                _columnsFeedsWall.put("event_eventId", new TableInfo.Column("event_eventId", "TEXT", false, 0));
                _columnsFeedsWall.put("event_pins", new TableInfo.Column("event_pins", "TEXT", false, 0));
                _columnsFeedsWall.put("event_images", new TableInfo.Column("event_images", "TEXT", false, 0));
                _columnsFeedsWall.put("event_user__id", new TableInfo.Column("event_user__id", "TEXT", false, 0));
                _columnsFeedsWall.put("event_user_cover_pic", new TableInfo.Column("event_user_cover_pic", "TEXT", false, 0));
                _columnsFeedsWall.put("event_user_designations", new TableInfo.Column("event_user_designations", "TEXT", false, 0));
                _columnsFeedsWall.put("event_user_following", new TableInfo.Column("event_user_following", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_user_gender", new TableInfo.Column("event_user_gender", "TEXT", false, 0));
                _columnsFeedsWall.put("event_user_name", new TableInfo.Column("event_user_name", "TEXT", false, 0));
                _columnsFeedsWall.put("event_user_pic_color", new TableInfo.Column("event_user_pic_color", "TEXT", false, 0));
                _columnsFeedsWall.put("event_user_profile_pic_original", new TableInfo.Column("event_user_profile_pic_original", "TEXT", false, 0));
                _columnsFeedsWall.put("event_user_profile_pic_thumbnail", new TableInfo.Column("event_user_profile_pic_thumbnail", "TEXT", false, 0));
                _columnsFeedsWall.put("event_user_admin", new TableInfo.Column("event_user_admin", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_user_template", new TableInfo.Column("event_user_template", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_user_deletedUser", new TableInfo.Column("event_user_deletedUser", "INTEGER", false, 0));
                _columnsFeedsWall.put("event_event_location_address", new TableInfo.Column("event_event_location_address", "TEXT", false, 0));
                _columnsFeedsWall.put("event_event_location_name", new TableInfo.Column("event_event_location_name", "TEXT", false, 0));
                // Latitude and longitude are the only REAL columns in this map. There are four in
                // all: one pair under event_event_location_ and one under event_location_.
                _columnsFeedsWall.put("event_event_location_latitude", new TableInfo.Column("event_event_location_latitude", "REAL", false, 0));
                _columnsFeedsWall.put("event_event_location_longitude", new TableInfo.Column("event_event_location_longitude", "REAL", false, 0));
                _columnsFeedsWall.put("event_event_location_timezone", new TableInfo.Column("event_event_location_timezone", "TEXT", false, 0));
                _columnsFeedsWall.put("event_type_name", new TableInfo.Column("event_type_name", "TEXT", false, 0));
                _columnsFeedsWall.put("event_type_type", new TableInfo.Column("event_type_type", "TEXT", false, 0));
                _columnsFeedsWall.put("event_type__id", new TableInfo.Column("event_type__id", "TEXT", false, 0));
                _columnsFeedsWall.put("event_location_address", new TableInfo.Column("event_location_address", "TEXT", false, 0));
                _columnsFeedsWall.put("event_location_name", new TableInfo.Column("event_location_name", "TEXT", false, 0));
                _columnsFeedsWall.put("event_location_latitude", new TableInfo.Column("event_location_latitude", "REAL", false, 0));
                _columnsFeedsWall.put("event_location_longitude", new TableInfo.Column("event_location_longitude", "REAL", false, 0));
                _columnsFeedsWall.put("event_location_timezone", new TableInfo.Column("event_location_timezone", "TEXT", false, 0));
                // The last three columns close the map. A new column must be added both here and
                // in the CREATE statement, with identical name, type and nullability.
                _columnsFeedsWall.put("eventsdashboard_fully_attended", new TableInfo.Column("eventsdashboard_fully_attended", "INTEGER", false, 0));
                _columnsFeedsWall.put("eventsdashboard_not_attended", new TableInfo.Column("eventsdashboard_not_attended", "INTEGER", false, 0));
                _columnsFeedsWall.put("eventsdashboard_partially_attended", new TableInfo.Column("eventsdashboard_partially_attended", "INTEGER", false, 0));
                // feeds_wall declares no foreign keys, so the expected set is empty. A foreign key
                // present in the file would make the two layouts unequal.
                final HashSet<TableInfo.ForeignKey> _foreignKeysFeedsWall = new HashSet<TableInfo.ForeignKey>(0);
                // No indices are expected on feeds_wall either. The set is empty, and the CREATE
                // statement adds none.
                final HashSet<TableInfo.Index> _indicesFeedsWall = new HashSet<TableInfo.Index>(0);
                // Combines the expected columns, foreign keys and indices under the same table
                // name that CREATE TABLE uses.
                final TableInfo _infoFeedsWall = new TableInfo("feeds_wall", _columnsFeedsWall, _foreignKeysFeedsWall, _indicesFeedsWall);
                final TableInfo _existingFeedsWall = TableInfo.read(_db, "feeds_wall");
                // The comparison covers the table name, each column's name, type affinity, NOT
                // NULL flag and key membership, and the foreign keys. A single differing column is
                // enough to throw.
                if (!_infoFeedsWall.equals(_existingFeedsWall)) {
                    // The message shows the expected and found layouts side by side. Throwing here
                    // stops the database from opening, so DAO queries never run against a
                    // different layout.
                    throw new IllegalStateException("Migration didn't properly handle feeds_wall(mobi.calrono.app.feedsV2.models.Feeds).\n"
                            + " Expected:\n" + _infoFeedsWall + "\n"
                            + " Found:\n" + _existingFeedsWall);
                }
                // Runs the same check for channels. Its 23 columns again equal the map's capacity.
                final HashMap<String, TableInfo.Column> _columnsChannels = new HashMap<String, TableInfo.Column>(23);
                _columnsChannels.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsChannels.put("admin", new TableInfo.Column("admin", "INTEGER", true, 0));
                _columnsChannels.put("admin_count", new TableInfo.Column("admin_count", "INTEGER", false, 0));
                _columnsChannels.put("category", new TableInfo.Column("category", "TEXT", false, 0));
                _columnsChannels.put("cover_pic_id", new TableInfo.Column("cover_pic_id", "INTEGER", false, 0));
                _columnsChannels.put("followers", new TableInfo.Column("followers", "INTEGER", false, 0));
                _columnsChannels.put("following", new TableInfo.Column("following", "INTEGER", false, 0));
                _columnsChannels.put("hashtag", new TableInfo.Column("hashtag", "TEXT", false, 0));
                _columnsChannels.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsChannels.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0));
                _columnsChannels.put("pic_color", new TableInfo.Column("pic_color", "TEXT", false, 0));
                _columnsChannels.put("privacy", new TableInfo.Column("privacy", "TEXT", false, 0));
                _columnsChannels.put("type", new TableInfo.Column("type", "TEXT", false, 0));
                _columnsChannels.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0));
                _columnsChannels.put("cover_pic", new TableInfo.Column("cover_pic", "TEXT", false, 0));
                _columnsChannels.put("seq_id", new TableInfo.Column("seq_id", "TEXT", false, 0));
                _columnsChannels.put("description", new TableInfo.Column("description", "TEXT", false, 0));
                _columnsChannels.put("profile_pic_original", new TableInfo.Column("profile_pic_original", "TEXT", false, 0));
                _columnsChannels.put("profile_pic_thumbnail", new TableInfo.Column("profile_pic_thumbnail", "TEXT", false, 0));
                _columnsChannels.put("pins", new TableInfo.Column("pins", "TEXT", false, 0));
                _columnsChannels.put("follower_data", new TableInfo.Column("follower_data", "TEXT", false, 0));
                // sourceType is NOT NULL but not in the key (position 0). It must agree with the
                // NOT NULL in the channels CREATE statement.
                _columnsChannels.put("sourceType", new TableInfo.Column("sourceType", "TEXT", true, 0));
                _columnsChannels.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChannels = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesChannels = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoChannels = new TableInfo("channels", _columnsChannels, _foreignKeysChannels, _indicesChannels);
                final TableInfo _existingChannels = TableInfo.read(_db, "channels");
                if (!_infoChannels.equals(_existingChannels)) {
                    throw new IllegalStateException("Migration didn't properly handle channels(mobi.calrono.app.feedsV2.models.ChannelModel).\n"
                            + " Expected:\n" + _infoChannels + "\n"
                            + " Found:\n" + _existingChannels);
                }
                // Expects 57 entries: 29 plain and profile_data_ columns plus four groups of
                // seven.
                final HashMap<String, TableInfo.Column> _columnsUserProfile = new HashMap<String, TableInfo.Column>(57);
                _columnsUserProfile.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsUserProfile.put("active", new TableInfo.Column("active", "INTEGER", false, 0));
                _columnsUserProfile.put("cover_pic", new TableInfo.Column("cover_pic", "TEXT", false, 0));
                _columnsUserProfile.put("designations", new TableInfo.Column("designations", "TEXT", false, 0));
                _columnsUserProfile.put("email", new TableInfo.Column("email", "TEXT", false, 0));
                _columnsUserProfile.put("bio", new TableInfo.Column("bio", "TEXT", false, 0));
                _columnsUserProfile.put("followers", new TableInfo.Column("followers", "INTEGER", false, 0));
                _columnsUserProfile.put("following", new TableInfo.Column("following", "INTEGER", false, 0));
                _columnsUserProfile.put("following_count", new TableInfo.Column("following_count", "INTEGER", false, 0));
                _columnsUserProfile.put("gender", new TableInfo.Column("gender", "TEXT", false, 0));
                _columnsUserProfile.put("location", new TableInfo.Column("location", "TEXT", false, 0));
                _columnsUserProfile.put("mobile", new TableInfo.Column("mobile", "TEXT", false, 0));
                _columnsUserProfile.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsUserProfile.put("pic_color", new TableInfo.Column("pic_color", "TEXT", false, 0));
                _columnsUserProfile.put("profile_pic_original", new TableInfo.Column("profile_pic_original", "TEXT", false, 0));
                _columnsUserProfile.put("profile_pic_thumbnail", new TableInfo.Column("profile_pic_thumbnail", "TEXT", false, 0));
                _columnsUserProfile.put("message_type", new TableInfo.Column("message_type", "TEXT", false, 0));
                _columnsUserProfile.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0));
                _columnsUserProfile.put("suggestions", new TableInfo.Column("suggestions", "TEXT", false, 0));
                _columnsUserProfile.put("tabs", new TableInfo.Column("tabs", "TEXT", false, 0));
                _columnsUserProfile.put("type", new TableInfo.Column("type", "TEXT", false, 0));
                _columnsUserProfile.put("completion_percentage", new TableInfo.Column("completion_percentage", "INTEGER", false, 0));
                _columnsUserProfile.put("profile_edit_fields", new TableInfo.Column("profile_edit_fields", "TEXT", false, 0));
                _columnsUserProfile.put("quick_actions", new TableInfo.Column("quick_actions", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data__id", new TableInfo.Column("profile_data__id", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_name", new TableInfo.Column("profile_data_name", "TEXT", false, 0));
                // profile_data_template is expected as REAL. Declaring it INTEGER in a migration
                // would give a different affinity and fail validation.
                _columnsUserProfile.put("profile_data_template", new TableInfo.Column("profile_data_template", "REAL", false, 0));
                _columnsUserProfile.put("profile_data_enable_bio", new TableInfo.Column("profile_data_enable_bio", "INTEGER", false, 0));
                _columnsUserProfile.put("profile_data_cover_pic_editable", new TableInfo.Column("profile_data_cover_pic_editable", "INTEGER", false, 0));
                // Four numbered groups follow, __0 to __3. Each column name joins the group number
                // directly to the field name, for example profile_data_field__2lbl; only _id keeps
                // an underscore after the number.
                _columnsUserProfile.put("profile_data_field__0_id", new TableInfo.Column("profile_data_field__0_id", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__0dialing_code", new TableInfo.Column("profile_data_field__0dialing_code", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__0lbl", new TableInfo.Column("profile_data_field__0lbl", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__0mobile", new TableInfo.Column("profile_data_field__0mobile", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__0email", new TableInfo.Column("profile_data_field__0email", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__0type", new TableInfo.Column("profile_data_field__0type", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__0value", new TableInfo.Column("profile_data_field__0value", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__1_id", new TableInfo.Column("profile_data_field__1_id", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__1dialing_code", new TableInfo.Column("profile_data_field__1dialing_code", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__1lbl", new TableInfo.Column("profile_data_field__1lbl", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__1mobile", new TableInfo.Column("profile_data_field__1mobile", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__1email", new TableInfo.Column("profile_data_field__1email", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__1type", new TableInfo.Column("profile_data_field__1type", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__1value", new TableInfo.Column("profile_data_field__1value", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__2_id", new TableInfo.Column("profile_data_field__2_id", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__2dialing_code", new TableInfo.Column("profile_data_field__2dialing_code", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__2lbl", new TableInfo.Column("profile_data_field__2lbl", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__2mobile", new TableInfo.Column("profile_data_field__2mobile", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__2email", new TableInfo.Column("profile_data_field__2email", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__2type", new TableInfo.Column("profile_data_field__2type", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__2value", new TableInfo.Column("profile_data_field__2value", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__3_id", new TableInfo.Column("profile_data_field__3_id", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__3dialing_code", new TableInfo.Column("profile_data_field__3dialing_code", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__3lbl", new TableInfo.Column("profile_data_field__3lbl", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__3mobile", new TableInfo.Column("profile_data_field__3mobile", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__3email", new TableInfo.Column("profile_data_field__3email", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__3type", new TableInfo.Column("profile_data_field__3type", "TEXT", false, 0));
                _columnsUserProfile.put("profile_data_field__3value", new TableInfo.Column("profile_data_field__3value", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysUserProfile = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesUserProfile = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoUserProfile = new TableInfo("userProfile", _columnsUserProfile, _foreignKeysUserProfile, _indicesUserProfile);
                final TableInfo _existingUserProfile = TableInfo.read(_db, "userProfile");
                if (!_infoUserProfile.equals(_existingUserProfile)) {
                    throw new IllegalStateException("Migration didn't properly handle userProfile(mobi.calrono.app.feedsV2.models.UserProfileModel).\n"
                            + " Expected:\n" + _infoUserProfile + "\n"
                            + " Found:\n" + _existingUserProfile);
                }
                // Ten columns. _id is the key and also the target of thread_message's foreign key,
                // so renaming it here means renaming that reference too.
                final HashMap<String, TableInfo.Column> _columnsMailInbox = new HashMap<String, TableInfo.Column>(10);
                _columnsMailInbox.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
                _columnsMailInbox.put("Subject", new TableInfo.Column("Subject", "TEXT", false, 0));
                _columnsMailInbox.put("thread_id", new TableInfo.Column("thread_id", "TEXT", false, 0));
                _columnsMailInbox.put("report_id", new TableInfo.Column("report_id", "TEXT", false, 0));
                _columnsMailInbox.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0));
                _columnsMailInbox.put("app_id", new TableInfo.Column("app_id", "TEXT", false, 0));
                _columnsMailInbox.put("thread_emails", new TableInfo.Column("thread_emails", "TEXT", false, 0));
                _columnsMailInbox.put("unread_message_ids", new TableInfo.Column("unread_message_ids", "TEXT", false, 0));
                // These two INTEGER NOT NULL columns are the only required fields besides _id.
                _columnsMailInbox.put("has_attachment", new TableInfo.Column("has_attachment", "INTEGER", true, 0));
                _columnsMailInbox.put("receiver_open_mail_count", new TableInfo.Column("receiver_open_mail_count", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMailInbox = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMailInbox = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMailInbox = new TableInfo("mail_inbox", _columnsMailInbox, _foreignKeysMailInbox, _indicesMailInbox);
                final TableInfo _existingMailInbox = TableInfo.read(_db, "mail_inbox");
                if (!_infoMailInbox.equals(_existingMailInbox)) {
                    throw new IllegalStateException("Migration didn't properly handle mail_inbox(mobi.calrono.app.email.models.EmailModel).\n"
                            + " Expected:\n" + _infoMailInbox + "\n"
                            + " Found:\n" + _existingMailInbox);
                }
                // Checks groups: 24 columns, with id as the key and admin as the only other NOT
                // NULL column.
                final HashMap<String, TableInfo.Column> _columnsGroups = new HashMap<String, TableInfo.Column>(24);
                _columnsGroups.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsGroups.put("admin", new TableInfo.Column("admin", "INTEGER", true, 0));
                _columnsGroups.put("admin_count", new TableInfo.Column("admin_count", "INTEGER", false, 0));
                _columnsGroups.put("category", new TableInfo.Column("category", "TEXT", false, 0));
                _columnsGroups.put("cover_pic_id", new TableInfo.Column("cover_pic_id", "INTEGER", false, 0));
                _columnsGroups.put("member_count", new TableInfo.Column("member_count", "INTEGER", false, 0));
                _columnsGroups.put("following", new TableInfo.Column("following", "INTEGER", false, 0));
                _columnsGroups.put("hashtag", new TableInfo.Column("hashtag", "TEXT", false, 0));
                _columnsGroups.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsGroups.put("pic_color", new TableInfo.Column("pic_color", "TEXT", false, 0));
                _columnsGroups.put("privacy", new TableInfo.Column("privacy", "TEXT", false, 0));
                _columnsGroups.put("type", new TableInfo.Column("type", "TEXT", false, 0));
                _columnsGroups.put("seq_id", new TableInfo.Column("seq_id", "TEXT", false, 0));
                _columnsGroups.put("profile_pic_original", new TableInfo.Column("profile_pic_original", "TEXT", false, 0));
                _columnsGroups.put("profile_pic_thumbnail", new TableInfo.Column("profile_pic_thumbnail", "TEXT", false, 0));
                _columnsGroups.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0));
                _columnsGroups.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0));
                _columnsGroups.put("join_type", new TableInfo.Column("join_type", "TEXT", false, 0));
                _columnsGroups.put("feed_create_scope", new TableInfo.Column("feed_create_scope", "TEXT", false, 0));
                _columnsGroups.put("join_status", new TableInfo.Column("join_status", "TEXT", false, 0));
                _columnsGroups.put("description", new TableInfo.Column("description", "TEXT", false, 0));
                _columnsGroups.put("pins", new TableInfo.Column("pins", "TEXT", false, 0));
                _columnsGroups.put("group_type", new TableInfo.Column("group_type", "TEXT", false, 0));
                _columnsGroups.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGroups = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesGroups = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoGroups = new TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups);
                final TableInfo _existingGroups = TableInfo.read(_db, "groups");
                if (!_infoGroups.equals(_existingGroups)) {
                    throw new IllegalStateException("Migration didn't properly handle groups(mobi.calrono.app.feedsV2.models.GroupModel).\n"
                            + " Expected:\n" + _infoGroups + "\n"
                            + " Found:\n" + _existingGroups);
                }
                // Five columns, of which the two key columns carry positions 1 and 2.
                final HashMap<String, TableInfo.Column> _columnsDashboards = new HashMap<String, TableInfo.Column>(5);
                // accountId is position 1 and dashboardId position 2, matching PRIMARY
                // KEY(accountId, dashboardId). Swapping their order in CREATE TABLE would change
                // the positions read from the file.
                _columnsDashboards.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 1));
                _columnsDashboards.put("dashboardId", new TableInfo.Column("dashboardId", "TEXT", true, 2));
                _columnsDashboards.put("version", new TableInfo.Column("version", "TEXT", false, 0));
                _columnsDashboards.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsDashboards.put("data", new TableInfo.Column("data", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDashboards = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDashboards = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDashboards = new TableInfo("Dashboards", _columnsDashboards, _foreignKeysDashboards, _indicesDashboards);
                final TableInfo _existingDashboards = TableInfo.read(_db, "Dashboards");
                if (!_infoDashboards.equals(_existingDashboards)) {
                    throw new IllegalStateException("Migration didn't properly handle Dashboards(mobi.calrono.app.misdashboard.DashboardTable).\n"
                            + " Expected:\n" + _infoDashboards + "\n"
                            + " Found:\n" + _existingDashboards);
                }
                // Uses the feeds_wall column list with sourceType in place of temp; only that
                // first entry differs.
                final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(187);
                // sourceType is NOT NULL but has position 0, because events is keyed by id alone.
                // In other_post the same column is at key position 1.
                _columnsEvents.put("sourceType", new TableInfo.Column("sourceType", "TEXT", true, 0));
                _columnsEvents.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsEvents.put("temp_id", new TableInfo.Column("temp_id", "TEXT", false, 0));
                _columnsEvents.put("seq_id", new TableInfo.Column("seq_id", "TEXT", false, 0));
                _columnsEvents.put("type", new TableInfo.Column("type", "TEXT", false, 0));
                _columnsEvents.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0));
                _columnsEvents.put("text", new TableInfo.Column("text", "TEXT", false, 0));
                _columnsEvents.put("postedIn", new TableInfo.Column("postedIn", "TEXT", false, 0));
                _columnsEvents.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0));
                _columnsEvents.put("liked_count", new TableInfo.Column("liked_count", "INTEGER", true, 0));
                _columnsEvents.put("comment_count", new TableInfo.Column("comment_count", "INTEGER", true, 0));
                _columnsEvents.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0));
                _columnsEvents.put("liked", new TableInfo.Column("liked", "INTEGER", true, 0));
                _columnsEvents.put("disabled", new TableInfo.Column("disabled", "INTEGER", true, 0));
                _columnsEvents.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
                _columnsEvents.put("hideOnHome", new TableInfo.Column("hideOnHome", "INTEGER", true, 0));
                _columnsEvents.put("images", new TableInfo.Column("images", "TEXT", false, 0));
                _columnsEvents.put("tags", new TableInfo.Column("tags", "TEXT", false, 0));
                _columnsEvents.put("docs", new TableInfo.Column("docs", "TEXT", false, 0));
                _columnsEvents.put("pins", new TableInfo.Column("pins", "TEXT", false, 0));
                _columnsEvents.put("videos", new TableInfo.Column("videos", "TEXT", false, 0));
                _columnsEvents.put("description", new TableInfo.Column("description", "TEXT", false, 0));
                _columnsEvents.put("end_date", new TableInfo.Column("end_date", "INTEGER", false, 0));
                _columnsEvents.put("going_count", new TableInfo.Column("going_count", "INTEGER", true, 0));
                _columnsEvents.put("not_going_count", new TableInfo.Column("not_going_count", "INTEGER", true, 0));
                _columnsEvents.put("invited", new TableInfo.Column("invited", "INTEGER", true, 0));
                _columnsEvents.put("canceled", new TableInfo.Column("canceled", "INTEGER", true, 0));
                _columnsEvents.put("checkin_enabled", new TableInfo.Column("checkin_enabled", "INTEGER", true, 0));
                _columnsEvents.put("invited_count", new TableInfo.Column("invited_count", "INTEGER", true, 0));
                _columnsEvents.put("is_expired", new TableInfo.Column("is_expired", "INTEGER", true, 0));
                _columnsEvents.put("channelId", new TableInfo.Column("channelId", "TEXT", false, 0));
                _columnsEvents.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0));
                _columnsEvents.put("seat_limit_enabled", new TableInfo.Column("seat_limit_enabled", "INTEGER", true, 0));
                _columnsEvents.put("seat_limit", new TableInfo.Column("seat_limit", "INTEGER", true, 0));
                _columnsEvents.put("waiting_list_count", new TableInfo.Column("waiting_list_count", "INTEGER", true, 0));
                _columnsEvents.put("checkin_open", new TableInfo.Column("checkin_open", "INTEGER", true, 0));
                _columnsEvents.put("checkin_close", new TableInfo.Column("checkin_close", "INTEGER", true, 0));
                _columnsEvents.put("maybe_count", new TableInfo.Column("maybe_count", "INTEGER", true, 0));
                _columnsEvents.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsEvents.put("privacy", new TableInfo.Column("privacy", "TEXT", false, 0));
                _columnsEvents.put("start_date", new TableInfo.Column("start_date", "TEXT", false, 0));
                _columnsEvents.put("website", new TableInfo.Column("website", "TEXT", false, 0));
                _columnsEvents.put("status", new TableInfo.Column("status", "TEXT", true, 0));
                _columnsEvents.put("user_checkin_status", new TableInfo.Column("user_checkin_status", "TEXT", true, 0));
                _columnsEvents.put("attendance_open", new TableInfo.Column("attendance_open", "INTEGER", false, 0));
                _columnsEvents.put("attendance_close", new TableInfo.Column("attendance_close", "INTEGER", false, 0));
                _columnsEvents.put("attendance_enabled", new TableInfo.Column("attendance_enabled", "INTEGER", true, 0));
                _columnsEvents.put("attendance_owners", new TableInfo.Column("attendance_owners", "TEXT", false, 0));
                _columnsEvents.put("attendance_statuses", new TableInfo.Column("attendance_statuses", "TEXT", false, 0));
                _columnsEvents.put("can_vote", new TableInfo.Column("can_vote", "INTEGER", true, 0));
                _columnsEvents.put("expire_schedule_id", new TableInfo.Column("expire_schedule_id", "TEXT", false, 0));
                _columnsEvents.put("options", new TableInfo.Column("options", "TEXT", false, 0));
                _columnsEvents.put("question", new TableInfo.Column("question", "TEXT", false, 0));
                _columnsEvents.put("reminder_schedule_id", new TableInfo.Column("reminder_schedule_id", "TEXT", false, 0));
                _columnsEvents.put("time_left", new TableInfo.Column("time_left", "TEXT", false, 0));
                _columnsEvents.put("total_votes", new TableInfo.Column("total_votes", "INTEGER", false, 0));
                _columnsEvents.put("voted", new TableInfo.Column("voted", "INTEGER", true, 0));
                _columnsEvents.put("animated", new TableInfo.Column("animated", "INTEGER", true, 0));
                _columnsEvents.put("source", new TableInfo.Column("source", "TEXT", false, 0));
                _columnsEvents.put("allow_multiple_options", new TableInfo.Column("allow_multiple_options", "INTEGER", true, 0));
                _columnsEvents.put("multiple_option_selected", new TableInfo.Column("multiple_option_selected", "INTEGER", true, 0));
                _columnsEvents.put("user__id", new TableInfo.Column("user__id", "TEXT", false, 0));
                _columnsEvents.put("user_cover_pic", new TableInfo.Column("user_cover_pic", "TEXT", false, 0));
                _columnsEvents.put("user_designations", new TableInfo.Column("user_designations", "TEXT", false, 0));
                _columnsEvents.put("user_following", new TableInfo.Column("user_following", "INTEGER", false, 0));
                _columnsEvents.put("user_gender", new TableInfo.Column("user_gender", "TEXT", false, 0));
                _columnsEvents.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0));
                _columnsEvents.put("user_pic_color", new TableInfo.Column("user_pic_color", "TEXT", false, 0));
                _columnsEvents.put("user_profile_pic_original", new TableInfo.Column("user_profile_pic_original", "TEXT", false, 0));
                _columnsEvents.put("user_profile_pic_thumbnail", new TableInfo.Column("user_profile_pic_thumbnail", "TEXT", false, 0));
                _columnsEvents.put("user_admin", new TableInfo.Column("user_admin", "INTEGER", false, 0));
                _columnsEvents.put("user_template", new TableInfo.Column("user_template", "INTEGER", false, 0));
                _columnsEvents.put("user_deletedUser", new TableInfo.Column("user_deletedUser", "INTEGER", false, 0));
                _columnsEvents.put("post_link_url", new TableInfo.Column("post_link_url", "TEXT", false, 0));
                _columnsEvents.put("post_link_root_url", new TableInfo.Column("post_link_root_url", "TEXT", false, 0));
                _columnsEvents.put("post_link_title", new TableInfo.Column("post_link_title", "TEXT", false, 0));
                _columnsEvents.put("post_link_description", new TableInfo.Column("post_link_description", "TEXT", false, 0));
                _columnsEvents.put("post_link_image", new TableInfo.Column("post_link_image", "TEXT", false, 0));
                _columnsEvents.put("channel_id", new TableInfo.Column("channel_id", "TEXT", false, 0));
                _columnsEvents.put("channel_admin", new TableInfo.Column("channel_admin", "INTEGER", false, 0));
                _columnsEvents.put("channel_admin_count", new TableInfo.Column("channel_admin_count", "INTEGER", false, 0));
                _columnsEvents.put("channel_category", new TableInfo.Column("channel_category", "TEXT", false, 0));
                _columnsEvents.put("channel_cover_pic_id", new TableInfo.Column("channel_cover_pic_id", "INTEGER", false, 0));
                _columnsEvents.put("channel_followers", new TableInfo.Column("channel_followers", "INTEGER", false, 0));
                _columnsEvents.put("channel_following", new TableInfo.Column("channel_following", "INTEGER", false, 0));
                _columnsEvents.put("channel_hashtag", new TableInfo.Column("channel_hashtag", "TEXT", false, 0));
                _columnsEvents.put("channel_name", new TableInfo.Column("channel_name", "TEXT", false, 0));
                _columnsEvents.put("channel_share_link", new TableInfo.Column("channel_share_link", "TEXT", false, 0));
                _columnsEvents.put("channel_pic_color", new TableInfo.Column("channel_pic_color", "TEXT", false, 0));
                _columnsEvents.put("channel_privacy", new TableInfo.Column("channel_privacy", "TEXT", false, 0));
                _columnsEvents.put("channel_type", new TableInfo.Column("channel_type", "TEXT", false, 0));
                _columnsEvents.put("channel_user_id", new TableInfo.Column("channel_user_id", "TEXT", false, 0));
                _columnsEvents.put("channel_cover_pic", new TableInfo.Column("channel_cover_pic", "TEXT", false, 0));
                _columnsEvents.put("channel_seq_id", new TableInfo.Column("channel_seq_id", "TEXT", false, 0));
                _columnsEvents.put("channel_description", new TableInfo.Column("channel_description", "TEXT", false, 0));
                _columnsEvents.put("channel_profile_pic_original", new TableInfo.Column("channel_profile_pic_original", "TEXT", false, 0));
                _columnsEvents.put("channel_profile_pic_thumbnail", new TableInfo.Column("channel_profile_pic_thumbnail", "TEXT", false, 0));
                _columnsEvents.put("channel_pins", new TableInfo.Column("channel_pins", "TEXT", false, 0));
                _columnsEvents.put("channel_follower_data", new TableInfo.Column("channel_follower_data", "TEXT", false, 0));
                _columnsEvents.put("channel_sourceType", new TableInfo.Column("channel_sourceType", "TEXT", false, 0));
                _columnsEvents.put("channel_account_id", new TableInfo.Column("channel_account_id", "TEXT", false, 0));
                _columnsEvents.put("group_id", new TableInfo.Column("group_id", "TEXT", false, 0));
                _columnsEvents.put("group_admin", new TableInfo.Column("group_admin", "INTEGER", false, 0));
                _columnsEvents.put("group_admin_count", new TableInfo.Column("group_admin_count", "INTEGER", false, 0));
                _columnsEvents.put("group_category", new TableInfo.Column("group_category", "TEXT", false, 0));
                _columnsEvents.put("group_cover_pic_id", new TableInfo.Column("group_cover_pic_id", "INTEGER", false, 0));
                _columnsEvents.put("group_member_count", new TableInfo.Column("group_member_count", "INTEGER", false, 0));
                _columnsEvents.put("group_following", new TableInfo.Column("group_following", "INTEGER", false, 0));
                _columnsEvents.put("group_hashtag", new TableInfo.Column("group_hashtag", "TEXT", false, 0));
                _columnsEvents.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0));
                _columnsEvents.put("group_pic_color", new TableInfo.Column("group_pic_color", "TEXT", false, 0));
                _columnsEvents.put("group_privacy", new TableInfo.Column("group_privacy", "TEXT", false, 0));
                _columnsEvents.put("group_type", new TableInfo.Column("group_type", "TEXT", false, 0));
                _columnsEvents.put("group_seq_id", new TableInfo.Column("group_seq_id", "TEXT", false, 0));
                _columnsEvents.put("group_profile_pic_original", new TableInfo.Column("group_profile_pic_original", "TEXT", false, 0));
                _columnsEvents.put("group_profile_pic_thumbnail", new TableInfo.Column("group_profile_pic_thumbnail", "TEXT", false, 0));
                _columnsEvents.put("group_user_id", new TableInfo.Column("group_user_id", "TEXT", false, 0));
                _columnsEvents.put("group_account_id", new TableInfo.Column("group_account_id", "TEXT", false, 0));
                _columnsEvents.put("group_join_type", new TableInfo.Column("group_join_type", "TEXT", false, 0));
                _columnsEvents.put("group_feed_create_scope", new TableInfo.Column("group_feed_create_scope", "TEXT", false, 0));
                _columnsEvents.put("group_join_status", new TableInfo.Column("group_join_status", "TEXT", false, 0));
                _columnsEvents.put("group_description", new TableInfo.Column("group_description", "TEXT", false, 0));
                _columnsEvents.put("group_pins", new TableInfo.Column("group_pins", "TEXT", false, 0));
                _columnsEvents.put("group_group_type", new TableInfo.Column("group_group_type", "TEXT", false, 0));
                _columnsEvents.put("group_share_link", new TableInfo.Column("group_share_link", "TEXT", false, 0));
                _columnsEvents.put("event_id", new TableInfo.Column("event_id", "TEXT", false, 0));
                _columnsEvents.put("event_temp_id", new TableInfo.Column("event_temp_id", "TEXT", false, 0));
                _columnsEvents.put("event_seq_id", new TableInfo.Column("event_seq_id", "TEXT", false, 0));
                _columnsEvents.put("event_type", new TableInfo.Column("event_type", "TEXT", false, 0));
                _columnsEvents.put("event_createdAt", new TableInfo.Column("event_createdAt", "TEXT", false, 0));
                _columnsEvents.put("event_text", new TableInfo.Column("event_text", "TEXT", false, 0));
                _columnsEvents.put("event_postedIn", new TableInfo.Column("event_postedIn", "TEXT", false, 0));
                _columnsEvents.put("event_account_id", new TableInfo.Column("event_account_id", "TEXT", false, 0));
                _columnsEvents.put("event_user_checkin_status", new TableInfo.Column("event_user_checkin_status", "TEXT", false, 0));
                _columnsEvents.put("event_checkin_enabled", new TableInfo.Column("event_checkin_enabled", "INTEGER", false, 0));
                _columnsEvents.put("event_checkin_open", new TableInfo.Column("event_checkin_open", "INTEGER", false, 0));
                _columnsEvents.put("event_checkin_close", new TableInfo.Column("event_checkin_close", "INTEGER", false, 0));
                _columnsEvents.put("event_liked_count", new TableInfo.Column("event_liked_count", "INTEGER", false, 0));
                _columnsEvents.put("event_comment_count", new TableInfo.Column("event_comment_count", "INTEGER", false, 0));
                _columnsEvents.put("event_waiting_list_count", new TableInfo.Column("event_waiting_list_count", "INTEGER", false, 0));
                _columnsEvents.put("event_liked", new TableInfo.Column("event_liked", "INTEGER", false, 0));
                _columnsEvents.put("event_disabled", new TableInfo.Column("event_disabled", "INTEGER", false, 0));
                _columnsEvents.put("event_deleted", new TableInfo.Column("event_deleted", "INTEGER", false, 0));
                _columnsEvents.put("event_tags", new TableInfo.Column("event_tags", "TEXT", false, 0));
                _columnsEvents.put("event_description", new TableInfo.Column("event_description", "TEXT", false, 0));
                _columnsEvents.put("event_end_date", new TableInfo.Column("event_end_date", "TEXT", false, 0));
                _columnsEvents.put("event_going_count", new TableInfo.Column("event_going_count", "INTEGER", false, 0));
                _columnsEvents.put("event_invited", new TableInfo.Column("event_invited", "INTEGER", false, 0));
                _columnsEvents.put("event_invited_count", new TableInfo.Column("event_invited_count", "INTEGER", false, 0));
                _columnsEvents.put("event_is_expired", new TableInfo.Column("event_is_expired", "INTEGER", false, 0));
                _columnsEvents.put("event_maybe_count", new TableInfo.Column("event_maybe_count", "INTEGER", false, 0));
                _columnsEvents.put("event_name", new TableInfo.Column("event_name", "TEXT", false, 0));
                _columnsEvents.put("event_privacy", new TableInfo.Column("event_privacy", "TEXT", false, 0));
                _columnsEvents.put("event_start_date", new TableInfo.Column("event_start_date", "TEXT", false, 0));
                _columnsEvents.put("event_website", new TableInfo.Column("event_website", "TEXT", false, 0));
                _columnsEvents.put("event_status", new TableInfo.Column("event_status", "TEXT", false, 0));
                _columnsEvents.put("event_eventId", new TableInfo.Column("event_eventId", "TEXT", false, 0));
                _columnsEvents.put("event_pins", new TableInfo.Column("event_pins", "TEXT", false, 0));
                _columnsEvents.put("event_images", new TableInfo.Column("event_images", "TEXT", false, 0));
                _columnsEvents.put("event_user__id", new TableInfo.Column("event_user__id", "TEXT", false, 0));
                _columnsEvents.put("event_user_cover_pic", new TableInfo.Column("event_user_cover_pic", "TEXT", false, 0));
                _columnsEvents.put("event_user_designations", new TableInfo.Column("event_user_designations", "TEXT", false, 0));
                _columnsEvents.put("event_user_following", new TableInfo.Column("event_user_following", "INTEGER", false, 0));
                _columnsEvents.put("event_user_gender", new TableInfo.Column("event_user_gender", "TEXT", false, 0));
                _columnsEvents.put("event_user_name", new TableInfo.Column("event_user_name", "TEXT", false, 0));
                _columnsEvents.put("event_user_pic_color", new TableInfo.Column("event_user_pic_color", "TEXT", false, 0));
                _columnsEvents.put("event_user_profile_pic_original", new TableInfo.Column("event_user_profile_pic_original", "TEXT", false, 0));
                _columnsEvents.put("event_user_profile_pic_thumbnail", new TableInfo.Column("event_user_profile_pic_thumbnail", "TEXT", false, 0));
                _columnsEvents.put("event_user_admin", new TableInfo.Column("event_user_admin", "INTEGER", false, 0));
                _columnsEvents.put("event_user_template", new TableInfo.Column("event_user_template", "INTEGER", false, 0));
                _columnsEvents.put("event_user_deletedUser", new TableInfo.Column("event_user_deletedUser", "INTEGER", false, 0));
                _columnsEvents.put("event_event_location_address", new TableInfo.Column("event_event_location_address", "TEXT", false, 0));
                _columnsEvents.put("event_event_location_name", new TableInfo.Column("event_event_location_name", "TEXT", false, 0));
                _columnsEvents.put("event_event_location_latitude", new TableInfo.Column("event_event_location_latitude", "REAL", false, 0));
                _columnsEvents.put("event_event_location_longitude", new TableInfo.Column("event_event_location_longitude", "REAL", false, 0));
                _columnsEvents.put("event_event_location_timezone", new TableInfo.Column("event_event_location_timezone", "TEXT", false, 0));
                _columnsEvents.put("event_type_name", new TableInfo.Column("event_type_name", "TEXT", false, 0));
                _columnsEvents.put("event_type_type", new TableInfo.Column("event_type_type", "TEXT", false, 0));
                _columnsEvents.put("event_type__id", new TableInfo.Column("event_type__id", "TEXT", false, 0));
                _columnsEvents.put("event_location_address", new TableInfo.Column("event_location_address", "TEXT", false, 0));
                _columnsEvents.put("event_location_name", new TableInfo.Column("event_location_name", "TEXT", false, 0));
                _columnsEvents.put("event_location_latitude", new TableInfo.Column("event_location_latitude", "REAL", false, 0));
                _columnsEvents.put("event_location_longitude", new TableInfo.Column("event_location_longitude", "REAL", false, 0));
                _columnsEvents.put("event_location_timezone", new TableInfo.Column("event_location_timezone", "TEXT", false, 0));
                _columnsEvents.put("eventsdashboard_fully_attended", new TableInfo.Column("eventsdashboard_fully_attended", "INTEGER", false, 0));
                _columnsEvents.put("eventsdashboard_not_attended", new TableInfo.Column("eventsdashboard_not_attended", "INTEGER", false, 0));
                _columnsEvents.put("eventsdashboard_partially_attended", new TableInfo.Column("eventsdashboard_partially_attended", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEvents = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
                final TableInfo _existingEvents = TableInfo.read(_db, "events");
                if (!_infoEvents.equals(_existingEvents)) {
                    throw new IllegalStateException("Migration didn't properly handle events(mobi.calrono.app.feedsV2.models.Events).\n"
                            + " Expected:\n" + _infoEvents + "\n"
                            + " Found:\n" + _existingEvents);
                }
                // 19 columns. Unlike every other table here, thread_message has one expected
                // foreign key.
                final HashMap<String, TableInfo.Column> _columnsThreadMessage = new HashMap<String, TableInfo.Column>(19);
                // auto_id is the key at position 1 yet expected as nullable, matching an INTEGER
                // PRIMARY KEY declared without NOT NULL. In SQLite such a column becomes the rowid
                // and is filled in when null is inserted.
                _columnsThreadMessage.put("auto_id", new TableInfo.Column("auto_id", "INTEGER", false, 1));
                _columnsThreadMessage.put("date", new TableInfo.Column("date", "INTEGER", false, 0));
                _columnsThreadMessage.put("from_mail", new TableInfo.Column("from_mail", "TEXT", false, 0));
                _columnsThreadMessage.put("labelIds", new TableInfo.Column("labelIds", "TEXT", false, 0));
                // message_id is required but is not part of the key, so it is not unique.
                _columnsThreadMessage.put("message_id", new TableInfo.Column("message_id", "TEXT", true, 0));
                _columnsThreadMessage.put("thread_parent_id", new TableInfo.Column("thread_parent_id", "TEXT", false, 0));
                _columnsThreadMessage.put("snippet", new TableInfo.Column("snippet", "TEXT", false, 0));
                _columnsThreadMessage.put("html_body", new TableInfo.Column("html_body", "TEXT", false, 0));
                _columnsThreadMessage.put("text_body", new TableInfo.Column("text_body", "TEXT", false, 0));
                _columnsThreadMessage.put("to", new TableInfo.Column("to", "TEXT", false, 0));
                _columnsThreadMessage.put("cc", new TableInfo.Column("cc", "TEXT", false, 0));
                _columnsThreadMessage.put("message_reply_id", new TableInfo.Column("message_reply_id", "TEXT", false, 0));
                _columnsThreadMessage.put("attachments", new TableInfo.Column("attachments", "TEXT", false, 0));
                _columnsThreadMessage.put("unread_message", new TableInfo.Column("unread_message", "INTEGER", true, 0));
                _columnsThreadMessage.put("actionable", new TableInfo.Column("actionable", "INTEGER", true, 0));
                _columnsThreadMessage.put("sender__id", new TableInfo.Column("sender__id", "TEXT", false, 0));
                _columnsThreadMessage.put("sender_name", new TableInfo.Column("sender_name", "TEXT", false, 0));
                _columnsThreadMessage.put("sender_profile_pic_original", new TableInfo.Column("sender_profile_pic_original", "TEXT", false, 0));
                _columnsThreadMessage.put("sender_profile_pic_thumbnail", new TableInfo.Column("sender_profile_pic_thumbnail", "TEXT", false, 0));
                // The capacity of 1 covers the single foreign key added next.
                final HashSet<TableInfo.ForeignKey> _foreignKeysThreadMessage = new HashSet<TableInfo.ForeignKey>(1);
                // The arguments are the referenced table, the ON DELETE action, the ON UPDATE
                // action, the local columns and the referenced columns. CASCADE and NO ACTION must
                // stay in this order to match the CREATE statement's ON UPDATE NO ACTION ON DELETE
                // CASCADE.
                _foreignKeysThreadMessage.add(new TableInfo.ForeignKey("mail_inbox", "CASCADE", "NO ACTION", Arrays.asList("thread_parent_id"), Arrays.asList("_id")));
                final HashSet<TableInfo.Index> _indicesThreadMessage = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoThreadMessage = new TableInfo("thread_message", _columnsThreadMessage, _foreignKeysThreadMessage, _indicesThreadMessage);
                final TableInfo _existingThreadMessage = TableInfo.read(_db, "thread_message");
                if (!_infoThreadMessage.equals(_existingThreadMessage)) {
                    throw new IllegalStateException("Migration didn't properly handle thread_message(mobi.calrono.app.email.models.ThreadMessage).\n"
                            + " Expected:\n" + _infoThreadMessage + "\n"
                            + " Found:\n" + _existingThreadMessage);
                }
                // Uses the same 187-column list as events, differing only in the key positions of
                // its first two entries.
                final HashMap<String, TableInfo.Column> _columnsOtherPost = new HashMap<String, TableInfo.Column>(187);
                // sourceType and id are key positions 1 and 2, matching PRIMARY KEY(sourceType,
                // id). Both are NOT NULL.
                _columnsOtherPost.put("sourceType", new TableInfo.Column("sourceType", "TEXT", true, 1));
                _columnsOtherPost.put("id", new TableInfo.Column("id", "TEXT", true, 2));
                _columnsOtherPost.put("temp_id", new TableInfo.Column("temp_id", "TEXT", false, 0));
                _columnsOtherPost.put("seq_id", new TableInfo.Column("seq_id", "TEXT", false, 0));
                _columnsOtherPost.put("type", new TableInfo.Column("type", "TEXT", false, 0));
                _columnsOtherPost.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0));
                _columnsOtherPost.put("text", new TableInfo.Column("text", "TEXT", false, 0));
                _columnsOtherPost.put("postedIn", new TableInfo.Column("postedIn", "TEXT", false, 0));
                _columnsOtherPost.put("account_id", new TableInfo.Column("account_id", "TEXT", false, 0));
                _columnsOtherPost.put("liked_count", new TableInfo.Column("liked_count", "INTEGER", true, 0));
                _columnsOtherPost.put("comment_count", new TableInfo.Column("comment_count", "INTEGER", true, 0));
                _columnsOtherPost.put("share_link", new TableInfo.Column("share_link", "TEXT", false, 0));
                _columnsOtherPost.put("liked", new TableInfo.Column("liked", "INTEGER", true, 0));
                _columnsOtherPost.put("disabled", new TableInfo.Column("disabled", "INTEGER", true, 0));
                _columnsOtherPost.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
                _columnsOtherPost.put("hideOnHome", new TableInfo.Column("hideOnHome", "INTEGER", true, 0));
                _columnsOtherPost.put("images", new TableInfo.Column("images", "TEXT", false, 0));
                _columnsOtherPost.put("tags", new TableInfo.Column("tags", "TEXT", false, 0));
                _columnsOtherPost.put("docs", new TableInfo.Column("docs", "TEXT", false, 0));
                _columnsOtherPost.put("pins", new TableInfo.Column("pins", "TEXT", false, 0));
                _columnsOtherPost.put("videos", new TableInfo.Column("videos", "TEXT", false, 0));
                _columnsOtherPost.put("description", new TableInfo.Column("description", "TEXT", false, 0));
                _columnsOtherPost.put("end_date", new TableInfo.Column("end_date", "INTEGER", false, 0));
                _columnsOtherPost.put("going_count", new TableInfo.Column("going_count", "INTEGER", true, 0));
                _columnsOtherPost.put("not_going_count", new TableInfo.Column("not_going_count", "INTEGER", true, 0));
                _columnsOtherPost.put("invited", new TableInfo.Column("invited", "INTEGER", true, 0));
                _columnsOtherPost.put("canceled", new TableInfo.Column("canceled", "INTEGER", true, 0));
                _columnsOtherPost.put("checkin_enabled", new TableInfo.Column("checkin_enabled", "INTEGER", true, 0));
                _columnsOtherPost.put("invited_count", new TableInfo.Column("invited_count", "INTEGER", true, 0));
                _columnsOtherPost.put("is_expired", new TableInfo.Column("is_expired", "INTEGER", true, 0));
                _columnsOtherPost.put("channelId", new TableInfo.Column("channelId", "TEXT", false, 0));
                _columnsOtherPost.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0));
                _columnsOtherPost.put("seat_limit_enabled", new TableInfo.Column("seat_limit_enabled", "INTEGER", true, 0));
                _columnsOtherPost.put("seat_limit", new TableInfo.Column("seat_limit", "INTEGER", true, 0));
                _columnsOtherPost.put("waiting_list_count", new TableInfo.Column("waiting_list_count", "INTEGER", true, 0));
                _columnsOtherPost.put("checkin_open", new TableInfo.Column("checkin_open", "INTEGER", true, 0));
                _columnsOtherPost.put("checkin_close", new TableInfo.Column("checkin_close", "INTEGER", true, 0));
                _columnsOtherPost.put("maybe_count", new TableInfo.Column("maybe_count", "INTEGER", true, 0));
                _columnsOtherPost.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsOtherPost.put("privacy", new TableInfo.Column("privacy", "TEXT", false, 0));
                _columnsOtherPost.put("start_date", new TableInfo.Column("start_date", "TEXT", false, 0));
                _columnsOtherPost.put("website", new TableInfo.Column("website", "TEXT", false, 0));
                _columnsOtherPost.put("status", new TableInfo.Column("status", "TEXT", true, 0));
                _columnsOtherPost.put("user_checkin_status", new TableInfo.Column("user_checkin_status", "TEXT", true, 0));
                _columnsOtherPost.put("attendance_open", new TableInfo.Column("attendance_open", "INTEGER", false, 0));
                _columnsOtherPost.put("attendance_close", new TableInfo.Column("attendance_close", "INTEGER", false, 0));
                _columnsOtherPost.put("attendance_enabled", new TableInfo.Column("attendance_enabled", "INTEGER", true, 0));
                _columnsOtherPost.put("attendance_owners", new TableInfo.Column("attendance_owners", "TEXT", false, 0));
                _columnsOtherPost.put("attendance_statuses", new TableInfo.Column("attendance_statuses", "TEXT", false, 0));
                _columnsOtherPost.put("can_vote", new TableInfo.Column("can_vote", "INTEGER", true, 0));
                _columnsOtherPost.put("expire_schedule_id", new TableInfo.Column("expire_schedule_id", "TEXT", false, 0));
                _columnsOtherPost.put("options", new TableInfo.Column("options", "TEXT", false, 0));
                _columnsOtherPost.put("question", new TableInfo.Column("question", "TEXT", false, 0));
                _columnsOtherPost.put("reminder_schedule_id", new TableInfo.Column("reminder_schedule_id", "TEXT", false, 0));
                _columnsOtherPost.put("time_left", new TableInfo.Column("time_left", "TEXT", false, 0));
                _columnsOtherPost.put("total_votes", new TableInfo.Column("total_votes", "INTEGER", false, 0));
                _columnsOtherPost.put("voted", new TableInfo.Column("voted", "INTEGER", true, 0));
                _columnsOtherPost.put("animated", new TableInfo.Column("animated", "INTEGER", true, 0));
                _columnsOtherPost.put("source", new TableInfo.Column("source", "TEXT", false, 0));
                _columnsOtherPost.put("allow_multiple_options", new TableInfo.Column("allow_multiple_options", "INTEGER", true, 0));
                _columnsOtherPost.put("multiple_option_selected", new TableInfo.Column("multiple_option_selected", "INTEGER", true, 0));
                _columnsOtherPost.put("user__id", new TableInfo.Column("user__id", "TEXT", false, 0));
                _columnsOtherPost.put("user_cover_pic", new TableInfo.Column("user_cover_pic", "TEXT", false, 0));
                _columnsOtherPost.put("user_designations", new TableInfo.Column("user_designations", "TEXT", false, 0));
                _columnsOtherPost.put("user_following", new TableInfo.Column("user_following", "INTEGER", false, 0));
                _columnsOtherPost.put("user_gender", new TableInfo.Column("user_gender", "TEXT", false, 0));
                _columnsOtherPost.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0));
                _columnsOtherPost.put("user_pic_color", new TableInfo.Column("user_pic_color", "TEXT", false, 0));
                _columnsOtherPost.put("user_profile_pic_original", new TableInfo.Column("user_profile_pic_original", "TEXT", false, 0));
                _columnsOtherPost.put("user_profile_pic_thumbnail", new TableInfo.Column("user_profile_pic_thumbnail", "TEXT", false, 0));
                _columnsOtherPost.put("user_admin", new TableInfo.Column("user_admin", "INTEGER", false, 0));
                _columnsOtherPost.put("user_template", new TableInfo.Column("user_template", "INTEGER", false, 0));
                _columnsOtherPost.put("user_deletedUser", new TableInfo.Column("user_deletedUser", "INTEGER", false, 0));
                _columnsOtherPost.put("post_link_url", new TableInfo.Column("post_link_url", "TEXT", false, 0));
                _columnsOtherPost.put("post_link_root_url", new TableInfo.Column("post_link_root_url", "TEXT", false, 0));
                _columnsOtherPost.put("post_link_title", new TableInfo.Column("post_link_title", "TEXT", false, 0));
                _columnsOtherPost.put("post_link_description", new TableInfo.Column("post_link_description", "TEXT", false, 0));
                _columnsOtherPost.put("post_link_image", new TableInfo.Column("post_link_image", "TEXT", false, 0));
                _columnsOtherPost.put("channel_id", new TableInfo.Column("channel_id", "TEXT", false, 0));
                _columnsOtherPost.put("channel_admin", new TableInfo.Column("channel_admin", "INTEGER", false, 0));
                _columnsOtherPost.put("channel_admin_count", new TableInfo.Column("channel_admin_count", "INTEGER", false, 0));
                _columnsOtherPost.put("channel_category", new TableInfo.Column("channel_category", "TEXT", false, 0));
                _columnsOtherPost.put("channel_cover_pic_id", new TableInfo.Column("channel_cover_pic_id", "INTEGER", false, 0));
                _columnsOtherPost.put("channel_followers", new TableInfo.Column("channel_followers", "INTEGER", false, 0));
                _columnsOtherPost.put("channel_following", new TableInfo.Column("channel_following", "INTEGER", false, 0));
                _columnsOtherPost.put("channel_hashtag", new TableInfo.Column("channel_hashtag", "TEXT", false, 0));
                _columnsOtherPost.put("channel_name", new TableInfo.Column("channel_name", "TEXT", false, 0));
                _columnsOtherPost.put("channel_share_link", new TableInfo.Column("channel_share_link", "TEXT", false, 0));
                _columnsOtherPost.put("channel_pic_color", new TableInfo.Column("channel_pic_color", "TEXT", false, 0));
                _columnsOtherPost.put("channel_privacy", new TableInfo.Column("channel_privacy", "TEXT", false, 0));
                _columnsOtherPost.put("channel_type", new TableInfo.Column("channel_type", "TEXT", false, 0));
                _columnsOtherPost.put("channel_user_id", new TableInfo.Column("channel_user_id", "TEXT", false, 0));
                _columnsOtherPost.put("channel_cover_pic", new TableInfo.Column("channel_cover_pic", "TEXT", false, 0));
                _columnsOtherPost.put("channel_seq_id", new TableInfo.Column("channel_seq_id", "TEXT", false, 0));
                _columnsOtherPost.put("channel_description", new TableInfo.Column("channel_description", "TEXT", false, 0));
                _columnsOtherPost.put("channel_profile_pic_original", new TableInfo.Column("channel_profile_pic_original", "TEXT", false, 0));
                _columnsOtherPost.put("channel_profile_pic_thumbnail", new TableInfo.Column("channel_profile_pic_thumbnail", "TEXT", false, 0));
                _columnsOtherPost.put("channel_pins", new TableInfo.Column("channel_pins", "TEXT", false, 0));
                _columnsOtherPost.put("channel_follower_data", new TableInfo.Column("channel_follower_data", "TEXT", false, 0));
                _columnsOtherPost.put("channel_sourceType", new TableInfo.Column("channel_sourceType", "TEXT", false, 0));
                _columnsOtherPost.put("channel_account_id", new TableInfo.Column("channel_account_id", "TEXT", false, 0));
                _columnsOtherPost.put("group_id", new TableInfo.Column("group_id", "TEXT", false, 0));
                _columnsOtherPost.put("group_admin", new TableInfo.Column("group_admin", "INTEGER", false, 0));
                _columnsOtherPost.put("group_admin_count", new TableInfo.Column("group_admin_count", "INTEGER", false, 0));
                _columnsOtherPost.put("group_category", new TableInfo.Column("group_category", "TEXT", false, 0));
                _columnsOtherPost.put("group_cover_pic_id", new TableInfo.Column("group_cover_pic_id", "INTEGER", false, 0));
                _columnsOtherPost.put("group_member_count", new TableInfo.Column("group_member_count", "INTEGER", false, 0));
                _columnsOtherPost.put("group_following", new TableInfo.Column("group_following", "INTEGER", false, 0));
                _columnsOtherPost.put("group_hashtag", new TableInfo.Column("group_hashtag", "TEXT", false, 0));
                _columnsOtherPost.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0));
                _columnsOtherPost.put("group_pic_color", new TableInfo.Column("group_pic_color", "TEXT", false, 0));
                _columnsOtherPost.put("group_privacy", new TableInfo.Column("group_privacy", "TEXT", false, 0));
                _columnsOtherPost.put("group_type", new TableInfo.Column("group_type", "TEXT", false, 0));
                _columnsOtherPost.put("group_seq_id", new TableInfo.Column("group_seq_id", "TEXT", false, 0));
                _columnsOtherPost.put("group_profile_pic_original", new TableInfo.Column("group_profile_pic_original", "TEXT", false, 0));
                _columnsOtherPost.put("group_profile_pic_thumbnail", new TableInfo.Column("group_profile_pic_thumbnail", "TEXT", false, 0));
                _columnsOtherPost.put("group_user_id", new TableInfo.Column("group_user_id", "TEXT", false, 0));
                _columnsOtherPost.put("group_account_id", new TableInfo.Column("group_account_id", "TEXT", false, 0));
                _columnsOtherPost.put("group_join_type", new TableInfo.Column("group_join_type", "TEXT", false, 0));
                _columnsOtherPost.put("group_feed_create_scope", new TableInfo.Column("group_feed_create_scope", "TEXT", false, 0));
                _columnsOtherPost.put("group_join_status", new TableInfo.Column("group_join_status", "TEXT", false, 0));
                _columnsOtherPost.put("group_description", new TableInfo.Column("group_description", "TEXT", false, 0));
                _columnsOtherPost.put("group_pins", new TableInfo.Column("group_pins", "TEXT", false, 0));
                _columnsOtherPost.put("group_group_type", new TableInfo.Column("group_group_type", "TEXT", false, 0));
                _columnsOtherPost.put("group_share_link", new TableInfo.Column("group_share_link", "TEXT", false, 0));
                _columnsOtherPost.put("event_id", new TableInfo.Column("event_id", "TEXT", false, 0));
                _columnsOtherPost.put("event_temp_id", new TableInfo.Column("event_temp_id", "TEXT", false, 0));
                _columnsOtherPost.put("event_seq_id", new TableInfo.Column("event_seq_id", "TEXT", false, 0));
                _columnsOtherPost.put("event_type", new TableInfo.Column("event_type", "TEXT", false, 0));
                _columnsOtherPost.put("event_createdAt", new TableInfo.Column("event_createdAt", "TEXT", false, 0));
                _columnsOtherPost.put("event_text", new TableInfo.Column("event_text", "TEXT", false, 0));
                _columnsOtherPost.put("event_postedIn", new TableInfo.Column("event_postedIn", "TEXT", false, 0));
                _columnsOtherPost.put("event_account_id", new TableInfo.Column("event_account_id", "TEXT", false, 0));
                _columnsOtherPost.put("event_user_checkin_status", new TableInfo.Column("event_user_checkin_status", "TEXT", false, 0));
                _columnsOtherPost.put("event_checkin_enabled", new TableInfo.Column("event_checkin_enabled", "INTEGER", false, 0));
                _columnsOtherPost.put("event_checkin_open", new TableInfo.Column("event_checkin_open", "INTEGER", false, 0));
                _columnsOtherPost.put("event_checkin_close", new TableInfo.Column("event_checkin_close", "INTEGER", false, 0));
                _columnsOtherPost.put("event_liked_count", new TableInfo.Column("event_liked_count", "INTEGER", false, 0));
                _columnsOtherPost.put("event_comment_count", new TableInfo.Column("event_comment_count", "INTEGER", false, 0));
                _columnsOtherPost.put("event_waiting_list_count", new TableInfo.Column("event_waiting_list_count", "INTEGER", false, 0));
                _columnsOtherPost.put("event_liked", new TableInfo.Column("event_liked", "INTEGER", false, 0));
                _columnsOtherPost.put("event_disabled", new TableInfo.Column("event_disabled", "INTEGER", false, 0));
                _columnsOtherPost.put("event_deleted", new TableInfo.Column("event_deleted", "INTEGER", false, 0));
                _columnsOtherPost.put("event_tags", new TableInfo.Column("event_tags", "TEXT", false, 0));
                _columnsOtherPost.put("event_description", new TableInfo.Column("event_description", "TEXT", false, 0));
                _columnsOtherPost.put("event_end_date", new TableInfo.Column("event_end_date", "TEXT", false, 0));
                _columnsOtherPost.put("event_going_count", new TableInfo.Column("event_going_count", "INTEGER", false, 0));
                _columnsOtherPost.put("event_invited", new TableInfo.Column("event_invited", "INTEGER", false, 0));
                _columnsOtherPost.put("event_invited_count", new TableInfo.Column("event_invited_count", "INTEGER", false, 0));
                _columnsOtherPost.put("event_is_expired", new TableInfo.Column("event_is_expired", "INTEGER", false, 0));
                _columnsOtherPost.put("event_maybe_count", new TableInfo.Column("event_maybe_count", "INTEGER", false, 0));
                _columnsOtherPost.put("event_name", new TableInfo.Column("event_name", "TEXT", false, 0));
                _columnsOtherPost.put("event_privacy", new TableInfo.Column("event_privacy", "TEXT", false, 0));
                _columnsOtherPost.put("event_start_date", new TableInfo.Column("event_start_date", "TEXT", false, 0));
                _columnsOtherPost.put("event_website", new TableInfo.Column("event_website", "TEXT", false, 0));
                _columnsOtherPost.put("event_status", new TableInfo.Column("event_status", "TEXT", false, 0));
                _columnsOtherPost.put("event_eventId", new TableInfo.Column("event_eventId", "TEXT", false, 0));
                _columnsOtherPost.put("event_pins", new TableInfo.Column("event_pins", "TEXT", false, 0));
                _columnsOtherPost.put("event_images", new TableInfo.Column("event_images", "TEXT", false, 0));
                _columnsOtherPost.put("event_user__id", new TableInfo.Column("event_user__id", "TEXT", false, 0));
                _columnsOtherPost.put("event_user_cover_pic", new TableInfo.Column("event_user_cover_pic", "TEXT", false, 0));
                _columnsOtherPost.put("event_user_designations", new TableInfo.Column("event_user_designations", "TEXT", false, 0));
                _columnsOtherPost.put("event_user_following", new TableInfo.Column("event_user_following", "INTEGER", false, 0));
                _columnsOtherPost.put("event_user_gender", new TableInfo.Column("event_user_gender", "TEXT", false, 0));
                _columnsOtherPost.put("event_user_name", new TableInfo.Column("event_user_name", "TEXT", false, 0));
                _columnsOtherPost.put("event_user_pic_color", new TableInfo.Column("event_user_pic_color", "TEXT", false, 0));
                _columnsOtherPost.put("event_user_profile_pic_original", new TableInfo.Column("event_user_profile_pic_original", "TEXT", false, 0));
                _columnsOtherPost.put("event_user_profile_pic_thumbnail", new TableInfo.Column("event_user_profile_pic_thumbnail", "TEXT", false, 0));
                _columnsOtherPost.put("event_user_admin", new TableInfo.Column("event_user_admin", "INTEGER", false, 0));
                _columnsOtherPost.put("event_user_template", new TableInfo.Column("event_user_template", "INTEGER", false, 0));
                _columnsOtherPost.put("event_user_deletedUser", new TableInfo.Column("event_user_deletedUser", "INTEGER", false, 0));
                _columnsOtherPost.put("event_event_location_address", new TableInfo.Column("event_event_location_address", "TEXT", false, 0));
                _columnsOtherPost.put("event_event_location_name", new TableInfo.Column("event_event_location_name", "TEXT", false, 0));
                _columnsOtherPost.put("event_event_location_latitude", new TableInfo.Column("event_event_location_latitude", "REAL", false, 0));
                _columnsOtherPost.put("event_event_location_longitude", new TableInfo.Column("event_event_location_longitude", "REAL", false, 0));
                _columnsOtherPost.put("event_event_location_timezone", new TableInfo.Column("event_event_location_timezone", "TEXT", false, 0));
                _columnsOtherPost.put("event_type_name", new TableInfo.Column("event_type_name", "TEXT", false, 0));
                _columnsOtherPost.put("event_type_type", new TableInfo.Column("event_type_type", "TEXT", false, 0));
                _columnsOtherPost.put("event_type__id", new TableInfo.Column("event_type__id", "TEXT", false, 0));
                _columnsOtherPost.put("event_location_address", new TableInfo.Column("event_location_address", "TEXT", false, 0));
                _columnsOtherPost.put("event_location_name", new TableInfo.Column("event_location_name", "TEXT", false, 0));
                _columnsOtherPost.put("event_location_latitude", new TableInfo.Column("event_location_latitude", "REAL", false, 0));
                _columnsOtherPost.put("event_location_longitude", new TableInfo.Column("event_location_longitude", "REAL", false, 0));
                _columnsOtherPost.put("event_location_timezone", new TableInfo.Column("event_location_timezone", "TEXT", false, 0));
                _columnsOtherPost.put("eventsdashboard_fully_attended", new TableInfo.Column("eventsdashboard_fully_attended", "INTEGER", false, 0));
                _columnsOtherPost.put("eventsdashboard_not_attended", new TableInfo.Column("eventsdashboard_not_attended", "INTEGER", false, 0));
                _columnsOtherPost.put("eventsdashboard_partially_attended", new TableInfo.Column("eventsdashboard_partially_attended", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysOtherPost = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesOtherPost = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoOtherPost = new TableInfo("other_post", _columnsOtherPost, _foreignKeysOtherPost, _indicesOtherPost);
                final TableInfo _existingOtherPost = TableInfo.read(_db, "other_post");
                if (!_infoOtherPost.equals(_existingOtherPost)) {
                    throw new IllegalStateException("Migration didn't properly handle other_post(mobi.calrono.app.feedsV2.models.OtherPosts).\n"
                            + " Expected:\n" + _infoOtherPost + "\n"
                            + " Found:\n" + _existingOtherPost);
                }
                // Two columns, both NOT NULL, with accountId as the key.
                final HashMap<String, TableInfo.Column> _columnsMyDayTable = new HashMap<String, TableInfo.Column>(2);
                _columnsMyDayTable.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 1));
                _columnsMyDayTable.put("value", new TableInfo.Column("value", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMyDayTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMyDayTable = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMyDayTable = new TableInfo("myDayTable", _columnsMyDayTable, _foreignKeysMyDayTable, _indicesMyDayTable);
                final TableInfo _existingMyDayTable = TableInfo.read(_db, "myDayTable");
                // The last check. If it passes, every one of the ten tables matched, and
                // RoomOpenHelper goes on to record the new version and identity.
                if (!_infoMyDayTable.equals(_existingMyDayTable)) {
                    throw new IllegalStateException("Migration didn't properly handle myDayTable(mobi.calrono.app.myday.MyDayItem).\n"
                            + " Expected:\n" + _infoMyDayTable + "\n"
                            + " Found:\n" + _existingMyDayTable);
                }
            }
        }, "2be80cf2722fade9282c732a9020d5ee", "3bdab99ef0f95156aec41095bde659da");
        // Builds the platform helper configuration from the builder's context and database name. A
        // null name gives an in-memory database, which still passes through the same callback.
        // Since the callback is the RoomOpenHelper above, every create, upgrade and open event for
        // the file is routed through the delegate methods of this class.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory comes from the builder, which decides the concrete helper class. This class
        // depends only on the SupportSQLiteOpenHelper interface.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The names must be spelled exactly as in createAllTables. A write to any of these ten
        // tables notifies observers registered for it. room_master_table is not listed, so changes
        // to it are not tracked.
        return new InvalidationTracker(this, "feeds_wall","channels","userProfile","mail_inbox","groups","Dashboards","events","thread_message","other_post","myDayTable");
    }

    @Override
    public FeedDao getEventDao() {
        if (feedDao != null) {
            return feedDao;
        } else {
            // All six getters lock on this same object. First-time creation of one DAO can briefly
            // wait on another's creation, but a call that finds its field already set never waits.
            synchronized(this) {
                if(feedDao == null) {
                    feedDao = new FeedDaoImpl(this);
                }
                return feedDao;
            }
        }
    }

    @Override
    public EventDao getChannelDao() {
        if (eventDao != null) {
            return eventDao;
        } else {
            synchronized(this) {
                // Checked again under the lock, so only the first thread to get here constructs
                // the EventDaoImpl.
                if(eventDao == null) {
                    eventDao = new EventDaoImpl(this);
                }
                return eventDao;
            }
        }
    }

    @Override
    public EmailDao getEmailDao() {
        if (emailDao != null) {
            return emailDao;
        } else {
            synchronized(this) {
                if(emailDao == null) {
                    // Constructed with this database, so every email query runs through the
                    // connection that onOpen configured, with foreign keys on.
                    emailDao = new MailDaoImpl(this);
                }
                return emailDao;
            }
        }
    }

    @Override
    public PostDao getGroupDao() {
        if (postDao != null) {
            return postDao;
        } else {
            synchronized(this) {
                if(postDao == null) {
                    postDao = new PostDaoImpl(this);
                }
                return postDao;
            }
        }
    }

    @Override
    public MyDayDao getMyDayDao() {
        if (myDayDao != null) {
            return myDayDao;
        } else {
            synchronized(this) {
                if(myDayDao == null) {
                    myDayDao = new MyDayDaoImpl(this);
                }
                return myDayDao;
            }
        }
    }

    @Override
    public DashboardStore getMisDashboardDao() {
        if (dashboardDao != null) {
            return dashboardDao;
        } else {
            synchronized(this) {
                if(dashboardDao == null) {
                    dashboardDao = new DashboardDaoImpl(this);
                }
                return dashboardDao;
            }
        }
    }

    @Override
    public FeedDao groupDao() {
        return getEventDao();
    }

    @Override
    public EmailDao getFeedDao() {
        return getEmailDao();
    }

    @Override
    public EmailDao mydayEmailDao() {
        return getEmailDao();
    }

    /**
     * Empties every table, as Room's generated code does: inside one transaction with foreign
     * keys deferred, then checkpoints and vacuums the file.
     */
    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the builder allowed main-thread queries.
        // Deleting from ten tables and then running VACUUM can take a long time.
        super.assertNotMainThread();
        // Gets the writable connection. If the file has not been opened yet, this call opens it
        // first, running the create or migrate path and onOpen.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The transaction is begun through the database object rather than on _db directly, so
            // the database object's own transaction handling applies to it.
            super.beginTransaction();
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            // The deletes run in the same order the tables are created. A new table must be added
            // here too, or its rows survive a clear.
            _db.execSQL("DELETE FROM `feeds_wall`");
            _db.execSQL("DELETE FROM `channels`");
            _db.execSQL("DELETE FROM `userProfile`");
            _db.execSQL("DELETE FROM `mail_inbox`");
            _db.execSQL("DELETE FROM `groups`");
            _db.execSQL("DELETE FROM `Dashboards`");
            _db.execSQL("DELETE FROM `events`");
            // With foreign keys on, the earlier mail_inbox delete has already cascaded into
            // thread_message. This delete removes any rows left over, including those with a null
            // parent.
            _db.execSQL("DELETE FROM `thread_message`");
            _db.execSQL("DELETE FROM `other_post`");
            _db.execSQL("DELETE FROM `myDayTable`");
            // Success is marked only after every DELETE has run. If any statement throws, this
            // line is skipped and endTransaction rolls back all the deletes.
            super.setTransactionSuccessful();
        } finally {
            // Always ends the transaction, committing or rolling back, before the maintenance
            // steps below run.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM fails inside a transaction, so it is skipped when the caller wrapped this
            // method in an outer transaction. In that case endTransaction closes only the inner
            // level, inTransaction stays true, and the file is not shrunk.
            if (!_db.inTransaction()) {
                // Rebuilds the database file to release the pages freed by the deletes.
                _db.execSQL("VACUUM");
            }
        }
    }
}
