/*
 * Drives a detail screen whose edit panel is a bottom sheet. setupBottomSheet attaches the sheet
 * behaviour and a state callback, and every later call that reads bottomSheet depends on it having
 * run first. Selecting any options item toggles the sheet. The callback then shows the first menu
 * item while the sheet is not collapsed, and on collapse it hides that item, restores the title
 * and drops the keyboard. Four parallel switches map one field position (0 to 7) to a request
 * JSON, a label, a key and a layout, so a new field needs a case in each.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;

import org.json.JSONObject;

/*
    Base activity with Bottom Sheet Configuration
 */

public abstract class BaseProjectActivity extends ProjectsAndTasksBaseActivity {
    /**
     * Built in setupBottomSheet from the view with id layout and null until that method runs, so
     * toggleBottomSheet and handleHomeSelected throw if called earlier.
     */
    protected BottomSheetBehavior bottomSheet;
    protected LinearLayout bottomSheetLayout;
    /**
     * Title restored on the toolbar each time the sheet collapses; handleHomeSelected swaps in the
     * project or task details title in the meantime.
     */
    protected String sheetTitle;

    public int lastAction;
    protected int detailType;
    protected ProjectTaskForm detailModel;

    /**
     * Called for any options item; the title is chosen by whether this is a
     * ProjectsDetailActivity, and every other subclass gets the task title.
     */
    protected void handleHomeSelected() {
        toggleBottomSheet();
        prepareDetailContent();
        hideEditMenuItem();
        if (this instanceof ProjectsDetailActivity) {
            contentHelper.setStyledTitle(getString(R.string.project_details));
        } else {
            contentHelper.setStyledTitle(getString(R.string.task_details));
        }
    }

    /**
     * Only the two resting states flip; while the sheet is dragging, settling or hidden the call
     * does nothing.
     */
    protected void toggleBottomSheet() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Each position reads a fixed number of entries from items, in order: 0, 6 and 7 read one, 3
     * and 4 read two, 5 reads three, and 1 reads one or four depending on checked. For example,
     * selected 3 with items {"Hint", "Text"} pairs hintText with "Hint" and description with
     * "Text". Position 2 and any unmatched value make an argument-free buildJson call.
     */
    protected JSONObject buildRequestParams(int selected, Object[] items, boolean checked) {
        switch (selected) {
            case 0:
                return CalronoHelper.buildJson("name", items[0]);
            case 1:
                // checked sends only a start date; otherwise items must hold the start, end,
                // latest allowed start and earliest allowed end at indices 0 to 3.
                if (checked) return CalronoHelper.buildJson("startDate", items[0]);
                else
                    return CalronoHelper.buildJson("startDate", items[0], "endDate", items[1], "maxStartDate", items[2], "minEndDate", items[3]);
            case 5:
                return CalronoHelper.buildJson("hintText", items[0], "selectedTags", items[1], "selectedTagsIds", items[2]);
            case 3:
            case 4:
                return CalronoHelper.buildJson("hintText", items[0], "description", items[1]);
            case 7:
                return CalronoHelper.buildJson("title", items[0]);
            case 6:
                return CalronoHelper.buildJson("projectId", items[0]);
            default:
                return CalronoHelper.buildJson();
        }
    }


    /**
     * Task screens get an extra step through onTaskSheetCollapsed; project screens stop after the
     * keyboard and edit item are hidden.
     */
    protected void onSheetCollapsed() {
        contentHelper.setStyledTitle(sheetTitle);
        TaskDisplayUtils.hideKeyboard(getApplicationContext(), getCurrentFocus());
        hideEditMenuItem();
        if (this instanceof TaskDetailActivity) {
            onTaskSheetCollapsed();
        }
    }

    protected abstract void onTaskSheetCollapsed();

    /**
     * Positions 0 and 1 depend on the screen type; position 2 and unknown values land on the
     * select users label.
     */
    protected CharSequence getFieldLabel(int position) {
        switch (position) {
            case 0:
                if (this instanceof ProjectsDetailActivity) {
                    return getString(R.string.project_title);
                } else {
                    return getString(R.string.task_title);
                }
            case 1:
                if (this instanceof ProjectsDetailActivity) {
                    return getString(R.string.project_date);
                } else {
                    return getString(R.string.due_date);
                }
            case 5:
                return getString(R.string.tags);
            case 6:
                return getString(R.string.project);
            case 3:
            case 4:
                return getString(R.string.description);
            case 7:
                return getString(R.string.priority);
            default:
                return getString(R.string.select_users);
        }
    }

    /**
     * In the flexbox library, direction 0 is row and value 2 for both justify content and align
     * items is centre, so items wrap in centred rows.
     */
    public FlexboxLayoutManager createFlexboxLayoutManager() {
        FlexboxLayoutManager mFlexboxLayoutManager = new FlexboxLayoutManager(this);
        mFlexboxLayoutManager.setFlexDirection(0);
        mFlexboxLayoutManager.setJustifyContent(2);
        mFlexboxLayoutManager.setAlignItems(2);
        mFlexboxLayoutManager.setAutoMeasureEnabled(false);
        return mFlexboxLayoutManager;

    }

    protected void onSheetExpanded() {
        showEditMenuItem();
        if (secondaryMenuItem != null) {
            secondaryMenuItem.setVisible(false);
        }
    }

    protected void setupBottomSheet() {
        // Adjust-resize lets the window shrink above the soft keyboard so the sheet's inputs stay
        // in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        bottomSheetLayout = findViewById(R.id.layout);
        bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Every state other than collapsed, including dragging and settling, counts as
                // expanded here, so the edit item can appear while the sheet is still moving.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    onSheetCollapsed();
                else
                    onSheetExpanded();
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
    }


    /**
     * Even with the sheet open, the edit item stays hidden when detailType is 7.
     */
    protected void showEditMenuItem() {
        if (primaryMenuItem != null && detailType != 7) {
            primaryMenuItem.setVisible(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps a re-created menu from stacking duplicate items; the first inflated
        // item becomes primaryMenuItem and starts hidden until the sheet expands.
        menu.clear();
        getMenuInflater().inflate(R.menu.rmb_detailed_expense_menu, menu);
        primaryMenuItem = menu.getItem(0);
        contentHelper.tintMenuIcons(menu);
        primaryMenuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    protected void hideEditMenuItem() {
        if (primaryMenuItem != null) {
            primaryMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The item id is not checked, so every item, the home button included, toggles the sheet
        // before the default handling runs.
        handleHomeSelected();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Position 2 and unknown values both fall back to "tags", the same key as position 5.
     */
    protected String getFieldKey(int position) {
        switch (position) {
            case 0:
                return "name";
            case 1:
                return "date";
            case 5:
                return "tags";
            case 3:
                return "projectDescription";
            case 4:
                return "taskDescription";
            case 6:
                return "project";
            case 7:
                return "priority";
            default:
                return "tags";
        }
    }

    /**
     * Positions 2, 3, 4 and any unmatched value share the plain text layout; 6 and 7 share the
     * list layout.
     */
    protected int getFieldLayout(int selectedPosition) {
        switch (selectedPosition) {
            case 0:
                return R.layout.fragment_project_name;
            case 1:
                return R.layout.fragment_project_date_edit;
            case 5:
                return R.layout.custom_add_tags_layout;
            case 6:
            case 7:
                return R.layout.custom_add_list_layout;
            default:
                return R.layout.custom_add_text_layout;
        }
    }


    protected abstract void prepareDetailContent();

}
