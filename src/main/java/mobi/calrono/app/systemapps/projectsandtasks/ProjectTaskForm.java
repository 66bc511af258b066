/*
 * Builds and runs a one-field edit form for a project or task; an integer form type picks the
 * field: name, start and end dates, description, tags or priority. initForm wires the widgets and
 * records each field's original value in a change model. Listeners then update the shared data
 * JSONObject and the hasChanges flag as the user edits. Afterwards the caller uses collectData for
 * the edited values and getChangeValue for an old/new change record, so initForm must run first,
 * since it creates the pickers, adapters and models those calls read. Tags are read from and
 * written to a Firestore "tags/" collection under the account's activity path.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tags;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.EndDayData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.NameData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.PriorityData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ProjectDateData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ProjectDescriptionData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.StartDayData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.TagsData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.TaskDescriptionData;
import mobi.calrono.app.systemapps.projectsandtasks.projects.TagsAdapter;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.SingleSelectAdapter;

import org.json.JSONObject;

/**
 * Holds the widgets and state of one form for as long as the edit lasts; the host activity
 * supplies appearance, account and user ids, and handles submit.
 */
public class ProjectTaskForm {
    private View rootView;
    /**
     * Picks the edited field: 0 name, 1 dates, 3 and 4 description, 5 tags, 7 priority; 2 and any
     * other value set up nothing. initForm, collectData and getChangeValue all branch on it the
     * same way.
     */
    private int formType;
    private BaseProjectActivity host;
    /**
     * Values of the edited item. Text watchers and collectData write into it in place, and it is
     * what collectData returns; a text watcher replaces it with a new object if it is null.
     */
    private JSONObject data;
    private TagsAdapter tagsAdapter;
    private SingleSelectAdapter priorityAdapter;
    /**
     * True shows the task title hint; false shows the project hint and fills the parent project
     * label.
     */
    private boolean taskMode;
    /**
     * These four change models stay null unless initForm's branch for their form type creates
     * them; for descriptions both are created together and receive the same values.
     */
    private ProjectDescriptionData projectDescription;
    private TaskDescriptionData taskDescription;
    private NameData name;
    private PriorityData priority;
    /**
     * Assigned only in initDatePickers; applyStartDate, applyEndDate, buildDateChanges and
     * collectData's date branch read them, so they need form type 1.
     */
    private DatePicker startDatePicker;
    private DatePicker endDatePicker;
    /**
     * Every tag loaded from Firestore; it is the unfiltered source that the tag filter searches.
     */
    private List<TagsDetail> allTags = new ArrayList<>();
    /**
     * selectedTags and selectedTagIds hold the item's tags from before editing; buildTagChanges
     * compares the adapter's current selection against selectedTagIds.
     */
    private List<TagsDetail> selectedTags = new ArrayList<>();
    private List<String> selectedTagIds = new ArrayList<>();
    /**
     * Set true by edit listeners; text watchers and the change builders can set it back to false.
     */
    public boolean hasChanges = false;

    /**
     * Only stores references; nothing touches the views until initForm.
     */
    public ProjectTaskForm(BaseProjectActivity host, int formType, View rootView, JSONObject data, boolean taskMode) {
        this.host = host;
        this.formType = formType;
        this.rootView = rootView;
        this.data = data;
        this.taskMode = taskMode;
    }

    /**
     * Success path of saveTag's transaction: the id generated for the new document is stored on
     * the detail and used as the adapter key, and the input that onNewTagClicked disabled is
     * enabled again. result is the transaction's return value, which saveTag makes null.
     */
    private void onTagCreated(
            TagsDetail tagsDetail,
            DocumentReference dref,
            ProgressBar progressBar,
            EditText message,
            Object result
    ) {
        tagsDetail.setId(dref.getId());
        progressBar.setVisibility(View.GONE);
        message.setEnabled(true);
        tagsAdapter.insertTag(dref.getId(), tagsDetail);
    }

