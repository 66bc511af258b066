/*
 * Collects a leave application: a leave type, a from date and session, a to date and session, and
 * an optional note, then returns them to the calling activity as JSON. The form state lives in the
 * hosting ApplyLeaveActivity, which holds the dates as "dd-MM-yyyy" strings plus a leave-data
 * object. This fragment only keeps the dates being picked (selectedDate, toDate) until a result
 * arrives. Picking a date opens a session picker whose answer comes back through onActivityResult
 * under request code 3 (from) or 4 (to), and the leave type comes back from UserLeaveBalance under
 * LEAVE_TYPE_REQUEST. Each date is checked against the activity's appliedDates and dateIcons, and
 * on submit the range is checked against the business-year range cached per account.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Date;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.leavemanagement.ApplyLeaveActivity;
import mobi.calrono.app.leavemanagement.LeaveUtils;
import mobi.calrono.app.leavemanagement.UserLeaveBalance;

import org.json.JSONObject;

/**
 * Assumes it is hosted by ApplyLeaveActivity; onCreateView casts getActivity() to it, and most
 * methods go through leaveActivity.
 */
public class ApplyLeaveFragment extends Fragment {
    ApplyLeaveActivity leaveActivity;
    /**
     * From date picked on the calendar, kept here between the date click and the request-code-3
     * session result that commits it.
     */
    Date selectedDate;
    CaldroidFragment calendar;
    ImageView noteClearButton,leaveTypeClearButton,fromClearButton;
    TextView leaveTypeText,fromDateText,toDateText,durationText,fromSessionText,toSessionText,fromHeadText;
    RelativeLayout absenceTypeLayout,dateToLayout,dateFromLayout;
    EditText noteEdit;
    Button cancelButton,submitButton;
    /**
     * Stays false unless the leaves app metadata holds "apply_note_required"; when true,
     * validateForm refuses an empty note.
     */
    Boolean noteRequired = false;
    View rootView;
    /**
     * To date being picked. It is committed by the request-code-4 result, or rebuilt from the
     * activity's saved to date in the request-code-3 branch.
     */
    Date toDate;
    Date rangeFrom, rangeTo; // business-year range from cache
    // ─── Picker helpers ───────────────────────────────────────────────────────

    private void pickFromDate(Date date) {
        // A non-null session means the date carries a half-day marker. An applied date with no
        // marker is treated as a full day already taken.
        String session = getSessionForDate(date);
        if (isAppliedDate(date) && session == null) {
            Toast.makeText(leaveActivity.getApplicationContext(), getString(R.string.already_applied_leave_selectedDate), Toast.LENGTH_SHORT).show();
            return;
        }
        // With a to date already saved, rejects the new from date if an applied date falls
        // strictly between the two.
        if (!leaveActivity.getToDate().equals("") && Boolean.valueOf(hasAppliedLeaveBetween(date, CalronoHelper.parseDate(leaveActivity.getToDate(), "dd-MM-yyyy")))) {
            Toast.makeText(leaveActivity, R.string.already_applied_leave, Toast.LENGTH_SHORT).show();
            return;
        }

        // Stored before opening the picker, because the session result that applies it arrives
        // later in onActivityResult.
        selectedDate = date;
        // request code 3: session chosen for the from-date
        leaveActivity.openSessionPicker(ApplyLeaveFragment.this, 3, true, false, session, date);
    }
    /**
     * Reads the date's icon from the activity's dateIcons map: first-half icon gives "first",
     * second-half icon gives "second", and no entry or any other icon gives null.
     */
    private String getSessionForDate(Date date) {
        if (!leaveActivity.dateIcons.containsKey(date)) return null;
        int drawable = leaveActivity.dateIcons.get(date);
        if (drawable == R.drawable.firsthalf_vector) return "first";
        if (drawable == R.drawable.secondhalf_vector) return "second";
        return null;
    }

    // ─── Business-year range ──────────────────────────────────────────────────

    private void loadLeaveDateRange() {
        // Cached per account id. If nothing is cached, both bounds stay null and
        // validateBusinessYear blocks every submit with the invalid-profile message.
        org.json.JSONObject dateRange = mobi.calrono.app.helpers.CacheStore.getJsonObject(getContext(),
                "leaves_date_range_" + leaveActivity.accountDetails.optString("accountId"));
        if (dateRange != null) {
            rangeFrom = CalronoHelper.parseDate(dateRange.optString("from"), "dd-MM-yyyy");
            rangeTo   = CalronoHelper.parseDate(dateRange.optString("to"),   "dd-MM-yyyy");
        }
    }

