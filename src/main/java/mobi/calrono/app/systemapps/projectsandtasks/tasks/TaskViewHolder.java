/*
 * Binds one task into a collapsed list row and handles taps on it. The constructor stores the
 * context, project id and mode flags, looks up the child views and sets the title font.
 * bind(Tasks) then fills in the priority icon, the created and due labels, the status text and
 * tint, the first assignee's avatar, and up to six tag chips with an overflow count. A tap on the
 * row opens the task detail screen. A tap on a chip either reports that tag to the listener in
 * select mode, or opens the tag filter screen with that one tag preselected. Only bind sets the
 * task field, so the row click depends on bind having run for this holder.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.databinding.TasksListItemCollapsedBinding;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.systemapps.projectsandtasks.Constants;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsAdapter;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.HuddlesTagFilterActivity;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

/**
 * A RecyclerView reuses holders for different tasks, so bind sets every label, icon and visibility
 * it controls on each call instead of relying on what the layout started with.
 */
public class TaskViewHolder extends RecyclerView.ViewHolder {
    private TasksListItemCollapsedBinding binding;
    ImageView profileImage;
    TextView nameText, moreTagText;
    View firstRow, secondRow, thirdRow;
    TextView tag1Text, tag2Text, tag3Text, tag4Text, tag5Text, tag6Text;
    FlexboxLayout tagsLayout;
    Context context;
    /**
     * The task most recently passed to bind. The row click listener reads it at tap time, not when
     * the listener was set.
     */
    private Tasks task;
    private FontProvider fontManager;

    /**
     * Optional. It is added to the filter intents only when it is non-null.
     */
    private String projectId;
    private boolean isManager;
    /**
     * Fixed at construction. It decides which of the two sets of chip handlers bindTags installs.
     */
    private boolean selectTagMode;
    /**
     * Called only in select mode, so it must be non-null whenever selectTagMode is true.
     */
    private ProjectsAdapter.TagClickListener tagListener;


    public TaskViewHolder(TasksListItemCollapsedBinding binding, String projectId, boolean isManager, Context context, boolean selectTagMode, ProjectsAdapter.TagClickListener tagListener) {
        super(binding.getRoot());
        this.binding = binding;
        this.projectId = projectId;
        this.selectTagMode = selectTagMode;
        this.tagListener = tagListener;
        this.isManager = isManager;
        this.context = context;
        // The font provider must be fetched before applyTypeface runs, because that method reads
        // it.
        fontManager = FontProvider.getInstance(context);
        bindViews();
        applyTypeface();
    }

    private void applyTypeface() {
        binding.taskName.setTypeface(fontManager.getMediumFont());
    }

    /**
     * Runs once per holder, so the row click listener is attached a single time rather than on
     * each bind. profileImage and nameText are looked up inside firstRow rather than in the whole
     * item view.
     */
    private void bindViews() {
        itemView.setOnClickListener(this::openTaskDetail);
        firstRow = itemView.findViewById(R.id.one);
        secondRow = itemView.findViewById(R.id.two);
        thirdRow = itemView.findViewById(R.id.three);
        profileImage = firstRow.findViewById(R.id.profilePic);
        nameText = firstRow.findViewById(R.id.defText);
        tagsLayout = itemView.findViewById(R.id.tagsLayout);
        tag1Text = itemView.findViewById(R.id.tag1Txt);
        tag2Text = itemView.findViewById(R.id.tag2Txt);
        tag3Text = itemView.findViewById(R.id.tag3Txt);
        tag4Text = itemView.findViewById(R.id.tag4Txt);
        tag5Text = itemView.findViewById(R.id.tag5Txt);
        tag6Text = itemView.findViewById(R.id.tag6Txt);
        moreTagText = itemView.findViewById(R.id.moreTagTxt);
    }

    /**
     * The extras carry the task's document id as "tid", the manager flag and the whole task
     * object. FLAG_ACTIVITY_SINGLE_TOP reuses the detail activity if it is already at the top of
     * the stack instead of stacking a second copy.
     */
    private void openTaskDetail(View view) {
        Intent intent;
        intent = new Intent(itemView.getContext(), TaskDetailActivity.class);
        intent.putExtra("tid", task.getDocumentId());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isManager", isManager);
        intent.putExtra("task", task);
        itemView.getContext().startActivity(intent);

    }

