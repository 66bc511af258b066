/*
 * Lets the user edit a search filter and hands it back to the caller as JSON. The incoming
 * "filter" extra is parsed into filterData; loadFilter copies its user lists and date choice into
 * fields and views, then restoreFilterState applies the status choice. Each section opens a picker
 * activity under its own request code, and onActivityResult writes the returned selection back
 * into the same fields. The fields createdByUsers, assignedByUsers, commentedByUsers,
 * closedByUsers, fromDate, toDate and timeDelta are shared by the load, pick, clear and Done
 * paths. Done serializes only the non-empty parts into the "data" extra.
 */
package mobi.calrono.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterActivity extends Activity {
    RelativeLayout createdBySection, assignedBySection, commentedBySection, closedBySection, dateSection;

    ImageView clearCreateButton, clearAssignButton, clearCommentButton, clearCloseButton, clearDateButton, clearStatusButton;

    TextView createdByText, assignedByText, commentedByText, closedByText;

    RadioGroup statusGroup;

    RadioButton openRadio, closedRadio;

    TextView cancelButton, doneButton, dateText;

    TextView resetAllText;

    /**
     * Used only in restoreFilterState to parse from_date and to_date. A string that is not in
     * day-month-year form with dashes makes parse throw, and the catch there then skips the rest
     * of that method.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

    String appId;

    /**
     * These start as empty arrays so the pick methods can call toString() before any selection
     * exists. loadFilter can set them to null through optJSONArray, but it swaps any null or empty
     * result back to a new empty array.
     */
    JSONArray createdByUsers = new JSONArray(), commentedByUsers = new JSONArray(), assignedByUsers = new JSONArray(), closedByUsers = new JSONArray();

    /**
     * A non-zero timeDelta (7, 30 or 60 days) takes precedence over the fromDate/toDate range in
     * pickDate and in the Done handler. An empty or null fromDate means no range is set.
     */
    String fromDate, toDate;
    int timeDelta = 0;
    boolean isTask;
    JSONObject filterData;
    LinearLayout statusSection;

    /**
     * Reads the caller's filter and fills the views. It must run after onCreate has bound the
     * views, because it writes to dateText, the text views and the clear icons. A missing or
     * unparseable extra leaves filterData null, so only the normalization at the end runs.
     */
    private void loadFilter() {
        filterData = CalronoHelper.parseJson(getIntent().getStringExtra("filter"));
        if (filterData != null) {
            createdByUsers = filterData.optJSONArray("created_by");
            commentedByUsers = filterData.optJSONArray("commented_by");
            assignedByUsers = filterData.optJSONArray("assigned_by");
            closedByUsers = filterData.optJSONArray("closed_by");
            // When both a range and a known time_delta are present, the switch below overwrites
            // this range text with the relative label. The range values stay in the fields.
            if (filterData.has("from_date")) {
                fromDate = filterData.optString("from_date");
                toDate = filterData.optString("to_date");
                dateText.setText(fromDate + " - " + toDate);
                dateText.setVisibility(View.VISIBLE);
                clearDateButton.setImageResource(R.drawable.ic_cancel_black_24dp);
            }
            // Only 7, 30 and 60 change the label. Any other value, such as 14, is still kept in
            // timeDelta and still wins in pickDate and Done, but no label is shown for it.
            // Example: {"time_delta":30} gives the last_30_days text and the cancel icon.
            timeDelta = filterData.optInt("time_delta", 0);
            switch (timeDelta) {
                case 7:
                    dateText.setText(R.string.last_7_days);
                    dateText.setVisibility(View.VISIBLE);
                    clearDateButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                    break;
                case 30:
                    dateText.setText(R.string.last_30_days);
                    dateText.setVisibility(View.VISIBLE);
                    clearDateButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                    break;
                case 60:
                    dateText.setText(R.string.last_60_days);
                    dateText.setVisibility(View.VISIBLE);
                    clearDateButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                    break;
            }
        }
        // The same rule applies to each list. A non-empty list shows its names and switches the
        // icon to cancel, which makes the clear button clear instead of pick. Otherwise the field
        // becomes an empty array, so later length() and toString() calls do not run on null.
        if (createdByUsers != null && createdByUsers.length() > 0) {
            bindUserNames(createdByUsers, createdByText);
            clearCreateButton.setImageResource(R.drawable.ic_cancel_black_24dp);
        } else {
            createdByUsers = new JSONArray();
        }
        if (assignedByUsers != null && assignedByUsers.length() > 0) {
            bindUserNames(assignedByUsers, assignedByText);
            clearAssignButton.setImageResource(R.drawable.ic_cancel_black_24dp);
        } else {
            assignedByUsers = new JSONArray();
        }
        if (closedByUsers != null && closedByUsers.length() > 0) {
            bindUserNames(closedByUsers, closedByText);
            clearCloseButton.setImageResource(R.drawable.ic_cancel_black_24dp);
        } else {
            closedByUsers = new JSONArray();
        }
        if (commentedByUsers != null && commentedByUsers.length() > 0) {
            bindUserNames(commentedByUsers, commentedByText);
            clearCommentButton.setImageResource(R.drawable.ic_cancel_black_24dp);
        } else {
            commentedByUsers = new JSONArray();
        }
    }

    /**
     * Each clear method resets one category to the no-selection state: an empty list, hidden names
     * and the arrow icon. Only the visibility is reset, not the text, because bindUserNames
     * rewrites the text on the next selection.
     */
    private void clearAssignedBy() {
        assignedByUsers = new JSONArray();
        assignedByText.setVisibility(View.GONE);
        clearAssignButton.setImageResource(R.drawable.right_arrow_vector);

    }

    private void clearClosedBy() {
        closedByUsers = new JSONArray();
        closedByText.setVisibility(View.GONE);
        clearCloseButton.setImageResource(R.drawable.right_arrow_vector);
    }

    private void clearCommentedBy() {
        commentedByUsers = new JSONArray();
        commentedByText.setVisibility(View.GONE);
        clearCommentButton.setImageResource(R.drawable.right_arrow_vector);
    }

    private void clearCreatedBy() {
        createdByUsers = new JSONArray();
        createdByText.setVisibility(View.GONE);
        clearCreateButton.setImageResource(R.drawable.right_arrow_vector);
    }

    /**
     * Clears every user list and the date choice, and resets every icon to the arrow. It does not
     * touch the status radios; the reset-all handler deals with those.
     */
    private void resetFilters() {
        createdByUsers = new JSONArray();
        assignedByUsers = new JSONArray();
        commentedByUsers = new JSONArray();
        closedByUsers = new JSONArray();
        createdByText.setText("");
        assignedByText.setText("");
        commentedByText.setText("");
        closedByText.setText("");
        dateText.setText("");

        createdByText.setVisibility(View.GONE);
        assignedByText.setVisibility(View.GONE);
        commentedByText.setVisibility(View.GONE);
        closedByText.setVisibility(View.GONE);
        dateText.setVisibility(View.GONE);

        fromDate = "";
        toDate = "";
        timeDelta = 0;

        clearCreateButton.setImageResource(R.drawable.right_arrow_vector);
        clearAssignButton.setImageResource(R.drawable.right_arrow_vector);
        clearCommentButton.setImageResource(R.drawable.right_arrow_vector);
        clearCloseButton.setImageResource(R.drawable.right_arrow_vector);
        clearDateButton.setImageResource(R.drawable.right_arrow_vector);
    }

    /**
     * Resets both date forms at once so that neither pickDate nor Done sends a stale range or
     * period.
     */
    private void clearDate() {
        fromDate = "";
        toDate = "";
        timeDelta = 0;
        dateText.setText("");
        dateText.setVisibility(View.GONE);

        clearDateButton.setImageResource(R.drawable.right_arrow_vector);
    }

    private void clearStatusChecks() {
        statusGroup.clearCheck();
    }

    /**
     * Nothing else in this class sets these three sections back to visible. Of the user
     * categories, only created-by stays reachable through its section.
     */
    private void hideBySections() {
        commentedBySection.setVisibility(View.GONE);
        assignedBySection.setVisibility(View.GONE);
        closedBySection.setVisibility(View.GONE);
    }


    /**
     * The request codes here must match onActivityResult: 1 is created-by, 2 is commented-by, 3 is
     * assigned-by, 4 is closed-by and 5 is the date. The current selection goes out as a JSON
     * string so the picker can start with it, and "select" names the category.
     */
    private void pickAssignedBy() {
        Intent intent = new Intent(FilterActivity.this, UserSearchActivity.class);
        intent.putExtra("selected_users", assignedByUsers.toString());
        intent.putExtra("appId", appId);
        intent.putExtra("select", "assigned_by");
        startActivityForResult(intent, 3);
    }

    private void pickClosedBy() {
        Intent intent = new Intent(FilterActivity.this, UserSearchActivity.class);
        intent.putExtra("selected_users", closedByUsers.toString());
        intent.putExtra("appId", appId);
        intent.putExtra("select", "closed_by");

        startActivityForResult(intent, 4);
    }

    private void pickCommentedBy() {
        Intent intent = new Intent(FilterActivity.this, UserSearchActivity.class);
        intent.putExtra("selected_users", commentedByUsers.toString());
        intent.putExtra("appId", appId);
        intent.putExtra("select", "commented_by");
        startActivityForResult(intent, 2);
    }

    private void pickCreatedBy() {
        Intent intent = new Intent(FilterActivity.this, UserSearchActivity.class);
        intent.putExtra("selected_users", createdByUsers.toString());
        intent.putExtra("appId", appId);
        intent.putExtra("select", "created_by");
        startActivityForResult(intent, 1);
    }

    /**
     * Passes the current date choice in the same order of precedence the Done handler uses. A
     * non-zero timeDelta is sent alone; otherwise the range is sent if fromDate is non-empty. If
     * neither applies, the picker gets no date.
     */
    private void pickDate() {
        Intent intent = new Intent(FilterActivity.this, DateRangeActivity.class);
        if (timeDelta != 0) {
            intent.putExtra("time_delta", timeDelta);
        } else if (fromDate != null && !fromDate.equals("")) {
            intent.putExtra("from_date", fromDate);
            intent.putExtra("to_date", toDate);
        }
        intent.putExtra("appId", appId);
        startActivityForResult(intent, 5);
    }


    /**
     * Joins each element's "name" with ", " and leaves the separator off the last one. For
     * example, [{"name":"A"},{"name":"B"}] gives "A, B". The view is hidden when the joined text
     * is blank, such as for an empty array or a single user with no name.
     */
    private void bindUserNames(JSONArray users, TextView tv) {
        String text = "";
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (users.length() - 1 == i) {
                text += user.optString("name");
            } else {
                text += user.optString("name") + ", ";
            }
        }
        if (text.trim().equals("")) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
        }
        tv.setText(text);
    }

    /**
     * Called from onCreate after loadFilter, because it reads the filterData that loadFilter
     * parsed. It runs before the radio listeners are attached, so checking a radio here fires no
     * listener. That is why clearStatusButton is made visible explicitly.
     */
    public void restoreFilterState() {
        try {
            if (filterData != null) {
                // The status values are "open" and "close". These are the same strings the Done
                // handler writes, so a filter passes through unchanged.
                JSONArray stats = filterData.optJSONArray("status");
                if (stats != null) {
                    clearStatusChecks();
                    for (int i = 0; i < stats.length(); i++) {
                        if (stats.optString(i).equals("open")) {
                            openRadio.setChecked(true);
                            clearStatusButton.setVisibility(View.VISIBLE);
                        }
                        if (stats.optString(i).equals("close")) {
                            closedRadio.setChecked(true);
                            clearStatusButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                Calendar calendar = Calendar.getInstance();
                // The parsed Calendar value is not read after this point. Only the effects of the
                // parse remain: the clear-date button becomes visible, or a parse error skips the
                // status-section step below.
                if (!filterData.optString("from_date").equals("")) {
                    calendar.setTime(dateFormat.parse(filterData.optString("from_date")));
                    clearDateButton.setVisibility(View.VISIBLE);
                }
                if (!filterData.optString("to_date").equals("")) {
                    calendar.setTime(dateFormat.parse(filterData.optString("to_date")));
                    clearDateButton.setVisibility(View.VISIBLE);
                }
                // The status section is shown only for tasks. When filterData is null, this line
                // is not reached and the section keeps whatever visibility the layout gives it.
                if (isTask) {
                    statusSection.setVisibility(View.VISIBLE);
                } else {
                    statusSection.setVisibility(View.GONE);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every picker result counts only when resultCode is 1. That is the value these pickers
     * return, and it is not Activity.RESULT_OK, which is -1. Any other code, including a back
     * press, leaves the current selection as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            if (resultCode == 1) {
                // The returned selection replaces the old list completely. The icon is worked out
                // again, so an empty selection turns the clear button back into a pick button.
                createdByUsers = CalronoHelper.parseJsonArray(intent.getStringExtra("selected_users"));
                bindUserNames(createdByUsers, createdByText);
                if (createdByUsers != null && createdByUsers.length() > 0)
                    clearCreateButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                else
                    clearCreateButton.setImageResource(R.drawable.right_arrow_vector);
            }
        } else if (requestCode == 3) {
            if (resultCode == 1) {
                assignedByUsers = CalronoHelper.parseJsonArray(intent.getStringExtra("selected_users"));
                bindUserNames(assignedByUsers, assignedByText);
                if (assignedByUsers != null && assignedByUsers.length() > 0)
                    clearAssignButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                else
                    clearAssignButton.setImageResource(R.drawable.right_arrow_vector);
            }
        } else if (requestCode == 2) {
            if (resultCode == 1) {
                commentedByUsers = CalronoHelper.parseJsonArray(intent.getStringExtra("selected_users"));
                bindUserNames(commentedByUsers, commentedByText);
                if (commentedByUsers != null && commentedByUsers.length() > 0)
                    clearCommentButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                else
                    clearCommentButton.setImageResource(R.drawable.right_arrow_vector);
            }
        } else if (requestCode == 4) {
            if (resultCode == 1) {
                closedByUsers = CalronoHelper.parseJsonArray(intent.getStringExtra("selected_users"));
                bindUserNames(closedByUsers, closedByText);
                if (closedByUsers != null && closedByUsers.length() > 0)
                    clearCloseButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                else
                    clearCloseButton.setImageResource(R.drawable.right_arrow_vector);
            }
        } else if (requestCode == 5) {
            // The date text is made visible before its content is known. If the result carries
            // neither a range nor a 7, 30 or 60 period, the previous text stays on screen.
            if (resultCode == 1) {
                dateText.setVisibility(View.VISIBLE);
                clearDateButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                // The range is applied first and the relative label then overwrites it. A period
                // result does not clear the old fromDate and toDate, but the non-zero timeDelta
                // takes precedence over them in pickDate and Done.
                if (intent.getStringExtra("from_date") != null) {
                    fromDate = intent.getStringExtra("from_date");
                    toDate = intent.getStringExtra("to_date");
                    dateText.setText(fromDate + " - " + toDate);
                }
                // A missing time_delta reads as 0, so a range-only result clears any earlier
                // period.
                timeDelta = intent.getIntExtra("time_delta", 0);
                switch (timeDelta) {
                    case 7:
                        dateText.setText(R.string.last_7_days);
                        break;
                    case 30:
                        dateText.setText(R.string.last_30_days);
                        break;
                    case 60:
                        dateText.setText(R.string.last_60_days);
                        break;
                }
            }
        }
    }


    /**
     * Views are bound first, then the filter is loaded and restored, and only then are listeners
     * attached. This order keeps the radio listeners from firing during restoration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout layout;
        setContentView(R.layout.filter_activity);
        clearCreateButton = (ImageView) findViewById(R.id.clearButtonCreate);
        clearAssignButton = (ImageView) findViewById(R.id.clearButtonAssign);
        clearCommentButton = (ImageView) findViewById(R.id.clearButtonComment);
        clearCloseButton = (ImageView) findViewById(R.id.clearButtonClose);
        clearDateButton = (ImageView) findViewById(R.id.clearButtonDate);
        clearStatusButton = (ImageView) findViewById(R.id.clearButtonStatus);

        statusGroup = (RadioGroup) findViewById(R.id.radioGroup);
        statusSection = (LinearLayout) findViewById(R.id.statusSection);

        layout = (RelativeLayout) findViewById(R.id.main_layout);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        doneButton = (TextView) findViewById(R.id.btDone);
        dateText = (TextView) findViewById(R.id.date);

        openRadio = (RadioButton) findViewById(R.id.cbOpen);
        closedRadio = (RadioButton) findViewById(R.id.cbClosed);
        resetAllText = (TextView) findViewById(R.id.resetAll);
        findViewById(R.id.line);

        createdBySection = (RelativeLayout) findViewById(R.id.createdBySection);
        assignedBySection = (RelativeLayout) findViewById(R.id.assignedBySection);
        commentedBySection = (RelativeLayout) findViewById(R.id.commentedBySection);
        closedBySection = (RelativeLayout) findViewById(R.id.closedBySection);
        dateSection = (RelativeLayout) findViewById(R.id.dateSection);

        createdByText = (TextView) findViewById(R.id.createdBy);
        assignedByText = (TextView) findViewById(R.id.assignedBy);
        commentedByText = (TextView) findViewById(R.id.commentedBy);
        closedByText = (TextView) findViewById(R.id.closedBy);

        // isTask decides whether the status section is shown and whether reset-all clears the
        // radios.
        appId = getIntent().getStringExtra("appId");
        isTask = getIntent().getBooleanExtra("isTask", false);
        hideBySections();
        loadFilter();
        restoreFilterState();
        // The status checks are cleared only for tasks, but the status clear button is hidden in
        // every case. clearStatusChecks runs before the hide because clearing a radio fires its
        // listener, which sets the button visible again.
        resetAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                resetFilters();
                if (isTask) {
                    clearStatusChecks();
                }
                clearStatusButton.setVisibility(View.GONE);
            }
        });
        createdBySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCreatedBy();
            }
        });
        commentedBySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCommentedBy();
            }
        });
        assignedBySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAssignedBy();
            }
        });
        closedBySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickClosedBy();
            }
        });
        dateSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });

        // A result of 0 equals RESULT_CANCELED and carries no intent, so the caller gets no filter
        // data.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(0);
                finish();
            }
        });

        // With a selection present the button clears it, otherwise it opens the picker
        clearCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (createdByUsers != null && createdByUsers.length() > 0) {
                    clearCreatedBy();
                } else {
                    pickCreatedBy();
                }
            }
        });

        clearAssignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (assignedByUsers != null && assignedByUsers.length() > 0) {
                    clearAssignedBy();
                } else {
                    pickAssignedBy();
                }
            }
        });
        clearCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentedByUsers != null && commentedByUsers.length() > 0) {
                    clearCommentedBy();
                } else {
                    pickCommentedBy();
                }
            }
        });

        clearCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closedByUsers != null && closedByUsers.length() > 0) {
                    clearClosedBy();
                } else {
                    pickClosedBy();
                }
            }
        });

        // This decision reads the displayed date text, not the fields. A timeDelta with no label,
        // such as 14, shows no text, so this button opens the picker instead of clearing it.
        clearDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dateText.getText().toString().trim().equals("")) {
                    clearDate();
                } else {
                    pickDate();
                }
            }
        });
        // clearCheck fires the radio listeners, which make this button visible. Hiding it on the
        // next line has to come after clearCheck or the button would stay visible.
        clearStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusGroup.clearCheck();
                clearStatusButton.setVisibility(View.GONE);
            }
        });
        // The button is shown on any change of state, including unchecking, because isChecked is
        // ignored.
        openRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clearStatusButton.setVisibility(View.VISIBLE);
            }
        });
        closedRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clearStatusButton.setVisibility(View.VISIBLE);
            }
        });
        // Builds the result JSON from the current fields. Example: with timeDelta 7, the open
        // radio checked and one created-by user, the result is
        // {"time_delta":7,"status":["open"],"created_by":[…]}. Empty lists and an unchecked status
        // are left out entirely.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();

                    JSONArray statusList = new JSONArray();
                    JSONObject obj = new JSONObject();
                    if (timeDelta != 0) {
                        CalronoHelper.putSafe(obj, "time_delta", timeDelta);
                    } else if (fromDate != null && !fromDate.equals("")) {
                        CalronoHelper.putSafe(obj, "from_date", fromDate);
                        CalronoHelper.putSafe(obj, "to_date", toDate);
                    }

                    if (openRadio.isChecked()) {
                        statusList.put("open");
                    }
                    if (closedRadio.isChecked()) {
                        statusList.put("close");
                    }
                    if (statusList.length() > 0) {
                        CalronoHelper.putSafe(obj, "status", statusList);
                    }

                    if (createdByUsers != null && createdByUsers.length() > 0) {

                        CalronoHelper.putSafe(obj, "created_by", createdByUsers);
                    }
                    if (assignedByUsers != null && assignedByUsers.length() > 0) {

                        CalronoHelper.putSafe(obj, "assigned_by", assignedByUsers);
                    }
                    if (commentedByUsers != null && commentedByUsers.length() > 0) {
                        CalronoHelper.putSafe(obj, "commented_by", commentedByUsers);
                    }
                    if (closedByUsers != null && closedByUsers.length() > 0) {
                        CalronoHelper.putSafe(obj, "closed_by", closedByUsers);
                    }
                    // The result uses RESULT_OK (-1), which differs from the code 1 that this
                    // activity expects from its own pickers. On an exception, the stack trace is
                    // printed and the activity stays open with no result set.
                    intent.putExtra("data", obj.toString());
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


}
