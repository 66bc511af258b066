package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.CalronoTagsActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.email.NewMailActivity;
import mobi.calrono.app.email.models.Attachments;
import mobi.calrono.app.email.models.EmailModel;
import mobi.calrono.app.feeds.FeedItemDetail;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.feeds.PollDetailsActivity;
import mobi.calrono.app.feedsV2.ChannelDetailsActivity;
import mobi.calrono.app.feedsV2.EventDetailsActivity;
import mobi.calrono.app.feedsV2.GroupsDetailActivity;
import mobi.calrono.app.feedsV2.PollsActivity;
import mobi.calrono.app.feedsV2.UsersListActivity;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.myday.MydayOnLeaveDetails;
import mobi.calrono.app.systemapps.messaging.DetailedConversation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Centralized intent-launching for navigation between activities.
 * All methods are static and take a Context/Activity parameter.
 */
public class ActivityLauncher {

    /**
     * Encodes "token#appCode" as Base64 and appends it to domain as the token query parameter.
     * Domain is a path appended to AppConstants.baseUrl, not a full URL.
     */
    public static void openTokenUrl(Context context, String appCode, String token, String domain) {
        domain = domain + "?token=" + Uri.encode(new String(Base64.encode((token + "#" + appCode).getBytes(), Base64.NO_WRAP)));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.baseUrl + domain));
        // Context may not be an Activity, and starting an activity from a non-Activity context
        // needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openChannelDetails(Activity activity, String reportId) {
        Intent channelsIntent = new Intent(activity, ChannelDetailsActivity.class);
        channelsIntent.putExtra("_id", reportId);
        activity.startActivity(channelsIntent);
    }

    /**
     * messageArray, emailProvider and accountDetailsDto must be non-null, since each is serialised
     * with toString().
     */
    public static void openNewMailNoAuth(Context context, String appCode,
                                            String appId, String messageId,
                                            String value, JSONArray messageArray,
                                            JSONObject emailProvider,
                                            JSONObject accountDetailsDto) {
        // New Mail without authentication
        Intent intent = new Intent(context, NewMailActivity.class);
        intent.putExtra("toEmail", messageArray.toString());
        intent.putExtra("app_code", appCode);
        intent.putExtra("appId", appId);
        intent.putExtra("_id", value);
        intent.putExtra("message-id", messageId);
        // Every NewMailActivity launch here sets this flag to true.
        intent.putExtra("notAuthentication", true);
        intent.putExtra("email_provider", emailProvider.toString());
        intent.putExtra("accountDetailsDto", accountDetailsDto.toString());
        context.startActivity(intent);
    }

    /**
     * Opens the composer in forward mode. emailModel, emailProvider and accountDetailsDto must be
     * non-null.
     */
    public static void forwardEmail(Activity activity, String subject, String message,
                                       String date, String fromAddress,
                                       String toAddress, EmailModel emailModel,
                                       ArrayList<Attachments> attachments,
                                       JSONObject emailProvider,
                                       JSONObject accountDetailsDto) {
        Intent intent = new Intent(activity, NewMailActivity.class);
        intent.putExtra("notAuthentication", true);
        intent.putExtra("subject", subject);
        intent.putExtra("message", message);
        intent.putExtra("forward", true);
        intent.putExtra("date", date);
        intent.putExtra("fromAddress", fromAddress);
        intent.putExtra("toAddress", toAddress);
        intent.putExtra("thread_id", emailModel.getThread_id());
        intent.putExtra("attachments", attachments);
        intent.putExtra("email_provider", emailProvider.toString());
        intent.putExtra("appId", emailModel.getApp_id());
        intent.putExtra("_id", emailModel.getReport_id());
        intent.putExtra("accountDetailsDto", accountDetailsDto.toString());
        // Request code 200 is shared with replyEmail, so the caller cannot tell a forward from a
        // reply by code alone.
        activity.startActivityForResult(intent, 200);
    }

    /**
     * messageArray may be null, and then no "toEmail" extra is sent. The other JSON arguments and
     * emailModel must be non-null.
     */
    public static void replyEmail(Activity activity, String messageId, EmailModel emailModel,
                                     String subject, String date, String message,
                                     String fromEmail, JSONArray messageArray,
                                     JSONObject emailProvider,
                                     JSONObject accountDetailsDto) {
        Intent intent = new Intent(activity, NewMailActivity.class);
        if (messageArray != null)
            intent.putExtra("toEmail", messageArray.toString());
        intent.putExtra("from_mail", fromEmail);
        intent.putExtra("message-id", messageId);
        intent.putExtra("thread_id", emailModel.getThread_id());
        intent.putExtra("notAuthentication", true);
        intent.putExtra("subject", subject);
        intent.putExtra("date", date);
        // The reply body goes under "replay_message", not "message" as in forwardEmail. The
        // receiver reads the key as spelled.
        intent.putExtra("replay_message", message);
        intent.putExtra("email_provider", emailProvider.toString());
        intent.putExtra("appId", emailModel.getApp_id());
        intent.putExtra("_id", emailModel.getReport_id());
        intent.putExtra("accountDetailsDto", accountDetailsDto.toString());
        activity.startActivityForResult(intent, 200);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call. Any failure
     * to start, such as no dialer app, is only logged.
     */
    public static void dialNumber(Activity activity, String number) {
        try {
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:" + number));
            activity.startActivity(phoneIntent);
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Same as dialNumber, for callers that hold only a Context. No task flag is added, and
     * failures are only logged.
     */
    public static void dialNumberFromContext(Context context, String number) {
        try {
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:" + number));
            context.startActivity(phoneIntent);
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Always shows a chooser, with empty subject and body and a single recipient.
     */
    public static void sendEmail(Context context, String toEmail) {
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toEmail});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public static void openEventDetails(Activity activity, String eventId, String appId) {
        Intent intent = new Intent(activity, EventDetailsActivity.class);
        intent.putExtra("_id", eventId);
        intent.putExtra("source", appId);
        // Always opens at position 0.
        intent.putExtra("position", 0);
        activity.startActivity(intent);
    }

    /**
     * Builds the intent but does not start it. Starting it is up to the caller.
     */
    public static Intent createFeedItemIntent(Activity activity, String source,
            String itemId, boolean isProfileSectionEnabled) {
        Intent intent = new Intent(activity, FeedItemDetail.class);
        intent.putExtra("_id", itemId);
        intent.putExtra("source", source);
        intent.putExtra("isProfileSectionEnabled", isProfileSectionEnabled);
        intent.putExtra("position", 0);
        return intent;
    }

    /**
     * Unlike createFeedItemIntent, this sets no "position" or "isProfileSectionEnabled" extra.
     */
    public static Intent createFeedItemIntentWithPins(Activity activity, String source,
            String itemId, String pins) {
        Intent intent = new Intent(activity, FeedItemDetail.class);
        intent.putExtra("source", source);
        intent.putExtra("_id", itemId);
        intent.putExtra("pins", pins);
        return intent;
    }

    public static void openGroupDetails(Activity activity, String groupId,
            String viewType, String groupName) {
        Intent intent = new Intent(activity, GroupsDetailActivity.class);
        intent.putExtra("_id", groupId);
        intent.putExtra("name", groupName);
        // The type extra is always "group", whatever is passed as viewType.
        intent.putExtra("type", "group");
        activity.startActivity(intent);
    }

    /**
     * imagesArray must be non-null. position is the index of the image shown first.
     */
    public static void openFullScreenImages(Activity activity, JSONArray imagesArray, int position) {
        Intent intent = new Intent(activity, FullScreenImageDisply.class);
        intent.putExtra("images", imagesArray.toString());
        intent.putExtra("position", position);
        activity.startActivity(intent);
    }

    public static void sendSms(Activity activity, String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sms:" + number));
            activity.startActivity(intent);
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * CLEAR_TOP brings an existing DetailedConversation in the task forward and closes the
     * activities above it. callingActivity.accountDetailsDto must be non-null.
     */
    public static void openConversation(BaseActivity callingActivity, JSONObject user) {
        Intent intent = new Intent(callingActivity, DetailedConversation.class);
        intent.putExtra("accountDetailsDto", callingActivity.accountDetails.toString());
        intent.putExtra("user", user.toString());
        intent.putExtra("conversation_page_entry_point", "entry_point_select_user");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("accountId", callingActivity.getAccountId());
        callingActivity.startActivity(intent);
    }

    public static void openMydayLeave(Context context, String myDay_Leave,
            String empLeaveId, String employeeName) {
        Intent intent = new Intent(context, MydayOnLeaveDetails.class);
        intent.putExtra("_id", empLeaveId);
        // The leave type goes under "type" and the employee name under "title".
        intent.putExtra("type", myDay_Leave);
        intent.putExtra("title", employeeName);
        context.startActivity(intent);
    }

    public static void openPolls(Activity activity) {
        activity.startActivity(new Intent(activity, PollsActivity.class));
    }

    public static void openPollDetails(Activity activity, String pollId, String appId,
            int requestCode) {
        Intent intent = new Intent(activity, PollDetailsActivity.class);
        intent.putExtra("_id", pollId);
        intent.putExtra("source", appId);
        // A requestCode of 0 means no result is expected.
        if (requestCode != 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void openPollDetailsWithPins(Activity activity, String pollId,
            String appId, String pins) {
        Intent intent = new Intent(activity, PollDetailsActivity.class);
        intent.putExtra("_id", pollId);
        intent.putExtra("source", appId);
        intent.putExtra("pins", pins);
        // Always uses request code 10.
        activity.startActivityForResult(intent, 10);
    }

    /**
     * Extra keys do not follow parameter names: tagsType goes to "tag", tagName to "source_id",
     * imageUrl to "tagsType" and id to "name". Keep this mapping in step with TagSearchActivity.
     */
    public static void openTagSearch(Context context, String tagsType, String imageUrl,
            String tagName, String id) {
        Intent intent = new Intent(context, TagSearchActivity.class);
        intent.putExtra("tag", tagsType);
        intent.putExtra("source_id", tagName);
        intent.putExtra("tagsType", imageUrl);
        intent.putExtra("name", id);
        context.startActivity(intent);
    }

    public static void openTagsPicker(Activity activity, String label,
            JSONArray tags, int requestCode) {
        Intent tagsIntent = new Intent(activity, CalronoTagsActivity.class);
        // With null tags the picker gets no "tags" extra.
        if (tags != null)
            tagsIntent.putExtra("tags", tags.toString());
        tagsIntent.putExtra("type", label);
        activity.startActivityForResult(tagsIntent, requestCode);
    }

    public static void openUserProfile(Activity activity, String source,
            JSONObject account_details_dto) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        intent.putExtra("_id", source);
        // The account details extra is optional and left out when null.
        if (account_details_dto != null)
            intent.putExtra("accountDetailsDto", account_details_dto.toString());
        activity.startActivity(intent);
    }

    public static void openUserProfileFromContext(Context context, String source,
            JSONObject account_details_dto) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra("_id", source);
        if (account_details_dto != null)
            intent.putExtra("accountDetailsDto", account_details_dto.toString());
        context.startActivity(intent);
    }

    /**
     * type goes to "_id", subType to "type" and value to "sub_type".
     */
    public static void openUsersList(Context context, String subType, String type,
            String value) {
        Intent intent = new Intent(context, UsersListActivity.class);
        intent.putExtra("_id", type);
        intent.putExtra("type", subType);
        intent.putExtra("sub_type", value);
        context.startActivity(intent);
    }

    /**
     * Shows the same install toast whether WhatsApp is missing or building the link fails.
     */
    public static void openWhatsApp(Context context, String whatsApp) {
        PackageManager packageManager = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW);

        try {
            // The try is needed because URLEncoder.encode with a charset name declares a checked
            // exception.
            String url = "https://api.whatsapp.com/send?phone=" + whatsApp + "&text=" +
                    URLEncoder.encode("", "UTF-8");
            // Restricting to the WhatsApp package makes resolveActivity return null when it is not
            // installed.
            i.setPackage("com.whatsapp");
            i.setData(Uri.parse(url));
            if (i.resolveActivity(packageManager) != null) {
                context.startActivity(i);
            } else {
                Toast.makeText(context, context.getString(R.string.install_whatsup),
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.install_whatsup),
                    Toast.LENGTH_LONG).show();
        }
    }
}