    /**
     * In select mode each chip handler reports the tag at a fixed index: chip 1 sends element 0
     * and chip 6 sends element 5. bindTags shows chip n only when the list has at least n tags, so
     * a visible chip always has a matching element.
     */
    private void onTag1Detail(List<TagsDetail> tagsDetailList, View v) {
        tagListener.onTagClick(tagsDetailList.get(0));
    }

    /**
     * In filter mode the six handlers build the same intent and differ only in the index they
     * read. Chip n sends element n-1, so chip 4 sends element 3.
     */
    private void filterByTag4(List<TagsDetail> tagsDetailList, View v) {
        Intent intent;
        intent = new Intent(itemView.getContext(), HuddlesTagFilterActivity.class);
        if (projectId != null) {
            intent.putExtra("projectId", projectId);
        }
        // putParcelableArrayListExtra takes an ArrayList of Parcelable, so the single tag is
        // wrapped in a one-item list. The filter screen therefore opens with exactly one tag
        // selected.
        ArrayList<Parcelable> selectedTagsList = new ArrayList<>();
        selectedTagsList.add(tagsDetailList.get(3));
        intent.putParcelableArrayListExtra("selectedTags", selectedTagsList);

        itemView.getContext().startActivity(intent);
    }

    private void filterByTag5(List<TagsDetail> tagsDetailList, View v) {
        Intent intent;
        intent = new Intent(itemView.getContext(), HuddlesTagFilterActivity.class);
        if (projectId != null) {
            intent.putExtra("projectId", projectId);
        }
        ArrayList<Parcelable> selectedTagsList = new ArrayList<>();
        selectedTagsList.add(tagsDetailList.get(4));
        intent.putParcelableArrayListExtra("selectedTags", selectedTagsList);

        itemView.getContext().startActivity(intent);
    }

    private void filterByTag6(List<TagsDetail> tagsDetailList, View v) {
        Intent intent;
        intent = new Intent(itemView.getContext(), HuddlesTagFilterActivity.class);
        if (projectId != null) {
            intent.putExtra("projectId", projectId);
        }
        ArrayList<Parcelable> selectedTagsList = new ArrayList<>();
        selectedTagsList.add(tagsDetailList.get(5));
        intent.putParcelableArrayListExtra("selectedTags", selectedTagsList);

        itemView.getContext().startActivity(intent);
    }

    private void onTag2Detail(List<TagsDetail> tagsDetailList, View v) {
        tagListener.onTagClick(tagsDetailList.get(1));
    }

    private void onTag3Detail(List<TagsDetail> tagsDetailList, View v) {
        tagListener.onTagClick(tagsDetailList.get(2));
    }

    private void onTag4Detail(List<TagsDetail> tagsDetailList, View v) {
        tagListener.onTagClick(tagsDetailList.get(3));
    }

    private void onTag5Detail(List<TagsDetail> tagsDetailList, View v) {
        tagListener.onTagClick(tagsDetailList.get(4));
    }

    private void onTag6Detail(List<TagsDetail> tagsDetailList, View v) {
        tagListener.onTagClick(tagsDetailList.get(5));
    }

    /**
     * For example, with tags [A, B, C] and a non-null projectId, tapping chip 1 starts the filter
     * screen with projectId set and selectedTags set to [A].
     */
    private void filterByTag1(List<TagsDetail> tagsDetailList, View v) {
        Intent intent;
        intent = new Intent(itemView.getContext(), HuddlesTagFilterActivity.class);
        if (projectId != null) {
            intent.putExtra("projectId", projectId);
        }
        ArrayList<Parcelable> selectedTagsList = new ArrayList<>();
        selectedTagsList.add(tagsDetailList.get(0));
        intent.putParcelableArrayListExtra("selectedTags", selectedTagsList);

        itemView.getContext().startActivity(intent);
    }

    private void filterByTag2(List<TagsDetail> tagsDetailList, View v) {
        Intent intent;
        intent = new Intent(itemView.getContext(), HuddlesTagFilterActivity.class);
        if (projectId != null) {
            intent.putExtra("projectId", projectId);
        }
        ArrayList<Parcelable> selectedTagsList = new ArrayList<>();
        selectedTagsList.add(tagsDetailList.get(1));
        intent.putParcelableArrayListExtra("selectedTags", selectedTagsList);

        itemView.getContext().startActivity(intent);
    }

