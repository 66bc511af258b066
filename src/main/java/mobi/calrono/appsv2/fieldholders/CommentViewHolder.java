/*
 * Binds one comment record, held as a JSON object, into a list row: the assignment line, comment
 * text, creation time, author block with profile links, tag chips and a due date. attachContext
 * must run before bindValue, because it sets activity and looks up every view that bindValue
 * writes to. When the author or tags are absent, bindValue clears those parts, so a recycled row
 * does not keep the previous comment's author or tags.
 */
package mobi.calrono.appsv2.fieldholders;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.DatePickerHelper;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentViewHolder extends BaseFieldViewHolder {

    TextView nameView;
    TextView designationView;
    TextView commentView;
    View profilePicSection;
    LinearLayout tagSection;
    TextView timeView;
    /**
     * Parses createdAt after DateStringConverter has normalised it. A SimpleDateFormat instance
     * keeps mutable state, so it should only be used from one thread at a time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

    public CommentViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Inflates one tag_item view per array entry and appends it to tagSection. An entry that is
     * not a JSON object still adds an item, with its text left as inflated. bindValue clears
     * tagSection first, otherwise tags from earlier binds would pile up.
     */
    private void addTags(JSONArray tags) {

        for (int i = 0; i < tags.length(); i++) {

            // With a null parent and attachToRoot false, the view stays detached until addView
            // below.
            View tagItem = activity.getLayoutInflater().inflate(R.layout.tag_item, null, false);
            JSONObject tag = tags.optJSONObject(i);

            if (tag != null) {
              TextView tagText = (TextView) tagItem.findViewById(R.id.tag);
                tagText.setText(tag.optString("option"));
            }

            tagSection.addView(tagItem);
        }
    }

    /**
     * Builds the line assigned_to, then the assignee in bold, from_smallcase, the stageName in
     * bold, and by_colon. The assignee defaults to the user string, becomes you_camelcase when
     * assigned_to._id equals the signed-in user id, and otherwise uses assigned_to.name.
     */
    private SpannableStringBuilder buildAssignedToText(JSONObject comment) {
        SpannableStringBuilder assignedToText = new SpannableStringBuilder();
        assignedToText.append(activity.getString(R.string.assigned_to));
        String assignedToLabel = activity.getString(R.string.user);

        if (comment.optJSONObject("assigned_to") != null) {
            JSONObject assignedTo = comment.optJSONObject("assigned_to");
            assignedToLabel = assignedTo.optString("_id").equals(activity.getUserId()) ? activity.getString(R.string.you_camelcase) : assignedTo.optString("name");
        }
        assignedToText.append(" ");
        CalronoHelper.appendBold(assignedToText, assignedToLabel);
        assignedToText.append(" ");
        assignedToText.append(activity.getString(R.string.from_smallcase));
        assignedToText.append(" ");
        CalronoHelper.appendBold(assignedToText, comment.optString("stageName"));
        assignedToText.append(" ");
        assignedToText.append(activity.getString(R.string.by_colon));
        return assignedToText;
    }

    ImageView dueDateIconView;

    /**
     * Both profile openers read by._id. bindValue only installs them when the comment has a by
     * object.
     */
    private void openProfileFromPic(JSONObject comment, View view) {
        ActivityLauncher.openUserProfile(activity, comment.optJSONObject("by").optString("_id"), activity.accountDetails);
    }

    private void openProfileFromName(JSONObject comment, View view) {
        ActivityLauncher.openUserProfile(activity, comment.optJSONObject("by").optString("_id"), activity.accountDetails);
    }

    SemiBoldAutoHideTextView dueDateView;

    @Override
    public void attachContext(RecordDetailFragment host) {
        // The cast requires the fragment to be hosted by AppFieldDisplyActivity, and every
        // activity call in this holder goes through this field.
        activity = (AppFieldDisplyActivity) host.getActivity();

        profilePicSection = rootView.findViewById(R.id.profilePicSection);
        nameView = rootView.findViewById(R.id.name);
        designationView = rootView.findViewById(R.id.desig);
        commentView = rootView.findViewById(R.id.comment);
        tagSection = rootView.findViewById(R.id.tagSection);
        this.timeView = this.rootView.findViewById(R.id.time);
        this.dueDateView = rootView.findViewById(R.id.dueDate);

        this.dueDateIconView = rootView.findViewById(R.id.dueDateIcon);
        this.dueDateView.setAutoHideView(rootView.findViewById(R.id.durationSection));
        this.assignedToView = rootView.findViewById(R.id.assignedTo);
    }

    TextView assignedToView;

    @Override
    public void bindValue(JSONObject comment, int index) {

        assignedToView.setText(buildAssignedToText(comment));
        commentView.setText(comment.optString("comment"));
        try {
            // If conversion, parsing or formatting throws, the raw createdAt string is shown
            // instead, so a malformed timestamp still appears as stored.
            timeView.setText(DateFormatter.formatOrEmpty(dateFormat.parse(DateStringConverter.convert(comment.optString("createdAt")))));
        } catch (Exception exception) {
            timeView.setText(comment.optString("createdAt"));
            exception.printStackTrace();
        }

        // Author details, click handlers and tags are bound when the comment carries a "by"
        // object, and cleared otherwise.
        if (comment.optJSONObject("by") != null) {
            profilePicSection.setVisibility(View.VISIBLE);
            FeedViewUtils.bindProfilePicOnly(profilePicSection, comment.optJSONObject("by"));
            profilePicSection.setOnClickListener(v -> openProfileFromPic(comment, v));
            nameView.setText(comment.optJSONObject("by").optString("name"));
            nameView.setOnClickListener(v -> openProfileFromName(comment, v));
            designationView.setText(comment.optJSONObject("by").optString("designations"));

            tagSection.removeAllViews();

            // A missing or empty tags value hides the section.
            if (comment.optJSONArray("tags") != null && comment.optJSONArray("tags").length() > 0) {
                addTags(comment.optJSONArray("tags"));
                tagSection.setVisibility(View.VISIBLE);
            } else {
                tagSection.setVisibility(View.GONE);
            }

        } else {
            // INVISIBLE rather than GONE keeps the picture's space, so the name column stays in
            // the same place.
            profilePicSection.setVisibility(View.INVISIBLE);
            profilePicSection.setOnClickListener(null);
            nameView.setText("");
            nameView.setOnClickListener(null);
            designationView.setText("");
            tagSection.removeAllViews();
            tagSection.setVisibility(View.GONE);
        }

        // The input and output patterns are the same. If the result does not parse with that
        // pattern, the catch below blanks the due date and hides and unhooks its icon.
        String dueDate = DateUtils2.convertDateFormat(comment.optString(AppConstants.dueDateKey), "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm:ss");

        try {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

            Date inputDate = inputDateFormat.parse(dueDate);
            // Display pattern: for example, a time of 14:30:00 shows as 02:30 PM.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm a", Locale.US);
            dueDateView.setText(dateFormat.format(inputDate));

            Calendar today = Calendar.getInstance();
            // only future due dates can be picked again
            if (inputDate.after(today.getTime())) {
                this.dueDateIconView.setVisibility(View.VISIBLE);
                this.dueDateIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Calendar duedate = Calendar.getInstance();
                        Date date = duedate.getTime();
                        try {
                            // Re-parses the raw dueDate value rather than the converted one. If
                            // that fails, the picker opens at the current time set just above.
                            date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).parse(comment.optString(AppConstants.dueDateKey));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        duedate.setTime(date);
                        DatePickerHelper.showDatePicker(activity, duedate);
                    }
                });
            } else {
                this.dueDateIconView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            dueDateView.setText("");
            this.dueDateIconView.setVisibility(View.GONE);
            this.dueDateIconView.setOnClickListener(null);
            e.printStackTrace();
        }
    }

    /**
     * Comment rows take no action on this callback or on the assign, complete and submit callbacks
     * below.
     */
    @Override
    public void onResult() {

    }

    @Override
    public void onAssignAction(FieldListBuilder fragment, ArrayList<JSONObject> filtered, JSONObject child, String type, JSONObject result) {

    }

    @Override
    public void onCompleteAction(FieldListBuilder fragment, ArrayList<JSONObject> filtered, JSONObject child, String type, JSONObject result) {

    }

    @Override
    public void onSubmitAction(FieldListBuilder fragment, ArrayList<JSONObject> filtered, JSONObject child, String type, JSONObject result) {

    }
}