    /**
     * Maps the activity's short session names to the codes LeaveUtils.getDurationText reads, with
     * "" for anything else. A null argument throws NullPointerException, because a String switch
     * dereferences its value.
     */
    private String toApiSession(String sessionVal) {
        switch (sessionVal) {
            case "first":  return "FIRSTHALF";
            case "full":   return "FULLDAY";
            case "second": return "SECONDHALF";
            default:       return "";
        }
    }

    /**
     * Takes the uppercase session codes returned by the session picker, not the short names, and
     * gives "" for an unknown key.
     */
    private String sessionLabel(String sessionKey) {
        switch (sessionKey) {
            case "FIRSTHALF": return getContext().getString(R.string.first_half);
            case "SECONDHALF": return getContext().getString(R.string.second_half);
            case "FULLDAY": return getContext().getString(R.string.full_day);
            default: return "";
        }
    }

    private void showFromDatePicker() {
        // Optional leaves are chosen from a date list instead of the calendar. The form is reset
        // before each pick, so a date picked for this type replaces any earlier range.
        if (leaveActivity.getLeaveType() != null && leaveActivity.getLeaveType().optString("sub_type").equals("optional")) {
            leaveActivity.showOptionalLeavePicker(new OptionalLeaveSelectFragment.OnDateSelectedListener() {
                @Override
                public void onDateSelected(Date date) {
                    resetForm();
                    pickFromDate(date);
                }
            });
        } else {
            leaveActivity.showCalendar(new CaldroidListener() {
                @Override
                public void onSelectDate(Date date, View view) {
                    pickFromDate(date);
                }
            }, true);
        }
    }