    private void filterByTag3(List<TagsDetail> tagsDetailList, View v) {
        Intent intent;

        intent = new Intent(itemView.getContext(), HuddlesTagFilterActivity.class);

        if (projectId != null) {
            intent.putExtra("projectId", projectId);
        }
        ArrayList<Parcelable> selectedTagsList = new ArrayList<>();
        selectedTagsList.add(tagsDetailList.get(2));
        intent.putParcelableArrayListExtra("selectedTags", selectedTagsList);

        itemView.getContext().startActivity(intent);
    }

    /**
     * The size comes from getAssigneesDetails, not from the assignee list that bind checked. If
     * the details are null or empty, the row is cleared even when assignees exist.
     */
    private void bindAssignee(Tasks tasks) {
        int size;
        if (tasks.getAssigneesDetails() == null) {
            size = 0;
        } else {
            size = tasks.getAssigneesDetails().size();
        }
        if (size == 0) {
            clearAssignee();
            return;
        }
        // A recycled row may have firstRow left INVISIBLE by clearAssignee, so it is made visible
        // again here.
        firstRow.setVisibility(View.VISIBLE);
        loadAssigneeAvatar(tasks.getAssigneesDetails().get(0), profileImage, nameText);
        // Only the first assignee is shown, and the others are counted in the label. For three
        // assignees whose first is named X, the label reads "X  +2", with two spaces before the
        // plus sign.
        if (size > 1) {
            binding.userName.setText(String.format("%s  +%d", tasks.getAssigneesDetails().get(0).getName(), size - 1));
        } else {
            binding.userName.setText(tasks.getAssigneesDetails().get(0).getName());
        }

    }

