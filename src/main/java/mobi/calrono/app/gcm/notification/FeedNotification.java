/*
 * Turns a feed push payload, a JSON object, into the text and tap target of a notification. The
 * constructor reads the payload's "action". Only when that action is on the whitelist does it run
 * parseFields, which pulls out the actor ("by"), the target ("on") and the author, and works out
 * whether the current account owns the item. getBody (long form) and buildMessage (short form)
 * switch on the action to build partly bold spannable text, sharing appendCount, buildLikeMessage
 * and appendEventMessage. getIntent picks a destination activity through getActivityClass and
 * attaches the account JSON and the raw payload, returning null for hidden actions.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.FeedItemDetail;
import mobi.calrono.app.feeds.PollDetailsActivity;
import mobi.calrono.app.feedsV2.ChannelDetailsActivity;
import mobi.calrono.app.feedsV2.EventDetailsActivity;
import mobi.calrono.app.feedsV2.GroupsDetailActivity;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.appsv2.UserProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Feed-type notification content; context and data are inherited fields, and the superclass is
 * given the kind "feed" together with the payload and popup flag.
 */
public class FeedNotification extends NotificationContent {

    /**
     * Actions that still get text but no tap target: getIntent returns null for any action in this
     * list. Fixed-size list from Arrays.asList, static and so shared by every instance.
     */
    final static public List<String> hiddenActions = Arrays.asList("event_removed", "removed_from_channel", "remove_group_member");
    /**
     * Whitelist of action strings, filled once per instance in the constructor and tested only by
     * membership in isSupported; an action outside it leaves actor, target and author unset.
     */
    private final ArrayList<String> supportedActions = new ArrayList<String>();
    /**
     * Who performed the action, read from the payload's "by" object; its "name" and "count" drive
     * every actor-led message. Null until parseFields runs, and null afterwards too when "by" is
     * absent.
     */
    private JSONObject actor;
    /**
     * What was acted on, from "on": appended as plain text in like and comment messages, and
     * compared case-insensitively with "poll" and "event" in getActivityClass. optString makes it
     * "" when the key is missing.
     */
    private String target;
    /**
     * Owner of the liked or commented item, from "author". parseFields replaces a missing author
     * with an empty JSONObject, so author.optString("name") gives "" instead of failing.
     */
    private JSONObject author;
    /**
     * Action string cached at construction; buildMessage, getIntent, getActivityClass and
     * buildLikeMessage read this copy, whereas getBody reads data again.
     */
    private String action;
    /**
     * True when the author's "_id" equals the current account's "userid". It selects the wording
     * "your <target>" over "<author>'s <target>". It stays false when the payload has no author.
     */
    private boolean isSelf;

