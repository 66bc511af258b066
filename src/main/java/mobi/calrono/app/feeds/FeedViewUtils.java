/*
 * Static helpers behind the feed screens. Several read or rewrite the signed-in user's cached
 * profile JSON, stored under "userDetails_" plus the cached current account id. Others turn post
 * and comment text into SpannableStrings: stored tag ranges are replaced by user names and
 * re-indexed as the text changes length, the names are made clickable toward a profile, and
 * hashtags are drawn bold. Avatar binders show a loaded thumbnail or a colored circle with
 * initials, writing the chosen color back into the JSON they are given. The dialog helpers share
 * the static currentDialog, which each new dialog overwrites, and the feed refresh and
 * temporary-post handlers read and change fields of the passed FeedBaseActivity, such as
 * pendingPosts and its feed adapter, from inside server callbacks.
 */
package mobi.calrono.app.feeds;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.tagview.TaggableEditText;
import mobi.calrono.app.feeds.tagview.TagSpan;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.feedsV2.models.UserTagModel;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.files.CalronoFiles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so each helper works only on the Activity, Context, view or JSON passed
 * in, plus the shared currentDialog field.
 */
public class FeedViewUtils {

    /**
     * Set by showAlertDialog, showAlertDialogWithButtons, showSingleButtonDialog and
     * showDialogSafely, each of which overwrites it. Cancel handlers and showDiscardDialog's
     * confirm handler act on whatever dialog was created last, not necessarily the one the tapped
     * button belongs to.
     */
    public static AlertDialog currentDialog;

    /**
     * Private app directory and file suffix used by handleTempPostResponse when a recorded audio
     * file is renamed to "<server _id>.aac" after its temporary post is confirmed.
     */
    public static String AUDIO_FOLDER_NAME = "calrono_audio";
    public static String AUDIO_EXTENSION = ".aac";
    /**
     * Avatar background colors for people without a picture. Each entry is handed to
     * Color.parseColor, so every value has to stay in "#rrggbb" form. bindProfilePic picks one at
     * random, while bindPicByType, bindProfilePicOnly and bindProfilePicWithLoader use the first
     * entry.
     */
    private static String [] AVATAR_COLORS = new String []{
            "#4dd0e1",
            "#4fc3f7",
            "#4db6ac",
            "#81c784",
            "#aed581",
            "#d4e157",
            "#ffb74d",
            "#ff8a65",
            "#a1887f",
            "#bdbdbd",
            "#90a4ae",
            "#e57373",
            "#f06292",
            "#ba68c8",
            "#7986cb",
            "#29b6f6",
            "#00bcd4",
            "#00cccb",
            "#ff9a66",
            "#ffd866"
    };
    