    /**
     * The layout has six fixed chips plus one overflow label. A null or empty list hides the whole
     * tag area. Otherwise the chips are filled and shown in list order.
     */
    private void bindTags(List<TagsDetail> tagsDetailList) {
        if (tagsDetailList == null || tagsDetailList.isEmpty()) {
            tagsLayout.setVisibility(View.GONE);
            return;
        } else {
            tagsLayout.setVisibility(View.VISIBLE);
            // In tag-select mode a tap reports the tag to the listener; otherwise it opens the tag filter screen.
            if (selectTagMode) {
                // Each lambda captures the list passed to this bind. A later tap therefore uses
                // the tags of the task that was bound when the listener was set.
                tag1Text.setOnClickListener(v -> onTag1Detail(tagsDetailList, v));
                tag2Text.setOnClickListener(v -> onTag2Detail(tagsDetailList, v));
                tag3Text.setOnClickListener(v -> onTag3Detail(tagsDetailList, v));

                tag4Text.setOnClickListener(v -> onTag4Detail(tagsDetailList, v));
                tag5Text.setOnClickListener(v -> onTag5Detail(tagsDetailList, v));
                tag6Text.setOnClickListener(v -> onTag6Detail(tagsDetailList, v));
            } else {
                tag1Text.setOnClickListener(v -> filterByTag1(tagsDetailList, v));
                tag2Text.setOnClickListener(v -> filterByTag2(tagsDetailList, v));
                tag3Text.setOnClickListener(v -> filterByTag3(tagsDetailList, v));
                tag4Text.setOnClickListener(v -> filterByTag4(tagsDetailList, v));
                tag5Text.setOnClickListener(v -> filterByTag5(tagsDetailList, v));
                tag6Text.setOnClickListener(v -> filterByTag6(tagsDetailList, v));
            }
            // Each case from 1 to 5 shows that many chips and hides the rest along with the
            // overflow label. Because an empty list returned earlier, default is reached only for
            // six or more tags.
            switch (tagsDetailList.size()) {
                case 1:
                    tag1Text.setText(tagsDetailList.get(0).getName());
                    tag1Text.setVisibility(View.VISIBLE);
                    tag2Text.setVisibility(View.GONE);
                    tag3Text.setVisibility(View.GONE);
                    tag4Text.setVisibility(View.GONE);
                    tag5Text.setVisibility(View.GONE);
                    tag6Text.setVisibility(View.GONE);
                    moreTagText.setVisibility(View.GONE);
                    break;
                case 2:
                    tag1Text.setText(tagsDetailList.get(0).getName());
                    tag2Text.setText(tagsDetailList.get(1).getName());
                    tag1Text.setVisibility(View.VISIBLE);
                    tag2Text.setVisibility(View.VISIBLE);
                    tag3Text.setVisibility(View.GONE);
                    tag4Text.setVisibility(View.GONE);
                    tag5Text.setVisibility(View.GONE);
                    tag6Text.setVisibility(View.GONE);
                    moreTagText.setVisibility(View.GONE);
                    break;
                case 3:
                    tag1Text.setText(tagsDetailList.get(0).getName());
                    tag2Text.setText(tagsDetailList.get(1).getName());
                    tag3Text.setText(tagsDetailList.get(2).getName());
                    tag1Text.setVisibility(View.VISIBLE);
                    tag2Text.setVisibility(View.VISIBLE);
                    tag3Text.setVisibility(View.VISIBLE);
                    tag4Text.setVisibility(View.GONE);
                    tag5Text.setVisibility(View.GONE);
                    tag6Text.setVisibility(View.GONE);
                    moreTagText.setVisibility(View.GONE);
                    break;
                case 4:
                    tag1Text.setText(tagsDetailList.get(0).getName());
                    tag2Text.setText(tagsDetailList.get(1).getName());
                    tag3Text.setText(tagsDetailList.get(2).getName());
                    tag4Text.setText(tagsDetailList.get(3).getName());
                    tag1Text.setVisibility(View.VISIBLE);
                    tag2Text.setVisibility(View.VISIBLE);
                    tag3Text.setVisibility(View.VISIBLE);
                    tag4Text.setVisibility(View.VISIBLE);
                    tag5Text.setVisibility(View.GONE);
                    tag6Text.setVisibility(View.GONE);
                    moreTagText.setVisibility(View.GONE);
                    break;
                case 5:
                    tag1Text.setText(tagsDetailList.get(0).getName());
                    tag2Text.setText(tagsDetailList.get(1).getName());
                    tag3Text.setText(tagsDetailList.get(2).getName());
                    tag4Text.setText(tagsDetailList.get(3).getName());
                    tag5Text.setText(tagsDetailList.get(4).getName());
                    tag1Text.setVisibility(View.VISIBLE);
                    tag2Text.setVisibility(View.VISIBLE);
                    tag3Text.setVisibility(View.VISIBLE);
                    tag4Text.setVisibility(View.VISIBLE);
                    tag5Text.setVisibility(View.VISIBLE);
                    tag6Text.setVisibility(View.GONE);
                    moreTagText.setVisibility(View.GONE);
                    break;

                default:
                    tag1Text.setText(tagsDetailList.get(0).getName());
                    tag2Text.setText(tagsDetailList.get(1).getName());
                    tag3Text.setText(tagsDetailList.get(2).getName());
                    tag4Text.setText(tagsDetailList.get(3).getName());
                    tag5Text.setText(tagsDetailList.get(4).getName());
                    tag6Text.setText(tagsDetailList.get(5).getName());
                    tag1Text.setVisibility(View.VISIBLE);
                    tag2Text.setVisibility(View.VISIBLE);
                    tag3Text.setVisibility(View.VISIBLE);
                    tag4Text.setVisibility(View.VISIBLE);
                    tag5Text.setVisibility(View.VISIBLE);
                    tag6Text.setVisibility(View.VISIBLE);
                    // Exactly six tags fill every chip with no overflow label. For nine tags, all
                    // six chips show the first six names and the overflow label reads "+3".
                    if (tagsDetailList.size() == 6) {
                        moreTagText.setVisibility(View.GONE);
                    } else {
                        moreTagText.setVisibility(View.VISIBLE);
                        moreTagText.setText("+" + (tagsDetailList.size() - 6));
                    }
                    break;
            }
        }


    }

    /**
     * INVISIBLE keeps firstRow's space in the layout, while GONE removes the second and third rows
     * from it. The user name is also emptied so a recycled row does not show the previous
     * assignee.
     */
    private void clearAssignee() {
        firstRow.setVisibility(View.INVISIBLE);
        secondRow.setVisibility(View.GONE);
        thirdRow.setVisibility(View.GONE);
        binding.userName.setText("");
    }