    /**
     * Restores the input state that onNewTagClicked changed, and shows the connection toast
     * whatever the exception was.
     */
    private void onTagSaveFailed(ProgressBar progressBar, EditText message, Exception e) {
        progressBar.setVisibility(View.GONE);
        message.setEnabled(true);
        Toast.makeText(host, R.string.check_internet_conn, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs through onStartDateChanged when the start picker changes. The label shows the chosen
     * day at midnight; Calendar.set leaves the millisecond field at its current value. The end
     * picker's minimum is raised, then the end label is re-read from the end picker so it shows
     * whatever date that picker now holds.
     */
    private void applyStartDate(
            TextView startDate,
            SimpleDateFormat format,
            Long minEndDate,
            TextView endDate,
            DatePicker view,
            int year,
            int month,
            int dayOfMonth
    ) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth, 0, 0, 0);
        startDate.setText(format.format(calendar.getTime()));

        // The later of the chosen start and the caller's minimum end wins, so the end can never be
        // picked before the start.
        endDatePicker.setMinDate(Math.max(calendar.getTimeInMillis(), minEndDate));

        Calendar endDateCalendar = Calendar.getInstance();
        endDateCalendar.set(endDatePicker.getYear(), endDatePicker.getMonth(),
                endDatePicker.getDayOfMonth(), 0, 0, 0);
        endDate.setText(format.format(endDateCalendar.getTime()));
    }

