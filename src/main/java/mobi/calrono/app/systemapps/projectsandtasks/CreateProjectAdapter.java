/*
 * Runs a step-by-step project creation list in which each row is a JSONObject whose isExpanded
 * flag picks its layout. An expanded row at position 0, 1 or 2 shows the name, date or team
 * editor, and any collapsed row shows a title and value summary. The layout id doubles as the view
 * type, so onCreateViewHolder inflates it directly and switches on it to pick a holder. Rows are
 * appended one at a time as the user advances, each time collapsing the row before, and tapping a
 * summary expands that row again. Holders write straight into the activity's project, user lists
 * and next button, so that activity state is shared by all of them.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;

import org.json.JSONObject;

public class CreateProjectAdapter extends RecyclerView.Adapter<CreateProjectAdapter.BaseItemHolder> {
    /**
     * Source of the state that every holder shares: project, appearance, date format, recycler
     * view, next button and user selections.
     */
    private CreateProjectActivity activity;
    /**
     * Indexed by row position, so only positions 0 to 2 can be shown expanded; an expanded row at
     * position 3 or beyond would read past the array.
     */
    private int[] layoutIds = new int[]{R.layout.fragment_project_name,
            R.layout.fragment_project_date,
            R.layout.fragment_project_select_users,
    };

    public CreateProjectAdapter(CreateProjectActivity activity) {
        this.activity = activity;
    }

    /**
     * One JSONObject per step in display order; only the isExpanded flag is read or written in
     * this adapter.
     */
    ArrayList<JSONObject> items = new ArrayList<>();

    private JSONObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject object = getItem(position);
        // optBoolean gives false when the flag is absent, so a row holding an empty JSONObject is
        // shown collapsed.
        if (object.optBoolean("isExpanded")) {
            return layoutIds[position];
        } else {
            return R.layout.create_project_collapsed_list_item;
        }

    }

    /**
     * Acts only while exactly one row exists and expects position to be 1: row 0 is collapsed and
     * the new expanded row is appended at index 1. notifyItemChanged on the previous row rebinds
     * it with the collapsed view type.
     */
    void addItemCollapsingPrevious(int position) {
        if (items.size() == 1) {
            JSONObject addedObject = new JSONObject();
            CalronoHelper.putSafe(addedObject, "isExpanded", true);

            CalronoHelper.putSafe(items.get(position - 1), "isExpanded", false);
            items.add(addedObject);
            notifyItemInserted(position);
            notifyItemChanged(position - 1);
        }
    }

    /**
     * There is no size check, so position must equal the list size before the call or the insert
     * notice points at the wrong row.
     */
    void appendExpandedItem(int position) {
        JSONObject addedObject = new JSONObject();
        CalronoHelper.putSafe(addedObject, "isExpanded", true);
        items.add(addedObject);
        notifyItemInserted(position);
    }

    /**
     * Same pattern for the third step: with two rows and position 2, row 1 collapses and an
     * expanded row is appended at index 2; any other size leaves the list unchanged.
     */
    void insertItemAfterSecond(int position) {
        if (items.size() == 2) {
            JSONObject addedObject = new JSONObject();
            CalronoHelper.putSafe(items.get(position - 1), "isExpanded", false);
            CalronoHelper.putSafe(addedObject, "isExpanded", true);
            items.add(addedObject);
            notifyItemInserted(position);
            notifyItemChanged(position - 1);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CreateProjectAdapter.BaseItemHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public CreateProjectAdapter.BaseItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is a layout resource id, so it is inflated as is; any id other than the
        // three step layouts, such as the collapsed summary layout, gets a CollapsedItemHolder.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        switch (viewType) {
            case R.layout.fragment_project_name:
                return new NameItemHolder(view);
            case R.layout.fragment_project_date:
                return new DateItemHolder(view);
            case R.layout.fragment_project_select_users:
                return new UsersItemHolder(view);
            default:
                return new CollapsedItemHolder(view);
        }
    }

    class CollapsedItemHolder extends BaseItemHolder {
        TextView titleView, valueView;

        CollapsedItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.titleTxt);
            valueView = itemView.findViewById(R.id.valueTxt);
            titleView.setTypeface(activity.appearance.themeCache.getRegularFont());
            titleView.setTextColor(activity.appearance.primaryTextColor);
            valueView.setTypeface(activity.appearance.themeCache.getLightFont());
            valueView.setTextColor(activity.appearance.primaryTextColor);
        }

        /**
         * Flipping the flag and notifying the row changes its view type, so the list builds a
         * fresh editor holder for it. For the date row that rebuild runs setupDefaultDates again,
         * which rewrites the project dates. The scroll then brings the row into view.
         */
        private void expandItem(int position, View targetView) {
            CalronoHelper.putSafe(getItem(position), "isExpanded", true);
            notifyItemChanged(position);
            activity.recyclerView.smoothScrollToPosition(position);
        }


        @Override
        void bind(int position) {
            super.bind(position);
            switch (position) {
                case 0:
                    titleView.setText(activity.getString(R.string.title_txt, activity.getString(R.string.project)));
                    valueView.setText(activity.project.getName());
                    break;
                case 1:
                    // With no end date the row reads as a start-only summary; after a skip both
                    // dates are null and the value becomes "Not specified".
                    if (activity.project.getEndDate() == null) {
                        titleView.setText(activity.getString(R.string.starts_on_txt, activity.getString(R.string.project)));
                        String dateStr = activity.project.getStartDate() != null ? activity.dateFormat.format(activity.project.getStartDate().toDate()) : "Not specified";
                        valueView.setText(dateStr);
                    } else {
                        titleView.setText(activity.getString(R.string.project_date));
                        String dateStr = activity.dateFormat.format(activity.project.getStartDate().toDate()) + " - " + activity.dateFormat.format(activity.project.getEndDate().toDate());
                        valueView.setText(dateStr);
                    }
                    break;
                default:
            }

            // Position 2 and higher set no text here; only the tag and click listener are
            // refreshed.
            itemView.setTag(position);
            // The lambda captures the position at bind time; rows in this adapter are only ever
            // appended, so a captured position keeps pointing at the same step.
            itemView.setOnClickListener(view -> expandItem(position, view));
        }
    }


    class DateItemHolder extends BaseItemHolder {
        private DatePicker datePicker;
        private TextView startDateView, endDateView, selectEndDateView,
                startDateLabel, endDateLabel, skipButton;
        private RecyclerView rangeList;
        private Group endDateSection;
        private DatePickerDialog datePickerDialog;
        private StringListAdapter rangeAdapter;

        /**
         * bindViews must run before setupDefaultDates, which fills those views and creates the
         * dialog that clampEndDate later uses.
         */
        DateItemHolder(@NonNull View itemView) {
            super(itemView);
            bindViews(itemView);
            setupDefaultDates();
            applyFonts();
            applyTextColors();
            startDateLabel.setText(activity.getString(R.string.starts_on_txt, activity.getString(R.string.project)));
        }


        /**
         * The dialog edits the end date and opens on the day of the calendar passed in, which is
         * the start day.
         */
        private DatePickerDialog createDatePickerDialog(Calendar calendar) {
            return new DatePickerDialog(activity,
                    (view1, year1, month1, dayOfMonth) -> onEndDatePicked(view1, year1, month1, dayOfMonth),
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }


        /**
         * Acts only when an end date exists. An end earlier than the new start is moved to that
         * start's midnight; for example, a start picked two days after the end drags the end to
         * the start day. The dialog minimum is then raised to the new start. With no end date
         * nothing changes, the dialog minimum included.
         */
        private void clampEndDate(Calendar calendar) {
            if (activity.project.getEndDate() != null) {
                if (activity.project.getStartDate().toDate().after(activity.project.getEndDate().toDate())) {
                    activity.project.setEndDate(new Timestamp(calendar.getTime()));
                }
                datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            }
        }


        /**
         * The inline picker edits the start date and reports each change to onStartDatePicked.
         */
        private void initDatePicker(Calendar calendar) {
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), (view1, year1, monthOfYear, dayOfMonth) -> onStartDatePicked(view1, year1, monthOfYear, dayOfMonth));
        }

        /**
         * Runs each time a date holder is created and overwrites the project dates. Start becomes
         * the stored start, or today, at midnight, and end becomes one week from now.
         */
        private void setupDefaultDates() {
            Calendar calendar = Calendar.getInstance();
            if (activity.project.getStartDate() != null) {
                calendar.setTime(activity.project.getStartDate().toDate());
            }
            //is to initialize the datePicker to calendar
            // is to create datePicker dialog with calendar
            // so that it will look with default in both
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            startDateView.setText(activity.dateFormat.format(calendar.getTime()));
            // Writing the truncated calendar back means a stored start with a time of day is reset
            // to midnight.
            activity.project.setStartDate(new Timestamp(calendar.getTime()));
            //init date picker
            initDatePicker(calendar);
            //create date picker dialog
            datePickerDialog = createDatePickerDialog(calendar);
            //above startdate
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            // Both minimum-date calls pass the same midnight start, once from the calendar and
            // once read back from the project.
            datePickerDialog.getDatePicker().setMinDate(activity.project.getStartDate().toDate().getTime());
            endDateSection.setVisibility(View.VISIBLE);
            //set default date
            Calendar nextWeek = Calendar.getInstance();

            //set next week as default
            nextWeek.add(Calendar.WEEK_OF_MONTH, 1);
            // The default end is counted from the current moment and keeps its time of day; it is
            // not derived from the start date.
            endDateView.setText(activity.dateFormat.format(nextWeek.getTime()));
            //set date instance
            activity.project.setEndDate(new Timestamp(nextWeek.getTime()));

            //set click listeners
            endDateView.setOnClickListener(view -> onEndDateClicked(view));
            // The end date text and the select end link open the same dialog.
            selectEndDateView.setOnClickListener(view -> onSelectEndClicked(view));
        }

        private void bindViews(@NonNull View itemView) {
            datePicker = itemView.findViewById(R.id.datePicker);
            startDateView = itemView.findViewById(R.id.startDate);
            endDateView = itemView.findViewById(R.id.endDate);
            selectEndDateView = itemView.findViewById(R.id.selectEndDate);
            startDateLabel = itemView.findViewById(R.id.startDateLbl);
            endDateLabel = itemView.findViewById(R.id.endDateLbl);
            endDateSection = itemView.findViewById(R.id.endDateSec);
            skipButton = itemView.findViewById(R.id.skipBtn);
            // The skip action is always shown on this creation step.
            skipButton.setVisibility(View.VISIBLE);

            skipButton.setOnClickListener(v -> onSkipClicked(v));

            rangeList = itemView.findViewById(R.id.rangeSelectionList);
            setupRangeList();
        }

        private void onEndDatePicked(DatePicker datePicker, int year, int month, int day) {
            Calendar newCalendar = Calendar.getInstance();
            // Storing 23:59:59 makes the chosen end day inclusive; picking any day stores the last
            // second of that day.
            newCalendar.set(year, month, day, 23, 59, 59);
            setEndDate(newCalendar);
        }

        private void onStartDatePicked(DatePicker datePicker, int year, int month, int day) {
            Calendar newCalendar = Calendar.getInstance();
            // Start days are stored at 00:00:00, so a start and an end together cover whole days.
            newCalendar.set(year, month, day, 0, 0, 0);

            startDateView.setText(activity.dateFormat.format(newCalendar.getTime()));
            activity.project.setStartDate(new Timestamp(newCalendar.getTime()));

            // This can pull the end date forward to this start, and it raises the end dialog's
            // minimum.
            clampEndDate(newCalendar);
        }

        private void onEndDateClicked(View view) {
            datePickerDialog.show();
        }

        private void onSelectEndClicked(View view) {
            datePickerDialog.show();
        }

        /**
         * Clearing both dates and then clicking next advances with no dates, which the collapsed
         * summary shows as "Not specified".
         */
        private void onSkipClicked(View view) {
            activity.project.setStartDate(null);
            activity.project.setEndDate(null);
            activity.nextButton.performClick();
        }

        /**
         * Counts from the current start, or from now after a skip, by the calendar field and
         * amount that computeSpanAndOffset returns for the index. The result becomes the end date
         * without changing the dialog minimum or the time of day.
         */
        private void applyRangePreset(int rangeIndex) {
            Calendar calendar = Calendar.getInstance();
            if (activity.project.getStartDate() != null) {
                calendar.setTime(activity.project.getStartDate().toDate());
            }
            Pair<Integer, Integer> spanAndOffset = TaskDisplayUtils.computeSpanAndOffset(rangeIndex);
            calendar.add(spanAndOffset.first, spanAndOffset.second);
            setEndDate(calendar);

        }

        /**
         * The click only scrolls the label toward the centre; any end date change comes from the
         * slider's item-selected listener set in setupRangeLayoutManager.
         */
        private void onRangeItemClicked(View view) {
            rangeList.smoothScrollToPosition(rangeList.getChildLayoutPosition(view));
        }

        private void applyTextColors() {
            startDateLabel.setTextColor(activity.appearance.primaryTextColor);
            startDateView.setTextColor(activity.appearance.primaryTextColor);
            endDateLabel.setTextColor(activity.appearance.primaryTextColor);
            endDateView.setTextColor(activity.appearance.primaryTextColor);
            selectEndDateView.setTextColor(activity.appearance.titleColor3);
        }

        /**
         * Shared by the dialog and the range presets so the visible text and the project's end
         * date stay in step.
         */
        private void setEndDate(Calendar calendar) {
            endDateView.setText(activity.dateFormat.format(calendar.getTime()));
            activity.project.setEndDate(new Timestamp(calendar.getTime()));
        }


        private void applyFonts() {
            startDateView.setTypeface(activity.appearance.themeCache.getLightFont());
            endDateView.setTypeface(activity.appearance.themeCache.getLightFont());
            startDateLabel.setTypeface(activity.appearance.themeCache.getLightFont());
            endDateLabel.setTypeface(activity.appearance.themeCache.getLightFont());
            selectEndDateView.setTypeface(activity.appearance.themeCache.getRegularFont());
        }

        private void setupRangeLayoutManager() {
            SliderLayoutManager mSliderLayoutManager = new SliderLayoutManager(activity);
            mSliderLayoutManager.setOnItemSelectedListener(position -> applyRangePreset(position));
            rangeList.setLayoutManager(mSliderLayoutManager);
        }

        private void setupRangeList() {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int baseMargin = CalronoHelper.dpToPx(20, activity);
            int textWidth = TaskDisplayUtils.measureTextWidth(activity, "1 week", 26);
            // centre the first range label horizontally
            int widthStates = width / 2 - (baseMargin + (textWidth / 2));
            rangeList.setPadding(widthStates, 0, widthStates, 0);
            // Avoids replacing a layout manager already attached to this list.
            if (rangeList.getLayoutManager() == null) {
                setupRangeLayoutManager();
            }
            // Slider labels come from DURATION_LABELS, and a selected index is passed unchanged to
            // computeSpanAndOffset.
            rangeAdapter = new StringListAdapter(TaskDisplayUtils.DURATION_LABELS);
            rangeAdapter.setOnItemClickListener(view -> onRangeItemClicked(view));
            rangeList.setAdapter(rangeAdapter);
        }
    }

    class UsersItemHolder extends BaseItemHolder {
        RecyclerView usersGrid;
        TextView selectTeamLabel;
        Button viewMoreButton;
        private SelectedUsersAdapter usersAdapter;

        UsersItemHolder(@NonNull View itemView) {
            super(itemView);
            setupUsersGrid(itemView);
            applyFonts();
            applyColors();
        }

        private void setupUsersGrid(@NonNull View itemView) {
            usersGrid = itemView.findViewById(R.id.usersGrid);
            // Four users per grid row.
            usersGrid.setLayoutManager(new GridLayoutManager(activity, 4));
            selectTeamLabel = itemView.findViewById(R.id.selectTeamLbl);
            viewMoreButton = itemView.findViewById(R.id.viewMoreBtn);
            usersAdapter = new SelectedUsersAdapter(activity);
            List<UsersDetail> details = new ArrayList<>();
            // Roles are set on the activity's own UsersDetail objects: the signed-in user becomes
            // admin and everyone else user. The list built here holds those same objects.
            for (UsersDetail usersDetail : activity.usersDetails) {
                if (activity.getUserId().equals(usersDetail.getId()))
                    usersDetail.setRole("admin");
                else usersDetail.setRole("user");
                details.add(usersDetail);
            }
            usersAdapter.setUsers(details);
            usersAdapter.setSelectedUsers(activity.selectedUsersDetails, activity.userIds);
            usersGrid.setAdapter(usersAdapter);
            viewMoreButton.setOnClickListener(viewMoreClickListener);
        }

        View.OnClickListener viewMoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full user picker, and the activity receives the result under request
                // code 101. The current selection is passed only when userIds is non-empty, as a
                // new list built from selectedUsersDetails.
                Intent intent = new Intent(activity, UserSelectionActivity.class);
                intent.putExtra("create", true);
                intent.putExtra("from_project", true);
                if (activity.userIds.size() > 0)
                    intent.putExtra("selectedUsersList",
                            new ArrayList<>(activity.selectedUsersDetails));
                activity.startActivityForResult(intent, 101);
            }
        };

        private void applyColors() {
            viewMoreButton.setTextColor(activity.appearance.titleColor3);
            selectTeamLabel.setTextColor(activity.appearance.primaryTextColor);
        }

        private void applyFonts() {
            viewMoreButton.setTypeface(activity.appearance.themeCache.getLightFont());
            selectTeamLabel.setTypeface(activity.appearance.themeCache.getRegularFont());
        }


        @Override
        void bind(int position) {
            super.bind(position);
            // Once the activity marks a selection, the grid shows only the selected users;
            // otherwise it just redraws the list set when the holder was created.
            if (activity.hasSelectedUsers) {
                usersAdapter.setUsers(activity.selectedUsersDetails);
            } else {
                usersAdapter.notifyDataSetChanged();
            }

        }
    }

    class NameItemHolder extends BaseItemHolder {
        TextInputEditText nameInput;
        TextInputLayout nameLayout;
        TextView parentProjectView;
        ViewGroup projectSection;
        private TextWatcher nameWatcher;

        NameItemHolder(@NonNull View itemView) {
            super(itemView);
            nameInput = itemView.findViewById(R.id.inputEditText);
            // Focus goes to the name field as soon as the holder is created.
            nameInput.requestFocus();
            nameLayout = itemView.findViewById(R.id.inputTxt);
            parentProjectView = itemView.findViewById(R.id.parentProject);
            projectSection = itemView.findViewById(R.id.projectSection);
            nameInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
            nameInput.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditorAction(textView, actionId, keyEvent));
            nameLayout.setTypeface(activity.appearance.themeCache.getRegularFont());
            nameInput.setTypeface(activity.appearance.themeCache.getLightFont());

            parentProjectView.setTypeface(activity.appearance.themeCache.getRegularFont());
            parentProjectView.setTextColor(activity.appearance.titleColor3);
            parentProjectView.setCompoundDrawables(ContextCompat.getDrawable(activity, R.drawable.ic_attachment_black), null, null, null);
            nameLayout.setHint(activity.getString(R.string.title_txt, activity.getString(R.string.project)));
        }

        /**
         * Done moves to the next step. Returning true for every action marks each one as consumed,
         * so none reaches the default editor handling.
         */
        private boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (id == EditorInfo.IME_ACTION_DONE) {
                activity.nextButton.performClick();
            }
            return true;
        }

        @Override
        void bind(int position) {
            super.bind(position);
            // The parent project section is never shown during creation.
            projectSection.setVisibility(View.GONE);
            // Without removal, a rebound holder would keep stacking watchers, each writing the
            // name again on every keystroke.
            if (nameWatcher != null) {
                nameInput.removeTextChangedListener(nameWatcher);
            }
            nameWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The name is stored trimmed on every change, along with a lower-case copy;
                    // for example, "  Launch Plan " gives "Launch Plan" and "launch plan".
                    activity.project.setName(charSequence.toString().trim());
                    activity.project.setNameLowerCase(charSequence.toString().toLowerCase().trim());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };
            nameInput.addTextChangedListener(nameWatcher);
        }
    }


    /**
     * Common holder type so the adapter binds every row the same way; bind does nothing here, and
     * each subclass calls it before its own work.
     */
    class BaseItemHolder extends RecyclerView.ViewHolder {
        public BaseItemHolder(@NonNull View itemView) {
            super(itemView);
        }

        void bind(int position) {

        }
    }
}
