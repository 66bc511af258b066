/*
 * Renders one workflow action inside a WorkflowActivity and records the user's choices in a JSON
 * payload. The payload lives in the activity's nodesById map under the action's _id. onCreateView
 * reads the action JSON and button id from the arguments, then sets up the assignee area, comment
 * box, due-date picker, tag picker and target-stage label from the action's keys. It then creates
 * the payload if absent and wires listeners. Those listeners and onUsersSelected write assignee
 * ids, comment text, due date and tags into that payload as the user acts, while the public
 * show*Error methods only restyle fields.
 */
package mobi.calrono.appsv2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.DateSelectionCallback;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.DatePickerHelper;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;
import mobi.calrono.app.views.SemiBoldEditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowActionFragment extends Fragment {

    View rootView;

    View profileSection,tagDialogView;
    AlertDialog tagsDialog;
    TextView stageNameView,assignText,changeUserView;

    AutoHideTextView nameView;
    AutoHideTextView designationView,tagInfoView;
    SemiBoldAutoHideTextView dueDateView,commentLabel;
    SemiBoldEditText commentInput;

    LinearLayout dueDateSection,commentSection,tagHolder,autoAssignSection,tagLayout;

    RelativeLayout profileLayout;

    UserAvatarGroup assigneeDisplay;
    DatePickerHelper dueDatePicker;
    /**
     * Users picked on the assign page, as JSON objects with name and designations; null until
     * onUsersSelected sets it, which moves updateAssigneeDisplay onto the selected-user view.
     */
    JSONArray selectedUsers;
    PageConfig stageRepository;
    /**
     * Checkboxes or radio buttons built by setupTagSelection, each carrying its tag JSON object as
     * the view tag; stays empty when the action has fewer than two tags.
     */
    ArrayList<CompoundButton> tagButtons = new ArrayList<>();
    JSONObject action;
    WorkflowActivity activity;
    String buttonId;
    /**
     * Date offered to the picker when it opens: set from a resolved default and updated after each
     * accepted pick.
     */
    Calendar dueDateCalendar;
    /**
     * Both formats pin Locale.US so weekday, month and AM/PM text are English on every device; the
     * display format uses a 12-hour clock with an AM/PM marker.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US);
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy hh:mm a",Locale.US);


    /**
     * With exactly one button its tag is returned whether or not it is checked; with several, only
     * checked ones are collected in button order. A null or empty list yields an empty array.
     */
    private JSONArray getSelectedTags() {

        JSONArray selectedTags = new JSONArray();

        if (tagButtons != null && tagButtons.size() > 0) {

            if(tagButtons.size()==1) {
                selectedTags.put(tagButtons.get(0).getTag());
            } else {
                for (int i = 0; i < tagButtons.size(); i++) {
                    if (tagButtons.get(i).isChecked()) {
                        selectedTags.put(tagButtons.get(i).getTag());
                    }
                }
            }
        }
        return selectedTags;
    }

    private void bindViews(){

        profileSection = rootView.findViewById(R.id.profilePictureSection);
        tagInfoView = rootView.findViewById(R.id.tagInfo);
        stageNameView = rootView.findViewById(R.id.stageName);
        nameView = rootView.findViewById(R.id.name);
        designationView = rootView.findViewById(R.id.desig);
        commentInput = rootView.findViewById(R.id.comment);
        dueDateView = rootView.findViewById(R.id.dueDate);

        profileLayout = rootView.findViewById(R.id.prof);

        RelativeLayout autoAssignLayout = rootView.findViewById(R.id.autoAssignSectionLayout);

        CircularImageView profilePic = profileSection.findViewById(R.id.profilePic);
        autoAssignSection = rootView.findViewById(R.id.autoAssignSection);
        assignText = rootView.findViewById(R.id.assign_text);
        changeUserView = rootView.findViewById(R.id.changeUser);

        commentLabel = rootView.findViewById(R.id.commentLbl);
        SemiBoldAutoHideTextView dueDateLabel = rootView.findViewById(R.id.dueDateLbl);
        dueDateSection = rootView.findViewById(R.id.dueDateSection);
        tagLayout = rootView.findViewById(R.id.tagLayout);
        commentSection = rootView.findViewById(R.id.commentSection);
        tagHolder = rootView.findViewById(R.id.tagHolder);
        ImageView actionIcon = rootView.findViewById(R.id.action);

        dueDateView.setAutoHideView(dueDateSection);
    }

    /**
     * Keyed by the action's _id, and an existing payload is kept as is, so values already written
     * for this action are not lost when the view is rebuilt.
     */
    private void cacheActionObject() {
        // Creates the stored payload for this action if none exists yet.
        if(activity.nodesById.get(action.optString("_id"))==null) {
            JSONObject payload = activity.buildActionPayload(action, buttonId,null);
            activity.nodesById.put(action.optString("_id"),payload);
        }
    }

    /**
     * Chooses what the assignee area shows: a fixed action title, an auto-assign description, a
     * select prompt, or the picked users through updateUserSelection.
     */
    private void updateAssigneeDisplay(){

        // These action types need no assignee, so only their title is shown and the profile area
        // is hidden.
        if(action.optString("type").equals("close") || action.optString("type").equals("submit") ||
                action.optString("type").equals("attendanceCheckin") ||action.optString("type").equals("allocate") ||
            action.optString("type").equals("deallocate")){

            assignText.setText(getActionTitle(action));
            profileLayout.setVisibility(View.GONE);
            return;
        }

        designationView.setText("");

        if(selectedUsers == null){

            if(action.optString("type").equals("assign")){

                // In auto mode getAssignLabel supplies the fallback text; the switch below
                // replaces it only for a known first 'to' type, so an unknown type keeps the
                // fallback.
                if(action.optString("mode").equals("auto"))
                {
                    nameView.setText(getAssignLabel(action));
                    nameView.setTextColor(Color.parseColor("#959595"));
                    autoAssignSection.setVisibility(View.VISIBLE);
                    profileSection.setVisibility(View.GONE);

                    //Set default assign option as First Item in 'to' array.
                    JSONArray assigners = action.optJSONArray("to");

                    if(assigners != null && assigners.length() > 0) {

                        JSONObject assignTo = assigners.optJSONObject(0);

                        if(assignTo != null){

                            String assignValue = assignTo.optString("type");

                            switch (assignValue) {

                                case "creator":

                                    nameView.setText(getString(R.string.assign_to_creator));
                                    break;

                                case "assigner":
                                    nameView.setText(getString(R.string.assign_to_assigner));
                                    break;

                                case "manager":
                                    nameView.setText(R.string.auto_assign_to_manager);
                                    break;

                                case "self":
                                    nameView.setText(R.string.self_assign);
                                    break;

                                case "group":
                                    nameView.setText(R.string.auto_assign_to_group);
                                    break;

                                case "user":
                                    // A named user gets the localized prefix and the user's name
                                    // joined by one space.
                                    nameView.setText(getString(R.string.assign_to_user) + " " + assignTo.optString("name"));
                                    break;
                            }
                        }
                    }

                }  else {

                    // Any mode other than auto shows the select prompt in the title colour.
                    nameView.setText(R.string.select_user);
                    nameView.setTextColor(activity.getResources().getColor(R.color.calrono_title));
                    autoAssignSection.setVisibility(View.VISIBLE);
                    profileSection.setVisibility(View.GONE);

                }
            }

            // No user is picked yet, so the change link stays blank.
            changeUserView.setText("");

        } else {
            updateUserSelection();
        }
    }

    /**
     * Shows the comment box only when the action has a comment object with enabled true; maxLength
     * caps the input and required marks the label.
     */
    private void setupComment(){
        // Cleared before setupListeners adds the text watcher, so this reset does not write an
        // empty comment into the payload.
        commentInput.setText("");

        if(action == null || action.optJSONObject("comment")==null) {
            commentSection.setVisibility(View.GONE);
        } else {
            if (action.optJSONObject("comment").optBoolean("enabled")) {

                int maxLength = action.optJSONObject("comment").optInt("maxLength", -1);

                // -1 is the default for a missing maxLength and means no length filter is
                // installed.
                if (maxLength != -1) {
                    InputFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
                    commentInput.setFilters(new InputFilter[]{lengthFilter});
                }

                commentSection.setVisibility(View.VISIBLE);
                String commentLbl = commentLabel.getText().toString();

                if (action.optJSONObject("comment").optBoolean("required")) {

                    // Example: label "Comment" (7 chars) becomes "Comment *", and the red span
                    // covers indexes 7 to 9, the space and the asterisk.
                    SpannableStringBuilder ss = new SpannableStringBuilder(commentLbl + " *");
                    ss.setSpan(new SuperscriptSpan(), commentLbl.length(), commentLbl.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan((new ForegroundColorSpan(Color.RED)), commentLbl.length(), commentLbl.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    commentLabel.setText(ss);

                } else {

                    commentLabel.setText(commentLbl);
                }
            } else {
                commentSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides whether the due date is shown, what it starts with, and whether the user can change
     * it through the picker.
     */
    private void setupDueDate(){
        JSONObject dueDateConfig = action.optJSONObject(AppConstants.dueDateAlternateKey);

        // A missing or disabled config, or no payload map, hides the section and installs no
        // picker.
        if(dueDateConfig == null || !dueDateConfig.optBoolean("enabled") ||activity.nodesById == null) {
            dueDateSection.setVisibility(View.GONE);
            return;
        }

        final DueDateResolver resolver = new DueDateResolver(action);
        dueDateSection.setVisibility(View.VISIBLE);
        // Null when no payload is cached yet for this _id; cacheActionObject runs later in
        // onCreateView, so a first build falls through to the select prompt.
        final JSONObject storedAction = activity.nodesById.get(action.optString("_id"));
        final int maxDays = dueDateConfig.optInt("maxDays",-1);
         if(storedAction!=null){

             // DueDateResolver derives a default from the page stack and report; a resolved date
             // is displayed, loaded into the picker calendar and stored in the payload in
             // DateUtils2's default format.
             final Date dueDate = resolver.resolve(activity.pageStack,activity.getReport());

             if(dueDate!=null){
                 dueDateCalendar.setTime(dueDate);
                 dueDateView.setText(displayDateFormat.format(dueDate));
                 CalronoHelper.putSafe(storedAction, AppConstants.dueDateAlternateKey,DateUtils2.formatDefault(dueDate));
             } else {

                 // When nothing resolves, a hard-coded source just asks for a pick, while a field
                 // source reports an invalid mapped date, naming the field's lbl in the message.
                 if (resolver.isHardCoded()){

                     dueDateView.setText(R.string.wf_duedate_select);

                 }else if (resolver.isFieldSource()){

                     String fieldLabel = dueDateConfig.optJSONObject("value").optString("lbl");

                     String errorText = String.format(CalronoApplication.getInstance().getString(R.string.invalid_mapped_date),fieldLabel);

                     dueDateView.setText(errorText);
                 }
             }
        } else {
             dueDateView.setText(R.string.wf_duedate_select);
         }

        // defaultValueDisabled true makes the date read-only: no click listener is set and the
        // text is greyed.
        if(!dueDateConfig.optBoolean("defaultValueDisabled",false)) {

            dueDateSection.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Bounds are computed at each tap: earliest is now, latest is now plus maxDays
                    // days, so maxDays 7 allows up to one week from the tap; -1 leaves the upper
                    // bound open.
                    dueDatePicker.setMinDateMillis(Calendar.getInstance().getTimeInMillis());

                    if (maxDays != -1) {
                        Calendar maxDayCal = Calendar.getInstance();
                        maxDayCal.add(Calendar.DATE, maxDays);
                        dueDatePicker.setMaxDateMillis(maxDayCal.getTimeInMillis());
                    }

                    dueDatePicker.showDateTimePicker(activity, dueDateCalendar, new DateSelectionCallback() {
                        @Override
                        public void onDateSelected(Date date) {

                            // The pick is checked again against the same rules; a rejected date
                            // leaves the calendar, text and payload unchanged.
                            if (isDateWithinLimits(activity.getApplicationContext(), date, dueDateConfig)) {

                                dueDateCalendar.setTime(date);

                                String format = dateTimeFormat.format(date);
                                dueDateView.setText(displayDateFormat.format(date));
                                // Restores the normal colour in case showDueDateError had turned
                                // it red.
                                dueDateView.setTextColor(getContext().getResources().getColor(R.color.def_text_color));
                                // The payload is looked up again at selection time instead of
                                // reusing storedAction, because by then cacheActionObject has
                                // created it even if it was absent when setupDueDate ran.
                                CalronoHelper.putSafe(activity.nodesById.get(action.optString("_id")), AppConstants.dueDateAlternateKey,DateUtils2.formatDefault(date));
                            }
                        }
                    });
                }
            });
        }else {
            dueDateView.setTextColor(Color.parseColor("#959595"));
        }
    }

    /**
     * Only manual assign actions get a clickable assignee area; every action gets the comment
     * watcher.
     */
    private void setupListeners(){

        if(action.optString("type").equals("assign") && action.optString("mode").equals("manual")) {

            profileLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The top entry of activity.pageStack supplies assignLevels and the reassign
                    // flag; getAssignConfig combines them with the 'to' list into a mode string,
                    // and a null result shows the invalid-config toast.
                    String selectedMode = activity.getAssignConfig(action.optJSONArray("to"), ((JSONObject) activity.pageStack.get(activity.pageStack.size()-1)).optJSONObject("assignLevels"), action.optString("_id"),  ((JSONObject) activity.pageStack.get(activity.pageStack.size()-1)).optBoolean("reassign"));

                    if (selectedMode != null) {

                        Bundle msgBundle = new Bundle();
                        // The bundle carries the full action JSON, the chosen mode and the
                        // reassign flag for the assign page.
                        msgBundle.putString("action", action.toString());
                        msgBundle.putString("mode",selectedMode);
                        msgBundle.putBoolean("reassign", ((JSONObject) activity.pageStack.get(activity.pageStack.size()-1)).optBoolean("reassign"));

                        activity.openAssignPage(getActivity().getSupportFragmentManager(), WorkflowActionFragment.this, msgBundle);

                    } else {

                        Toast.makeText(activity.getApplicationContext(),activity.getString(R.string.invalid_config),Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // This local variable shadows the field: it is the cached payload, while
                // WorkflowActionFragment.this.action is the parsed argument. Each keystroke
                // overwrites the payload's comment with the whole current text.
                JSONObject action = activity.nodesById.get(WorkflowActionFragment.this.action.optString("_id"));
                CalronoHelper.putSafe(action,"comment",charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * A goto action targets the stage named in its goto key and other types use stage_id;
     * PageConfig maps that id to the label shown.
     */
    private void setupStage() {
        if(action.optString("type").equals("goto")){
            stageNameView.setText(stageRepository.getLabelById(action.optString("goto")));
        }else{
            stageNameView.setText(stageRepository.getLabelById(action.optString("stage_id")));
        }
    }

    /**
     * Any non-empty tags array shows the tag row with a not-selected hint, which rendering a tag
     * later clears.
     */
    private void updateTagInfo(){
        if(action.optJSONArray("tags") != null && action.optJSONArray("tags").length()>0){
            tagInfoView.setText(R.string.not_selected);
            tagLayout.setVisibility(View.VISIBLE);
        }else{
            tagInfoView.setText("");
            tagLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the chips from scratch for each checked button, so repeated confirmations never
     * duplicate views; if buttons exist but none is checked, the hint text is left as it was.
     */
    private void renderSelectedTags(){

        tagHolder.removeAllViews();

        if (tagButtons != null && tagButtons.size() > 0) {

            for (int i=0;i<tagButtons.size();i++) {

                if (tagButtons.get(i).isChecked()) {
                    View individualTagView =activity.getLayoutInflater().inflate(R.layout.workflow_tag,null,false);
                    TextView tagName = individualTagView.findViewById(R.id.tag);
                    tagName.setText(((JSONObject)tagButtons.get(i).getTag()).optString("option"));
                    tagHolder.addView(individualTagView);
                    tagInfoView.setText("");
                }
            }
        } else {
            tagInfoView.setText(R.string.not_selected);
        }
    }

    /**
     * Example: three users show the first user's name and "and 2 more"; a single user shows that
     * user's designations instead.
     */
    private void updateUserSelection(){

        if(selectedUsers != null && selectedUsers.length() > 0) {

            nameView.setText(selectedUsers.optJSONObject(0).optString("name"));

            if(selectedUsers.length() >1) {
                designationView.setText("and " + (selectedUsers.length() - 1) + " more");
            } else {
                designationView.setText(selectedUsers.optJSONObject(0).optString("designations"));
            }

            assigneeDisplay.bindUsers(selectedUsers);
            autoAssignSection.setVisibility(View.GONE);
            changeUserView.setText(R.string.change);

            nameView.setTextColor(activity.getResources().getColor(R.color.calrono_title));

        } else {

            autoAssignSection.setVisibility(View.VISIBLE);
            assigneeDisplay.hideAll();
            changeUserView.setText("");

        }
    }

    /**
     * Both limits are measured from the moment of the call: maxDays 2 rejects anything later than
     * two days from now, and a time even a minute in the past fails the second test. Each failure
     * shows a toast and returns false.
     */
    public static boolean isDateWithinLimits(Context context,Date selectedDate,JSONObject config) {

        int maxDays = config.optInt("maxDays",-1);

        if(maxDays != -1) {
            final Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, maxDays);
            final Date maxValidDate = calendar.getTime();

            if (selectedDate.after(maxValidDate)) {
                Toast.makeText(context, R.string.invalid_date, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        final Date now = Calendar.getInstance().getTime();

        if(selectedDate.before(now)){//The selected date cannot be earlier than now.
            Toast.makeText(context,R.string.invalid_date,Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * attendanceCheckin gets a localized name; every other type shows its raw type string, such as
     * close or submit.
     */
    private String getActionTitle(JSONObject action){

        String text="";
        if(action.optString("type").equals("attendanceCheckin")){
            text = getString(R.string.attnd_checkin_action_name);
        }else{
            text = action.optString("type");
        }
        return text;
    }

    /**
     * Only a first 'to' entry of type manager gives the manager label; every other case, including
     * a missing or empty list, gives the group label.
     */
    private String getAssignLabel(JSONObject action){

        String label = "";

        JSONArray assignTo = action.optJSONArray("to");

        if(assignTo != null && assignTo.length() > 0){

            JSONObject assignee = assignTo.optJSONObject(0);

            if(assignee != null && assignee.optString("type").equals("manager")){
                label = activity.getString(R.string.assign_to_manager);
            } else {
                label = activity.getString(R.string.auto_assign_to_group);
            }

        } else {
            label = activity.getString(R.string.auto_assign_to_group);
        }

        return label;
    }

    /**
     * The arguments must hold an action JSON string and a buttonId; without arguments getArguments
     * returns null and this throws.
     */
    private void readArguments(){

        Bundle msgBundle = getArguments();
        action = CalronoHelper.parseJson(msgBundle.getString("action"));
        buttonId = msgBundle.getString("buttonId");
    }

    /**
     * Resets the prompt and paints it red; a later selection restores the title colour in
     * updateUserSelection.
     */
    public void showUserError(){
        nameView.setText(R.string.select_user);
        nameView.setTextColor(Color.RED);
    }

    public void showEmptyCommentError(){
        Toast.makeText(activity.getApplicationContext(),getString(R.string.empty_comment),Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces the tag hint with a select-tag message in red.
     */
    public void showTagError(){
        tagInfoView.setText(R.string.select_tag);
        tagInfoView.setTextColor(Color.RED);
    }

    /**
     * Only the colour changes; a valid pick in the due-date picker sets it back to the default
     * colour.
     */
    public void showDueDateError(){
        dueDateView.setTextColor(Color.RED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The cast requires a WorkflowActivity host. Views are bound before any setup touches them,
     * readArguments runs before every step that reads action, and the helper objects exist before
     * updateAssigneeDisplay and setupDueDate use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.workflow_action,null,false);
        activity = (WorkflowActivity)getActivity();

        bindViews();

        stageRepository = new PageConfig(activity.getAppJson());
        assigneeDisplay = new UserAvatarGroup(profileSection);
        dueDateCalendar = Calendar.getInstance();
        dueDatePicker = new DatePickerHelper();
        readArguments();
        updateAssigneeDisplay();
        setupComment();
        setupDueDate();
        updateTagInfo();
        setupTagSelection();
        setupListeners();
        cacheActionObject();
        setupStage();

        return rootView;
    }

    /**
     * The dialog view is inflated and themed for every action, but a dialog is built only for two
     * or more tags. Exactly one tag is shown as a fixed chip with no buttons, and a missing or
     * empty array leaves the tag area untouched.
     */
    public void setupTagSelection() {
        final JSONArray tagsArray = action.optJSONArray("tags");

        tagDialogView = activity.getLayoutInflater().inflate(R.layout.parallel_dialog,null);

        LinearLayout sectionHolder = tagDialogView.findViewById(R.id.tagSection);
        TextView sendBtn = tagDialogView.findViewById(R.id.sendBtn);
        TextView title = tagDialogView.findViewById(R.id.title);

        tagDialogView.findViewById(R.id.titleSection).setBackgroundColor(activity.theme.primaryColor);
        title.setTextColor(activity.theme.titleTextColor);
        sendBtn.setTextColor(activity.theme.titleTextColor);

        if(tagsArray != null && tagsArray.length() > 1) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            sectionHolder.setVisibility(View.VISIBLE);
            dialogBuilder.setView(tagDialogView);
            tagsDialog = dialogBuilder.create();

            TextView dialogTitle = tagDialogView.findViewById(R.id.title);
            dialogTitle.setText(activity.getString(R.string.tags));

            sendBtn.setText(R.string.select);

            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONArray selectedTags = getSelectedTags();
                    // With nothing chosen the dialog stays open and nothing is stored.
                    if (selectedTags.length() > 0) {

                        // Stores the selected tag objects in the payload under tags, replacing any
                        // earlier choice.
                        CalronoHelper.putSafe(activity.nodesById.get(action.optString("_id")),"tags", selectedTags);
                        renderSelectedTags();
                        tagsDialog.dismiss();
                    }
                }
            });

            LinearLayout radioParent = new LinearLayout(activity);
            radioParent.setOrientation(LinearLayout.VERTICAL);
            sectionHolder.addView(radioParent);

            // multiTags gives independent checkboxes; otherwise radio buttons inside one
            // RadioGroup allow a single choice.
            if(action.optBoolean("multiTags")) {
                for (int i = 0; i < tagsArray.length(); i++) {
                    JSONObject tag = tagsArray.optJSONObject(i);
                    View individualTagView = activity.getLayoutInflater().inflate(R.layout.workflow_tags_multiselect, null, false);
                    CheckBox checkBox = individualTagView.findViewById(R.id.chk);
                    checkBox.setText(FeedViewUtils.capitalize(tag.optString("option")));
                    checkBox.setTag(tag);
                    radioParent.addView(individualTagView);
                    tagButtons.add(checkBox);
                }
            }else{
                RadioGroup rg = new RadioGroup(activity);
                final int left = CalronoHelper.dpToPx(10, activity);
                final int right = CalronoHelper.dpToPx(10, activity);
                final int top = CalronoHelper.dpToPx(5, activity);
                final int bottom = CalronoHelper.dpToPx(5, activity);
                for(int i=0;i<tagsArray.length();i++){
                    RadioButton rd = new RadioButton(activity);
                    rd.setButtonDrawable(R.drawable.feed_invite_checkbox);
                    JSONObject tag = tagsArray.optJSONObject(i);
                    rd.setTag(tag);
                    rd.setText(FeedViewUtils.capitalize(tag.optString("option")));
                    rd.setTextColor(Color.parseColor("#323232"));
                    rd.setPadding(left,top,right,bottom);
                    rg.addView(rd);
                    // The cast works because addView gave the button RadioGroup layout params,
                    // which extend LinearLayout's; the 10 dp and 5 dp values serve as both padding
                    // and margin.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)rd.getLayoutParams();
                    layoutParams.leftMargin = left;
                    layoutParams.topMargin = top;
                    layoutParams.rightMargin = right;
                    layoutParams.bottomMargin = bottom;
                    rd.setLayoutParams(layoutParams);
                    tagButtons.add(rd);
                }
                radioParent.addView(rg);
            }

            tagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tagsDialog.show();
                }
            });

        } else if(tagsArray != null && tagsArray.length() == 1) {
            // A single tag needs no choice, so it is rendered directly, the hint is cleared and
            // tagButtons stays empty.
            View individualTagView =activity.getLayoutInflater().inflate(R.layout.workflow_tag,null,false);
            TextView tagName = individualTagView.findViewById(R.id.tag);
            tagName.setText(tagsArray.optJSONObject(0).optString("option"));
            tagHolder.addView(individualTagView);
            tagInfoView.setText("");
        }
    }


    /**
     * selectedId holds the ids written to the payload's to key, and user holds the matching
     * objects kept for display. A missing user array resets selectedUsers to null, so the
     * empty-state view is shown.
     */
    public void onUsersSelected(JSONObject msgBundle) {
        JSONObject action = activity.nodesById.get(WorkflowActionFragment.this.action.optString("_id"));
        JSONArray selectedIds = msgBundle.optJSONArray("selectedId");
        CalronoHelper.putSafe(action,"to", selectedIds);
        JSONArray selectedUsers = msgBundle.optJSONArray("user");
        this.selectedUsers = selectedUsers;
        updateUserSelection();
    }
}
