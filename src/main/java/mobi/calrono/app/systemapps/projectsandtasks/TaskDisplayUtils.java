/*
 * Static helpers for the projects and tasks screens. They build and save activity records to
 * Firestore, bind avatars, format due, created and remaining-day labels, and map priority and
 * status values to icons, strings and colors. Saving takes two steps: the data object is added to
 * a collection under the buildActivityPath prefix, and on success the completion listener adds the
 * activity map to that prefix's "activities/" collection. The nested call passes null as the
 * activity, so the chain stops after one extra write. The date helpers cut each DateTime back to
 * the start of its day before comparing, so results depend on calendar days rather than hours.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FieldValue;
import com.squareup.picasso.Callback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.WorkingdaysHandler;
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.DeviceInfo;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.User;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.json.JSONObject;

public class TaskDisplayUtils {

    /**
     * Labels in ascending order: 4 week labels, 11 month labels, then 12 year labels, 27 in all.
     * Index i here matches the offset that computeSpanAndOffset(i) returns.
     */
    public static final java.util.List<String> DURATION_LABELS = java.util.Arrays.asList(
            "1 week", "2 weeks", "3 weeks", "4 weeks",
            "1 month", "2 months", "3 months", "4 months", "5 months", "6 months",
            "7 months", "8 months", "9 months", "10 months", "11 months",
            "1 year", "2 years", "3 years", "4 years", "5 years", "6 years",
            "7 years", "8 years", "9 years", "10 years", "11 years", "12 years");

    /**
     * Reads the current user's cached profile under "userDetails_" plus the cached
     * currentAccountId. optString returns empty strings for missing fields. createdDate and
     * lastUpdated are FieldValue.serverTimestamp() sentinels, which Firestore fills in when it
     * writes the document. The project and task keys are added only when they are non-null.
     */
    public static Map<String, Object> buildActivityPayload(Context context, String activityId, String action, Object data, String module, Project project, Task task, String refId) {
        Map<String, Object> activity = new HashMap<>();
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setType("android");
        deviceInfo.setDeviceName(Build.DEVICE);
        deviceInfo.setDeviceVersion(Build.PRODUCT);
        deviceInfo.setVersion(String.valueOf(CalronoHelper.getAppVersionCode(context)));
        JSONObject userDetails = CacheStore.getJsonObject(context, "userDetails_" + CacheStore.getString(context, "currentAccountId"));
        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        // Adds a space only when lastName is not empty: "Ana" and "Lee" give "Ana Lee", while
        // "Ana" and "" give "Ana".
        String name = firstName + (!lastName.equals("") ? " " + lastName : "");
        // refId is used as the id for both the user entry and the lastUpdatedBy entry.
        User userDetailsObj = new User(refId,
                name,
                userDetails.optString("profilePicThumbnailUrl"),
                userDetails.optString("pic_color"));

        LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(refId, name,
                userDetails.optString("profilePicThumbnailUrl"));
        if (project != null) {
            activity.put("project", project);
        }
        if (task != null) {
            activity.put("task", task);
        }
        activity.put("user", userDetailsObj);
        activity.put("version", "2.0");
        activity.put("component", activityId);
        activity.put("lastUpdatedBy", lastUpdatedBy);
        activity.put("deviceInfo", deviceInfo);
        activity.put("action", action);
        activity.put("createdDate", FieldValue.serverTimestamp());
        activity.put("lastUpdated", FieldValue.serverTimestamp());
        activity.put("module", module);
        activity.put("data", data);
        return activity;
    }

    /**
     * Loads only when url is non-null, non-empty and not the one excluded placeholder URL.
     * Otherwise nothing is loaded and the callback is never called, so the view keeps whatever the
     * caller already drew.
     */
    public static void loadProfileImage(View itemView, String url, Callback callback) {
        CircularImageView picView = itemView.findViewById(R.id.profilePic);
        if (url != null &&
                !url.equals("https://lh4.googleusercontent.com/-9UcIi0a0i80/AAAAAAAAAAI/AAAAAAAAAAA/e8arf8Y5vLw/photo.jpg")
                && !url.equals("")) {

            picView.setTag(url);
            ImageLoader.loadCappedThumbnailWithCallback(url, picView, callback);
        }
    }

    /**
     * Draws the tinted circle and the initials first, so that is what remains when there is no
     * photo or the load fails. A successful load takes away the tint and the initials. A null or
     * empty color falls back to a fixed grey. Any exception, such as a color string that
     * Color.parseColor rejects, is caught and printed, and the views may then be only partly
     * bound.
     */
    public static void bindAvatar(View itemView, @Nullable String colorHex, @Nullable String photoUrl, String name) {
        try {
            String color = colorHex != null && !colorHex.equals("") ? colorHex : "#bdbdbd";
            CircularImageView picView = itemView.findViewById(R.id.profilePic);
            TextView defTextView = itemView.findViewById(R.id.defText);
            String shortName = FeedViewUtils.getInitials(name);
            if (defTextView != null) defTextView.setText(shortName);
            picView.setImageResource(R.drawable.circle_vector);
            if (color != null) {
                picView.setColorFilter(Color.parseColor(color));
            }

            loadProfileImage(itemView, photoUrl, new Callback() {
                @Override
                public void onSuccess() {
                    // A transparent color filter stops the loaded photo from being tinted with the
                    // placeholder color.
                    picView.setColorFilter(0);
                    if (defTextView != null) defTextView.setText("");
                }

                @Override
                public void onError(Exception e) {
                    // Clears the image, then sets the circle again and restores the initials,
                    // which puts the placeholder state back.
                    picView.setImageResource(0);
                    if (defTextView != null) defTextView.setText(shortName);
                    picView.setImageResource(R.drawable.circle_vector);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No color is passed, so the avatar circle uses the grey default. tvName gets the assignee's
     * full name.
     */
    public static void bindAssigneeView(View itemView, Tasks.AssigneesDetail assignee) {
        TaskDisplayUtils.bindAvatar(itemView, null, assignee.getPhotoUrl(), assignee.getName());
        TextView tvName = itemView.findViewById(R.id.tvName);
        TextView tvSecondName = itemView.findViewById(R.id.tvSecondName);
        tvName.setText(assignee.getName());
    }

    /**
     * Appends value in bold, and also in grey when dim is true. Both spans cover only the new
     * range, from the old length to the new one. For example, appending "Mon" to "Due " spans 4 to
     * 7. Returns the same builder so calls can be chained.
     */
    public static SpannableStringBuilder appendStyledText(Context context, SpannableStringBuilder sb, @Nullable String value,
                                                          boolean dim) {
        int start = sb.length();
        sb.append(value);
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (dim)
            sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.grey)), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Adds data as a new document in the collection named by the prefix plus activityId. The
     * listener then saves activity under "activities/" and shows a toast if a write fails.
     */
    public static void saveActivityWithToast(Map<String, Object> activity, String activityId, Object data, Context context, String refId) {
        String pathPrefix = buildActivityPath(refId);
        FirebaseFirestore mFirestore = FirebaseFirestore.getInstance();
        mFirestore.collection(pathPrefix + activityId).add(data)
                .addOnCompleteListener(createSaveCallback(activity, context, refId));
    }

    /**
     * Same two-step save as saveActivityWithToast, but a failure is only logged.
     */
    public static void saveActivity(Map<String, Object> activity, String activityId, Object data, String refId) {
        String pathPrefix = buildActivityPath(refId);
        FirebaseFirestore mFirestore = FirebaseFirestore.getInstance();
        mFirestore.collection(pathPrefix + activityId).add(data)
                .addOnCompleteListener(createAttachmentCallback(activity, refId));
    }

    /**
     * On success with a non-null activity, this writes the activity through saveActivityWithToast
     * with null as the next activity. That second write's success does nothing more, while its
     * failure still shows the toast.
     */
    public static com.google.android.gms.tasks.OnCompleteListener createSaveCallback(Map<String, Object> activity, Context context, String refId) {
        return task -> {
            if (task.isSuccessful()) {
                if (activity != null) {
                    saveActivityWithToast(null, "activities/", activity, context, refId);
                }
            } else {
                Toast.makeText(context, "Updation failed", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Returns "" for a null date. A due day before today gives "Overdue by" with the largest
     * non-zero unit of the period. Today or later gives "Due " plus formatRelativeDay, for example
     * "Due Today".
     */
    public static String formatDueLabel(Date dueDate, Context context) {
        String result = "";
        if (dueDate != null) {
            DateTime current = new DateTime();
            DateTime startOfCurrentDay = current.minusHours(current.getHourOfDay())
                    .minusMinutes(current.getMinuteOfHour())
                    .minusSeconds(current.getSecondOfMinute())
                    .minusMillis(current.getMillisOfSecond());
            DateTime dt = new DateTime(dueDate);
            DateTime startOfdueDay = dt.minusHours(dt.getHourOfDay())
                    .minusMinutes(dt.getMinuteOfHour())
                    .minusSeconds(dt.getSecondOfMinute())
                    .minusMillis(dt.getMillisOfSecond());
            if (startOfCurrentDay.isAfter(startOfdueDay)) {

                // A due day 10 days back gives a standard Period of 1 week and 3 days, so the
                // result is "Overdue by 1w". Plain "Overdue" is used only when the period holds no
                // whole day.
                Period dayDiff = new Period(startOfdueDay, startOfCurrentDay);
                if (dayDiff.getYears() > 0)
                    result = "Overdue by " + dayDiff.getYears() + "yr";
                else if (dayDiff.getMonths() > 0)
                    result = "Overdue by " + dayDiff.getMonths() + "mth";
                else if (dayDiff.getWeeks() > 0)
                    result = "Overdue by " + dayDiff.getWeeks() + "w";
                else if (dayDiff.getDays() > 0)
                    result = "Overdue by " + dayDiff.getDays() + "d";
                else
                    result = "Overdue";
            } else {
                result = "Due " + TaskDisplayUtils.formatRelativeDay(startOfdueDay.toDate());
            }
        }
        return result;
    }

    /**
     * Uses the overload that takes flags from API 24 (N) onward, with legacy mode. Older versions
     * use the single-argument form.
     */
    public static android.text.Spanned fromHtmlCompat(String text) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return android.text.Html.fromHtml(text, android.text.Html.FROM_HTML_MODE_LEGACY);
        } else {
            return android.text.Html.fromHtml(text);
        }
    }

    /**
     * Returns "" for null. Both dates are cut back to the start of their day, and the largest
     * non-zero unit of the period is used. For example, a date created 45 days ago is at least one
     * month back, so the result is "1mth ago". A creation date later than today fails every check
     * and gives "Today". With precededWord true, "Created " is put in front.
     */
    public static String formatCreatedAgo(Date created, Boolean precededWord) {
        if (created == null) return "";
        DateTime today = new LocalTime().toDateTimeToday();
        DateTime createdDate = new DateTime(created);
        DateTime startOfCreatedDay = createdDate.minusHours(createdDate.getHourOfDay())
                .minusMinutes(createdDate.getMinuteOfHour())
                .minusSeconds(createdDate.getSecondOfMinute())
                .minusMillis(createdDate.getMillisOfSecond());
        DateTime startOfToday = today.minusHours(today.getHourOfDay())
                .minusMinutes(today.getMinuteOfHour())
                .minusSeconds(today.getSecondOfMinute())
                .minusMillis(today.getMillisOfSecond());
        Period period = new Period(startOfCreatedDay, startOfToday);
        String result;
        if (period.getYears() > 0)
            result = period.getYears() + "yr ago";
        else if (period.getMonths() > 0)
            result = (period.getMonths() + "mth ago");
        else if (period.getWeeks() > 0)
            result = period.getWeeks() + "w ago";
        else if (period.getDays() > 0)
            result = period.getDays() + "d ago";
        else
            result = "Today";
        result = precededWord ? ("Created " + result) : result;
        return result;
    }

    /**
     * Reads the reference year from cal before setting cal to date, so cal has to hold the
     * reference date on entry and is changed on return. The same year uses the pattern "dd MMM"
     * and any other year uses "MMM yy".
     */
    @NonNull
    private static String formatShortDate(Date date, Calendar cal) {
        SimpleDateFormat dateFormat;
        int currentYear = cal.get(Calendar.YEAR);
        cal.setTime(date);
        int givenYear = cal.get(Calendar.YEAR);
        if (givenYear == currentYear) {
            dateFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
        } else {
            dateFormat = new SimpleDateFormat("MMM yy", Locale.getDefault());
        }
        return dateFormat.format(date);
    }

    /**
     * All dates are cut back to the start of their day before comparing. The day counts come from
     * WorkingdaysHandler.daysBetween, and each count both picks the plural form and is filled into
     * it.
     */
    public static String formatDaysRemaining(Context context, Date start, Date end) {
        DateTime today = DateTime.now();
        DateTime startOfCurrentDay = today.minusHours(today.getHourOfDay())
                .minusMinutes(today.getMinuteOfHour())
                .minusSeconds(today.getSecondOfMinute())
                .minusMillis(today.getMillisOfSecond());
        DateTime startDate = null;
        if (start != null) {
            DateTime startDt = new DateTime(start);
            startDate = startDt.minusHours(startDt.getHourOfDay())
                    .minusMinutes(startDt.getMinuteOfHour())
                    .minusSeconds(startDt.getSecondOfMinute())
                    .minusMillis(startDt.getMillisOfSecond());
        }
        DateTime endDate = null;
        if (end != null) {
            DateTime endDt = new DateTime(end);
            endDate = endDt.minusHours(endDt.getHourOfDay())
                    .minusMinutes(endDt.getMinuteOfHour())
                    .minusSeconds(endDt.getSecondOfMinute())
                    .minusMillis(endDt.getMillisOfSecond());
        }
        // With neither date set the result is "NA". With only a start date, a future start gives
        // days-to-go and otherwise "Ongoing". With only an end date, a past end gives overdue, and
        // otherwise days-left, or the zero-days string when the count is 0.
        if (startDate == null && endDate == null) {
            return "NA";
        } else if (startDate != null && endDate == null) {
            if (startOfCurrentDay.isBefore(startDate)) {
                int daysBetween = WorkingdaysHandler.daysBetween(startOfCurrentDay, startDate);
                return context.getResources().getQuantityString(R.plurals.days_to_go, daysBetween, daysBetween);
            } else {
                return "Ongoing";
            }
        } else if (startDate == null) {
            if (startOfCurrentDay.isAfter(endDate)) {
                return context.getString(R.string.overdue);
            } else {
                int daysBetween = WorkingdaysHandler.daysBetween(startOfCurrentDay, endDate);
                if (daysBetween == 0) return context.getString(R.string.days_left_zero);
                return context.getResources().getQuantityString(R.plurals.days_left, daysBetween, daysBetween);
            }
        } else {
            // The range check runs first, so an inverted range never reports overdue or a day
            // count. After it come overdue, then days-to-go before the start, then days-left
            // within the range.
            if (endDate.isBefore(startDate)) {
                return context.getString(R.string.invalid_date_range);
            }
            if (startOfCurrentDay.isAfter(endDate)) {
                return context.getString(R.string.overdue);
            } else if (startOfCurrentDay.isBefore(startDate)) {
                int daysBetween = WorkingdaysHandler.daysBetween(startOfCurrentDay, startDate);
                return context.getResources().getQuantityString(R.plurals.days_to_go, daysBetween, daysBetween);
            } else {
                int daysBetween = WorkingdaysHandler.daysBetween(startOfCurrentDay, endDate);
                if (daysBetween == 0) return context.getString(R.string.days_left_zero);
                return context.getResources().getQuantityString(R.plurals.days_left, daysBetween, daysBetween);
            }
        }
    }

    /**
     * A null or empty list gives "". One or two names are joined with a space. More than two show
     * the first two plus the remaining count, so [A, B, C, D] gives "A B +2".
     */
    public static String joinNames(List<String> names) {
        String result = "";
        if (names == null) return result;
        if (names.size() > 2)
            result = names.get(0) + " " + names.get(1) + " +" + (names.size() - 2);
        else if (names.size() > 1)
            result = names.get(0) + " " + names.get(1);
        else if (names.size() > 0)
            result = names.get(0); // Only one user
        return result;
    }

    /**
     * Today, Tomorrow and Yesterday are checked only when the date falls in the current year and
     * month, so a date across a month boundary falls through to the later checks. A date strictly
     * after today's midnight and before midnight seven days later gives the weekday name. Anything
     * else goes to formatShortDate.
     */
    public static String formatRelativeDay(Date date) {
        String str;
        Calendar today = Calendar.getInstance();
        Calendar calendar3 = Calendar.getInstance();
        calendar3.setTime(date);
        if (today.get(Calendar.YEAR) - calendar3.get(Calendar.YEAR) == 0
                && (today.get(Calendar.MONTH) - calendar3.get(Calendar.MONTH) == 0)) {
            if (calendar3.get(Calendar.DATE) == today.get(Calendar.DATE))
                return "Today";
            else if (calendar3.get(Calendar.DATE) - today.get(Calendar.DATE) == 1)
                return "Tomorrow";
            else if (calendar3.get(Calendar.DATE) - today.get(Calendar.DATE) == -1)
                return "Yesterday";
        }
        // Resets the calendar to today's midnight, which gives the start of the seven-day window.
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
        today.set(Calendar.MILLISECOND, 0);
        Date weekstart = today.getTime();
        today.add(Calendar.DATE, 7);
        Date weekend = today.getTime();
        if (date.after(weekstart) && date.before(weekend)) {
            today.setTime(date);
            return today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        } else {
            // Moves the calendar back to today's midnight, so formatShortDate takes this year as
            // the reference.
            today.add(Calendar.DATE, -7);
            str = formatShortDate(date, today);
        }
        return str;
    }

    /**
     * Builds four statuses of type "default" in a fixed order. Each name is paired with the id at
     * the same index, for example "created" with "201".
     */
    public static java.util.List<TaskStatus> createTaskStatuses() {
        java.util.List<String> names = java.util.Arrays.asList("created", "opened", "paused", "closed");
        java.util.List<String> ids = java.util.Arrays.asList("201", "200", "500", "400");
        java.util.List<TaskStatus> taskStatuses = new java.util.ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            TaskStatus taskStatus = new TaskStatus();
            taskStatus.setType("default");
            taskStatus.setValue(names.get(i));
            taskStatus.setId(ids.get(i));
            taskStatus.setPrimaryStatus(names.get(i));
            taskStatuses.add(taskStatus);
        }
        return taskStatuses;
    }

    /**
     * Works like createSaveCallback, but the follow-up write goes through saveActivity with a null
     * activity, so the chain ends there, and failures are only logged.
     */
    public static com.google.android.gms.tasks.OnCompleteListener createAttachmentCallback(Map<String, Object> activity, String refId) {
        return task -> {
            if (task.isSuccessful()) {
                if (activity != null) {
                    saveActivity(null, "activities/", activity, refId);
                }
            } else {
                Log.d("calrono", "Attachment updation failed - " + task.getException());
            }
        };
    }

    /**
     * The result ends in "/", and a collection name such as "activities/" is appended to it.
     */
    public static String buildActivityPath(String refId) {
        return Constants.huddlesPathPrefix + refId + "/";
    }

    /**
     * Splits an index into three bands. Indexes 0–3 give (4, i+1), indexes 4–14 give (2, i-3), and
     * indexes 15 and up give (1, i-14). For example, i=5 gives (2, 2), and DURATION_LABELS[5] is
     * "2 months".
     */
    public static Pair<Integer, Integer> computeSpanAndOffset(int i) {
        if (i > 14) {
            return new Pair(1, i - 14);
        } else if (i > 3) {
            return new Pair<>(2, i - 3);
        } else {
            return new Pair(4, i + 1);
        }
    }

    /**
     * The value is cast to int before the switch. 1 and any other unlisted value return 0, which
     * is not a drawable id. 2 and 3 map to the medium and highest drawables.
     */
    public static int priorityIconRes(long priority) {
        switch ((int) priority) {
            case 1:
                return 0;
            case 2:
                return R.drawable.medium_priority_vector;
            case 3:
                return R.drawable.highest_priority_vector;
        }
        return 0;
    }

    /**
     * Matching ignores case. Anything other than high or medium, including "low" and unknown text,
     * gives 1. A null name throws on toLowerCase.
     */
    public static int priorityFromName(String name) {
        switch (name.toLowerCase()) {
            case "high":
                return 3;
            case "medium":
                return 2;
            default:
                return 1;
        }
    }

    /**
     * For 2 and 3 this is the reverse of priorityFromName, and any other value gives low. A null
     * priority throws on intValue.
     */
    public static int priorityLabelRes(Long priority) {
        switch (priority.intValue()) {
            case 3:
                return R.string.high;
            case 2:
                return R.string.medium;
            default:
                return R.string.low;
        }
    }

    /**
     * Gives the same names that priorityFromName accepts, so a value of 1 to 3 survives a round
     * trip. Any other value gives "low".
     */
    public static String priorityName(Long priority) {
        switch (priority.intValue()) {
            case 3:
                return "high";
            case 2:
                return "medium";
            default:
                return "low";
        }
    }

    /**
     * "opened" and "published" both show the on-track text. Unknown statuses are returned
     * unchanged, and null gives "NA".
     */
    public static String statusLabel(android.content.Context context, String status) {
        if (status == null) return "NA";
        switch (status) {
            case "opened":
            case "published":
                return context.getString(R.string.on_track);
            case "closed":
                return context.getString(R.string.closed);
            default:
                return status;
        }
    }

    /**
     * Null gives greyish. opened, paused and closed each have their own color, and every other
     * status, including the sync-completed one, is grey.
     */
    public static int statusColor(android.content.Context context, String status) {
        if (status == null) return ContextCompat.getColor(context, R.color.greyish);
        switch (status) {
            case "opened":
                return ContextCompat.getColor(context, R.color.rmb_approved);
            case "paused":
                return ContextCompat.getColor(context, R.color.freedraw_orange);
            case "closed":
                return ContextCompat.getColor(context, R.color.calrono_title);
            case "currentDropdownSyncCompleted":
                return ContextCompat.getColor(context, R.color.grey);
            default:
                return ContextCompat.getColor(context, R.color.grey);
        }
    }

    /**
     * Returns "" for a null status or an empty value. A default-type "opened" is replaced by the
     * started string. The result is then capitalized after lowercasing, so "PAUSED" gives
     * "Paused".
     */
    public static String statusDisplayText(Context context, TaskStatus status) {
        if (status == null || status.getValue().isEmpty()) return "";
        String text = status.getValue().toLowerCase();
        if (text.equals("opened") && status.getType().equals("default")) {
            text = context.getString(R.string.started);
        }
        if (text.length() == 1) {
            return text.toUpperCase();
        } else {
            return text.substring(0, 1).toUpperCase() + text.substring(1);
        }
    }

    /**
     * Converts sp to pixels with the display metrics, then measures the glyphs' tight bounds in
     * the regular font. This width can differ from Paint.measureText, which returns the advance
     * width.
     */
    public static int measureTextWidth(Context context, String text, int spValue) {
        Paint textPaint = new Paint();
        Rect bounds = new Rect();
        Typeface typeface = FontProvider.getInstance(context).getRegularFont();
        textPaint.setTypeface(typeface);
        float pixelPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics());

        textPaint.setTextSize(pixelPx);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = bounds.width();
        return textWidth;
    }

    /**
     * Hides the keyboard using the view's window token, and does nothing when the service or the
     * view is null.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
