/*
 * Fills one project row of a RecyclerView from a Projects model and handles taps on it.
 * ProjectsAdapter creates each holder once, and the constructor sets fonts, base colors and the
 * row click. The adapter then calls bind for each position the holder is reused for. bind writes
 * the color chip, percent, pending count, days-left or processing label and up to six tags,
 * setting both shown and hidden states so the previous project's values do not remain. A row tap
 * opens ProjectsDetailActivity for the bound project. A tag tap either goes to the
 * TagClickListener or opens HuddlesTagFilterActivity, depending on tagsEnabled.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Parcelable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.databinding.ProjectListItemBaseBinding;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.HuddlesTagFilterActivity;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

public class ProjectViewHolder extends RecyclerView.ViewHolder {

    private ProjectListItemBaseBinding itemBinding;
    private Context context;
    /**
     * Project currently shown; replaced on each bind and read later by bindDates and onItemClick,
     * so it is null until the first bind and a tap before then does nothing.
     */
    private Projects project;
    /**
     * Fixed by the adapter: true sends tag taps to listener, false opens the tag filter screen
     * instead.
     */
    private boolean tagsEnabled;
    private FontProvider typefaces;
    /**
     * Called for tag taps only when tagsEnabled is true; with tagsEnabled false it is never used,
     * so it may be null.
     */
    private ProjectsAdapter.TagClickListener listener;

    /**
     * Fonts, base colors and the row click are set once here because they do not depend on the
     * project; the click lambda reads the project field at tap time, so it acts on the most
     * recently bound project.
     */
    public ProjectViewHolder(ProjectListItemBaseBinding binding, boolean tagsEnabled, ProjectsAdapter.TagClickListener listener) {
        super(binding.getRoot());
        this.itemBinding = binding;
        this.tagsEnabled = tagsEnabled;
        this.context = binding.getRoot().getContext();
        this.listener = listener;
        typefaces = FontProvider.getInstance(this.context);
        applyTypefaces();
        applyDefaultColors();
        itemView.setOnClickListener(view -> onItemClick(view));
    }


    /**
     * Called for each position this holder is reused for; the helpers set both the visible and
     * hidden states of their views so values from the previously bound project do not remain.
     */
    public void bind(Projects project) {
        this.project = project;
        itemBinding.setProject(project);

        if (isCompleted()) {
            itemBinding.completeText.setText(context.getString(R.string.complete));
        }

        // The int from computeCompletionPercent is inserted into the percentage_txt format string.
        String percentageTxt = itemView.getContext().getString(R.string.percentage_txt, computeCompletionPercent(project));
        itemBinding.percentCompleteText.setText(percentageTxt);

        itemBinding.statusText.setText(TaskDisplayUtils.statusLabel(itemView.getContext(), project.getStatus()));

        String color = this.project.getColor();

        // A non-empty color must be a string Color.parseColor accepts, such as #RRGGBB. mutate()
        // gives this drawable its own state so tinting one row does not tint others loaded from
        // the same resource, and the else branch clears a tint left by a previous project.
        if (color != null && !color.equals("")) {
            itemBinding.colorCodeImage.getDrawable().mutate().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
        } else {
            itemBinding.colorCodeImage.getDrawable().mutate().clearColorFilter();
        }

        // isProjectProcessing may return null, which counts as not processing.
        boolean isProcessing = false;
        if (project.isProjectProcessing() != null) {
            isProcessing = project.isProjectProcessing();
        }

        bindDates(isProcessing);
        bindPendingTasks(project);
        bindTags(project.getTagsDetails());
    }


    private boolean isCompleted() {
        return false;
    }

    /**
     * Three cases: processing shows only the processing label, an opened project shows the
     * days-left text, and any other status hides both; hidden days-left text is also cleared so a
     * recycled row shows nothing stale.
     */
    private void bindDates(boolean isProcessing) {
        if (isProcessing) {
            itemBinding.daysLeftText.setVisibility(View.GONE);
            itemBinding.daysLeftText.setText("");
            itemBinding.processingText.setVisibility(View.VISIBLE);
        } else {
            if (project.getStatus().equals("opened")) {
                itemBinding.daysLeftText.setVisibility(View.VISIBLE);
                itemBinding.processingText.setVisibility(View.GONE);

                // Start and end dates are converted to Date, with null kept as null, before
                // formatDaysRemaining builds the text.
                String daysLeftStr = TaskDisplayUtils.formatDaysRemaining(context,
                        project.getStartDate() == null ? null : project.getStartDate().toDate(),
                        project.getEndDate() != null ? project.getEndDate().toDate() : null);
                // A result of "NA" or the end-date-unspecified message leaves the view visible but
                // empty instead of showing those strings.
                itemBinding.daysLeftText.setText(!daysLeftStr.equals("NA") && !daysLeftStr.equals(context.getString(R.string.end_date_unspecified, context.getString(R.string.project))) ? daysLeftStr : "");
                // The overdue message turns red and every other result goes back to grey, which a
                // recycled row needs because it may still be red.
                if (daysLeftStr.equals(context.getString(R.string.overdue))) {
                    itemBinding.daysLeftText.setTextColor(Color.RED);
                } else {
                    itemBinding.daysLeftText.setTextColor(ContextCompat.getColor(context, R.color.grey_text_clr));
                }

            } else {
                itemBinding.daysLeftText.setVisibility(View.GONE);
                itemBinding.daysLeftText.setText("");
                itemBinding.processingText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closed over total tasks as a percent, truncated by the int cast: 3 closed of 8 gives 3 / 8 *
     * 100 = 37.5, shown as 37. With no tasks it returns 0 without dividing.
     */
    private int computeCompletionPercent(Projects project) {
        if (project.getCounters().getTasksCount() > 0)
            return (int) ((float) (project.getCounters().getClosedTasksCount()) / project.getCounters().getTasksCount() * 100f);
        else return 0;
    }

    private void bindPendingTasks(Projects project) {
        // Pending is total minus closed, e.g. 8 - 3 = 5; the count both picks the plural form and
        // fills in the number in pending_tasks_str.
        int pendingTasksCt = (int) (project.getCounters().getTasksCount() - project.getCounters().getClosedTasksCount());
        itemBinding.tasksLeftText.setText(itemView.getContext().getResources().getQuantityString(R.plurals.pending_tasks_str, pendingTasksCt, pendingTasksCt));
    }

    /**
     * Shows up to six tag chips plus a "+N" counter for the rest; a null or empty list hides the
     * whole tag row.
     */
    public void bindTags(List<TagsDetail> tagObjects) {
        if (tagObjects == null || tagObjects.isEmpty()) {
            itemBinding.tagsLayout.setVisibility(View.GONE);
            return;
        }

        itemBinding.tagsLayout.setVisibility(View.VISIBLE);

        int tagsCt = tagObjects.size();

        // Listeners go on all six slots whatever the count. Each lambda captures this call's list,
        // and GONE slots receive no taps, so a handler's fixed index is within the list for every
        // visible slot.
        if (tagsEnabled) {
            itemBinding.tag1Text.setOnClickListener(v -> onFirstTagClick(tagObjects, v));
            itemBinding.tag2Text.setOnClickListener(v -> onSecondTagClick(tagObjects, v));
            itemBinding.tag3Text.setOnClickListener(v -> onThirdTagClick(tagObjects, v));
            itemBinding.tag4Text.setOnClickListener(v -> onFourthTagClick(tagObjects, v));
            itemBinding.tag5Text.setOnClickListener(v -> onFifthTagClick(tagObjects, v));
            itemBinding.tag6Text.setOnClickListener(v -> onSixthTagClick(tagObjects, v));

        } else {
            itemBinding.tag1Text.setOnClickListener(v -> openFirstTagFilter(tagObjects, v));
            itemBinding.tag2Text.setOnClickListener(v -> openSecondTagFilter(tagObjects, v));
            itemBinding.tag3Text.setOnClickListener(v -> openThirdTagFilter(tagObjects, v));
            itemBinding.tag4Text.setOnClickListener(v -> openFourthTagFilter(tagObjects, v));
            itemBinding.tag5Text.setOnClickListener(v -> openFifthTagFilter(tagObjects, v));
            itemBinding.tag6Text.setOnClickListener(v -> openSixthTagFilter(tagObjects, v));
        }

        // All slots start visible and the switch hides the unused ones, since a recycled row may
        // have had a different tag count.
        itemBinding.tag1Text.setVisibility(View.VISIBLE);
        itemBinding.tag2Text.setVisibility(View.VISIBLE);
        itemBinding.tag3Text.setVisibility(View.VISIBLE);
        itemBinding.tag4Text.setVisibility(View.VISIBLE);
        itemBinding.tag5Text.setVisibility(View.VISIBLE);
        itemBinding.tag6Text.setVisibility(View.VISIBLE);
        itemBinding.moreTagText.setVisibility(View.VISIBLE);
        switch (tagsCt) {
            case 1:
                itemBinding.tag1Text.setText(tagObjects.get(0).getName());
                itemBinding.tag2Text.setVisibility(View.GONE);
                itemBinding.tag3Text.setVisibility(View.GONE);
                itemBinding.tag4Text.setVisibility(View.GONE);
                itemBinding.tag5Text.setVisibility(View.GONE);
                itemBinding.tag6Text.setVisibility(View.GONE);
                itemBinding.moreTagText.setVisibility(View.GONE);
                break;
            case 2:
                itemBinding.tag1Text.setText(tagObjects.get(0).getName());
                itemBinding.tag2Text.setText(tagObjects.get(1).getName());
                itemBinding.tag3Text.setVisibility(View.GONE);
                itemBinding.tag4Text.setVisibility(View.GONE);
                itemBinding.tag5Text.setVisibility(View.GONE);
                itemBinding.tag6Text.setVisibility(View.GONE);
                itemBinding.moreTagText.setVisibility(View.GONE);
                break;
            case 3:
                itemBinding.tag1Text.setText(tagObjects.get(0).getName());
                itemBinding.tag2Text.setText(tagObjects.get(1).getName());
                itemBinding.tag3Text.setText(tagObjects.get(2).getName());
                itemBinding.tag4Text.setVisibility(View.GONE);
                itemBinding.tag5Text.setVisibility(View.GONE);
                itemBinding.tag6Text.setVisibility(View.GONE);
                itemBinding.moreTagText.setVisibility(View.GONE);
                break;
            case 4:
                itemBinding.tag1Text.setText(tagObjects.get(0).getName());
                itemBinding.tag2Text.setText(tagObjects.get(1).getName());
                itemBinding.tag3Text.setText(tagObjects.get(2).getName());
                itemBinding.tag4Text.setText(tagObjects.get(3).getName());
                itemBinding.tag5Text.setVisibility(View.GONE);
                itemBinding.tag6Text.setVisibility(View.GONE);
                itemBinding.moreTagText.setVisibility(View.GONE);
                break;
            case 5:
                itemBinding.tag1Text.setText(tagObjects.get(0).getName());
                itemBinding.tag2Text.setText(tagObjects.get(1).getName());
                itemBinding.tag3Text.setText(tagObjects.get(2).getName());
                itemBinding.tag4Text.setText(tagObjects.get(3).getName());
                itemBinding.tag5Text.setText(tagObjects.get(4).getName());
                itemBinding.tag6Text.setVisibility(View.GONE);
                itemBinding.moreTagText.setVisibility(View.GONE);
                break;
            // Six or more tags: the six slots show the first six names in list order.
            default:
                itemBinding.tag1Text.setText(tagObjects.get(0).getName());
                itemBinding.tag2Text.setText(tagObjects.get(1).getName());
                itemBinding.tag3Text.setText(tagObjects.get(2).getName());
                itemBinding.tag4Text.setText(tagObjects.get(3).getName());
                itemBinding.tag5Text.setText(tagObjects.get(4).getName());
                itemBinding.tag6Text.setText(tagObjects.get(5).getName());
                // Exactly six hides the counter; more shows the overflow, e.g. nine tags gives
                // "+3".
                if (tagObjects.size() == 6) itemBinding.moreTagText.setVisibility(View.GONE);
                else
                    itemBinding.moreTagText.setText("+" + (tagObjects.size() - 6));
                break;
        }
    }

    /**
     * Each on...TagClick handler passes the tag at its slot's index to listener; the tapped view
     * is unused.
     */
    private void onFirstTagClick(List<TagsDetail> tagObjects, View view) {
        listener.onTagClick(tagObjects.get(0));
    }

    private void onSecondTagClick(List<TagsDetail> tagObjects, View view) {
        listener.onTagClick(tagObjects.get(1));
    }

    private void onThirdTagClick(List<TagsDetail> tagObjects, View view) {
        listener.onTagClick(tagObjects.get(2));
    }

    private void onFourthTagClick(List<TagsDetail> tagObjects, View view) {
        listener.onTagClick(tagObjects.get(3));
    }

    private void onFifthTagClick(List<TagsDetail> tagObjects, View view) {
        listener.onTagClick(tagObjects.get(4));
    }

    private void onSixthTagClick(List<TagsDetail> tagObjects, View view) {
        listener.onTagClick(tagObjects.get(5));
    }

    /**
     * Opens the detail screen only for a bound project with a document id that is not processing;
     * Boolean.TRUE.equals treats a null flag as not processing. The id travels as the "pid" extra
     * with FLAG_ACTIVITY_SINGLE_TOP set.
     */
    private void onItemClick(View view) {
        if (project != null && project.getDocumentId() != null && !Boolean.TRUE.equals(project.isProjectProcessing())) {
            Intent i = new Intent(view.getContext(), ProjectsDetailActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("pid", project.getDocumentId());
            view.getContext().startActivity(i);
        }
    }

    /**
     * Uses the FontProvider fetched in the constructor: medium for name and status, bold for the
     * percent, regular for the counts.
     */
    private void applyTypefaces() {
        itemBinding.nameText.setTypeface(typefaces.getMediumFont());
        itemBinding.statusText.setTypeface(typefaces.getMediumFont());
        itemBinding.percentCompleteText.setTypeface(typefaces.getBoldFont());
        itemBinding.tasksLeftText.setTypeface(typefaces.getRegularFont());
        itemBinding.daysLeftText.setTypeface(typefaces.getRegularFont());
    }

    /**
     * Base text colors; bindDates later overrides the days-left color on every opened project.
     */
    private void applyDefaultColors() {
        itemBinding.nameText.setTextColor(Color.BLACK);
        itemBinding.statusText.setTextColor(Color.GRAY);
        itemBinding.tasksLeftText.setTextColor(Color.GRAY);
        itemBinding.daysLeftText.setTextColor(Color.GRAY);
    }

    /**
     * Each open...TagFilter handler starts HuddlesTagFilterActivity with a one-element
     * "selectedTags" list holding the tapped slot's tag and from_project set to true; the six
     * differ only in the index they read.
     */
    private void openFirstTagFilter(List<TagsDetail> listTags, View ignored) {
        Intent intent = new Intent(itemView.getContext(), HuddlesTagFilterActivity.class);
        ArrayList<Parcelable> tagsSet = new ArrayList<>();
        tagsSet.add(listTags.get(0));
        intent.putParcelableArrayListExtra("selectedTags", tagsSet);
        intent.putExtra("from_project",true);
        itemView.getContext().startActivity(intent);
    }

    private void openSecondTagFilter(List<TagsDetail> listTags, View ignored) {
        Intent intent = new Intent(itemView.getContext(), HuddlesTagFilterActivity.class);
        ArrayList<Parcelable> tagsSet = new ArrayList<>();
        tagsSet.add(listTags.get(1));
        intent.putParcelableArrayListExtra("selectedTags", tagsSet);
        intent.putExtra("from_project",true);
        itemView.getContext().startActivity(intent);
    }

    private void openThirdTagFilter(List<TagsDetail> listTags, View ignored) {
        Intent intent = new Intent(itemView.getContext(), HuddlesTagFilterActivity.class);
        ArrayList<Parcelable> tagsSet = new ArrayList<>();
        tagsSet.add(listTags.get(2));
        intent.putParcelableArrayListExtra("selectedTags", tagsSet);
        intent.putExtra("from_project",true);
        itemView.getContext().startActivity(intent);
    }

    private void openFourthTagFilter(List<TagsDetail> listTags, View ignored) {
        Intent intent = new Intent(itemView.getContext(), HuddlesTagFilterActivity.class);
        ArrayList<Parcelable> tagsSet = new ArrayList<>();
        tagsSet.add(listTags.get(3));
        intent.putParcelableArrayListExtra("selectedTags", tagsSet);
        intent.putExtra("from_project",true);
        itemView.getContext().startActivity(intent);
    }

    private void openFifthTagFilter(List<TagsDetail> listTags, View ignored) {
        Intent intent = new Intent(itemView.getContext(), HuddlesTagFilterActivity.class);
        ArrayList<Parcelable> tagsSet = new ArrayList<>();
        tagsSet.add(listTags.get(4));
        intent.putParcelableArrayListExtra("selectedTags", tagsSet);
        intent.putExtra("from_project",true);
        itemView.getContext().startActivity(intent);
    }

    /**
     * Slot six reads index 5, reachable only when the list has at least six tags.
     */
    private void openSixthTagFilter(List<TagsDetail> listTags, View ignored) {
        Intent intent = new Intent(itemView.getContext(), HuddlesTagFilterActivity.class);
        ArrayList<Parcelable> tagsSet = new ArrayList<>();
        tagsSet.add(listTags.get(5));
        intent.putParcelableArrayListExtra("selectedTags", tagsSet);
        intent.putExtra("from_project",true);
        itemView.getContext().startActivity(intent);
    }
}
