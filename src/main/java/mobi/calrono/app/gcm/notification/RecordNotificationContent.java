/*
 * Builds the text and tap intent for record notifications. The payload's "action" becomes the
 * type, and buildMessage picks a template by it: "added" and "removed" describe a group of
 * contacts linked to a customer, while "created", "updated" and "deleted" describe one record
 * changed by a named user, and other actions give empty text. Each template is formatted from a
 * string resource, then bold spans are placed at character offsets computed from the inserted
 * pieces.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import mobi.calrono.app.R;
import mobi.calrono.app.ResumeActivity;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CommonHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;

import org.json.JSONArray;
import org.json.JSONObject;

class RecordNotificationContent extends NotificationContent {

    RecordNotificationContent(Context context, JSONObject data, boolean isResumable) {
        super(context, data.optString("action"), data, isResumable);
        this.data = data;
    }

    private void appendContactsText(SpannableStringBuilder sb, String linker) {
        // The "contacts" field holds a JSON array encoded as a string; its length drives the
        // plural forms for both the contact noun and the is_are agreement word.
        JSONArray contacts = CommonHelper.parseJsonArray(data.optString("contacts"));
        String customer = data.optString("customer_name");
        String beAgreement = context.getResources().getQuantityString(R.plurals.is_are, contacts.length());

        // Format arguments in order: plural noun, joined names, agreement word, action type,
        // linker, the literal "customer" and the customer name; their positions must match the
        // resource placeholders.
        String text = context.getResources().getString(
                R.string.contact_notification_text,
                context.getResources().getQuantityString(R.plurals.contact, contacts.length()),
                joinContactNames(contacts), beAgreement, type, linker, "customer", customer);

        sb.append(text);
        // Spans are applied at absolute positions after appending, so sb must be empty before the
        // call, as buildMessage ensures by creating a fresh builder.
        applyContactSpans(sb, contacts, beAgreement);
    }

    private void appendSingleText(SpannableStringBuilder sb, String determiner) {
        // The payload must carry a "by" object here, unlike PushNotification.getSender, which
        // tolerates its absence.
        String by = data.optJSONObject("by").optString("name");
        String appCode = data.optString("app_code");
        // Drops the last character of the app code, so "contacts" becomes "contact", before
        // comparing it with AppConstants.contactType and inserting it into the text; app_code must
        // be non-empty.
        appCode = appCode.substring(0, data.optString("app_code").length() - 1);

        // Contact records show the contact name; every other app code shows the customer name.
        String accountName = (appCode.equals(AppConstants.contactType)) ?
                data.optString("contact_name") : data.optString("customer_name");

        // Format arguments in order: author name, action type, determiner, singular app code and
        // account name.
        String text = context.getResources().getString(
                R.string.contact_basic_notification_text, by, type, determiner, appCode, accountName);

        sb.append(text);
        applyNameSpans(sb, by, appCode, determiner);
    }

    private String joinContactNames(JSONArray contactsArray) {
        String contactText = "";
        int size = contactsArray.length();

        // Up to two names are listed in full; with three or more, e.g. contacts A, B, C and
        // contacts_count 1, the text is "A, B and 1 " followed by the quantity string for 1, so
        // the count comes from the payload, not from the array length.
        switch (size) {
            case 0:
                contactText = "";
                break;
            case 1:
                contactText = contactsArray.optJSONObject(0).optString("name");
                break;
            case 2:
                contactText = contactsArray.optJSONObject(0).optString("name") + " and " + contactsArray.optJSONObject(1).optString("name");
                break;
            default:
                contactText = contactsArray.optJSONObject(0).optString("name") + ", " +
                        contactsArray.optJSONObject(1).optString("name") + " and " +
                        data.optInt("contacts_count") + " " +
                        context.getResources().getQuantityString(R.plurals.other, data.optInt("contacts_count"));
        }

        return contactText;
    }

    private void applyContactSpans(SpannableStringBuilder sb, JSONArray contactsArray, String beAgreement) {
        // Offsets assume the formatted text puts the joined names at index 8 and the type after
        // the agreement word. For names "Ann" the first span covers 8 to 12. With a two-character
        // agreement word and type "added", the second span covers 3+2+10=15 to 3+5+2+11=21.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 8, joinContactNames(contactsArray).length() + 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), (joinContactNames(contactsArray) + beAgreement).length() + 10,
                (joinContactNames(contactsArray) + type + beAgreement).length() + 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void applyNameSpans(SpannableStringBuilder sb, String by, String appCode, String determiner) {
        // The first span starts 4 characters after the author name and ends one past the type, so
        // by "Sam" and type "created" give 7 to 15. The second span starts at the combined length
        // of by, type, app code and determiner plus 7 and runs to the end of the builder.
        sb.setSpan(new StyleSpan(Typeface.BOLD), by.length() + 4, (by + type).length() + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), (by + type + appCode + determiner).length() + 7,
                sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public String getTitle() {
        // The title is the payload's app name, lowercased with the default locale.
        return data.optString("app_name").toLowerCase();
    }

    @Override
    public SpannableStringBuilder getBody() {
        return buildMessage();
    }

    @Override
    public Intent getIntent() {
        // Account details are built from the payload's accountId and passed to the activity as a
        // JSON string, with the whole payload under "notification_data".
        JSONObject accountDetails = CommonHelper.buildAccountJson(context, data.optString("accountId"));
        Intent intent;

        // Only "deleted" routes to ResumeActivity; every other type, including those with empty
        // text, opens AppFieldDisplyActivity.
        if (type.equals("deleted")) {
            intent = new Intent(context, ResumeActivity.class);
        } else {
            intent = new Intent(context, AppFieldDisplyActivity.class);
        }

        intent.putExtra("accountDetailsDto", accountDetails.toString());
        intent.putExtra("notification", true);
        intent.putExtra("notification_data", data.toString());

        if (data.optString("app_code").equals("contacts") ||
                data.optString("app_code").equals("customers")) {
            intent.putExtra("ccAppCode", data.optString("app_code"));
        }

        return intent;
    }

    @Override
    public SpannableStringBuilder buildMessage() {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        // Actions outside these five leave the builder empty, so the notification shows blank
        // text.
        switch (type) {
            case "added":
                appendContactsText(sb, "to");
                break;
            case "removed":
                appendContactsText(sb, "from");
                break;
            case "created":
                appendSingleText(sb, "a");
                break;
            case "updated":
                appendSingleText(sb, "the");
                break;
            case "deleted":
                appendSingleText(sb, "the");
                break;
            default:
                break;
        }

        return sb;
    }
}