    public FeedNotification(Context context, JSONObject data, boolean popup) {

        // The superclass call must come first, because the action lookup and isSupported below
        // both read this.data.
        super(context, "feed", data, popup);

        // Only membership in this list matters, so the order of these additions has no effect on
        // behaviour.
        supportedActions.add("liked");
        supportedActions.add("liked_in_group");
        supportedActions.add("liked_in_channel");
        supportedActions.add("commented");
        supportedActions.add("commented_in_channel");
        supportedActions.add("commented_in_group");
        supportedActions.add("posted_in_group");
        supportedActions.add("posted_in_event");
        supportedActions.add("followed");
        supportedActions.add("followed_channel");


        supportedActions.add("admin_of_channel");
        supportedActions.add("invited_to_channel");
        supportedActions.add("added_to_channel");
        supportedActions.add("added_to_group");
        supportedActions.add("invited_to_event");

        supportedActions.add("invited_to_event_in_channel");
        supportedActions.add("invited_to_poll_in_channel");
        supportedActions.add("invited_to_poll_in_event");
        supportedActions.add("invited_to_event_in_group");

        supportedActions.add("admin_of_group");

        supportedActions.add("mentioned");
        supportedActions.add("mentioned_in_comment");
        supportedActions.add("mentioned_in_group");
        supportedActions.add("mentioned_in_channel");
        supportedActions.add("mentioned_in_event");

        supportedActions.add("invited_to_poll");
        supportedActions.add("poll_reminder");
        supportedActions.add("poll_expired");

        supportedActions.add("event_reminder");
        supportedActions.add("event_removed");
        supportedActions.add("event_updated");
        supportedActions.add("canceled");
        supportedActions.add("event_team_user_action");
        supportedActions.add("posted_in_channel");
        supportedActions.add("liked_in_channel");
        supportedActions.add("commented_in_channel");
        supportedActions.add("remove_group_member");
        supportedActions.add("demote_group_admin");
        supportedActions.add("demote_channel_admin");
        supportedActions.add("invited_to_group");
        supportedActions.add("request_join_group");
        supportedActions.add("approved_group_join_request");
        supportedActions.add("rejected_group_join_request");
        supportedActions.add("joined_group");
        supportedActions.add("added_direct_to_group");
        supportedActions.add("group_invite_accept");

        // optString returns "" for a missing key, so this field is never null; isSupported applies
        // its own "other" default instead.
        action = this.data.optString("action");

        // Unsupported actions skip parseFields, so actor, target and author keep their null
        // defaults. The "other" body branch and the event cases in appendEventMessage read only
        // data, not these fields.
        if(isSupported()) {
            parseFields();
        }
    }

    @Override
    public String getTitle() {
        // The same fixed title is used for every feed notification, whatever the action.
        return "activity";
    }