    /**
     * Joins firstName and lastName from the current account's cached user with one space;
     * optString gives "" for a missing key, so a missing part leaves a leading or trailing space.
     * The cached entry must exist, as there is no null check here.
     */
    public static String getUserFullName(Context context){
        JSONObject user = CacheStore.getJsonObject(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"));
        return user.optString("firstName") +" "+user.optString("lastName");
    }

    /**
     * Reads "gender" from the current account's cached user JSON; gives "" when the key is absent.
     */
    static String getUserGender(Context context){
        JSONObject user = CacheStore.getJsonObject(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"));
        return user.optString("gender");
    }

    /**
     * Two-letter (or one-letter) upper-case initials for an avatar. Examples: "ann lee" gives
     * "AL", "maria" gives "MA", "j" gives "J", and null or blank gives "".
     */
    public static String getInitials(String name) {
        try {
            if (name == null || name.trim().equals("")) return "";

            // Splitting on a single space means repeated spaces produce empty parts: "Ann  Lee"
            // yields ["Ann", "", "Lee"], the second substring throws, and the catch below returns
            // "A".
            String[] names = name.trim().split(" ");

            // Only the first two words count: "Ann Marie Lee" gives "AM".
            if (names.length >= 2) {
                String firstInitial = names[0].substring(0, 1).toUpperCase();
                String secondInitial = names[1].substring(0, 1).toUpperCase();
                return firstInitial + secondInitial;
            } else if (names[0].length() == 1) {
                String initials = names[0].substring(0, 1).toUpperCase();
                return "" + initials;
            } else {
                // A single word of two or more letters gives its first two letters, upper-cased.
                String initials = names[0].substring(0, 2).toUpperCase();
                return "" + initials;
            }
        }

        catch (Exception x){
            // Fallback after any failure above: the first character of the trimmed name, or "" if
            // even that cannot be taken.
            try {
                String initial = name.trim().substring(0, 1).toUpperCase();
                return initial;
            }
            catch (Exception y){
                return "";
            }

        }
    }

    /**
     * Builds the listener for a post's like counter. It opens FeedLikesActivity with action
     * "like", the account details as a JSON string and the post id, but only when the post has at
     * least one like.
     */
    static View.OnClickListener createLikesClickListener(final FeedBaseActivity activity, final Feeds feeds){
             return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With zero likes the click does nothing at all, not even the animation.
                    if (feeds.getLiked_count() != 0) {
                        final Animation anim = AnimationUtils.loadAnimation(activity, R.anim.apply_leave_zoom_in);
                        anim.setAnimationListener(activity);
                        activity.avatarImage.startAnimation(anim);

                        final View view1 = view;
                        // The launch is posted to the clicked view's message queue, so it runs
                        // after this click callback returns, once the zoom animation has been
                        // started on activity.avatarImage with the activity as its listener.
                        view1.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(activity, FeedLikesActivity.class);
                                intent.putExtra("action", "like");
                                intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
                                intent.putExtra("_id", feeds.getId());
                                activity.startActivity(intent);
                            }
                        });
                    }
                }
            };
    }

    /**
     * Unlike the other current-user readers, this one returns "" instead of throwing when no
     * cached user exists.
     */
    public static String getOrgLogo(Context context){
        JSONObject user = CacheStore.getJsonObject(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"));
        if (user==null)return "";
        return user.optString("org_logo");
    }

    /**
     * Builds a timestamped JPEG path in the free-draw directory. The returned file is not created;
     * only its directory is.
     */
    public static File createImageFile(Context context){
        File dir = new File(CalronoHelper.getFreedrawDir(context));

        // If the directory is missing and cannot be made, null is returned, so callers must check
        // before writing.
        if(!dir.exists() && !dir.mkdirs()){

            Log.d(context.getString(R.string.error), "Oops! Failed create ");
            return null;
        }

        // The timestamp has one-second resolution and a fixed US locale for ASCII digits; two
        // calls within the same second give the same path, for example "IMG_yyyyMMdd_HHmmss.jpg"
        // with the same digits.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir.getPath() +
                File.separator + "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Wraps a new camera-directory file from createPhotoFile in a FileProvider content URI. The
     * authority is the package name plus ".fileprovider", which has to match the provider declared
     * for the app.
     */
    public static Uri createImageUri(Context context){
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", createPhotoFile(context));
    }

    /**
     * Width in pixels of the activity's default display.
     */
    static int getScreenWidth(Activity activity){
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width;
        // Display.getSize needs API level 13 (HONEYCOMB_MR2); earlier versions use the deprecated
        // getWidth, which gives the same pixel width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }
        return width;
    }


    /**
     * Loads one image off the UI thread, scales it to a fixed 300 dp width with the same aspect
     * ratio, then shows it in the given ImageView. Only the first URI passed to execute is used.
     */
    public static class ScaledBitmapLoader extends AsyncTask<Uri, Bitmap, Bitmap> {
        /**
         * Remembers the URI last loaded; set in doInBackground from the first argument.
         */
        Uri lastUri;
        Context context;
        ImageView imageView;

        public ScaledBitmapLoader(Context context, ImageView imageView) {
            this.context = context;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Uri... uris) {
            try {
                // The target width is 300 dp converted to pixels: on a density of 2.0 it is 600
                // px.
                float width = context.getResources().getDisplayMetrics().density * 300f;
                lastUri = uris[0];
                Bitmap galleryBitmap = ImageLoader.loadBitmap(context, lastUri);


                // The height follows the same ratio. A 1200x900 image at density 2.0 gives scale
                // 0.5 and a 600x450 result; images narrower than the target are scaled up.
                float scale    = width / galleryBitmap.getWidth();
                int   newScale = (int) (galleryBitmap.getHeight() * scale);

                Bitmap scaledImage = Bitmap.createScaledBitmap(galleryBitmap, (int) width, newScale, true);

                return scaledImage;
            }
            catch(Exception x){
                // Any load or scaling failure returns null, and onPostExecute then sets null on
                // the ImageView, leaving it empty.
                x.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the UI thread, which is why the ImageView is touched here rather than in
         * doInBackground.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
            super.onPostExecute(bitmap);
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest untouched: "john doe" becomes "John
     * doe". For "" or null the substring call throws, the exception is swallowed, and the input
     * comes back unchanged.
     */
    public static String capitalize(String name){
        try {
            name = name.substring(0, 1).toUpperCase() + name.substring(1);
        }
        catch (Exception x){}
        return name;
    }

    /**
     * Span used by highlightHashtags. A tap only logs the tag text; the tag is drawn bold black
     * with no underline.
     */
    private static ClickableSpan createHashtagSpan(final Context context, final String tag) {
        return new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Log.e("tag-->", tag);
            }

            @Override
            public void updateDrawState(TextPaint ds) { // override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
                ds.setColor(ContextCompat.getColor(context,R.color.black));
                ds.setTypeface(Typeface.DEFAULT_BOLD);
            }
        };
    }

    /**
     * Converts a length in milliseconds to a zero-padded "mm:ss" string using the default locale
     * for the digits.
     */
    public static String formatDuration(long duration) {
        StringBuffer buf = new StringBuffer();
        // Example: 125000 ms gives hours 0, minutes 2 and seconds 5, formatted as "02:05".
        int hours = (int) (duration / (1000 * 60 * 60));
        int minutes = (int) ((duration % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((duration % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
        return buf.append(String.format(Locale.getDefault(), "%02d", minutes))
                .append(":")
                .append(String.format(Locale.getDefault(), "%02d", seconds))
                .toString();
    }

    /**
     * The device's default time zone ID, for example "Europe/London".
     */
    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Builds a compact owner object for any user id from the cached "userDetails_" entry. If that
     * entry is missing the result is an empty JSONObject rather than null.
     */
    public static JSONObject buildUserJson(Context context, String userId) {
        JSONObject user = CacheStore.getJsonObject(context, "userDetails_" + userId);
        JSONObject owner = new JSONObject();

        // Name is "firstName lastName" with one space; designations are summarized by
        // getDesignationsSummary, which reads the same cache entry again.
        if (user != null) {
            CalronoHelper.putSafe(owner, "name",
                    user.optString("firstName") + " " + user.optString("lastName"));
            CalronoHelper.putSafe(owner, "_id", user.optString("userid"));
            CalronoHelper.putSafe(owner, "profile_pic_thumbnail", user.optString("profilePicThumbnailUrl"));
            CalronoHelper.putSafe(owner, "designations", getDesignationsSummary(context, userId));
            CalronoHelper.putSafe(owner, "gender", user.optString("gender"));
            // Falls back to "#bdbdbd", one of the AVATAR_COLORS entries, when the cached user has
            // no color.
            CalronoHelper.putSafe(owner, "pic_color", user.optString("pic_color", "#bdbdbd"));

            // Dates of joining and birth come from a separate "nodes_" cache entry and are added
            // only when it exists; opt keeps their stored type.
            JSONObject nodes = CacheStore.getJsonObject(context, "nodes_" + userId);
            if (nodes != null) {
                CalronoHelper.putSafe(owner, "doj", nodes.opt("doj"));
                CalronoHelper.putSafe(owner, "dob", nodes.opt("dob"));
            }
        }

        return owner;
    }

    /**
     * Returns null when the cached user has no "permissions" array; throws if the current user is
     * not cached.
     */
    public static JSONArray getPermissions(Context context){
        JSONObject jsonObject = CacheStore.getJsonObject(context, "userDetails_" + CacheStore.getString(context, "currentAccountId"));
        return jsonObject.optJSONArray("permissions");
    }

    /**
     * Builds a nested structure: the outer object has name, user_id and an "owner" object holding
     * name, gender, following=true, picture URLs and the designations summary. The cached user
     * must exist, as it is read without a null check.
     */
    public static JSONObject buildOwnerJson(Context context, String userId) {
        JSONObject user = CacheStore.getJsonObject(context, "userDetails_" + userId);
        JSONObject owner = new JSONObject();
        JSONObject event_person = new JSONObject();
        CalronoHelper.putSafe(event_person, "name",
                user.optString("firstName") + " " + user.optString("lastName"));
        CalronoHelper.putSafe(owner, "name",
                user.optString("firstName") + " " + user.optString("lastName"));
        CalronoHelper.putSafe(owner, "gender", user.optString("gender"));
        // following is always set to true in this object.
        CalronoHelper.putSafe(owner, "following", Boolean.TRUE);
        CalronoHelper.putSafe(event_person, "user_id", user.optString("userid"));
        CalronoHelper.putSafe(owner, "profile_pic_thumbnail", user.optString("profilePicThumbnailUrl"));
        CalronoHelper.putSafe(owner, "cover_pic", user.optString("coverPicUrl"));
        CalronoHelper.putSafe(owner, "designations", getDesignationsSummary(context, userId));
        CalronoHelper.putSafe(event_person, "owner", owner);
        return event_person;
    }

    static String  getProfilePicThumbnailUrl(Context context){
        JSONObject profilePicThumbnailUrl = CacheStore.getJsonObject(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"));
        return profilePicThumbnailUrl.optString("profilePicThumbnailUrl");
    }

    /**
     * Returns the downloaded copy of a video if it exists, otherwise the remote URL unchanged, so
     * callers can pass the result straight to a player.
     */
    public static String getLocalVideoPath(Context context, String video_url){
        // The local name is the URL's id from urlToId plus the URL's extension, e.g. an id with
        // ".mp4" appended for an mp4 URL.
        String ext = new CalronoFiles().getFileExtension(video_url);
        String id = CalronoHelper.urlToId(video_url);
        id +=  "." + ext;
        String file_path = new CalronoFiles().getFilePath(context, CalronoFiles.FileType.VIDEO, id, false);
        File file = new File(file_path);
        // Only an existing file counts; the path is not checked for completeness.
        if (file.exists()) return file.getAbsolutePath();
        return video_url;
    }

    /**
     * Reads and logs the current user's "userid" from the cache; the cached entry must exist.
     */
    public static String getUserId(Context context) {
        JSONObject user = CacheStore.getJsonObject(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"));
        Log.v("userid", user.optString("userid"));
        return user.optString("userid");
    }

    /**
     * Handles the server reply for a post that was shown locally under a temp_id. Non-200 statuses
     * change nothing, leaving the post in pendingPosts.
     */
    public static void handleTempPostResponse(FeedBaseActivity activity, String response, int status) {
        // On a 200 with success, the pending post gets the server _id, the list entry with the
        // same temp_id is replaced by the server's "result", any recorded audio is moved to its
        // final name, and the pending entry is removed.
        if(status == 200){
            try {
                JSONObject object = CalronoHelper.parseJson(response);
                if(object.optBoolean("success")){
                    // pendingPosts maps temp_id to the locally built post JSON.
                    JSONObject feed = activity.pendingPosts.get(object.optString("temp_id"));
                    CalronoHelper.putSafe(feed,"_id",object.optString("_id"));
                    replaceTempPost(activity,object);
                    activity.feedAdapter.notifyDataSetChanged();
                    if (object.length()>0) {
                        activity.listView.setVisibility(View.VISIBLE);

                    }
                    else {
                        activity.listView.setVisibility(View.INVISIBLE);
                    }
                    // playerMap is keyed by the same temp_id; a holder is present only when the
                    // post has recorded audio whose path is stored as its category.
                    CategoryHolder categoryHolder = activity.playerMap.get(object.optString("temp_id"));
                    if (object.length()>0) {
                        activity.listView.setVisibility(View.VISIBLE);

                    }
                    else {
                        activity.listView.setVisibility(View.INVISIBLE);
                    }

                    Log.v("id","res "+categoryHolder);
                    if (categoryHolder!=null ) {
                        // getDir returns the app-private "calrono_audio" directory, creating it
                        // when needed.
                        File dir = activity.getDir(AUDIO_FOLDER_NAME, Context.MODE_PRIVATE);
                        File source_file = new File(categoryHolder.getCategory());
                        // The audio file is renamed to "<_id>.aac" in that directory, matching the
                        // name derived from AUDIO_FOLDER_NAME and AUDIO_EXTENSION.
                        source_file.renameTo(new File(dir, object.optString("_id") + AUDIO_EXTENSION));
                        categoryHolder.setCategory(null);
                    }
                    // Removal comes last, after the pending object has been updated and the list
                    // entry replaced.
                    activity.pendingPosts.remove(object.optString("temp_id"));
                }
                else{
                    // A server-side failure drops the pending post and shows the server's "error"
                    // text as a long toast.
                    activity.pendingPosts.remove(object.optString("temp_id"));
                    Toast.makeText(activity.getApplicationContext(),object.optString("error"),Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception x) {
                // A parse or other runtime failure is only printed; the pending entry then stays
                // in pendingPosts.
                x.printStackTrace();
            }
        }
    }

    /**
     * Parses "dd-MM-yyyy HH:mm:ss" with DateUtils2 and returns true when the current moment is
     * strictly after it; the Calendar round trip leaves the parsed time unchanged.
     */
    public static boolean isPastDate(String dateString){
        Date parsedDate = DateUtils2.parseDate(dateString,"dd-MM-yyyy HH:mm:ss");
        Date today = Calendar.getInstance().getTime();
        Calendar now = Calendar.getInstance();
        now.setTime(parsedDate);
        Date dateTimeToCompare = now.getTime();
        return today.after(dateTimeToCompare);
    }
    /**
     * True once the current time passes the start time minus the check-in window. A checkin_open
     * of 0 means the default of 30 minutes; otherwise its value in minutes is used.
     */
    public static boolean isCheckinOpen(String dateString, BaseFeeds baseFeeds){
        Date parsedDate = DateUtils2.parseDate(dateString,"dd-MM-yyyy HH:mm:ss");
        Date today = Calendar.getInstance().getTime();
        // Example: checkin_open 15 gives interval -15, so for a start at 10:00:00 the result turns
        // true after 09:45:00 and stays true after the start.
        int interval = baseFeeds.getCheckin_open() == 0?-30:baseFeeds.getCheckin_open()*-1;
        Calendar now = Calendar.getInstance();
        now.setTime(parsedDate);
        now.add(Calendar.MINUTE, interval);
        Date dateTimeToCompare = now.getTime();
        return today.after(dateTimeToCompare);
    }

    /**
     * Asymmetric comparison: a null first argument gives false whatever the second is, while a
     * non-null first argument with a null second gives true. Otherwise it is plain string
     * inequality: ("x", "x") gives false, ("x", "y") gives true.
     */
    public static boolean isDifferent (String a, String b){
        if (a == null)return false;
        if (b == null)return true;
        return !a.equals(b);
    }

    /**
     * Reloads a feed list. Online, it posts {"user_id"} to path and rebuilds the adapter from the
     * response; offline, it fills the adapter from the local offline cache for the same feedType
     * and feedKey.
     */
    public static void refreshFeedList(final FeedBaseActivity activity, String path, final String feedType, final String feedKey) {
        // The network check decides the source up front; a request that later fails does not fall
        // back to the offline cache.
        if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", activity.accountDetails.optString("userId"));
                JSONObject dto = new JSONObject();
                dto.put("url", path);
                dto.put("data", jsonObject);

                PostToServerTask task = new PostToServerTask(activity.getApplicationContext(), new PostCallback() {
                    @Override
                    public void onResult(String response, int status) {
                        // feedLoaded is set for every response status, before the status check.
                        activity.feedLoaded = true;
                        if (status == 200) {
                            AppDatabase db = AppDatabase.getInstance(activity);
                            JSONObject result = CalronoHelper.parseJson(response);
                            if (result.optBoolean("success")) {
                                JSONArray jsonArray = result.optJSONArray("result");
                                JSONArray feedItems = new JSONArray();
                                // Local pending posts go first so they appear above server items;
                                // their order follows pendingPosts' key iteration.
                                for (String key : activity.pendingPosts.keySet()) {
                                    feedItems.put(activity.pendingPosts.get(key));
                                }
                                // Server items follow in response order.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    feedItems.put(jsonArray.opt(i));
                                }
                                // The notification count from the same response is stored per
                                // account and the unread badge refreshed.
                                db.setNotificationCount(result.optInt("notifications"), activity.accountDetails.optString("accountId"));
                                activity.refreshUnreadBadge();
                                // This check runs before comments is replaced below, so it sees
                                // the list shown before the refresh: an empty list clears the
                                // stale offline copy.
                                if (activity.feedAdapter.comments.length() == 0) {
                                    db.deleteOfflineFeed(feedType, feedKey, activity.accountDetails.optString("accountId"));
                                }
                                // The merged array replaces the adapter data wholesale; nothing is
                                // merged with the previous list.
                                activity.feedAdapter.comments = feedItems;
                                activity.feedAdapter.notifyDataSetChanged();
                                // A pull-to-refresh also clears the offline copy, so the save
                                // below holds only the new items.
                                if (activity.refreshing) {
                                    db.deleteOfflineFeed(feedType, feedKey, activity.accountDetails.optString("accountId"));
                                }
                                // The saved items include pending posts as well as server items.
                                db.saveOfflineFeeds(feedItems, feedType, feedKey);
                                // New empty holder maps discard holders cached for the previous
                                // list.
                                activity.feedAdapter.reactionHolders = new HashMap<>();
                                activity.feedAdapter.commentHolders = new HashMap<>();
                                activity.feedAdapter.itemHolders = new HashMap<>();
                            } else {
                                Toast.makeText(activity.getApplicationContext(), "error", Toast.LENGTH_LONG).show();
                            }
                        }
                        // Stops the refresh spinner whatever the status; refreshing is then
                        // cleared.
                        if (activity.swipeRefresh != null)
                            activity.swipeRefresh.setRefreshing(false);
                        activity.refreshing = false;
                    }
                }, 1, activity.accountDetails.optString("accountId"));
                TaskExecutor.executeJson(task, dto, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Offline path: cached items for this feed and account replace the adapter data;
            // feedLoaded and refreshing are left as they were.
            AppDatabase db = AppDatabase.getInstance(activity);
            activity.feedAdapter.setFeedItems(db.getOfflineFeeds(feedType, feedKey, activity.accountDetails.optString("accountId")));
            activity.feedAdapter.notifyDataSetChanged();
            if (activity.swipeRefresh != null)
                activity.swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Opens the system document picker for images; the result arrives in the activity's
     * onActivityResult with requestCode.
     */
    public static void openImagePicker(Activity activity, int requestCode, boolean allowMultiple){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Multiple selection is requested only when allowMultiple is true; otherwise the picker
        // returns one image.
        if (allowMultiple)
           intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(Intent.createChooser(intent,activity.getString(R.string.select_picture)), requestCode);
    }

    /**
     * Opens the system document picker for any file type from a Fragment, so the result is
     * delivered to that fragment's onActivityResult.
     */
    public static void openFilePicker(Fragment fragment, int requestCode){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Multiple selection is always requested here, and no persistable grant flag is added,
        // unlike the image and video pickers.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivityForResult(Intent.createChooser(intent,fragment.getString(R.string.select_picture)), requestCode);
    }
    
    /**
     * Opens the system document picker for videos with a persistable read grant.
     */
    public static void openVideoPicker(Activity activity, int requestCode){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("video/*");
        // EXTRA_LOCAL_ONLY asks the picker to offer only content already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(Intent.createChooser(intent,activity.getString(R.string.select_picture)), requestCode);
    }

    /**
     * Scans the adapter's list for the first entry whose temp_id equals the response's temp_id and
     * overwrites it in place with the response's "result" object. If no entry matches, the list is
     * unchanged.
     */
    public static void replaceTempPost(FeedBaseActivity activity, JSONObject object) {

        for(int i = 0; i<activity.feedAdapter.comments.length();i++){
            // optString gives "" for a missing temp_id, so server posts without one never match a
            // real temp_id.
            if(activity.feedAdapter.comments.optJSONObject(i).optString("temp_id").equals(object.optString("temp_id"))){
                CalronoHelper.setArrayAt(activity.feedAdapter.comments,object.optJSONObject("result"), i);
                break;
            }
        }
    }

    /**
     * Converts the @-tags in an editor into the JSON array sent with a post or comment: name, _id,
     * link (the thumbnail URL) and the span's character offsets in the current text.
     */
    public static JSONArray getTaggedUsersJson(TaggableEditText editText) {
        List<TagSpan> tagSpans = editText.getTaggedUsers();
        // null is returned when the editor reports no tag list, while an empty list gives an empty
        // array.
        if (tagSpans == null) return null;

        int count = tagSpans.size();
        JSONArray tags = new JSONArray();

        for (int i = 0; i < count; i++) {
            JSONObject tagObject = new JSONObject();

            UserItem userItem = tagSpans.get(i).getTag();

            CalronoHelper.putSafe(tagObject, "name", userItem.getName());
            CalronoHelper.putSafe(tagObject, "_id", userItem.getId());
            CalronoHelper.putSafe(tagObject, "link", userItem.getThumbnailUrl());

            // start and end are the span's current offsets in the editable text; buildCommentText
            // and the feed builders later read these same keys.
            CalronoHelper.putSafe(tagObject, "start", editText.getText().getSpanStart(tagSpans.get(i)));
            CalronoHelper.putSafe(tagObject, "end", editText.getText().getSpanEnd(tagSpans.get(i)));
            tags.put(tagObject);
        }

        return tags;
    }

    /**
     * Clears the initials text of an avatar view; views without a defText are left alone.
     */
    public static void clearDefaultText(View itemView){
        TextView defText = (TextView) itemView.findViewById(R.id.defText);
        if (defText != null) {
            defText.setText("");
        }
    }

    /**
     * Loads an image and caps its longer side at 1240 px with the aspect kept; images no larger
     * than 1240 on both sides are returned as loaded.
     */
    public static Bitmap loadResizedBitmap(Context context, Uri uri){
        try {
            Bitmap galleryBitmap = ImageLoader.loadBitmap(context, uri);

            // Both orientations get the same cap. Example: a 3000x2000 image gives ratio
            // min(0.413, 0.62) = 0.413 and a 1240x827 result.
            if (galleryBitmap.getHeight() > galleryBitmap.getWidth()){
                if(galleryBitmap.getHeight()>1240 || galleryBitmap.getWidth()>1240){
                    galleryBitmap = scaleBitmap(galleryBitmap, 1240f, 1240f);
                }
            }
            else{
                if(galleryBitmap.getHeight()>1240 || galleryBitmap.getWidth()>1240){
                    galleryBitmap = scaleBitmap(galleryBitmap, 1240f, 1240f);
                }
            }

            return galleryBitmap;
        }
        catch (Exception x){
            x.printStackTrace();
            Log.e("error-->",Log.getStackTraceString(x));
            return null;
        }
    }

    /**
     * Deep copy so the text builders can shift start and end offsets without changing the tag list
     * held by the post model. A null list throws.
     */
    public static List<UserTagModel> copyUserTags(List<UserTagModel> userTagModels){
        List<UserTagModel> model = new ArrayList<>();
        for (UserTagModel m : userTagModels){
            // The constructor takes (id, end, link, name, start) in that order.
            model.add(new UserTagModel(m.get_id(),m.getEnd(),m.getLink(), m.getName(), m.getStart()));
        }
        return model;
    }

    /**
     * Same 1240 px cap as loadResizedBitmap, for a bitmap already in memory; any failure,
     * including a null bitmap, gives null.
     */
    public static Bitmap resizeIfLarge(Bitmap galleryBitmap){
        try{
            if (galleryBitmap.getHeight() > galleryBitmap.getWidth()){
                if(galleryBitmap.getHeight()>1240 || galleryBitmap.getWidth()>1240){
                    galleryBitmap = scaleBitmap(galleryBitmap, 1240f, 1240f);
                }
            }
            else{
                if(galleryBitmap.getHeight()>1240 || galleryBitmap.getWidth()>1240){
                    galleryBitmap = scaleBitmap(galleryBitmap, 1240f, 1240f);
                }
            }

            return galleryBitmap;
        }
        catch (Exception x){
            return null;
        }
    }

    /**
     * Scales so the longer side becomes exactly 1240 px, enlarging small images too: 620x310 gives
     * ratio min(2.0, 4.0) = 2.0 and a 1240x620 result.
     */
    public static Bitmap scaleBitmapTo1240( Bitmap photo)
    {
        float maxImageSize = 1240;
        // Taking the smaller ratio keeps both sides within 1240 while keeping the aspect ratio.
        float ratio = Math.min(
                (float) maxImageSize / photo.getWidth(),
                (float) maxImageSize / photo.getHeight());

        int width = Math.round( ratio*photo.getWidth());
        int height = Math.round( ratio*photo.getHeight());

        Bitmap newbitmap = Bitmap.createScaledBitmap( photo, width,
                height, true );
        return newbitmap;
    }

    /**
     * Sends the given JSON as "data" to the bulk-follow endpoint for the current account and user;
     * the callback receives the server response.
     */
    public static void bulkFollowUsers(final BaseActivity activity, final JSONObject feeds, PostCallback callback){
        JSONObject dto = new JSONObject();
        // The URL has the form baseUrl + "feeds/<accountId>/<userId>/bulk-follow/", with both ids
        // taken from the activity's accountDetails.
        String url = AppConstants.baseUrl+"feeds/"+activity.accountDetails.optString("accountId")+"/"+
                activity.accountDetails.optString("userId")+"/bulk-follow/";
        CalronoHelper.putSafe(dto,"data", feeds);
        CalronoHelper.putSafe(dto,"url",url);
        // The request runs through PostToServerTask's execute, so it does not block the caller.
        new PostToServerTask(activity,callback,2,activity.accountDetails.optString("accountId")).execute(dto);
    }

    /**
     * Fits a bitmap inside maxWidth x maxHeight with the aspect kept, by the smaller of the two
     * ratios. Example: 2000x1000 into 1240x1240 gives ratio 0.62 and 1240x620; smaller images are
     * enlarged.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float maxWidth, float maxHeight) {
        float ratio = Math.min(
                (float) maxWidth / bitmap.getWidth(),
                (float) maxHeight / bitmap.getHeight());

        int width = Math.round( ratio*bitmap.getWidth());
        int height = Math.round( ratio*bitmap.getHeight());

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width,
                height, true );

        return scaledBitmap;
    }

    /**
     * Shows the designations text only when the key exists and is not an empty string; otherwise
     * the view is removed from layout with GONE.
     */
    public static void setDesignations(JSONObject result, TextView roles){
        if (result.has("designations")) {
            if(!result.optString("designations").equals("")){
                roles.setVisibility(View.VISIBLE);
                roles.setText(result.optString("designations"));
            } else {
                roles.setVisibility(View.GONE);
            }
        }
        else {
            roles.setVisibility(View.GONE);
        }
        
    }

    /**
     * Runs a circular reveal centered on the view from startRadius to endRadius over milis
     * milliseconds, ending with the view at the requested visibility.
     */
    public static void revealView(float startRadius, float endRadius, final int visibility, final View myView, int milis) {

        Animator anim =
                ViewAnimationUtils.createCircularReveal(myView, myView.getWidth()/2, myView.getHeight()/2, startRadius, endRadius).setDuration(milis);
        // When showing, the view is made visible before the animation starts so the growing circle
        // can be seen; for other targets the change waits for the end.
        if (visibility == View.VISIBLE){
            myView.setVisibility(visibility);
        }
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Applies the target visibility when the animation ends, which hides a view only
                // after a shrinking reveal finishes.
                myView.setVisibility(visibility);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        anim.start();
    }

    /**
     * Builds the display text of a post with user tags turned into clickable names. With
     * checkLimit, texts of 500 or more characters are cut to their first 497 and a read-more label
     * is appended.
     */
    public static SpannableString buildFeedText(final Activity activity,Feeds feeds, final JSONObject userJson, boolean checkLimit) {
        String postText = "";

        // Polls show their question and other posts their text; a null value leaves "".
        if(feeds.getType().equals("poll")) {
            if (feeds.getQuestion()!=null) postText = feeds.getQuestion();}
        else{if (feeds.getText()!=null) postText = feeds.getText(); }
        SpannableString formattedText = null;
        boolean moreTextShown = false;
        StringBuilder feedTextBuilder ;

        // Tags are copied because the loops below rewrite their offsets as text is replaced.
        List<UserTagModel> usersArray = copyUserTags(feeds.getTags());
        if (!postText.equals("")){
            // Example: a 600-character text keeps characters 0 to 496, and moreTextShown later
            // adds "..." and the read-more label.
            if(postText.length() >= 500 && checkLimit){
                moreTextShown = true;
                feedTextBuilder = new StringBuilder(postText.substring(0,497));
            }
            else {
                feedTextBuilder = new StringBuilder(postText);
            }
        }
        else {
            feedTextBuilder = new StringBuilder(postText);
        }

        int tagCount = usersArray.size();
        formattedText = new SpannableString(feedTextBuilder.toString());
        try{
            // Tags are processed in list order, and each replacement shifts only the tags after
            // it, so the list must be sorted by start for the offsets to stay valid.
            for (int i=0;i<tagCount; i++){
                UserTagModel userTagModel = usersArray.get(i);
                int start = userTagModel.getStart() ;

                int end = userTagModel.getEnd() ;
                // With checkLimit, the first tag that does not fit inside the possibly shortened
                // text ends the loop, and all later tags are ignored.
                if((start>=feedTextBuilder.length() || end > feedTextBuilder.length()) && checkLimit){
                    // cut off the tag that no longer fits into the shortened text
                    if (start <= feedTextBuilder.length() && end > feedTextBuilder.length()) {
                        feedTextBuilder.replace(start, feedTextBuilder.length(), "");
                    } else if (start < feedTextBuilder.length()) {
                        feedTextBuilder.replace(start, end, "");
                    }
                    // Without checkLimit there is no such guard, so an out-of-range tag makes
                    // substring throw and the catch returns the text without spans.
                    break;
                }
                String oldTag = feedTextBuilder.substring(start,end);
                // The stored range is replaced by the tag's name plus a space. diff equals name
                // length minus old range length, so newEnd = start + name length, and the span
                // covers the name but not the added space.
                String newTag = userTagModel.getName()+" ";
                int diff = (newTag.length() - 1 - oldTag.length());                 // To be added to end of tag
                int newEnd = end + diff;
                // Example: a tag at 3 to 6 ("@jo") with name "Jo Ray" gives diff 3 and newEnd 9,
                // so the span covers "Jo Ray".
                userTagModel.setEnd(newEnd);                      // adjust end index

                // When the old range already has the name's length, diff is 0 and the text is left
                // as it was, with no space added.
                if (diff != 0){
                    final int j = i + 1;
                    feedTextBuilder.replace(start,end,newTag);                      // replace tag in text
                    shiftTagRanges(usersArray,j,diff);                       // adjust indices in the subsequent tags

                }

            }
            // The ellipsis and label are added only after all tag replacements, so tag offsets
            // never point into them.
            if (checkLimit&&moreTextShown){

                feedTextBuilder.append("...");
                feedTextBuilder.append(activity.getString(R.string.read_more));
            }
            else{
                moreTextShown = false;
            }
            // The string is rebuilt here because SpannableString is immutable; all spans are
            // attached to this final text.
            formattedText = new SpannableString(feedTextBuilder.toString());
            ClickableSpan[] clickableSpans = new ClickableSpan[feeds.getTags().size()];
            for (int i=0;i< feeds.getTags().size(); i++){
                UserTagModel userTagModel = usersArray.get(i);
                int start = userTagModel.getStart() ;
                int end = userTagModel.getEnd() ;

                // Same fit check as the first loop, so spans are attached only to tags that
                // survived it.
                if((start>=feedTextBuilder.length() || end > feedTextBuilder.length()) && checkLimit){
                    break;
                }
                final String id = userTagModel.get_id();
                clickableSpans[i] = new ClickableSpan() {
                    String userId = id;

                    @Override
                    public void onClick(View view) {
                        // A tap opens the tagged user's profile unless the tag is the viewer's own
                        // "userId" from userJson.
                        if (!userId.equals(userJson.optString("userId"))) {
                            ActivityLauncher.openUserProfile(activity,userId,userJson);
                        }
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {// override updateDrawState
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false); // set to false to remove underline
                        ds.setColor(ContextCompat.getColor(activity,R.color.calrono_title));
                    }
                };
                formattedText.setSpan(clickableSpans[i], start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The last nine characters of the final text are drawn grey.
            if (moreTextShown){
                formattedText.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(activity.getApplicationContext(), R.color.fab_text_grey)),
                        formattedText.length() - 9, formattedText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        return formattedText;
    }

    /**
     * Read-modify-write of the current user's cached JSON that drops "coverPicUrl" and stores the
     * object back.
     */
    public static void removeCoverPic(Context context){
        JSONObject userObject = CacheStore.getJsonObject(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"));
        userObject.remove("coverPicUrl");
        CacheStore.put(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"),userObject);
    }

    /**
     * Same tag-replacement algorithm as buildFeedText for an OtherPosts model. When the text is
     * cut, only "..." is appended, with no read-more label and no grey span.
     */
    public static SpannableString buildOtherPostText(final Activity context,OtherPosts feeds, final JSONObject userJson, boolean checkLimit) {
        String postText = "";
        if(feeds.getType().equals("poll")) {
            if (feeds.getQuestion()!=null) postText = feeds.getQuestion();}
        else{if (feeds.getText()!=null) postText = feeds.getText(); }

        SpannableString formattedText = null;
        boolean moreTextShown = false;
        StringBuilder feedTextBuilder ;

        List<UserTagModel> usersArray = copyUserTags(feeds.getTags());
        if (!postText.equals("")){
            // The same cut as buildFeedText: 500 or more characters with checkLimit keep the first
            // 497.
            if(postText.length() >= 500 && checkLimit){
                moreTextShown = true;
                feedTextBuilder = new StringBuilder(postText.substring(0,497));
            }
            else {
                feedTextBuilder = new StringBuilder(postText);
            }
        }
        else {
            feedTextBuilder = new StringBuilder(postText);
        }

        int tagCount = usersArray.size();
        formattedText = new SpannableString(feedTextBuilder.toString());
        try{
            for (int i=0;i<tagCount; i++){
                UserTagModel userTagModel = usersArray.get(i);
                int start = userTagModel.getStart() ;

                int end = userTagModel.getEnd() ;
                if((start>=feedTextBuilder.length() || end > feedTextBuilder.length()) && checkLimit){
                    // cut off the tag that no longer fits into the shortened text
                    if (start <= feedTextBuilder.length() && end > feedTextBuilder.length()) {
                        feedTextBuilder.replace(start, feedTextBuilder.length(), "");
                    } else if (start < feedTextBuilder.length()) {
                        feedTextBuilder.replace(start, end, "");
                    }
                    break;
                }
                String oldTag = feedTextBuilder.substring(start,end);
                String newTag = userTagModel.getName()+" ";
                int diff = (newTag.length() - 1 - oldTag.length());                 // To be added to end of tag
                int newEnd = end + diff;
                userTagModel.setEnd(newEnd);                      // adjust end index
                if (diff != 0){
                    final int j = i + 1;
                    feedTextBuilder.replace(start,end,newTag);                      // replace tag in text
                    shiftTagRanges(usersArray,j,diff);                       // adjust indices in the subsequent tags
                }


            }
            // Only the ellipsis is added here, so the returned text ends three characters after
            // the last kept character.
            if (checkLimit&&moreTextShown){

                feedTextBuilder.append("...");

            }
            formattedText = new SpannableString(feedTextBuilder.toString());
            ClickableSpan[] clickableSpans = new ClickableSpan[feeds.getTags().size()];
            for (int i=0;i< feeds.getTags().size(); i++){
                UserTagModel userTagModel = usersArray.get(i);
                int start = userTagModel.getStart() ;
                int end = userTagModel.getEnd() ;
                if((start>=feedTextBuilder.length() || end > feedTextBuilder.length()) && checkLimit){
                    break;
                }
                final String id = userTagModel.get_id();
                clickableSpans[i] = new ClickableSpan() {
                    String userId = id;

                    @Override
                    public void onClick(View view) {

                        if (!userId.equals(userJson.optString("userId"))) {
                            ActivityLauncher.openUserProfile(context, userId, userJson);
                        }
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {// override updateDrawState
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false); // set to false to remove underline
                        ds.setColor(ContextCompat.getColor(context,R.color.calrono_title));
                    }
                };
                formattedText.setSpan(clickableSpans[i], start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
        catch (Exception x) {
            x.printStackTrace();
        }
        return formattedText;
    }

    /**
     * Drops "profilePicThumbnailUrl" from the current user's cached JSON and stores the object
     * back.
     */
    public static void removeProfilePicThumbnail(Context context){
        JSONObject userObject = CacheStore.getJsonObject(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"));
        userObject.remove("profilePicThumbnailUrl");
        userObject.remove("profilePicThumbnailUrl");
        CacheStore.put(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"),userObject);
    }

    /**
     * JSON version of the tag-replacement algorithm for comments and feed items. Tags are read
     * from the item's "tags" array, rewritten in a private copy, and turned into clickable name
     * spans.
     */
    public static SpannableString buildCommentText(final Activity activity, JSONObject feedItem, final JSONObject userJson, final boolean checkLimit) {
        boolean moreTextShown = false;
        StringBuilder text;
        SpannableString formattedText = null;

        // The tags are copied by serializing and reparsing, so offsets written below do not change
        // feedItem. The "tags" array must be present because this line runs outside the try block.
        JSONArray temp = CalronoHelper.parseJsonArray(feedItem.optJSONArray("tags").toString());
        // A "text" key is preferred and may be cut to 497 characters when it has 500 or more and
        // checkLimit is set; otherwise "comment" is used and never cut.
        if (feedItem.has("text")){
            if(feedItem.optString("text").length() >= 500 && checkLimit){
                moreTextShown = true;
                text = new StringBuilder(feedItem.optString("text").substring(0,497));
            }
            else {
                text = new StringBuilder(feedItem.optString("text"));
            }
        }
        else {
            // With neither key present, optString gives "" and the result is an empty string.
            text = new StringBuilder(feedItem.optString("comment"));
        }
        JSONArray usersArray;

        usersArray = temp;
        int tagCount = usersArray.length();

        formattedText = new SpannableString(text.toString());
        try {
            for (int i=0;i<tagCount;i++){
                JSONObject userTag = usersArray.optJSONObject(i);
                int start = userTag.optInt("start") ;
                int end = userTag.optInt("end") ;
                // Same fit rule as buildFeedText: with checkLimit, a tag crossing the cut is
                // trimmed from the text and all later tags are ignored.
                if((start>=text.length() || end > text.length()) && checkLimit){
                    // cut off the tag that no longer fits into the shortened text
                    if (start <= text.length() && end > text.length()) {
                        text.replace(start, text.length(), "");
                    } else if (start < text.length()) {
                        text.replace(start, end, "");
                    }
                    break;
                }
                String oldTag = text.substring(start,end);
                String newTag = userTag.optString("name").concat(" ");
                int diff = (newTag.length() - 1 - oldTag.length());                 // To be added to end of tag
                int newEnd = end + diff;
                CalronoHelper.putSafe(userTag,"end",newEnd);                      // adjust end index
                // Equal lengths need no replacement; end is still written back above.
                if (diff == 0) continue;                                             // no replacement needed
                text.replace(start,end,newTag);                      // replace tag in text
                // Later tags move by diff, using the JSON shifting helper.
                shiftTagOffsets(usersArray, i+1, diff);                       // adjust indices in the subsequent tags
            }
            // moreTextShown can only be true when checkLimit was set, so uncut comments never get
            // the read-more label.
            if (moreTextShown){
                text.append("...");
                text.append(activity.getString(R.string.read_more));
            }
            formattedText = new SpannableString(text.toString());
            // Spans are attached in tag order until the first tag outside the final text when
            // checkLimit is set.
            ClickableSpan[] clickableSpans = new ClickableSpan[feedItem.optJSONArray("tags").length()];
            for (int i=0;i< feedItem.optJSONArray("tags").length(); i++){
                JSONObject userTag = usersArray.optJSONObject(i);
                final int start = userTag.optInt("start") ;
                final int end = userTag.optInt("end") ;
                if((start>=text.length() || end > text.length()) && checkLimit){
                    break;
                }
                final String id = userTag.optString("_id");
                userTag.optInt("template",-1);
                Intent intent = new Intent(activity, FeedHomeActivity.class);

                clickableSpans[i] = new ClickableSpan() {
                    String tag_id = id;

                    @Override
                    public void onClick(View view) {
                        // Every tag opens the tagged user's profile, including the viewer's own.
                        ActivityLauncher.openUserProfile(activity,tag_id,userJson);
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {// override updateDrawState
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false); // set to false to remove underline
                        ds.setColor(ContextCompat.getColor(activity, R.color.calrono_title));
                    }
                };
                formattedText.setSpan(clickableSpans[i], start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (moreTextShown)
                formattedText.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(activity.getApplicationContext(), R.color.fab_text_grey)),
                        formattedText.length() - 9, formattedText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        return formattedText;
    }

    /**
     * Shows the shared alert layout with a message, header color and icon, and stores the dialog
     * in currentDialog.
     */
    public static void showAlertDialog(final Activity context, String message, int iconResource, int headerColor, final View.OnClickListener onClickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alert_dialog, null);
        builder.setView(dialogLayout);

        TextView messageView = (TextView) dialogLayout.findViewById(R.id.message);
        TextView doneView = (TextView) dialogLayout.findViewById(R.id.tvDone);
        TextView cancelView = (TextView) dialogLayout.findViewById(R.id.tvCancel);
        RelativeLayout btnCancel = (RelativeLayout) dialogLayout.findViewById(R.id.btn_cancel);
        RelativeLayout btContinue = (RelativeLayout) dialogLayout.findViewById(R.id.btDone);
        messageView.setText(message);
        dialogLayout.findViewById(R.id.titleSection).setBackgroundColor(headerColor);
        ((ImageView) dialogLayout.findViewById(R.id.titleIcon)).setImageResource(iconResource);
        // The dialog is shown right away, before the buttons are wired; the listeners set below
        // still take effect for later taps.
        currentDialog = builder.create();
        currentDialog.show();
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide keeps the dialog attached to the window, so it can be shown again through
                // currentDialog.
                currentDialog.hide();
            }
        });

        // The continue button gets only the caller's listener, which has to close the dialog
        // itself if needed.
        btContinue.setOnClickListener(onClickListener);
    }

    /**
     * Like buildFeedText but the text is never cut and no ellipsis or label is added; checkLimit
     * still decides whether out-of-range tags stop the loop or make it throw.
     */
    public static SpannableString buildFeedTextNoLimit(final Activity activity,Feeds feeds, final JSONObject userJson, boolean checkLimit) {
        String postText = "";
        if(feeds.getType().equals("poll")) {
            if (feeds.getQuestion()!=null) postText = feeds.getQuestion();}
        else{if (feeds.getText()!=null) postText = feeds.getText(); }

        SpannableString formattedText = null;
        StringBuilder feedTextBuilder ;

        List<UserTagModel> usersArray = copyUserTags(feeds.getTags());
        // Both branches copy postText unchanged.
        if (!postText.equals("")){
                feedTextBuilder = new StringBuilder(postText);
        }
        else {
            feedTextBuilder = new StringBuilder(postText);
        }

        int tagCount = usersArray.size();
        formattedText = new SpannableString(feedTextBuilder.toString());
        try{
            for (int i=0;i<tagCount; i++){
                UserTagModel userTagModel = usersArray.get(i);
                int start = userTagModel.getStart() ;

                int end = userTagModel.getEnd() ;
                // Since nothing is cut here, this branch only triggers for tags whose stored
                // offsets lie beyond the post text.
                if((start>=feedTextBuilder.length() || end > feedTextBuilder.length()) && checkLimit){
                    // cut off the tag that no longer fits into the text
                    if (start <= feedTextBuilder.length() && end > feedTextBuilder.length()) {
                        feedTextBuilder.replace(start, feedTextBuilder.length(), "");
                    } else if (start < feedTextBuilder.length()) {
                        feedTextBuilder.replace(start, end, "");
                    }
                    break;
                }
                String oldTag = feedTextBuilder.substring(start,end);
                String newTag = userTagModel.getName()+" ";
                int diff = (newTag.length() - 1 - oldTag.length());                 // To be added to end of tag
                int newEnd = end + diff;
                userTagModel.setEnd(newEnd);                      // adjust end index
                if (diff != 0){
                    final int j = i + 1;
                    feedTextBuilder.replace(start,end,newTag);                      // replace tag in text
                    shiftTagRanges(usersArray,j,diff);                       // adjust indices in the subsequent tags
                }


            }

            formattedText = new SpannableString(feedTextBuilder.toString());
            ClickableSpan[] clickableSpans = new ClickableSpan[feeds.getTags().size()];
            for (int i=0;i< feeds.getTags().size(); i++){
                UserTagModel userTagModel = usersArray.get(i);
                int start = userTagModel.getStart() ;
                int end = userTagModel.getEnd() ;
                if((start>=feedTextBuilder.length() || end > feedTextBuilder.length()) && checkLimit){
                    break;
                }
                final String id = userTagModel.get_id();
                clickableSpans[i] = new ClickableSpan() {
                    String userId = id;

                    @Override
                    public void onClick(View view) {
                        if (!userId.equals(userJson.optString("userId"))) {
                            ActivityLauncher.openUserProfile(activity,userId,userJson);
                        }
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {// override updateDrawState
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false); // set to false to remove underline
                        ds.setColor(ContextCompat.getColor(activity,R.color.calrono_title));
                    }
                };
                formattedText.setSpan(clickableSpans[i], start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        return formattedText;
    }

    /**
     * Two-button variant of the shared dialog where the caller supplies both click listeners and
     * optional button titles.
     */
    public static void showAlertDialogWithButtons(final Activity context, String message, int iconResource, int headerColor, final View.OnClickListener onClickListener, final View.OnClickListener onCancelListener, String cancelTitle, String doneTitle){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alert_dialog, null);
        builder.setView(dialogLayout);

        TextView messageView = (TextView) dialogLayout.findViewById(R.id.message);
        TextView doneView = (TextView) dialogLayout.findViewById(R.id.tvDone);
        TextView cancelView = (TextView) dialogLayout.findViewById(R.id.tvCancel);
        RelativeLayout btnCancel = (RelativeLayout) dialogLayout.findViewById(R.id.btn_cancel);
        RelativeLayout btContinue = (RelativeLayout) dialogLayout.findViewById(R.id.btDone);
        messageView.setText(message);
        // A null title keeps the label defined in the layout.
        if (doneTitle!=null) doneView.setText(doneTitle);
        if (cancelTitle!=null) cancelView.setText(cancelTitle);
        dialogLayout.findViewById(R.id.titleSection).setBackgroundColor(headerColor);
        ((ImageView) dialogLayout.findViewById(R.id.titleIcon)).setImageResource(iconResource);
        currentDialog = builder.create();
        currentDialog.show();
        // The cancel button runs only the caller's listener; nothing in this method closes the
        // dialog.
        btnCancel.setOnClickListener(onCancelListener);

        btContinue.setOnClickListener(onClickListener);
    }

    /**
     * Precomputes the display text of a post and stores it on the model with setSpanString,
     * bolding hashtags in every case.
     */
    public static void setFeedSpanString(Feeds feeds, BaseActivity activity){
        if (feeds == null)
            return;
        SpannableString spanString = null;
        boolean textLimitExceeded = true;
        StringBuilder stringBuilder = null;
        List<UserTagModel> userTagModels = feeds.getTags();
        // Posts with tags go through buildFeedText with the limit, which adds its own grey
        // read-more span, so no second span is added here.
        if (userTagModels != null && feeds.getTags().size() > 0) {
            textLimitExceeded = false;
            spanString = buildFeedText(activity, feeds, activity.accountDetails, true);
        } else {
            // Tagless posts are cut only above 500 characters, so a 500-character text stays whole
            // here. A longer one keeps 497 characters plus "..." and the read-more label.
            if (feeds.getText() != null && feeds.getText().length() > 500) {
                stringBuilder = new StringBuilder(feeds.getText().substring(0, 497));
                stringBuilder.append("...");
                stringBuilder.append(activity.getString(R.string.read_more));
            } else {
                String feedText = feeds.getText() == null ? "" : feeds.getText();
                stringBuilder = new StringBuilder(feedText);
                textLimitExceeded = false;
            }
        }

        // In the tag path spanString is already built and the "" fallback is ignored; in the
        // tagless path highlightHashtags builds the string from the plain text.
        SpannableString feedText = highlightHashtags(activity, spanString, stringBuilder != null ? stringBuilder.toString() : "", activity.accountDetails);
        // Colors the last nine characters grey, only for a tagless post that was cut.
        if (textLimitExceeded) {
            feedText.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(activity.getApplicationContext(), R.color.fab_text_grey)),
                    feedText.length() - 9, feedText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        feeds.setSpanString(feedText);



    }

    /**
     * Shared dialog with only the continue button; the cancel button and its label are hidden.
     */
    public static void showSingleButtonDialog(final Activity context, String message, int iconResource, int headerColor, final View.OnClickListener onClickListener, String doneTitle){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alert_dialog, null);
        builder.setView(dialogLayout);

        TextView messageView = (TextView) dialogLayout.findViewById(R.id.message);
        TextView doneView = (TextView) dialogLayout.findViewById(R.id.tvDone);
        TextView cancelView = (TextView) dialogLayout.findViewById(R.id.tvCancel);
        RelativeLayout btnCancel = (RelativeLayout) dialogLayout.findViewById(R.id.btn_cancel);
        RelativeLayout btContinue = (RelativeLayout) dialogLayout.findViewById(R.id.btDone);
        messageView.setText(message);
        // Both the cancel container and its label are set to GONE so the layout takes no space for
        // them.
        btnCancel.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        if (doneTitle!=null) doneView.setText(doneTitle);
        dialogLayout.findViewById(R.id.titleSection).setBackgroundColor(headerColor);
        ((ImageView) dialogLayout.findViewById(R.id.titleIcon)).setImageResource(iconResource);
        currentDialog = builder.create();
        currentDialog.show();

        btContinue.setOnClickListener(onClickListener);
    }

    /**
     * Adds a bold black, non-underlined, tap-logging span to every hashtag in s, or in a new
     * string built from def when s is null. The same object is returned, even after an exception.
     */
    public static SpannableString highlightHashtags(Context context,  SpannableString s, String def, JSONObject accountDetails) {
        if (s==null){
            s = new SpannableString(def);
        }
        try{

            // A hashtag is "#" followed by word characters containing at least one ASCII letter:
            // "#team1" and "#a_b" match, "#123" does not.
            String patternStr = "#\\w*[a-zA-Z]+\\w*";
            Pattern pattern = Pattern.compile(patternStr);
            String eventNameString = s.toString();
            int startIndex = 0;
            Matcher matcher = pattern.matcher(eventNameString);
            while(matcher.find()) {
                // Each span's position is found with indexOf from the end of the previous hashtag,
                // and startIndex then moves past the current one.
                s.setSpan(createHashtagSpan(context,matcher.group()), eventNameString.indexOf(matcher.group(),startIndex), eventNameString.indexOf(matcher.group(),startIndex)+matcher.group().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                startIndex = eventNameString.indexOf(matcher.group(),startIndex)+matcher.group().length();
            }

            return s;
        }
        catch (Exception x){
            x.printStackTrace();
            return s;
        }
    }

    /**
     * Like showAlertDialogWithButtons, but the dialog is shown only while the activity is not
     * finishing, and cancel dismisses it.
     */
    public static void showDialogSafely(final Activity context, String message, int iconResource, int headerColor, final View.OnClickListener onClickListener, String cancelTitle, String doneTitle){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alert_dialog, null);
        builder.setView(dialogLayout);

        TextView messageView = (TextView) dialogLayout.findViewById(R.id.message);
        TextView doneView = (TextView) dialogLayout.findViewById(R.id.tvDone);
        TextView cancelView = (TextView) dialogLayout.findViewById(R.id.tvCancel);
        RelativeLayout btnCancel = (RelativeLayout) dialogLayout.findViewById(R.id.btn_cancel);
        RelativeLayout btContinue = (RelativeLayout) dialogLayout.findViewById(R.id.btDone);
        messageView.setText(message);
        if (doneTitle!=null) doneView.setText(doneTitle);
        if (cancelTitle!=null) cancelView.setText(cancelTitle);
        dialogLayout.findViewById(R.id.titleSection).setBackgroundColor(headerColor);
        ((ImageView) dialogLayout.findViewById(R.id.titleIcon)).setImageResource(iconResource);
        currentDialog = builder.create();
        // currentDialog is still replaced and the buttons wired even when the dialog is not shown.
        if (!context.isFinishing()) {
            currentDialog.show();
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses whatever currentDialog holds at tap time.
                if (currentDialog != null)
                    currentDialog.dismiss();
            }
        });

        btContinue.setOnClickListener(onClickListener);
    }

    /**
     * Puts the "add image" placeholder text on an avatar view at 10 sp in the default text color;
     * any failure, such as a missing defText, is printed.
     */
    static void setDefaultText(View itemView, JSONObject result){
        try{
            TextView defText = (TextView) itemView.findViewById(R.id.defText);
            defText.setText(R.string.add_image);
            defText.setTextSize(10);
            defText.setTextColor(ContextCompat.getColor(itemView.getContext(),R.color.def_text_color));
        }
        catch (Exception x){
            x.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before leaving; confirming closes the dialog and finishes the
     * activity, and cancel uses showDialogSafely's dismiss.
     */
    public static void showDiscardDialog(final Activity context){
        showDialogSafely(context,context.getString(R.string.discard_confirmation_text),R.drawable.icon_discard_header,context.getResources().getColor(R.color.logout_header),new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is reached through the shared field, which holds this dialog as long
                // as no other dialog helper ran in between.
                FeedViewUtils.currentDialog.dismiss();
                context.finish();
            }
        },null,context.getResources().getString(R.string.discard));
    }

    /**
     * Binds an avatar at a fixed size in pixels: a loaded thumbnail when "profile_pic_thumbnail"
     * is set, otherwise a colored circle with initials.
     */
    public static void bindProfilePic(View itemView, JSONObject result, int size) {
        try {
            // A missing color is chosen at random and written into result, so later binds of the
            // same object keep that color.
            if(!result.has("pic_color")){
                int rnd = new Random().nextInt(AVATAR_COLORS.length);
                CalronoHelper.putSafe(result,"pic_color",AVATAR_COLORS[rnd]);
            }
            final CircularImageView pic = (CircularImageView) itemView.findViewById(R.id.profilePic);
            final TextView defText = (TextView) itemView.findViewById(R.id.defText);
            ViewGroup.LayoutParams params = pic.getLayoutParams();
            params.width = size;
            params.height = size;
            pic.setLayoutParams(params);
            defText.setText("");
            // A loaded picture needs no tint, so the color filter is cleared.
            if (!result.optString("profile_pic_thumbnail").equals("")){
                ImageLoader.loadMedium(result.optString("profile_pic_thumbnail"),pic);
                pic.setColorFilter(0);

            }
            else {
                // The circle drawable is tinted with the stored color, and the initials are drawn
                // in defText over it.
                pic.setImageResource(R.drawable.circle_vector);
                pic.setColorFilter(Color.parseColor(result.optString("pic_color")));
                String text = "";
                // Initials are the first character of "name" and of "lastName", not getInitials:
                // name "Ann Lee" with no lastName gives "A".
                if (!result.optString("name").equals("")){
                    text = text + (char) result.optString("name").charAt(0);
                }
                if (!result.optString("lastName").equals("")){
                    text = text + (char) result.optString("lastName").charAt(0);
                }
                defText.setText(text);
            }
        }
        catch (Exception x){
            x.printStackTrace();
        }
    }

    /**
     * Opens the full-screen viewer for the image URL stored as the view's tag (bindPicByType
     * stores the original picture URL there). Without a tag, an empty list is sent.
     */
    public static void openFullScreenImage(Activity context, boolean inPostFullScreen, ImageView imageView){
        Intent intent = new Intent(context, FullScreenImageDisply.class);
        JSONArray images = new JSONArray();
        if (inPostFullScreen){
            if (imageView.getTag()!=null)
            {
                images.put(imageView.getTag().toString());
            }
        }
        else if (imageView.getTag()!=null){
            images.put(imageView.getTag().toString());
        }
        // The viewer receives the list as a JSON string plus the index to show first.
        intent.putExtra("images",images.toString());
        intent.putExtra("position",0);
        context.startActivity(intent);
    }

    /**
     * Binds an avatar for a kind of owner: 0 draws a person's initials circle, 1, 2 and 3 show
     * fixed channel, event and group icons. Any thumbnail URL is loaded in place of these.
     */
    public static void bindPicByType(int catgeory, final View view, final JSONObject result) {
        try {
            if (result==null)return;
            // A missing color is set to the first AVATAR_COLORS entry and written into result.
            if(!result.has("pic_color")){
                String col = AVATAR_COLORS[0];
                CalronoHelper.putSafe(result,"pic_color",col);
            }
            final CircularImageView pic = (CircularImageView) view.findViewById(R.id.profilePic);
            final TextView defText = (TextView) view.findViewById(R.id.defText);

            if (!result.optString("profile_pic_thumbnail").equals("")){
                // The original-size URL is stored as the view's tag for openFullScreenImage.
                pic.setTag(result.optString("profile_pic_original"));
                com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        pic.setColorFilter(0);
                        if (defText!=null)
                        defText.setText("");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.v("",e.getMessage());

                    }
                };

                // set_default_picture shows the generic user icon instead of loading the
                // thumbnail.
                if (result.optBoolean("set_default_picture")){
                    pic.setColorFilter(0);
                    if (defText!=null)
                        defText.setText("");
                    pic.setImageResource(R.drawable.icon_user);
                }
                else {
                    ImageLoader.loadCappedThumbnailWithCallback(result.optString("profile_pic_thumbnail"), pic, callback);
                }

            }
            else {
                pic.setColorFilter(0);
                defText.setText("");

                // Category 0 draws the initials from getInitials on the colored circle, unless
                // set_default_picture asks for the generic icon.
                if (catgeory ==0){
                pic.setImageResource(R.drawable.circle_vector);
                pic.setColorFilter(Color.parseColor(result.optString("pic_color")));

                String text = "";
                text = getInitials(result.optString("name"));

                if (defText!=null)
                    defText.setText(text);
                if (result.optBoolean("set_default_picture")){
                    pic.setColorFilter(0);
                    if (defText!=null)
                        defText.setText("");
                    pic.setImageResource(R.drawable.icon_user);
                }
            }
            else if(catgeory == 1){
                    // Categories 1 to 3 use fixed drawables and leave the color filter cleared;
                    // other values keep whatever image the view already had.
                    Drawable drawable = ContextCompat.getDrawable(pic.getContext(),R.drawable.ic_channels_medium);

                    pic.setImageDrawable(drawable);
                }
                else if(catgeory == 2){
                    Drawable drawable = ContextCompat.getDrawable(pic.getContext(),R.drawable.ic_events_medium);
                    pic.setImageDrawable(drawable);
                }
                else if(catgeory == 3){
                    Drawable drawable = ContextCompat.getDrawable(pic.getContext(),R.drawable.ic_group_medium);
                    pic.setImageDrawable(drawable);
                }

            }
        }
        catch (Exception x){
            x.printStackTrace();
        }
    }

    /**
     * Shows the update layout with a message and returns the dialog so the caller can close it; it
     * is not stored in currentDialog.
     */
    public static AlertDialog showUpdateDialog(final Activity context, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alert_dialog_update, null);

        TextView messageView = (TextView) dialogLayout.findViewById(R.id.message);

        messageView.setText(message);

        builder.setView(dialogLayout);
        AlertDialog dialog = builder.create();
        // Touches outside do not close the dialog; the caller owns dismissal.
        dialog.setCanceledOnTouchOutside(false);

        // When the activity is finishing, the dialog is created but not shown, and it is still
        // returned.
        if(!context.isFinishing()){
            dialog.show();
        }

        return dialog;

    }

    /**
     * Always draws the colored initials first, then loads the thumbnail over them when one exists,
     * so the initials stay visible if the load fails.
     */
    public static void bindProfilePicOnly(View view, final JSONObject result) {
        try {
            if (result==null)return;
            if(!result.has("pic_color")){
                String col = AVATAR_COLORS[0];
                CalronoHelper.putSafe(result,"pic_color",col);
            }
            final CircularImageView pic = (CircularImageView) view.findViewById(R.id.profilePic);
            final TextView defText = (TextView) view.findViewById(R.id.defText);
                // Needs "name" for getInitials; a missing name gives "" initials.
                pic.setImageResource(R.drawable.circle_vector);
                pic.setColorFilter(Color.parseColor(result.optString("pic_color")));

                String text = "";

                text = getInitials(result.optString("name"));

                if (defText!=null)
                    defText.setText(text);

            // The original-size URL is stored as the tag for the full-screen viewer.
            if (!result.optString("profile_pic_thumbnail").equals("")){
                pic.setTag(result.optString("profile_pic_original"));
                com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        pic.setColorFilter(0);
                        if (defText!=null)
                            defText.setText("");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.v("",e.getMessage());
                    }
                };

                if (result.optBoolean("set_default_picture")){
                    pic.setColorFilter(0);
                    if (defText!=null)
                        defText.setText("");
                    pic.setImageResource(R.drawable.icon_user);
                }
                else {
                    ImageLoader.loadCappedThumbnailWithCallback(result.optString("profile_pic_thumbnail"), pic, callback);
                }

            }
            else {
                // Without a thumbnail, set_default_picture replaces the initials circle with the
                // generic user icon.
                if (result.optBoolean("set_default_picture")){
                    pic.setColorFilter(0);
                    if (defText!=null)
                        defText.setText("");
                    pic.setImageResource(R.drawable.icon_user);
                }
            }
        }
        catch (Exception x){
            x.printStackTrace();
        }
    }

    /**
     * Starts the full-screen viewer from a Fragment with the URL list as a JSON string and the
     * index to show first.
     */
    public static void openFullScreenImages(Fragment context, List<String> images, int position){
        Intent intent = new Intent(context.getContext(), FullScreenImageDisply.class);
        intent.putExtra("images", new JSONArray(images).toString());
        intent.putExtra("position",position);
        context.startActivity(intent);
    }

    /**
     * Sizes the avatar, draws the initials circle, then loads any thumbnail; success clears tint
     * and initials, and failure draws the circle and initials again.
     */
    public static void bindProfilePicWithLoader(View itemView, final JSONObject result, int size) {
        try {
            if(!result.has("pic_color")){
                int rnd = new Random().nextInt(AVATAR_COLORS.length);
                String col = AVATAR_COLORS[0];
                CalronoHelper.putSafe(result,"pic_color",col);
            }
            final CircularImageView pic = (CircularImageView) itemView.findViewById(R.id.profilePic);
            final TextView defText = (TextView) itemView.findViewById(R.id.defText);
            ViewGroup.LayoutParams params = pic.getLayoutParams();
            params.width = size;
            params.height = size;
            pic.setLayoutParams(params);
            pic.setImageResource(R.drawable.circle_vector);
            pic.setColorFilter(Color.parseColor(result.optString("pic_color")));

            String text = "";
            text = getInitials(result.optString("name"));

            defText.setText(text);

            if (!result.optString("profile_pic_thumbnail").equals("")){
                itemView.findViewById(R.id.profilePic).setTag(result.optString("profile_pic_original"));
                com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        pic.setColorFilter(0);
                        defText.setText("");
                    }

                    @Override
                    public void onError(Exception e) {
                        // The error path rebuilds the same fallback as above from result, so the
                        // avatar does not stay blank after a failed load.
                        pic.setImageResource(R.drawable.circle_vector);
                        pic.setColorFilter(Color.parseColor(result.optString("pic_color")));

                        String text = "";
                        text = getInitials(result.optString("name"));

                        defText.setText(text);
                    }
                };
                ImageLoader.loadCappedThumbnailWithCallback(result.optString("profile_pic_thumbnail"), pic, callback);

            }

        }
        catch (Exception x){
            x.printStackTrace();
        }
    }

    /**
     * Fire-and-forget post to url with no data and no callback, tied to the current account.
     */
    public static void sendUrlRequest(String url, BaseActivity baseActivity){
        JSONObject request = new JSONObject();
        CalronoHelper.putSafe(request,"url",url);
        new PostToServerTask(baseActivity,1,baseActivity.accountDetails.optString("accountId")).execute(request);
    }


    /**
     * Substring test over the array's JSON text, so any occurrence counts: "12" is found in
     * ["123"] and inside other fields' values.
     */
    public static boolean containsId(String userId, JSONArray array){
        return array.toString().contains(userId);
    }

    /**
     * The cached current account id used as the key suffix for "userDetails_" entries.
     */
    public static String getCurrentAccountId(Context context){
        return CacheStore.getString(context,"currentAccountId");
    }

    /**
     * Adds shiftAmount to start and end of every tag from index to the end, in place. Example:
     * tags [10,14) and [20,25) shifted from index 1 by 3 leave the first and give [23,28).
     */
    public static void shiftTagRanges(List<UserTagModel> userTags, int index, int shiftAmount) {


        int tagCount = userTags.size();
        for (int i = index; i < tagCount; i++){
            UserTagModel userTagModel = userTags.get(i);
            int start = userTagModel.getStart() + shiftAmount;
            int end =  userTagModel.getEnd() + shiftAmount;
            userTagModel.setStart(start);
            userTagModel.setEnd(end);
        }
    }

    /**
     * Same as createImageFile but in the camera directory; createImageUri wraps its result. The
     * file itself is not created, and null means the directory could not be made.
     */
    public static File createPhotoFile(Context context){
        File dir = new File(CalronoHelper.getCameraDir(context));

        if(!dir.exists() && !dir.mkdirs()){
            Log.d(context.getString(R.string.error), "Oops! Failed create ");
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir.getPath() +
                File.separator + "IMG_" + timeStamp + ".jpg");
    }

    /**
     * JSON version of shiftTagRanges; a missing start or end is read as 0 and then shifted.
     */
    public static void shiftTagOffsets(JSONArray userTags, int index, int shiftAmount) {
        int tagCount = userTags.length();
        for (int i = index; i < tagCount; i++){
            JSONObject userTag = userTags.optJSONObject(i);
            int start = userTag.optInt("start") + shiftAmount;
            int end =  userTag.optInt("end") + shiftAmount;

            CalronoHelper.putSafe(userTag,"start",start);
            CalronoHelper.putSafe(userTag,"end",end);
        }
    }

    /**
     * Builds the listener for a post's comment button: it animates the comment icon inside the
     * clicked view, then opens FeedCommentsActivity for the post with request code 1.
     */
    static View.OnClickListener createCommentClickListener(final FeedBaseActivity activity, final Feeds feeds){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ImageView imageView = (ImageView) view.findViewById(R.id.ivComment);
                final Animation anim = AnimationUtils.loadAnimation(activity, R.anim.apply_leave_zoom_in);
                anim.setAnimationListener(activity);
                imageView.startAnimation(anim);

                // Posted to the view's queue so the launch happens after the click callback
                // returns and the animation has begun.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, FeedCommentsActivity.class);
                        intent.putExtra("position", 0);
                        intent.putExtra("disabled", feeds.getDisabled());
                        intent.putExtra("accountDetailsDto",activity.accountDetails.toString());
                        intent.putExtra("comment_count", feeds.getComment_count());
                        intent.putExtra("_id", feeds.getId());

                        if (feeds.getDisabled()){
                            intent.putExtra("disabled",true);
                        }

                        String posted_in = null;
                        String posted_in_id = null;

                        // Only group, channel and event set a source; any other or missing
                        // postedIn sends null for both source extras.
                        if (feeds.getPostedIn()!=null){
                            if (feeds.getPostedIn().equals("group")){
                                posted_in = "group";
                                posted_in_id = feeds.getGroup().getId();
                            }
                            else if (feeds.getPostedIn().equals("channel")){
                                posted_in = "channel";
                                posted_in_id = feeds.getChannel().getId();
                            }
                            else if (feeds.getPostedIn().equals("event")){
                                posted_in = "event";
                                posted_in_id = feeds.getEvent().getId();
                            }
                        }

                        // The receiving screen gets "source" and "source_id" even when both are
                        // null.
                        intent.putExtra("source",posted_in);
                        intent.putExtra("source_id",posted_in_id);

                        activity.startActivityForResult(intent, 1);
                    }
                });

            }
        };
    }


    /**
     * Read-modify-write of the current user's cached JSON setting "coverPicUrl"; the cached entry
     * must exist.
     */
    public static void setCoverPicUrl(Context context, String url){
        JSONObject userObject = CacheStore.getJsonObject(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"));
        CalronoHelper.putSafe(userObject,"coverPicUrl", url);
        CacheStore.put(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"),userObject);
    }

    /**
     * Parses "dd-MM-yyyy HH:mm:ss" in the device's default time zone into epoch milliseconds; null
     * input or a parse error gives null.
     */
    public static Long parseDateToMillis(String date){
        if (date == null){
            return null;
        }
        try {
            // Same pattern as formatDate, so formatDate(parseDateToMillis(s)) returns s for a
            // valid s.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US);
            Date d = sdf.parse(date);
            if (d!=null)
            return d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Read-modify-write of the current user's cached JSON setting "profilePicThumbnailUrl".
     */
    public static void setProfilePicThumbnailUrl(Context context, String url){
        JSONObject userObject = CacheStore.getJsonObject(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"));
        CalronoHelper.putSafe(userObject,"profilePicThumbnailUrl", url);
        CacheStore.put(context,"userDetails_"+CacheStore.getString(context,"currentAccountId"),userObject);
    }

    /**
     * Second-resolution, underscore-separated timestamp in a fixed US locale, so names created
     * within the same second collide.
     */
    public static String getTimestampForFile() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        return dateFormat.format(new Date());
    }

    /**
     * Only ids 0 and 1 are valid; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static int getDefaultChannelDrawable(int id){
        int [] ch = new int []{R.drawable.default_channel,R.drawable.default_channel_two};
        return ch[id];
    }

    /**
     * Summarizes a user's designations, cached as a JSON array string of objects with "name". The
     * cached user entry must exist.
     */
    public static String getDesignationsSummary(Context context, String userId){
        String str = CacheStore.getJsonObject(context, "userDetails_" + userId).optString("designations");
        JSONArray result = new JSONArray();
        try {
            // An unparsable string keeps the empty array, which gives "".
            result = new JSONArray(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Several entries give the first name plus the count of the rest: three entries starting
        // with "Lead" give "Lead +2"; one entry gives just its name.
        if (result.length() > 1) {
            return result.optJSONObject(0).optString("name") + " +"+(result.length()-1);
        } else if (result.length() == 1){
            return result.optJSONObject(0).optString("name");
        } else {
            return "";
        }
    }

    /**
     * Formats epoch milliseconds as "dd-MM-yyyy HH:mm:ss" in the default time zone; null in gives
     * null out.
     */
    public static String formatDate(Long date){
        if (date == null){
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US);
        String text = sdf.format(new Date(date));
        return text;
    }

    /**
     * Maps a going status code to its English label; unknown codes give "".
     */
    public static String getGoingStatusLabel(String going_status){
        String label = "";

        // A switch on a null String throws NullPointerException, so callers must pass a non-null
        // status.
        switch(going_status){
            case "going":
                label = "Going";
                break;
            case "maybe":
                label = "Interested";
                break;
            case "ngoing":
                label = "Not going";
                break;
        }

        return label;
    }

}