    /**
     * Any pending Picasso load on this ImageView is cancelled first, so a slower request from an
     * earlier bind of this holder cannot replace the new avatar. The placeholder circle and the
     * initials appear straight away. If a photo URL is present, the initials are cleared and the
     * photo is loaded into the same view.
     */
    public void loadAssigneeAvatar(final Tasks.AssigneesDetail assignee, final ImageView profileImage, final TextView defTxt) {
        try {
            Picasso.get().cancelRequest(profileImage);
            profileImage.setImageResource(R.drawable.circle_vector);
            defTxt.setText(FeedViewUtils.getInitials(assignee.getName()));
            // A null or empty URL keeps the placeholder circle with the initials as the final
            // avatar.
            if (assignee.getPhotoUrl() != null && !assignee.getPhotoUrl().equals("")) {
                profileImage.setColorFilter(Color.TRANSPARENT);
                defTxt.setText("");
                RequestCreator creator = Picasso.get().load(assignee.getPhotoUrl());
                // A width of 0 with a height of 100 asks Picasso to scale the image to 100 pixels
                // high and keep its aspect ratio. onlyScaleDown skips the resize when the source
                // is already smaller, so small images are never enlarged.
                creator.resize(0, 100);
                creator.onlyScaleDown();
                creator.into(profileImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        defTxt.setText("");
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed load restores the same placeholder and initials that were shown
                        // before the request started.
                        profileImage.setImageResource(R.drawable.circle_vector);
                        defTxt.setText(FeedViewUtils.getInitials(assignee.getName()));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter calls this for each position. The task field is stored first, so a row tap after
     * this call opens this task.
     */
    public void bind(Tasks tasks) {
        task = tasks;
        binding.setTasks(tasks);
        // A result of 0 means there is no icon for this priority. The drawable is then cleared so
        // a recycled row does not keep the previous task's icon.
        int priorityRes = TaskDisplayUtils.priorityIconRes(tasks.getPriority());
        if (priorityRes != 0) {
            binding.priorityIcon.setImageResource(priorityRes);
        } else {
            binding.priorityIcon.setImageDrawable(null);
        }


        String due = "";
        // The due label stays empty when the status map is null or the status id equals the closed
        // status id. A null end date is passed through as null rather than converted.
        if (tasks.getStatusMap() != null && !tasks.getStatusMap().getId().equals(Constants.TaskStatuses.CLOSED.getId())) {
            due = TaskDisplayUtils.formatDueLabel(tasks.getEndDate() == null ? null : tasks.getEndDate().toDate(), context);
        }
        // A null created date is likewise passed as null to the formatter instead of causing a
        // failure here.
        binding.createdDate.setText(TaskDisplayUtils.formatCreatedAgo(tasks.getCreatedDate() != null ? tasks.getCreatedDate().toDate() : null, Boolean.FALSE));
        binding.dueDate.setText(due);
        // The label turns red only when it begins with the overdue string. Otherwise the color is
        // set back to grey, because a recycled row may still be red.
        if (due.startsWith(context.getString(R.string.overdue))) {
            binding.dueDate.setTextColor(Color.RED);
        } else {
            binding.dueDate.setTextColor(ContextCompat.getColor(context, R.color.grey_text_clr));
        }

        // A project whose status equals "closed" hides the due label with INVISIBLE, which keeps
        // its space. Any other status, or a missing project, shows it.
        if (tasks.getProject() != null && tasks.getProject().getStatus() != null && tasks.getProject().getStatus().equals("closed")) {
            binding.dueDate.setVisibility(View.INVISIBLE);
        } else {
            binding.dueDate.setVisibility(View.VISIBLE);
        }

        binding.statusText.setText(TaskDisplayUtils.statusDisplayText(itemView.getContext(), tasks.getStatusMap()));
        if (tasks.getStatusMap() != null) {
            // The status icon's drawable is tinted with the color of the primary status using
            // SRC_IN. When there is no status map the tint is removed, so no color is left over
            // from a previous task.
            binding.statusIcon.getDrawable().setColorFilter(TaskDisplayUtils.statusColor(itemView.getContext(), tasks.getStatusMap().getPrimaryStatus()), PorterDuff.Mode.SRC_IN);
        } else {
            binding.statusIcon.getDrawable().clearColorFilter();
        }
        // An empty or null assignee list skips bindAssignee and clears the avatar row directly.
        if (tasks.getAssignees() != null && tasks.getAssignees().size() > 0) {
            bindAssignee(tasks);
        } else {
            clearAssignee();
        }
        bindTags(tasks.getTagsDetails());
    }

}