    /**
     * Runs only after onDateToClick has found a from date, so selectedDate is expected to be set.
     */
    private void showToDatePicker() {
        leaveActivity.showCalendar(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // Rejects the date, with the to-before-from message, when LeaveUtils.isOnOrAfter
                // does not accept it against the from date.
                if (!LeaveUtils.isOnOrAfter(selectedDate, date)) {
                    Toast.makeText(leaveActivity, R.string.to_date_is_less_than_from, Toast.LENGTH_SHORT).show();
                    return;
                }

                String session = getSessionForDate(date);

                // An already applied to date can still close a range only when it holds a half-day
                // marker, and only under the rules below.
                if (isAppliedDate(date)) {
                    if (!leaveActivity.getFromDate().equals("")) {
                        String fromText = leaveActivity.getFromDate();
                        if (hasAppliedLeaveBetween(CalronoHelper.parseDate(fromText, "dd-MM-yyyy"), date)) {
                            Toast.makeText(leaveActivity, R.string.already_applied_leave, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // changed is true when the to date is a different day from the from date,
                        // meaning the range runs into this day from an earlier one.
                        boolean changed = !fromText.equals(CalronoHelper.formatDate(date, "dd-MM-yyyy"));
                        String toSession = getSessionForDate(date);
                        if (changed && toSession == null) {
                            Toast.makeText(leaveActivity, R.string.already_applied_leave, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A later to date whose first half is already taken is refused, because a
                        // range ending on that day would cover its morning. A taken second half
                        // allows ending on the first half.
                        if (toSession != null && toSession.equals("first") && changed) {
                            Toast.makeText(leaveActivity, R.string.already_applied_leave, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Catches a fully taken day when no from date is saved, or when the to date is
                    // the same day as the from date.
                    if (session == null) {
                        Toast.makeText(leaveActivity.getApplicationContext(), R.string.already_applied_leave, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Repeats the in-between check for to dates that are not themselves applied, so
                // any booked day inside the range blocks it.
                if (!leaveActivity.getFromDate().equals("")) {
                    String fromText = leaveActivity.getFromDate();
                    if (hasAppliedLeaveBetween(CalronoHelper.parseDate(fromText, "dd-MM-yyyy"), date)) {
                        Toast.makeText(leaveActivity, R.string.already_applied_leave, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                toDate = date;
                // request code 4: session chosen for the to-date
                leaveActivity.openSessionPicker(ApplyLeaveFragment.this, 4, false, selectedDate.equals(toDate), session, toDate);
            }
        }, false);
    }

    public void setFromClearVisible(boolean visible) {
        fromClearButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Compares by the formatted "dd-MM-yyyy" string, so the time of day in the Date is ignored.
     */
    private boolean isAppliedDate(Date date) {
        String dateStr = CalronoHelper.formatDate(date, "dd-MM-yyyy");
        return leaveActivity.appliedDates.contains(dateStr);
    }

    /**
     * Both ends are excluded by the strict before/after tests; endpoints are checked separately
     * with isAppliedDate. Example: from day 1 to day 5 with day 3 applied gives true, while day 5
     * applied gives false. Each applied date is parsed again on every call.
     */
    private boolean hasAppliedLeaveBetween(Date from, Date to) {
        for (int i = 0; i < leaveActivity.appliedDates.size(); i++) {
            Date applied = CalronoHelper.parseDate(leaveActivity.appliedDates.get(i), "dd-MM-yyyy");
            if (from.before(applied) && to.after(applied)) {
                return true;
            }
        }
        return false;
    }
 private void setupNoteWatcher() {
        noteEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 0) {
                    setNoteClearVisible(false);
                } else if (editable.length() > 0 && noteClearButton.getVisibility() == View.INVISIBLE) {
                    setNoteClearVisible(true);
                }
            }
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });
    }

    private void setupCancelListener() {
        cancelButton.setOnClickListener(view -> onCancelClick(view));
    }
    /**
     * Clearing the from date clears the whole date range through resetForm. The leave type and
     * note are left as they are.
     */
    private void setupFromClearListener() {
        fromClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetForm();
            }
        });
    }
    private void setupLeaveTypeClearListener() {
        leaveTypeClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An optional type had hidden the to-date row and renamed the heading, so clearing
                // it brings back the normal two-date layout.
                if (leaveActivity.getLeaveType().optString("sub_type").equals("optional")) {
                    dateToLayout.setVisibility(View.VISIBLE);
                    fromHeadText.setText(R.string.from);
                }
                leaveActivity.clearLeaveType();
                leaveTypeText.setText("");
                setLeaveTypeClearVisible(false);
            }
        });
    }
  private void setupNoteClearListener() {
        noteClearButton.setOnClickListener(view -> onNoteClearClick(view));
    }
  private void setupFromDateListener() {
        dateFromLayout.setOnClickListener(view -> onDateFromClick(view));
    }
  private void setupAbsenceTypeListener() {
        absenceTypeLayout.setOnClickListener(view -> onAbsenceTypeClick(view));
    }
  private void setupSubmitListener() {
        submitButton.setOnClickListener(view -> onSubmitClick(view));
    }
   private void setupToDateListener() {
        dateToLayout.setOnClickListener(view -> onDateToClick(view));
    }
  private void onCancelClick(View view) {
        leaveActivity.finishOrDiscard();
    }
  private void onNoteClearClick(View view) {
        noteEdit.setText("");
    }
  private void onDateFromClick(View view) {
        // Opens the picker 50 ms after the click, through the view's message queue rather than
        // inside the click handler.
        view.postDelayed(() -> showFromDatePicker(), 50);
    }
  private void onAbsenceTypeClick(View view) {
        openLeaveBalance();
    }
  /**
   * Every setup call uses views from bindViews, so this must run after bindViews.
   */
  private void setupListeners() {
        setupAbsenceTypeListener();
        setupFromDateListener();
        setupToDateListener();
        setupLeaveTypeClearListener();
        setupFromClearListener();
        setupNoteClearListener();
        setupSubmitListener();
        setupCancelListener();
        setupNoteWatcher();
    }

    /**
     * Started from the fragment, so the chosen type comes back to this fragment's onActivityResult
     * under LEAVE_TYPE_REQUEST. The activity's "data" extra is passed on as "balance".
     */
    public void openLeaveBalance() {
        Intent intent = new Intent(getContext(), UserLeaveBalance.class);
        intent.putExtra("balance", leaveActivity.getIntent().getStringExtra("data"));
        intent.putExtra("apply_leave_shortcut", leaveActivity.getIntent().getBooleanExtra("apply_leave_shortcut", false));
        startActivityForResult(intent, ApplyLeaveActivity.LEAVE_TYPE_REQUEST);
        leaveActivity.overridePendingTransition(R.anim.apply_forward_animation_activity1, R.anim.apply_forward_animation_activity2);
    }

    private void onSubmitClick(View view) {
        view.postDelayed(() -> submitLeave(), 100);
    }
    private void onDateToClick(View view) {
        // With a from session of "first", no to-date picker opens; the request-code-3 branch
        // already made that leave a single day.
        if (leaveActivity.getFromDate().equals("")) {
            Toast.makeText(leaveActivity, R.string.please_select_from_date_first, Toast.LENGTH_SHORT).show();
        } else if (!leaveActivity.getFromSession().equals("first")) {
            view.postDelayed(() -> showToDatePicker(), 50);
        }
    }

    /**
     * The activity keeps the "dd-MM-yyyy" form used in every comparison and parse, while the text
     * view shows a display form.
     */
    private void applyFromDate(String session) {
        leaveActivity.setFromDate(CalronoHelper.formatDate(selectedDate, "dd-MM-yyyy"));
        fromDateText.setText(CalronoHelper.formatDate(selectedDate, "EEE, dd MMM yy"));
        leaveActivity.putLeaveData("applied_from", session);
        fromSessionText.setText(sessionLabel(session));
    }

    private void applyToDate(String session) {
        // Uses selectedDate, not toDate, so the to date becomes the from date and the range
        // becomes a single day.
        toDateText.setText(CalronoHelper.formatDate(selectedDate, "EEE, dd MMM yy"));
        leaveActivity.setToDate(CalronoHelper.formatDate(selectedDate, "dd-MM-yyyy"));
        leaveActivity.putLeaveData("applied_to", session);
        toSessionText.setText(sessionLabel(session));
    }
    private boolean isFromBeforeTo() {
        // Equal dates pass; only a from date strictly after the to date fails.
        if (CalronoHelper.parseDate(leaveActivity.getFromDate(), "dd-MM-yyyy").after(CalronoHelper.parseDate(leaveActivity.getToDate(), "dd-MM-yyyy"))) {
            Toast.makeText(leaveActivity, R.string.from_date_should_be_before_to_date, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean validateForm() {
        // The business-year check runs first, so a form with no dates reports the set-date message
        // from there before the leave-type check is reached. The activity's own validateLeave runs
        // last.
        if(!validateBusinessYear()) return false;
        if (leaveActivity.getLeaveType() == null || leaveActivity.getLeaveType().length() == 0) {
            Toast.makeText(leaveActivity, R.string.set_leave_type, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (leaveActivity.getFromDate().equals("")) {
            Toast.makeText(leaveActivity, R.string.set_from_to_date, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (noteRequired && noteEdit.getText().toString().equals("")) {
            Toast.makeText(leaveActivity, R.string.leave_reason_required, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isFromBeforeTo()) return false;
        return leaveActivity.validateLeave();
    }
    private boolean validateBusinessYear() {
        if(rangeFrom == null || rangeTo == null) {
            Toast.makeText(getContext(),R.string.invalid_leave_profile,Toast.LENGTH_LONG).show();
            return false;
        }
        // An empty string is mapped to null here, so it is never passed to the parser.
        Date fromDate = leaveActivity.getFromDate().isEmpty() ? null : CalronoHelper.parseDate(leaveActivity.getFromDate(),"dd-MM-yyyy");
        Date toDate = leaveActivity.getToDate().isEmpty() ? null : CalronoHelper.parseDate(leaveActivity.getToDate(),"dd-MM-yyyy");
        // If either date is empty, this fails with the set-date message.
        if(fromDate == null || toDate == null){
            Toast.makeText(leaveActivity, R.string.set_from_to_date, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Bounds are inclusive: a date equal to rangeFrom or rangeTo passes, because before and
        // after are strict.
        if(fromDate.before(rangeFrom) || fromDate.after(rangeTo) || toDate.after(rangeTo) || toDate.before(rangeFrom)){
            Toast.makeText(getContext(),R.string.dates_are_beyond_business_year,Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void submitLeave() {
        // Checks the connection before validating, so an offline submit shows only the
        // connectivity message.
        if (!NetworkUtils.isConnected(leaveActivity.getApplicationContext())) {
            Toast.makeText(leaveActivity, getString(R.string.please_check_your_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        if (validateForm()) {
            // The note is copied into the activity only after validation succeeds, so getLeaveData
            // serialises it together with the dates.
            leaveActivity.setNote(noteEdit.getText().toString());
            Intent intent = new Intent();
            intent.putExtra("data", leaveActivity.getLeaveData().toString());
            // The leave data goes back to the caller as a JSON string under "data".
            leaveActivity.setResult(Activity.RESULT_OK, intent);
            leaveActivity.finish();
        }
    }

    private String getDurationText() {
        // Uses hyphenated keys and the uppercase session codes that LeaveUtils.getDurationText
        // reads. Returns "" until both dates are saved.
        org.json.JSONObject data = new org.json.JSONObject();
        String fromDate = leaveActivity.getFromDate();
        String toDate = leaveActivity.getToDate();
        if (!fromDate.isEmpty() && !toDate.isEmpty()) {
            CalronoHelper.putSafe(data, "from-date", fromDate);
            CalronoHelper.putSafe(data, "to-date", toDate);
            CalronoHelper.putSafe(data, "from-session", toApiSession(leaveActivity.getFromSession()));
            CalronoHelper.putSafe(data, "to-session", toApiSession(leaveActivity.getToSession()));
            return LeaveUtils.getDurationText(data, leaveActivity);
        }
        return "";
    }
    /**
     * Must run before any listener setup or visibility setter, since those use these fields.
     */
    public void bindViews(View view){
        fromHeadText = view.findViewById(R.id.txtFromdateHead);
        absenceTypeLayout =  view.findViewById(R.id.absenceTypeLayout);
        dateFromLayout = view.findViewById(R.id.dateFromRL);
        dateToLayout = view.findViewById(R.id.dateToRL);
        leaveTypeText = view.findViewById(R.id.txt_leaveType);
        fromDateText = view.findViewById(R.id.txt_from_date);
        toDateText = view.findViewById(R.id.txt_todate);
        durationText = view.findViewById(R.id.txt_duration);
        fromSessionText = view.findViewById(R.id.txt_from_session);
        toSessionText = view.findViewById(R.id.txt_to_session);
        noteEdit =  view.findViewById(R.id.note);
        leaveTypeClearButton = view.findViewById(R.id.imageView2);
        fromClearButton = view.findViewById(R.id.fromClearButtom);
        noteClearButton = view.findViewById(R.id.noteClearBtn);
        submitButton = view.findViewById(R.id.btn_Submit);
        cancelButton = view.findViewById(R.id.btn_cancel);
    }
    // ─── Result handling ──────────────────────────────────────────────────────

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resets the toolbar title on every result, before the request code is checked.
        leaveActivity.getContentHelper().setStyledTitle(getString(R.string.apply_leave));

        if (requestCode == ApplyLeaveActivity.LEAVE_TYPE_REQUEST) {
            // Accepts only result code 1 from the leave-type screen, not Activity.RESULT_OK.
            if (resultCode == 1) {
                JSONObject leaveType = CalronoHelper.parseJson(data.getStringExtra("selected_leave_type"));
                // Picking the same type again returns early, so the dates already entered are
                // kept.
                if (leaveActivity.getLeaveType() != null && leaveActivity.getLeaveType().optString("type").equals(leaveType.optString("type"))) return;
                leaveActivity.setLeaveType(leaveType);
                leaveTypeText.setText(leaveType.optString("type"));
                // An optional type uses a single date: the to-date row is hidden and the form is
                // reset so no earlier range remains.
                if (leaveType.optString("sub_type").equals("optional")) {
                    dateToLayout.setVisibility(View.GONE);
                    fromHeadText.setText("Select Date");
                    resetForm();
                } else {
                    fromHeadText.setText(R.string.from);
                    dateToLayout.setVisibility(View.VISIBLE);
                    leaveActivity.validateLeave();
                }
                setLeaveTypeClearVisible(true);
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            String session = data.getStringExtra("sessionType");
            // With no to date picked yet, the range starts as a single day. Otherwise the saved to
            // date replaces any value left over from an earlier picker.
            if (toDate == null) {
                toDate = selectedDate;
            } else {
                toDate = CalronoHelper.parseDate(leaveActivity.getToDate(), "dd-MM-yyyy");
            }
            if (selectedDate != null && toDate != null) {
                boolean inOrder = LeaveUtils.isOnOrAfter(selectedDate, toDate);
                // Collapses to a single day when the from date falls after the to date, when a
                // first half is chosen, or when both dates are the same day. Example: a saved to
                // date earlier than the new from date gives from = to = the new date, both with
                // the chosen session.
                if (!inOrder || session.equals("FIRSTHALF") || selectedDate.equals(toDate)) {
                    applyFromDate(session);
                    applyToDate(session);
                    setFromClearVisible(true);
                    durationText.setText(getDurationText());
                    return;
                }
                // Moves to a multi-day range whose saved to session is "second" up to a full day,
                // and updates the label to match.
                if (inOrder && leaveActivity.getToSession().equals("second")) {
                    leaveActivity.putLeaveData("applied_to", "full");
                    toSessionText.setText(R.string.full_day);
                }
                Date toDateParsed = null;
                String existingTo = leaveActivity.getToDate();
                if (!existingTo.isEmpty()) {
                    toDateParsed = CalronoHelper.parseDate(existingTo, "dd-MM-yyyy");
                }
                if (toDateParsed != null && selectedDate.after(toDateParsed)) {
                    applyFromDate(session);
                    applyToDate(session);
                }
            }
            // The from date is always committed here. The to date is set to the same day only when
            // the activity has none yet.
            applyFromDate(session);
            setFromClearVisible(true);

            if (!leaveActivity.isToDateSelected()) {
                applyToDate(session);
                setFromClearVisible(true);
            }
            durationText.setText(getDurationText());
            leaveActivity.validateLeave();
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            String session = data.getStringExtra("sessionType");
            // Re-checks the order in case the from date changed while the to-date session picker
            // was open.
            if (selectedDate != null && toDate != null && !LeaveUtils.isOnOrAfter(selectedDate, toDate)) {
                Toast.makeText(leaveActivity, R.string.to_date_is_less_than_from, Toast.LENGTH_SHORT).show();
                return;
            }
            // Commits the toDate stored by showToDatePicker, in both the saved and the display
            // format.
            leaveActivity.setToDate(CalronoHelper.formatDate(toDate, "dd-MM-yyyy"));
            toDateText.setText(CalronoHelper.formatDate(toDate, "EEE, dd MMM yy"));
            leaveActivity.putLeaveData("applied_to", session);
            toSessionText.setText(sessionLabel(session));
            setFromClearVisible(true);
            durationText.setText(getDurationText());
            leaveActivity.validateLeave();
        }
    }

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Expects the host menu to contain an item with id R.id.title; findItem returns null if it
        // does not.
        menu.findItem(R.id.title).setTitle(R.string.apply_leave);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Reuses the first inflated view, so bindViews and setupListeners run only once and the
        // entered values survive view recreation.
        if (rootView != null) return rootView;

        rootView = layoutInflater.inflate(R.layout.fragment_apply_leave, viewGroup, false);
        setHasOptionsMenu(true);
        leaveActivity = (ApplyLeaveActivity) getActivity();
        bindViews(rootView);
        calendar = new CaldroidFragment();
        loadLeaveDateRange();
        setupListeners();
        JSONObject leaveAppMeta = AppDatabase.getInstance(leaveActivity.getApplicationContext())
                .findAppMetaData("leaves", leaveActivity.getApplicationContext(), leaveActivity.getAccountId());
        if (leaveAppMeta != null && leaveAppMeta.has("apply_note_required")) {
            // The note is required only when the account's metadata has this key; otherwise the
            // default false is kept.
            noteRequired = leaveAppMeta.optBoolean("apply_note_required");
        }

        return rootView;
    }

    public void setLeaveTypeClearVisible(boolean visible) {
        leaveTypeClearButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setNoteClearVisible(boolean visible) {
        noteClearButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Clears the activity's applied-date state through removeAppliedDates and empties the date and
     * session labels. The duration shows "0", not an empty string. The leave type, the note and
     * the selectedDate and toDate fields are not changed.
     */
    public void resetForm(){

        leaveActivity.removeAppliedDates();
        fromDateText.setText("");
        toDateText.setText("");
        fromSessionText.setText("");
        toSessionText.setText("");
        durationText.setText("0");
        setFromClearVisible(false);
    }

}