    @Override
    public SpannableStringBuilder getBody() {
        // Shadows the cached field by reading the action from data again; the result is the same
        // key the constructor read.
        String action = this.data.optString("action");
        SpannableStringBuilder builderChannel = new SpannableStringBuilder();
        // Each case appends the long-form body to builderChannel and breaks to the shared return.
        // Likes and comments return buildLikeMessage output instead. Unlisted actions fall through
        // to appendEventMessage. Bold parts go through CalronoHelper.appendBold and plain parts
        // through append.
        switch (action) {

            case "added_to_channel":

                builderChannel.append("You have been added to ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;

            case "admin_of_channel":

                builderChannel.append("You have been made the admin of ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel by ");
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                break;

            case "admin_of_group":

                builderChannel.append("You have been made the admin of ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group by ");
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                break;

            case "added_to_group":

                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has added you to ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group");
                break;

            case "followed_channel":

                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                // appendCount inserts the verb. With an actor count of 3 the text reads "<name>
                // and 2 others are following <channel> channel"; with count 1 or no count it reads
                // "<name> is following <channel> channel".
                appendCount(builderChannel, "are", "is");
                builderChannel.append(" following ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;

            case "liked":
            case "liked_in_group":
            case "liked_in_channel":

                // Likes and comments return a fresh builder from buildLikeMessage, so the
                // builderChannel created above is dropped for these actions.
                return buildLikeMessage(true);

            case "commented":
            case "commented_in_group":
            case "commented_in_channel":

                return buildLikeMessage(false);

            case "mentioned":
            case "mentioned_in_event":
            case "mentioned_in_group":
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has mentioned you in a post");
                break;

            case "mentioned_in_channel":
                // Unlike the other mention cases, the channel variant names no actor and reads
                // nothing from actor.
                builderChannel.append("You have been mentioned in a post");
                break;

            case "mentioned_in_comment":
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has mentioned you in a comment");
                break;

            case "invited_to_channel":
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has invited you to ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;

            case "invited_to_event":
            case "invited_to_event_in_group":
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has invited you to ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("event_name"));
                builderChannel.append(" event");
                break;
            case "group_invite_accept":
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has accepted invitation to join group ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                break;
            case "joined_group":
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has joined group ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                break;
            case "invited_to_event_in_channel":
                // Channel event invitations credit the channel rather than the actor, so this case
                // reads only data.
                builderChannel.append(" You have been invited to ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("event_name"));
                builderChannel.append(" event");
                builderChannel.append(" by ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;
            case "invited_to_poll_in_event":
                // Poll invitations start with a localized resource string; a space is prefixed to
                // the bold name so it does not run into that text.
                builderChannel.append(context.getString(R.string.invited_to_poll_in_notification_msg));
                CalronoHelper.appendBold(builderChannel, " " + this.data.optString("event_name"));
                builderChannel.append(" event");
                break;
            case "invited_to_poll_in_channel":
                builderChannel.append(context.getString(R.string.invited_to_poll_in_notification_msg));
                CalronoHelper.appendBold(builderChannel, " " + this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;
            case "approved_group_join_request":
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has approved your request to join group ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                break;
            case "rejected_group_join_request":
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has rejected your request to join group ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                break;
            case "added_direct_to_group":

                builderChannel.append(" You are added to ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group");
                break;

            case "invited_to_group":
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has invited you to join ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group");
                break;

            case "remove_group_member":

                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has removed you from ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group");
                break;

            case "request_join_group":

                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has requested to join ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group");
                break;

            case "demote_group_admin":

                builderChannel.append("You have been demoted from admin to user of ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group by ");
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                break;

            case "demote_channel_admin":

                builderChannel.append("You have been demoted from admin of ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel by ");
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                break;

            case "removed_from_channel":

                builderChannel.append("You have been removed from ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;

            case "posted_in_group":

                builderChannel.append("New post by ");
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" in ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group");
                break;

            case "posted_in_channel":
                builderChannel.append("New post");
                builderChannel.append(" in ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;
            case "posted_in_event":

                builderChannel.append("New post by ");
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" in ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("event_name"));
                builderChannel.append(" event");
                break;

            case "event_team_user_action":

                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has taken an action on your behalf for the ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("event_name"));
                builderChannel.append(" event");
                break;

            case "followed":

                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                appendCount(builderChannel, "are", "is");
                builderChannel.append(" following you");
                break;

            case "invited_to_poll":
                // app_name and end_date are both optional, and each is appended only when
                // non-empty. Here end_date is shown exactly as received, without the reformatting
                // that poll_reminder applies.
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(context.getString(R.string.has_invited_you_to));
                String appName2 = data.optString("app_name");
                if (!appName2.equals("")) {
                    builderChannel.append(" - ");
                    CalronoHelper.appendBold(builderChannel, appName2);
                }
                String endDate2 = data.optString("end_date");
                if (!endDate2.equals("")) {
                    builderChannel.append(context.getString(R.string.expires_on));
                    builderChannel.append(endDate2);
                }
                break;
            case "other":
                // Uses the payload's "title" when present, otherwise
                // AppConstants.feedNotificationText.
                builderChannel.append(data.optString("title", AppConstants.feedNotificationText));
                break;
            case "poll_expired":
                builderChannel.append(context.getString(R.string.poll_result_available));
                String appName = data.optString("app_name");
                if (!appName.equals("")) {
                    builderChannel.append(" - ");
                    CalronoHelper.appendBold(builderChannel, appName);
                }
                break;
            case "poll_reminder":
                builderChannel.append(context.getString(R.string.reminder_to_vote));
                // Here the app name follows the reminder text directly, with no " - " separator,
                // unlike the expired and invite cases.
                String appName1 = this.data.optString("app_name");
                if (!appName1.equals(""))
                    CalronoHelper.appendBold(builderChannel, appName1);

                /*Expiry info*/
                String endDate = DateUtils2.convertDateFormat(data.optString("end_date"), "dd-MM-yyyy HH:mm:ss", "dd MMM,yyyy hh:mm a");
                if (endDate != null && !endDate.equals("")) {
                    builderChannel.append(context.getString(R.string.expires_on));
                    builderChannel.append(endDate);
                } else {
                    // When the first conversion yields null or empty, the same value is tried as
                    // if already in the display pattern, using that pattern for both input and
                    // output. If this also yields nothing, no expiry text is added.
                    endDate = DateUtils2.convertDateFormat(data.optString("end_date"), "dd MMM,yyyy hh:mm a", "dd MMM,yyyy hh:mm a");
                    if (endDate != null && !endDate.equals("")) {
                        builderChannel.append(context.getString(R.string.expires_on));
                        builderChannel.append(endDate);
                    }
                }
                /*Expiry info done*/

                break;
            default:

                // Event actions and any action not matched above are phrased by
                // appendEventMessage, which writes into this same, still empty builder.
                return appendEventMessage(builderChannel, action);
        }

        return builderChannel;
    }

    @Override
    public SpannableStringBuilder buildMessage() {

        // Short-form counterpart of getBody, keyed on the cached action. Membership and admin
        // changes here leave out the actor, and likes and comments are built inline rather than
        // through buildLikeMessage.
        String action = this.action;
        SpannableStringBuilder builderChannel = new SpannableStringBuilder();
        switch (action) {

            case "invited_to_channel":

                builderChannel.append("Invitation to follow ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;

            case "invited_to_event":
            case "invited_to_event_in_group":
            case "invited_to_event_in_channel":

                builderChannel.append("Invitation to join ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("event_name"));
                builderChannel.append(" event");
                break;

            case "added_to_group":

                builderChannel.append("You are added to ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group");
                break;

            case "remove_group_member":

                builderChannel.append("You are removed from  ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group");
                break;

            case "removed_from_channel":

                builderChannel.append("You are removed from  ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;

            case "demote_group_admin":

                builderChannel.append("You have been demoted from admin of ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group");
                break;

            case "demote_channel_admin":

                builderChannel.append("You have been demoted from admin of ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;

            case "liked":
            case "liked_in_group":
            case "liked_in_channel":

                // Builds into a new builder and returns it directly, skipping the shared return.
                // It uses resource strings and, unlike buildLikeMessage, adds no count and no
                // channel or group suffix.
                SpannableStringBuilder newPost = new SpannableStringBuilder();
                CalronoHelper.appendBold(newPost, actor.optString("name"));
                newPost.append(context.getString(R.string.has_liked));
                if (isSelf) {
                    CalronoHelper.appendBold(newPost, context.getString(R.string.your));
                } else {
                    CalronoHelper.appendBold(newPost, author.optString("name"));
                    newPost.append("'s ");
                }
                newPost.append(target);
                return newPost;

            case "commented":
            case "commented_in_group":
            case "commented_in_channel":

                // isSelf picks "has commented on your <target>" versus "has also commented on
                // <author>'s <target>"; the actor count is not shown in either form here.
                if (isSelf) {
                    CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                    builderChannel.append(context.getString(R.string.has_commented_on_your)).append(target);
                } else {
                    CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                    builderChannel.append(" has also commented on ");
                    CalronoHelper.appendBold(builderChannel, author.optString("name"));
                    builderChannel.append("'s ").append(target);

                }
                return builderChannel;
            case "posted_in_group":

                builderChannel.append("New post in ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group");
                break;

            case "posted_in_channel":
                builderChannel.append("New post in ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;

            case "posted_in_event":

                builderChannel.append("New post in ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("event_name"));
                builderChannel.append(" event");
                break;

            case "followed":

                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                // Same count phrasing as the long form: count 2 gives "<name> and 1 other are
                // following you".
                appendCount(builderChannel, "are", "is");
                builderChannel.append(" following you");
                break;

            case "admin_of_channel":

                builderChannel.append("You have been made the admin of ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;

            case "admin_of_group":

                builderChannel.append("You have been made the admin of ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("group_name"));
                builderChannel.append(" group");
                break;

            case "followed_channel":

                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                appendCount(builderChannel, "are", "is");
                builderChannel.append(" following ");
                CalronoHelper.appendBold(builderChannel, this.data.optString("channel_name"));
                builderChannel.append(" channel");
                break;

            case "mentioned":
            case "mentioned_in_event":
            case "mentioned_in_group":
            case "mentioned_in_channel":
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has mentioned you in a post");
                // Mentions return early. Here "mentioned_in_channel" does name the actor, unlike
                // its getBody text.
                return builderChannel;

            case "mentioned_in_comment":
                CalronoHelper.appendBold(builderChannel, actor.optString("name"));
                builderChannel.append(" has mentioned you in a comment");
                return builderChannel;

            // The invite short form leaves out the actor and the expiry, and appends the app name
            // only when present.
            case "invited_to_poll":
                builderChannel.append(context.getString(R.string.invitation_to_vote_in));
                String appName2 = this.data.optString("app_name");
                if (!appName2.equals("")) {
                    builderChannel.append(" - ");
                    CalronoHelper.appendBold(builderChannel, appName2);
                }
                break;

            case "poll_expired":
                builderChannel.append(context.getString(R.string.poll_result_available));
                String appName = data.optString("app_name");
                if (!appName.equals("")) {
                    builderChannel.append(" - ");
                    CalronoHelper.appendBold(builderChannel, appName);
                }
                break;

            case "poll_reminder":
                builderChannel.append(context.getString(R.string.reminder_to_vote));
                String appName1 = this.data.optString("app_name");
                if (!appName1.equals(""))
                    CalronoHelper.appendBold(builderChannel, appName1);

                /*Expiry info*/
                String endDate = DateUtils2.convertDateFormat(data.optString("end_date"), "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm:ss");
                if (!endDate.equals("")) {
                    builderChannel.append(context.getString(R.string.expires_on));
                    builderChannel.append(endDate);
                }
                /*Expiry info done*/
                break;
            default:
                // Same fallback as getBody: event phrasing, or the generic feed text for anything
                // else.
                return appendEventMessage(builderChannel, action);
        }

        return builderChannel;
    }

    /**
     * Phrases event-level actions into the caller's builder and returns it. The bold name ranges
     * for cancelled, removed and updated events are set with setSpan from offset 6, the length of
     * "Event ". That relies on the builder being empty on entry, which holds for both callers here
     * because each reaches this method through its default branch with nothing appended yet.
     */
    private SpannableStringBuilder appendEventMessage(SpannableStringBuilder builderChannel, final String action) {
        JSONArray changes;
        switch (action) {
            case "event_reminder":
                try {
                    builderChannel.append("You ");
                    // formatDay's result is matched, ignoring case, against "today", "tomorrow"
                    // and "yesterday". Any other value is shown as returned, and the tense is then
                    // decided by comparing the parsed start time with the current time.
                    String when = DateFormatter.formatDay(this.data.optString("start_date"));
                    if (when.equalsIgnoreCase("today") || when.equalsIgnoreCase("tomorrow")) {
                        builderChannel.append("have ");
                    } else if (when.equalsIgnoreCase("yesterday")) {
                        builderChannel.append("had ");
                    } else {
                        // This parser uses the default locale and the day-month-year 24-hour
                        // pattern; a ParseException here jumps to the fallback text below.
                        SimpleDateFormat sdfInput = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        Date date = sdfInput.parse(this.data.optString("start_date"));

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        Calendar calendar2 = Calendar.getInstance();
                        calendar2.setTime(date);

                        // A start time already past gives "had", otherwise "have". If the current
                        // instant equals the start time, after is false and the text says "have".
                        if (calendar.after(calendar2))
                            builderChannel.append("had ");
                        else
                            builderChannel.append("have ");
                    }
                    CalronoHelper.appendBold(builderChannel, this.data.optString("event_name"));
                    // Relative days read "event to attend today", while other day texts need "on"
                    // before them.
                    if (when.equalsIgnoreCase("today") || when.equalsIgnoreCase("tomorrow") || when.equalsIgnoreCase("yesterday")) {
                        builderChannel.append(" event to attend ");
                    } else {
                        builderChannel.append(" event to attend on ");
                    }
                    // The day text is shown exactly as formatDay returned it, followed by the
                    // start time in bold.
                    builderChannel.append(when + " at ");

                    // Locale.US keeps the AM/PM marker in English. For example, a start time of
                    // 18:30:00 is shown in bold as "06:30 PM".
                    SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                    SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                    CalronoHelper.appendBold(builderChannel, outputFormat.format(inputFormat.parse(data.optString("start_date"))));

                } catch (ParseException e) {
                    // A parse failure wipes any partial text and rebuilds the message in present
                    // tense with the raw start_date string.
                    e.printStackTrace();
                    builderChannel.delete(0, builderChannel.length());
                    builderChannel.append("You have ");
                    CalronoHelper.appendBold(builderChannel, data.optString("event_name"));
                    builderChannel.append(" event to attend on " + data.optString("start_date"));
                } catch (Exception e) {

                    // Any other exception from the steps above replaces everything with the fixed
                    // text "Event reminder".
                    builderChannel.delete(0, builderChannel.length());
                    builderChannel.append("Event reminder");
                }
                break;
            case "event_cancelled":
                builderChannel.append("Event ");
                builderChannel.append(data.optString("event_name"));
                // The span covers just the event name. For example, a name "Gala" is appended at
                // offset 6, so the bold range is 6 to 10.
                builderChannel.setSpan(new StyleSpan(Typeface.BOLD), 6, 6 + data.optString("event_name").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builderChannel.append(" has been cancelled");
                break;
            case "event_removed":
                builderChannel.append("Event ");
                builderChannel.append(data.optString("event_name"));
                builderChannel.setSpan(new StyleSpan(Typeface.BOLD), 6, 6 + data.optString("event_name").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builderChannel.append(" has been removed");
                break;
            case "event_updated":
                builderChannel.append("Event ");
                // A space follows the name, but the span length counts only the name, so that
                // space is not bold.
                builderChannel.append(data.optString("event_name") + " ");
                builderChannel.setSpan(new StyleSpan(Typeface.BOLD), 6, 6 + data.optString("event_name").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // "changes" is an optional array of objects, each with "lbl", "key" and "to"
                // entries, describing what was edited.
                changes = data.optJSONArray("changes");
                if (changes != null && changes.length() > 0) {
                    // With one change the text reads "Event <name> <label> has been updated to
                    // <new value>", with the new value in bold. All three branches on "key" append
                    // the same "to" value.
                    if (changes.length() == 1) {
                        JSONObject object = changes.optJSONObject(0);
                        builderChannel.append(object.optString("lbl"));
                        builderChannel.append(" has been updated to ");
                        if (object.optString("key").equals("start_date")) {
                            CalronoHelper.appendBold(builderChannel, object.optString("to"));
                        } else if (object.optString("key").equals("end_date")) {
                            CalronoHelper.appendBold(builderChannel, object.optString("to"));
                        } else {
                            CalronoHelper.appendBold(builderChannel, object.optString("to"));
                        }
                    } else {
                        // i is declared outside the loop so that, once the loop ends, i equals
                        // length - 1 and indexes the last change. With three changes labelled A, B
                        // and C, the text gets "A, B, " in bold, then "C" in bold, then " have
                        // been updated".
                        int i;
                        for (i = 0; i < changes.length() - 1; i++) {
                            JSONObject object = changes.optJSONObject(i);
                            CalronoHelper.appendBold(builderChannel, object.optString("lbl") + ", ");
                        }
                        CalronoHelper.appendBold(builderChannel, changes.optJSONObject(i).optString("lbl"));
                        builderChannel.append(" have been updated");
                    }
                } else {
                    // With no change list, only the generic "has been updated" sentence follows
                    // the name.
                    builderChannel.append(" has been updated");
                }
                break;
            default:
                // Unrecognised actions get AppConstants.feedNotificationText, appended after
                // whatever the caller already wrote.
                builderChannel.append(AppConstants.feedNotificationText);
        }
        return builderChannel;
    }

    @Override
    public Intent getIntent() {
        Intent notificationIntent = null;
        // The account JSON is built on every call, even when the action turns out to be hidden and
        // no Intent is created.
        JSONObject accountDetailsDto = CalronoHelper.buildAccountJson(context, data.optString("accountId"));

        // Hidden actions leave notificationIntent null, and that null is what this method returns.
        if (!hiddenActions.contains(action)) {
            notificationIntent = new Intent();
            // getActivityClass reads the cached action and, for post-related actions, target,
            // which is set only when parseFields ran.
            notificationIntent.setClass(context, getActivityClass(notificationIntent));
            notificationIntent.putExtra("accountDetailsDto", accountDetailsDto.toString());
            notificationIntent.putExtra("notification", true);
            // The whole payload goes along as a JSON string under "notification_data", next to the
            // account JSON and the "notification" flag set to true.
            notificationIntent.putExtra("notification_data", data.toString());
        }

        return notificationIntent;
    }

    /**
     * Maps the cached action to the activity that opens on tap. Any action not listed, including
     * "" and "other", opens StartActivity.
     */
    private Class getActivityClass(Intent notificationIntent) {
        switch (action) {

            case "mentioned":
            case "liked":
            case "commented":
            case "liked_in_group":
            case "posted_in_group":
            case "commented_in_group":
            case "mentioned_in_group":
            case "liked_in_channel":
            case "commented_in_channel":
            case "posted_in_channel":
            case "mentioned_in_comment":
            case "mentioned_in_channel":
            case "mentioned_in_event":
            case "posted_in_event":
                // Post-related actions are routed by target, ignoring case: "poll" goes to poll
                // details, "event" to event details, and anything else, including "", to the feed
                // item detail screen.
                if (target.equalsIgnoreCase("poll")) {
                    return PollDetailsActivity.class;
                } else if (target.equalsIgnoreCase("event")) {
                    return EventDetailsActivity.class;
                } else {
                    return FeedItemDetail.class;
                }
            // Being added to a channel opens the same channel screen as the admin, follow, invite
            // and demote cases below.
            case "added_to_channel":
                return ChannelDetailsActivity.class;

            case "admin_of_channel":
            case "followed_channel":
            case "invited_to_channel":
            case "demote_channel_admin":
                return ChannelDetailsActivity.class;

            case "admin_of_group":
            case "added_to_group":
            case "invited_to_group":
            case "group_invite_accept":
            case "approved_group_join_request":
            case "rejected_group_join_request":
            case "demote_group_admin":
            case "added_direct_to_group":
            case "request_join_group":
            case "joined_group":
                return GroupsDetailActivity.class;

            case "invited_to_poll":
            case "invited_to_poll_in_channel":
            case "invited_to_poll_in_event":
            case "poll_expired":
            case "poll_reminder":
                return PollDetailsActivity.class;

            case "followed":
                return UserProfileActivity.class;

            case "invited_to_event_in_group":
            case "invited_to_event":
            case "invited_to_event_in_channel":
            case "event_cancelled":
            case "event_team_user_action":
            case "event_reminder":
            case "event_updated":
                return EventDetailsActivity.class;

            default:
                return StartActivity.class;
        }
    }

    /**
     * Reads the actor, target and author from the payload. Only a present author triggers the
     * cache lookups that decide isSelf.
     */
    protected void parseFields() {
        actor = this.data.optJSONObject("by");
        target = this.data.optString("on");
        author = this.data.optJSONObject("author");
        if(author==null)
            author = new JSONObject();
        else {
            String profileId = this.author.optString("_id");
            // Looks up the current account id, then that account's cached details under
            // "userDetails_" followed by the id. The detail's "userid" is then compared with the
            // author's "_id".
            String userId = CacheStore.getString(context, "currentAccountId");
            JSONObject accountInfo = CacheStore.getJsonObject(context, "userDetails_" + userId);
            String accountprofileid = accountInfo.optString("userid");
            isSelf = accountprofileid.equals(profileId);
        }
    }



    /**
     * Tests the payload's action against the whitelist. A missing action defaults to "other",
     * which is not in the list, so the result is false.
     */
    public boolean isSupported() {
        String action = data.optString("action", "other");
        return supportedActions.contains(action);
    }

    /**
     * Appends the count phrase after the actor's name; the count defaults to 1 when "by" has none.
     * A count of 1 or less gives " <singular>", 2 gives " and 1 other <plural>", and 5 gives " and
     * 4 others <plural>".
     */
    private void appendCount(final SpannableStringBuilder builderChannel, String pluralVerb, String singularVerb) {
        int count = actor.optInt("count", 1);
        if (count > 1) {
            builderChannel.append(" and " + (count - 1));
            if (count > 2) {
                builderChannel.append(" others " + pluralVerb);
            } else {
                builderChannel.append(" other " + pluralVerb);
            }
        } else {
            builderChannel.append(" " + singularVerb);
        }
    }

    /**
     * Builds the long-form like text (like == true) or comment text for getBody. For example,
     * "liked_in_group" with isSelf false, count 2 and target "post" produces "<actor> and 1 other
     * have liked <author>'s post in <group> group".
     */
    SpannableStringBuilder buildLikeMessage(boolean like) {
        SpannableStringBuilder newPost = new SpannableStringBuilder();

        if (like) {
            CalronoHelper.appendBold(newPost, actor.optString("name"));
            appendCount(newPost, "have", "has");
            newPost.append(" liked");

            if (isSelf) {
                CalronoHelper.appendBold(newPost, " your ");
            } else {
                CalronoHelper.appendBold(newPost, " " + author.optString("name"));
                newPost.append("'s ");
            }
            newPost.append(target);
            // The suffix comes from the action name: a name ending in "channel" adds the channel
            // name, one ending in "group" adds the group name, and plain "liked" adds nothing.
            if (action.endsWith("channel")) {
                newPost.append(" in ");
                CalronoHelper.appendBold(newPost, this.data.optString("channel_name"));
                newPost.append(" channel");
            } else if (action.endsWith("group")) {
                newPost.append(" in ");
                CalronoHelper.appendBold(newPost, this.data.optString("group_name"));
                newPost.append(" group");
            }
        } else {
            if (isSelf) {
                CalronoHelper.appendBold(newPost, actor.optString("name"));
                appendCount(newPost, "have", "has");
                newPost.append(" commented on");
                CalronoHelper.appendBold(newPost, " your ");
                newPost.append(target);
            } else {
                CalronoHelper.appendBold(newPost, actor.optString("name"));
                // Comments on someone else's item leave out the count and always say "has also
                // commented".
                newPost.append(" has also commented on ");
                CalronoHelper.appendBold(newPost, author.optString("name"));
                newPost.append("'s ");
                newPost.append(target);

            }
            // Same suffix rule as for likes: "commented_in_group" adds the group name, and plain
            // "commented" adds nothing.
            if (action.endsWith("channel")) {
                newPost.append(" in ");
                CalronoHelper.appendBold(newPost, this.data.optString("channel_name"));
                newPost.append(" channel");
            } else if (action.endsWith("group")) {
                newPost.append(" in ");
                CalronoHelper.appendBold(newPost, this.data.optString("group_name"));
                newPost.append(" group");
            }
        }

        return newPost;
    }
}