    /**
     * Mirror of applyStartDate for the end picker: the chosen end caps the start picker's maximum,
     * together with the caller's maximum start, and the start label is then re-read from the start
     * picker.
     */
    private void applyEndDate(
            TextView endDate,
            SimpleDateFormat format,
            Long maxStartDate,
            TextView startDate,
            DatePicker view,
            int year,
            int month,
            int dayOfMonth
    ) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth, 0, 0, 0);
        endDate.setText(format.format(calendar.getTime()));
        // The earlier of the chosen end and the caller's maximum start becomes the start picker's
        // upper bound.
        startDatePicker.setMaxDate(Math.min(calendar.getTimeInMillis(), maxStartDate));

        Calendar startDateCalendar = Calendar.getInstance();
        startDateCalendar.set(startDatePicker.getYear(), startDatePicker.getMonth(),
                startDatePicker.getDayOfMonth(), 0, 0, 0);
        startDate.setText(format.format(startDateCalendar.getTime()));
    }

    /**
     * The keyboard's Done action submits the form; every action returns true, so the editor treats
     * all of them as handled.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit();
        }
        return true;
    }

    /**
     * Callback from TagsAdapter: any show or hide of the create-new row counts as an edit.
     */
    private void showNewTagView(TextView newTag, int visibility) {
        markChanged();
        newTag.setVisibility(visibility);
    }

    /**
     * Accepts trimmed lengths from 3 to 20 inclusive: "ab" trims to 2 and gets the length warning,
     * "   " trims to empty and gets the empty warning, and "design" is saved. The name is stored
     * as typed, without trimming.
     */
    private void onNewTagClicked(
            EditText message,
            ProgressBar progressBar,
            TextView newTag,
            View view
    ) {
        if (message.getText().toString().trim().length() > 2 &&
                message.getText().toString().trim().length() <= 20) {
            String tag = message.getText().toString();
            TagsDetail tagsDetail = new TagsDetail();
            tagsDetail.setName(tag);
            // The input is cleared and disabled and the spinner shown while the save runs;
            // onTagCreated, onTagSaveFailed or saveTag's offline branch undo this.
            message.setText("");
            message.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            newTag.setText(R.string.createNew);
            saveTag(tagsDetail, progressBar, message);
        } else if (message.getText().toString().trim().equals("")) {
            Toast.makeText(host, R.string.tag_name_empty_warning, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(host, R.string.min_tag_length_warning, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Single get of the account's tags collection. A failed query is dropped without feedback, and
     * documents that fail to map to Tags are logged and skipped. Parsed tags are appended to the
     * list passed in, which setupTags passes as the allTags field, and they reach the adapter only
     * if at least one parsed.
     */
    private void loadTags(TagsAdapter tagsAdapter, List<TagsDetail> allTags) {
        FirebaseFirestore.getInstance().collection(
                TaskDisplayUtils.buildActivityPath(host.getAccountId()) + "tags/"
        ).get().addOnCompleteListener(querySnapshot -> {
            if (!querySnapshot.isSuccessful()) {
                return;
            }
            List<Tags> list = new ArrayList<>();
            for (QueryDocumentSnapshot myQueryDocumentSnapshot : querySnapshot.getResult()) {
                try {
                    Tags tags = myQueryDocumentSnapshot.toObject(Tags.class);
                    list.add(tags);
                } catch (Exception ex) {
                    Log.d("HUDDLESPARSING", ex.getMessage() + " " + ex.getLocalizedMessage());
                }
            }

            if (list.size() > 0) {
                for (Tags tag : list) {
                    allTags.add(new TagsDetail(tag.getDocumentId(), tag.getName()));
                }
                tagsAdapter.setDisplayedTags(allTags);
            }
        });
    }

    /**
     * Order is high, medium, low; the title of the selected entry is what collectData passes to
     * TaskDisplayUtils.priorityFromName.
     */
    private ArrayList<JSONObject> priorityOptions() {
        ArrayList<JSONObject> priorities = new ArrayList<>();
        priorities.add(CalronoHelper.buildJson("title", host.getString(R.string.high)));
        priorities.add(CalronoHelper.buildJson("title", host.getString(R.string.medium)));
        priorities.add(CalronoHelper.buildJson("title", host.getString(R.string.low)));
        return priorities;
    }

    /**
     * Only ever raises the flag; lowering it is done directly where needed.
     */
    private void markChanged() {
        if (!hasChanges) {
            hasChanges = true;
        }
    }

    /**
     * Builds a Tags document with deleted false, the user's id, display name and thumbnail from
     * the cached details of the current account, and the tag name, then writes it only when
     * online.
     */
    private void saveTag(
            TagsDetail tagsDetail,
            ProgressBar progressBar,
            EditText message
    ) {
        Tags tags = new Tags();
        tags.setDeleted(false);
        JSONObject app_json = CacheStore.getJsonObject(host, "userDetails_" +
                CacheStore.getString(host.getApplicationContext(), "currentAccountId"));

        String firstName = app_json.optString("firstName");
        String lastName = app_json.optString("lastName");
        // The last name is added only when it is not empty: first "Sam" with last "Lee" gives "Sam
        // Lee", and with last "" gives "Sam".
        String userName = firstName + (lastName.equals("") ? "" : " " + lastName);

        tags.setLastUpdatedBy(new Tags.LastUpdatedBy(
                host.getUserId(),
                userName,
                app_json.optString("profilePicThumbnailUrl")
        ));
        tags.setName(tagsDetail.getName());

        // Offline, nothing is written: the input is restored, a toast is shown, and the tag is not
        // added to the adapter.
        if (NetworkUtils.isOnline(host)) {
            DocumentReference reference = FirebaseFirestore.getInstance().collection(
                    TaskDisplayUtils.buildActivityPath(host.getAccountId()) + "tags/"
            ).document();

            FirebaseFirestore fs = FirebaseFirestore.getInstance();
            // The transaction performs one set and returns null; the success or failure listener
            // then restores the UI.
            fs.runTransaction(transaction -> {
                transaction.set(reference, tags);
                return null;
            }).addOnSuccessListener(result -> {
                onTagCreated(tagsDetail, reference, progressBar, message, result);
            }).addOnFailureListener(e -> {
                onTagSaveFailed(progressBar, message, e);
            });
        } else {
            progressBar.setVisibility(View.GONE);
            message.setEnabled(true);
            Toast.makeText(host, R.string.check_internet_conn, Toast.LENGTH_SHORT).show();
        }
    }

    // Compares two dates by calendar day; two nulls count as the same day.
    private boolean isSameDay(Date d1, Date d2) {
        boolean sameDay = true;
        if (d1 == null && d2 == null) {
            return true;
        } else if (d1 != null && d2 == null) {
            return false;
        } else if (d1 == null && d2 != null) {
            return false;
        }

        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(d1);
        calendar2.setTime(d2);

        // The day of the year alone is not enough: the first day of two different years both have
        // DAY_OF_YEAR 1, and only the YEAR check tells them apart. Both fields are read in the
        // default time zone.
        if (calendar1.get(Calendar.DAY_OF_YEAR) != calendar2.get(Calendar.DAY_OF_YEAR)) {
            sameDay = false;
        }

        if (calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR)) {
            sameDay = false;
        }

        return sameDay;
    }

    /**
     * The field is looked up through the host activity rather than rootView. The old value is
     * recorded in both description models only when data has a non-empty description.
     */
    private void setupDescription() {
        EditText message = host.findViewById(R.id.message);
        message.setTextColor(host.appearance.primaryTextColor);
        message.setTypeface(host.appearance.themeCache.getRegularFont());
        message.setHint(R.string.add_description);
        message.setHintTextColor(host.appearance.secondaryTextColor);

        if (!data.optString("description").equals("")) {
            projectDescription.setOldValue(data.optString("description"));
            taskDescription.setOldValue(data.optString("description"));
            message.setText(data.optString("description"));
        }

        // Added after setText so that prefilling the field does not count as an edit.
        message.addTextChangedListener(createTextWatcher("description"));

        // Posted 200 ms later on this thread's looper to focus the field, move the cursor to the
        // end and request the soft keyboard; the null check covers a missing input service.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            message.requestFocus();
            message.setSelection(message.getText().length());
            InputMethodManager imm = (InputMethodManager) message
                    .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(message, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    private void setupName() {
        TextInputEditText inputEditText = host.findViewById(R.id.inputEditText);
        TextInputLayout inputTxt = host.findViewById(R.id.inputTxt);
        TextView parentProject = host.findViewById(R.id.parentProject);

        inputEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);

        inputEditText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        inputTxt.setTypeface(host.appearance.themeCache.getLightFont());
        inputEditText.setTypeface(host.appearance.themeCache.getRegularFont());

        parentProject.setTypeface(host.appearance.themeCache.getLightFont());
        parentProject.setTextColor(host.appearance.secondaryTextColor);
        parentProject.setCompoundDrawables(ContextCompat.getDrawable(host,
                R.drawable.ic_attachment_black), null, null, null);

        inputTxt.setHint(host.getString(R.string.title_txt, host.getString(R.string.project)));

        // Task mode leaves the parent project label empty; project mode fills it from data
        // "project_name". Both modes prefill the title from data "name".
        if (taskMode) {
            inputTxt.setHint(host.getString(R.string.task_title));
            inputEditText.setText(data.optString("name"));
        } else {
            inputTxt.setHint(host.getString(R.string.project_title));
            parentProject.setText(data.optString("project_name"));
            inputEditText.setText(data.optString("name"));
        }

        // Baseline the text watcher compares against, so typing back the original title clears
        // hasChanges.
        name.setOldValue(data.optString("name"));

        // Initial cursor at length minus one, clamped to 0 for an empty name; the delayed block
        // below then moves it to the end.
        inputEditText.setSelection(Math.max(0, data.optString("name").length() - 1));
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            inputEditText.requestFocus();
            inputEditText.setSelection(inputEditText.getText().length());
            InputMethodManager imm = (InputMethodManager) inputEditText
                    .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
            }
        }, 200);

        // Registered last so the setText above is not reported as a change.
        inputEditText.addTextChangedListener(createTextWatcher("name"));
    }

    /**
     * Shared by the name and description fields, with key choosing the data entry. Each edit
     * writes the trimmed text into data, then updates the models for the current form type. Every
     * non-zero type is treated as description, because the watcher is only attached for types 0, 3
     * and 4.
     */
    private TextWatcher createTextWatcher(String key) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence v, int start, int count, int aftercount) {
            }

            @Override
            public void onTextChanged(CharSequence v, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newValue = s.toString().trim();
                if (data != null) {
                    CalronoHelper.putSafe(data, key, newValue);
                } else {
                    data = new JSONObject();
                    CalronoHelper.putSafe(data, key, newValue);
                }

                // Both description models get the same new value; comparing against
                // projectDescription's old value is enough, since setupDescription sets both old
                // values together. Example: old "Draft", text "Draft " trims to "Draft", so
                // hasChanges becomes false.
                if (formType != 0) {
                    projectDescription.setNewValue(newValue);
                    taskDescription.setNewValue(newValue);
                    if (newValue.equals(projectDescription.getOldValue())) {
                        hasChanges = false;
                    } else {
                        markChanged();
                    }
                } else {
                    // An empty title is not stored as the new name and resets hasChanges, so
                    // clearing the title is never reported as a change; data still gets the empty
                    // string.
                    if (newValue.length() == 0) {
                        hasChanges = false;
                        return;
                    }
                    name.setNewValue(newValue);
                    if (newValue.equals(name.getOldValue())) {
                        hasChanges = false;
                    } else {
                        markChanged();
                    }
                }
            }
        };
    }

    /**
     * Both dates default to now. data's "startDate" and "endDate" are cast to Date, so they must
     * be Date objects. If only one is present, both pickers open on it. The add and remove buttons
     * are hidden and their listeners do nothing, so both pickers always show.
     */
    private void initDatePickers() {
        Date dueDate = new Date();
        Date targetDate = new Date();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
        startDatePicker = rootView.findViewById(R.id.datePickerStart);
        TextView startDate = rootView.findViewById(R.id.startDate);
        TextView dueDateLbl = rootView.findViewById(R.id.startDateLbl);
        ImageView removeStartDate = rootView.findViewById(R.id.removeStartDate);
        Button addStartDate = rootView.findViewById(R.id.addStartDateButton);

        endDatePicker = rootView.findViewById(R.id.datePickerEnd);
        TextView targetDateLbl = rootView.findViewById(R.id.endDateLbl);
        TextView endDate = rootView.findViewById(R.id.endDate);
        ImageView removeEndDate = rootView.findViewById(R.id.removeEndDate);
        Button addEndDate = rootView.findViewById(R.id.addEndDateButton);

        addStartDate.setOnClickListener(v -> {});
        addEndDate.setOnClickListener(v -> {});

        removeStartDate.setOnClickListener(v -> {});

        removeEndDate.setOnClickListener(v -> {});

        dueDateLbl.setTextColor(host.appearance.primaryTextColor);
        dueDateLbl.setText(host.getString(R.string.starts_on_txt, host.getString(R.string.project)));
        dueDateLbl.setTypeface(host.appearance.themeCache.getLightFont());
        startDate.setTextColor(host.appearance.primaryTextColor);
        startDate.setTypeface(host.appearance.themeCache.getRegularFont());

        targetDateLbl.setTextColor(host.appearance.primaryTextColor);
        targetDateLbl.setText(host.getString(R.string.ends_on_txt, host.getString(R.string.project)));
        targetDateLbl.setTypeface(host.appearance.themeCache.getLightFont());
        endDate.setTextColor(host.appearance.primaryTextColor);
        endDate.setTypeface(host.appearance.themeCache.getRegularFont());

        if (data.has("startDate") && data.has("endDate")) {
            dueDate = (Date) data.opt("startDate");
            targetDate = (Date) data.opt("endDate");
        } else if (!data.has("startDate") && data.has("endDate")) {
            targetDate = (Date) data.opt("endDate");
            dueDate = (Date) data.opt("endDate");
        } else if (data.has("startDate") && !data.has("endDate")) {
            dueDate = (Date) data.opt("startDate");
            targetDate = (Date) data.opt("startDate");
        }

        startDatePicker.setVisibility(View.VISIBLE);
        removeStartDate.setVisibility(View.GONE);
        addStartDate.setVisibility(View.GONE);

        endDatePicker.setVisibility(View.VISIBLE);
        removeEndDate.setVisibility(View.GONE);
        addEndDate.setVisibility(View.GONE);

        // Bounds are epoch milliseconds; optLong gives 0 when a key is absent.
        Long minDateTargetDate = data.optLong("minEndDate");
        Long maxDateDueDate = data.optLong("maxStartDate");

        Calendar cal = Calendar.getInstance();
        // The start picker opens on the earlier of the item's start and the maximum start, so its
        // first date lies inside its own range. Math.min with Long.MAX_VALUE passes the bound
        // through unchanged.
        cal.setTime(new Date(Math.min(dueDate.getTime(), maxDateDueDate)));
        startDate.setText(simpleDateFormat.format(cal.getTime()));
        startDatePicker.setMaxDate(Math.min(Long.MAX_VALUE, maxDateDueDate));
        // init sets the date and the listener in one call. The listener gets this form plus the
        // labels, format and minimum end date that onStartDateChanged forwards to applyStartDate.
        startDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), new DueDateChangeListener(
                this,
                startDate,
                simpleDateFormat,
                minDateTargetDate,
                endDate
        ));

        Calendar cal1 = Calendar.getInstance();
        // The end picker opens on the later of the item's end and the minimum end; the minimum
        // itself is clamped so it is never below 0.
        cal1.setTime(new Date(Math.max(targetDate.getTime(), minDateTargetDate)));
        endDate.setText(simpleDateFormat.format(cal1.getTime()));
        endDatePicker.setMinDate(Math.max(0, minDateTargetDate));
        // The end picker's listener calls applyEndDate directly with the maximum start bound.
        endDatePicker.init(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH),
                cal1.get(Calendar.DAY_OF_MONTH), (view, year, month, dayOfMonth) -> {

                    applyEndDate(endDate,
                            simpleDateFormat, maxDateDueDate, startDate,
                            view, year, month, dayOfMonth);
                }
        );
    }

    /**
     * data "title" is read as a number here, both as the old priority and to choose the
     * preselected label. After a selection, collectData writes the chosen title string back under
     * the same key.
     */
    private void setupPriority() {
        priority = new PriorityData();
        RecyclerView recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(host, LinearLayoutManager.VERTICAL,
                false));
        priority.setOldValue((int) data.optLong("title"));
        priorityAdapter = new SingleSelectAdapter(priorityOptions(), "title",
                host.getString(TaskDisplayUtils.priorityLabelRes(Long.valueOf(data.optLong("title")))), this);
        recyclerView.setAdapter(priorityAdapter);
    }

    /**
     * data "selectedTags" and "selectedTagsIds" are cast unchecked to lists. The baseline copy is
     * made only when both are present, while the adapter gets the detail list even when it is
     * null. The adapter's callbacks report row visibility and selection edits as changes.
     */
    private void setupTags() {
        EditText message = rootView.findViewById(R.id.message);
        TextView newTag = rootView.findViewById(R.id.newTag);
        RecyclerView recyclerView = rootView.findViewById(R.id.tagsList);
        ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);
        List<TagsDetail> tagsDetails = (List<TagsDetail>) data.opt("selectedTags");
        List<String> ids_strings = (List<String>) data.opt("selectedTagsIds");
        int hintText = data.optInt("hintText");

        if (tagsDetails != null && ids_strings != null) {
            selectedTags.addAll(tagsDetails);
            selectedTagIds.addAll(ids_strings);
        }

        recyclerView.setLayoutManager(host.createFlexboxLayoutManager());
        tagsAdapter = new TagsAdapter(tagsDetails, (int visibility) -> showNewTagView(newTag, visibility), () -> markChanged(), true);
        recyclerView.setAdapter(tagsAdapter);

        // Cleared before the asynchronous load so loaded tags are not appended to entries from an
        // earlier setup.
        allTags.clear();

        loadTags(tagsAdapter, allTags);

        message.setTypeface(host.appearance.themeCache.getRegularFont());
        newTag.setTypeface(host.appearance.themeCache.getRegularFont());

        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence v, int start, int count, int aftercount) {
            }

            @Override
            public void onTextChanged(CharSequence v, int start, int before, int count) {
                // Filters on every keystroke against the full loaded list, not against the
                // previous filter result.
                tagsAdapter.applyFilter(v.toString().trim(), allTags);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The create-new row shows the input in quotes with the bold span from 1 to length
                // minus 1, so only the text between the quotes is bold. Typing design gives the
                // quoted, bold word followed by a space and the createNew string.
                if (!s.toString().trim().equals("")) {
                    String createMsg;
                    String tagHeader = "\"" + s + "\"";
                    createMsg = tagHeader;

                    SpannableStringBuilder span = new SpannableStringBuilder(createMsg);
                    StyleSpan bss = new StyleSpan(Typeface.BOLD);
                    span.setSpan(bss, 1, span.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    span.append(" ");
                    span.append(host.getString(R.string.createNew));
                    newTag.setText(span);
                } else {
                    newTag.setText(R.string.createNew);
                }
            }
        });

        newTag.setOnClickListener(view -> {
            onNewTagClicked(message, progressBar, newTag, view);
        });

        // data "hintText" is used as a string resource id.
        message.setHint(hintText);
        message.setSelection(message.getText().length());
        message.requestFocus();
    }

    private void setupNone() {

    }

    /**
     * Does nothing when no view has focus; otherwise hides the keyboard through the focused view's
     * window token.
     */
    private void hideKeyboard() {
        if (host.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) host
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    host.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Compares the picked days, at midnight, with the item's original dates day by day. Both
     * changed gives a ProjectDateData with both pairs; only the end gives EndDayData; only the
     * start gives StartDayData; neither gives null. Each branch also sets hasChanges, so this call
     * overrides the flag. A missing original date is null and counts as changed.
     */
    private Object buildDateChanges() {
        Date oldEndDate = data.opt("endDate") == null ? null : (Date) data.opt("endDate");
        Date oldStartDate = data.opt("startDate") == null ? null : (Date) data.opt("startDate");
        Timestamp oldEndDateDate = oldEndDate == null ? null : new Timestamp(oldEndDate);
        Timestamp oldStartDateTimestamp = oldStartDate == null ? null : new Timestamp(oldStartDate);

        // One Calendar is reused: the second set overwrites year, month, day, hour, minute and
        // second, and getTime returns a new Date, so the end date captured first keeps its value.
        Calendar c = Calendar.getInstance();
        c.set(endDatePicker.getYear(), endDatePicker.getMonth(), endDatePicker.getDayOfMonth(), 0, 0, 0);
        Date newEndDate = c.getTime();
        c.set(startDatePicker.getYear(), startDatePicker.getMonth(), startDatePicker.getDayOfMonth(), 0, 0, 0);
        Date newStartDate = c.getTime();

        if (!isSameDay(newEndDate, oldEndDate) && !isSameDay(newStartDate, oldStartDate)) {
            hasChanges = true;
            ProjectDateData projectDateChange = new ProjectDateData();

            projectDateChange.setNewValue(new ProjectDateData.NewValue(
                    new Timestamp(newEndDate), new Timestamp(newStartDate)
            ));

            projectDateChange.setOldValue(new ProjectDateData.OldValue(oldEndDateDate,
                    oldStartDateTimestamp));
            return projectDateChange;
        } else if (!isSameDay(newEndDate, oldEndDate)) {
            hasChanges = true;
            EndDayData datechange = new EndDayData();
            datechange.setNewValue(new Timestamp(newEndDate));
            datechange.setOldValue(oldEndDateDate);

            return datechange;
        } else if (!isSameDay(newStartDate, oldStartDate)) {
            hasChanges = true;
            StartDayData datechange = new StartDayData();
            datechange.setNewValue(new Timestamp(newStartDate));
            datechange.setOldValue(oldStartDateTimestamp);
            return datechange;
        } else {
            hasChanges = false;
            return null;
        }
    }

    /**
     * With a baseline, added holds ids selected now but not before, and removed holds ids selected
     * before but not now: baseline [a, b] with current [b, c] gives added [c] and removed [a].
     * Details are kept only for those ids and only when they appear in the adapter's filteredTags.
     * Without a baseline, every selected id counts as added, with all adapter tags as details.
     */
    private Object buildTagChanges() {
        TagsData tagsChange = new TagsData();

        if (selectedTagIds != null && selectedTagIds.size() > 0) {
            List<String> currentActiveTags = tagsAdapter.getSelectedIds();
            List<String> added = new ArrayList<>();
            List<String> deleted = new ArrayList<>();

            for (String active : currentActiveTags) {
                if (!selectedTagIds.contains(active)) {
                    added.add(active);
                }
            }

            for (String old : selectedTagIds) {
                if (!currentActiveTags.contains(old)) {
                    deleted.add(old);
                }
            }

            List<String> combined = new ArrayList<>();
            List<TagsDetail> combinedDetails = new ArrayList<>();
            combined.addAll(added);
            combined.addAll(deleted);

            for (TagsDetail tag : tagsAdapter.filteredTags) {
                if (combined.contains(tag.getId())) {
                    combinedDetails.add(tag);
                }
            }

            tagsChange.setAdded(added);
            tagsChange.setRemoved(deleted);
            tagsChange.setTagsDetails(combinedDetails);
        } else {
            tagsChange.setAdded(tagsAdapter.getSelectedIds());
            tagsChange.setTagsDetails(tagsAdapter.getAllTags());
        }

        // Can only lower hasChanges; a non-empty diff leaves the flag as the listeners set it.
        if (tagsChange.getAdded().size() == 0 && tagsChange.getRemoved().size() == 0) {
            hasChanges = false;
        }

        return tagsChange;
    }

    /**
     * Hands completion to the host activity, which reads the results through collectData and
     * getChangeValue.
     */
    public void submit() {
        host.handleHomeSelected();
    }

    /**
     * Types 0, 3, 4 and 7 return the change model as the listeners left it, while 1 and 5 build a
     * fresh diff each call. The priority model's new value is only set in collectData, so that
     * must run first for the choice to appear.
     */
    public Object getChangeValue() {
        switch (formType) {
            case 0:
                return name;
            case 1:
                return buildDateChanges();
            case 3:
                return projectDescription;
            case 4:
                return taskDescription;
            case 5:
                return buildTagChanges();
            case 7:
                return priority;
            default:
                return null;
        }
    }

    /**
     * The date type returns a new object holding only the picked start and end Dates at midnight,
     * not data. Tags write the selected ids and all adapter tags into data; priority returns null
     * when nothing is selected. The other types return data as the text watchers left it, and
     * descriptions and tags also hide the keyboard.
     */
    public JSONObject collectData() {
        JSONObject object;
        switch (formType) {
            case 0:
            case 2:
                break;
            case 1:
                Calendar cal = Calendar.getInstance();
                cal.set(endDatePicker.getYear(), endDatePicker.getMonth(), endDatePicker.getDayOfMonth(), 0, 0, 0);
                Date enddate = cal.getTime();
                cal.set(startDatePicker.getYear(), startDatePicker.getMonth(), startDatePicker.getDayOfMonth(), 0, 0, 0);
                Date startDate = cal.getTime();
                object = new JSONObject();
                CalronoHelper.putSafe(object, "startDate", startDate);
                CalronoHelper.putSafe(object, "endDate", enddate);
                return object;
            case 3:
            case 4:
                hideKeyboard();
                break;
            case 5:
                CalronoHelper.putSafe(data, "selectedTags", tagsAdapter.getSelectedIds());
                CalronoHelper.putSafe(data, "selectedTagsObj", tagsAdapter.getAllTags());
                hideKeyboard();
                break;
            case 7:
                JSONObject selectedPriority = priorityAdapter.getSelectedItem();
                if (selectedPriority != null) {
                    // The model gets the numeric priority mapped from the title, while data keeps
                    // the title text itself.
                    this.priority.setNewValue(TaskDisplayUtils.priorityFromName(selectedPriority.optString("title")));
                    CalronoHelper.putSafe(data, "title", selectedPriority.optString("title"));
                } else {
                    return null;
                }
                break;

        }
        return data;
    }

    /**
     * Name and description models are created before their setup methods, because those methods
     * write the old values. Priority creates its model inside setupPriority, while dates and tags
     * use no model. Type 6 and any unknown type fall through to setupNone.
     */
    public void initForm() {
        switch (formType) {
            case 0:
                name = new NameData();
                setupName();
                break;
            case 1:
                initDatePickers();
                break;
            case 2:
                setupNone();
                break;
            case 3:
            case 4:
                projectDescription = new ProjectDescriptionData();
                taskDescription = new TaskDescriptionData();
                setupDescription();
                break;
            case 5:
                setupTags();
                break;
            case 7:
                setupPriority();
                break;
            default:
                setupNone();
        }
    }

    /**
     * Public entry to applyStartDate; it takes the same label views, format and minimum end date
     * that initDatePickers hands to DueDateChangeListener.
     */
    public void onStartDateChanged(
            TextView startDateView,
            SimpleDateFormat format,
            Long minEndDate,
            TextView endDateView,
            DatePicker view,
            int year,
            int month,
            int dayOfMonth
    ) {
        applyStartDate(startDateView, format, minEndDate, endDateView, view, year, month, dayOfMonth);
    }


}
