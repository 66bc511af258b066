/*
 * Shows a swipeable pager of attachment previews for a project or task, and lets the user retag or
 * delete the attachment on screen. onCreate reads the attachment list and starting index from the
 * intent, drops attachments with no content type, and builds one preview fragment per remaining
 * attachment. This keeps the activity's attachments list and the adapter's fragment list
 * index-aligned. The shared field position follows the visible page and picks the attachment for
 * every action. Tag editing opens a form in the bottom sheet, and the done action saves the tags
 * through writeProjectData; delete writes a deleted flag and removes the page from both lists.
 */
package mobi.calrono.app.systemapps.projectsandtasks.attachments;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.databinding.MainPagerBinding;
import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.systemapps.projectsandtasks.BaseProjectActivity;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.AttachmentsData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectTaskForm;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;

import org.json.JSONObject;

public class PNTAttachmentDetailActivity extends BaseProjectActivity {

    private MainPagerBinding binding;
    /**
     * Read from the "isTask" extra; it picks "task" or "project" as the activity scope and decides
     * whether a Task reference is built.
     */
    private boolean isTask = false;

    /**
     * Only its null check is used, in updateAttachment, to decide whether a Project reference is
     * sent.
     */
    private String projectId;

    /**
     * After buildAttachmentItems, this holds only attachments with a content type, in the same
     * order as the pager's pages.
     */
    private ArrayList<Attachments> attachments;
    /**
     * Index of the visible page in both attachments and the adapter; onPageSelected keeps it
     * current.
     */
    private int position;

    private AttachmentPagerAdapter adapter;

    /**
     * Null until onCreateOptionsMenu runs, which is why showMenuItems and hideMenuItems check for
     * null.
     */
    private MenuItem updateTagsItem, deleteItem;

    @Override
    protected void onTaskSheetCollapsed() {

    }

    @Override
    protected void onSheetCollapsed() {
        // Hides the keyboard the tag search field may have opened, then swaps the done action back
        // for the tag and delete actions.
        TaskDisplayUtils.hideKeyboard(getApplicationContext(), getCurrentFocus());
        hideEditMenuItem();
        showMenuItems();
    }

    @Override
    protected void onSheetExpanded() {
        super.onSheetExpanded();
        // Tag and delete actions stay hidden while the sheet is open; onSheetCollapsed shows them
        // again.
        hideMenuItems();
    }

    @Override
    protected void prepareDetailContent() {
        // detailModel is the form built by showTagsEditor, so this must run only after the editor
        // was opened.
        JSONObject jsonObject = detailModel.collectData();

        // The form stores both values as lists; if a key is missing, opt returns null and the
        // attachment's tags are set to null.
        final ArrayList<String> selectedTags = (ArrayList<String>) jsonObject.opt("selectedTags");
        final ArrayList<TagsDetail> selectedTagsObj = (ArrayList<TagsDetail>) jsonObject.opt("selectedTagsObj");

        Attachments attachment = attachments.get(position);

        attachment.setTags(selectedTags);
        attachment.setTagsDetails(selectedTagsObj);

        updateAttachment(attachment);

        // Because getItemPosition returns none, this rebuilds the pages rather than only
        // recounting them.
        adapter.notifyDataSetChanged();
    }

    public void updateAttachment(Attachments attachment) {

        // Snapshot for the activity record; here the id is the file id, while deletion uses the
        // document id.
        AttachmentsData attachmentData = new AttachmentsData();
        attachmentData.setContentType(attachment.getContentType());
        attachmentData.setFileUrl(attachment.getFileUrl());
        attachmentData.setId(attachment.getFileId());
        attachmentData.setName(attachment.getName());

        Project project = null;
        // Project and task references are chosen independently, so both can be sent when "pid" was
        // given and isTask is true.
        if (projectId != null) {
            project = new Project(attachment.getProject().getId(), attachment.getProject().getName());
        }

        Task task = null;
        if (isTask) {
            task = new Task(attachment.getTask().getId(), attachment.getTask().getName());
        }

        Map<String, Object> activityMap = TaskDisplayUtils.buildActivityPayload(
                this, //context
                "attachment", //property
                "updated", // change
                attachmentData,
                isTask ? "task" : "project",
                project,  //project
                task, //task
                getUserId()); //userId

        // User details are cached under a key built from the current account id; optString returns
        // "" for missing fields.
        JSONObject userDetails = CacheStore.getJsonObject(getApplicationContext(), "userDetails_" + CacheStore.getString(getApplicationContext(), "currentAccountId"));

        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        // Example: firstName "Ana" and lastName "" give "Ana"; lastName "Ruiz" gives "Ana Ruiz".
        String fullname = firstName + (lastName.equals("") ? "" : " " + lastName);

        mobi.calrono.app.systemapps.projectsandtasks.models.LastUpdatedBy lastUpdatedBy =
                new mobi.calrono.app.systemapps.projectsandtasks.models.LastUpdatedBy(getUserId(), fullname, userDetails.optString("profilePicThumbnailUrl"));
        attachment.setLastUpdatedBy(lastUpdatedBy);

        // After the path and document id, the arguments are field-name and value pairs: tags,
        // tagsDetails and lastUpdatedBy.
        writeProjectData(activityMap,
                "attachments/",
                attachment.getDocumentId(),
                "tags",
                attachment.getTags(),
                "tagsDetails",
                attachment.getTagsDetails(),
                "lastUpdatedBy",
                attachment.getLastUpdatedBy()
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_pntattachment_detail);
        // The toolbar field must be set from the binding before setupBottomSheet, updateToolbar
        // and setUpToolbar run.
        toolbar = binding.appBarInclude.toolBar;
        setupBottomSheet();

        isTask = getIntent().getBooleanExtra("isTask", false);
        projectId = getIntent().getStringExtra("pid");
        String taskId = getIntent().getStringExtra("tid");
        attachments = (ArrayList<Attachments>) getIntent().getSerializableExtra("attachments");
        position = getIntent().getIntExtra("position", 0);
        // buildAttachmentItems runs here and may rewrite attachments and position, so
        // setCurrentItem below gets the filtered index.
        adapter = new AttachmentPagerAdapter(getSupportFragmentManager(), buildAttachmentItems());
        binding.viewPager.setAdapter(adapter);
        binding.viewPager.setCurrentItem(position);
        // Keeps up to five pages on each side of the current one alive instead of recreating them
        // while swiping.
        binding.viewPager.setOffscreenPageLimit(5);
        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every later action reads this field, so it must follow the visible page.
                PNTAttachmentDetailActivity.this.position = position;
                updateToolbar();
            }
        });

        // The listener was added after setCurrentItem, so it never fires for the start page; the
        // title is set here instead.
        updateToolbar();

        setSupportActionBar(toolbar);
        setUpToolbar();

    }

    private void updateToolbar() {
        Attachments attachment = attachments.get(position);
        // The title is also kept in sheetTitle for the base activity.
        sheetTitle = attachment.getName();

        toolbar.setTitle(sheetTitle);
        toolbar.setSubtitle(attachment.getContentType());
    }

    @Override
    public void setUpToolbar() {
        super.setUpToolbar();

        // Window.setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setting status bar color
            window.setStatusBarColor(appearance.backgroundColor);
        }

        // navigation icon
        Drawable drawable = getResources().getDrawable(R.drawable.ic_back_arrow_dark);
        contentHelper.setNavigationIcon(drawable);

        // SRC_IN repaints the icon in the given color while keeping its shape.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.navigation_icon_color_dark), PorterDuff.Mode.SRC_IN);


        contentHelper.setToolbarBackgroundColor(appearance.backgroundColor);

        toolbar.setTitleTextColor(appearance.primaryTextColor);
        toolbar.setSubtitleTextColor(appearance.primaryTextColor);
    }

    /**
     * Example: attachments [A(null type), B, C] with position 2; A is skipped, B at i=1 raises
     * shownPosition to 1, C is added. shown becomes [B, C] and position 1, which still points at
     * C. If position had pointed at A, it would now point at B.
     */
    private List<AttachmentPreviewFragment> buildAttachmentItems() {
        List<AttachmentPreviewFragment> itemList = new ArrayList<>();

        ArrayList<Attachments> shown = new ArrayList<>();
        int shownPosition = 0;
        for (int i = 0; i < attachments.size(); i++) {
            Attachments attachment = attachments.get(i);
            String contentType = attachment.getContentType();
            // An attachment with a null content type gets no page and is left out of attachments,
            // so the page list and the attachment list stay index-aligned.
            if (contentType != null) {
                if (i < position) {
                    shownPosition++;
                }
                shown.add(attachment);
                itemList.add(AttachmentPreviewFragment.newInstance(attachment));
            }
        }

        // If every attachment lacks a content type, attachments and position stay as given and the
        // pager has no pages.
        if (!shown.isEmpty()) {
            attachments = shown;
            // Clamps an out-of-range start index; e.g. position 5 with three shown pages gives
            // shownPosition 3, clamped to 2.
            position = Math.min(shownPosition, shown.size() - 1);
        }

        return itemList;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pnt_attachments_detail_menu, menu);
        primaryMenuItem = menu.findItem(R.id.doneBtn);
        updateTagsItem = menu.findItem(R.id.update_tags);
        deleteItem = menu.findItem(R.id.delete);
        contentHelper.tintMenuIcons(menu);
        // The done action stays hidden until showTagsEditor shows it.
        hideEditMenuItem();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item, including ones not listed, returns true, so none reaches the superclass
        // handler.
        switch (item.getItemId()) {
            case R.id.update_tags:
                showTagsEditor();
                break;

            case R.id.delete:
                showDeleteConfirmation();
                break;

            case R.id.info:
                Toast.makeText(getApplicationContext(), "Info unavailable", Toast.LENGTH_SHORT).show();
                break;
            // Saving happens only if the sheet is expanded; a tap while it is collapsed does
            // nothing.
            case R.id.doneBtn:
                // 3: expanded
                if (bottomSheet.getState() == 3) {
                    // Hide the bottom sheet (4: collapsed)
                    bottomSheet.setState(4);

                    prepareDetailContent();
                }
                break;
        }

        return true;
    }

    private void showDeleteConfirmation() {
        // "Yes" runs the deletion and dismisses inside it; "No" only dismisses.
        AppHelper.buildDialog(this, R.string.dialog_are_you_sure_to_delete,
                R.string.yes,
                R.string.no,
                (dialog1, which) -> deleteCurrentAttachment(dialog1, which),
                (dialog1, which) -> dialog1.dismiss(),
                true).show();
    }

    private void deleteCurrentAttachment(DialogInterface dialog, int which) {
        Attachments attachment = attachments.get(position);
        AttachmentsData attachmentData = new AttachmentsData();
        attachmentData.setName(attachment.getName());
        attachmentData.setId(attachment.getDocumentId());
        attachmentData.setFileUrl(attachment.getFileUrl());
        attachmentData.setContentType(attachment.getContentType());

        Project project = null;
        // Unlike updateAttachment, a project reference is sent only for project scope, never
        // together with a task.
        if (!isTask) {
            project = new Project(attachment.getProject().getId(), attachment.getProject().getName());
        }
        // A task reference is sent only when "isTask" was true.
        Task task = null;
        if (isTask) {
            task = new Task(attachment.getTask().getId(), attachment.getTask().getName());
        }

        JSONObject userDetails = CacheStore.getJsonObject(getApplicationContext(), "userDetails_" + CacheStore.getString(getApplicationContext(), "currentAccountId"));

        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        String fullname = firstName + (lastName.equals("") ? "" : " " + lastName);

        LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(getUserId(), fullname, userDetails.optString("profilePicThumbnailUrl"));

        Map<String, Object> activityMap = buildActivityMap("attachment", "deleted", attachmentData,
                isTask ? "task" : "project", project, task);

        writeProjectData(activityMap,
                "attachments/",
                attachment.getDocumentId(),
                "deleted", Boolean.TRUE,
                "lastUpdatedBy", lastUpdatedBy);

        // The same index is removed from both lists so they stay aligned; removeAt also refreshes
        // the pager.
        attachments.remove(position);
        adapter.removeAt(position);

        // With no attachments left there is nothing to show, so the activity closes.
        if (attachments.size() == 0) {
            dialog.dismiss();

            //Go back
            finish();
        } else {
            // Update the toolbar data
            updateToolbar();

            dialog.dismiss();
        }
    }

    protected void showMenuItems() {
        if (updateTagsItem != null) {
            updateTagsItem.setVisible(true);
        }

        if (deleteItem != null) {
            deleteItem.setVisible(true);
        }
    }

    protected void hideMenuItems() {
        if (updateTagsItem != null) {
            updateTagsItem.setVisible(false);
        }

        if (deleteItem != null) {
            deleteItem.setVisible(false);
        }
    }

    @Override
    public void onBackPressed() {
        // If the bottom sheet is expanded (3), collapse it (4) and call onSheetCollapsed
        // so that the menu items are shown again
        if (bottomSheet.getState() == 3) {
            bottomSheet.setState(4);
            onSheetCollapsed();

        } else {
            super.onBackPressed();
        }
    }

    class AttachmentPagerAdapter extends FragmentStatePagerAdapter {

        public List<AttachmentPreviewFragment> attachmentList;

        public AttachmentPagerAdapter(FragmentManager fm, List<AttachmentPreviewFragment> attachmentList) {
            super(fm);
            this.attachmentList = attachmentList;
        }

        // Item position: -2 (none), so pages are recreated after a removal
        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed on each notifyDataSetChanged, so tag saves rebuild
            // pages as well as removals.
            return -2;
        }

        // Page count
        @Override
        public int getCount() {
            return attachmentList.size();
        }

        // Page fragment at the given position
        @Override
        public Fragment getItem(int position) {
            return attachmentList.get(position);
        }

        /**
         * Callers must remove the matching attachment at the same index to keep both lists
         * aligned.
         */
        public void removeAt(int position) {
            attachmentList.remove(position);
            notifyDataSetChanged();
        }

        public ArrayList<TagsDetail> getSelectedTags() {
            // Uses the activity's current position, relying on the fragment list and attachments
            // being index-aligned.
            return attachmentList.get(PNTAttachmentDetailActivity.this.position).getTags();
        }

    }

    private void showTagsEditor() {

        Attachments attachment = attachments.get(position);

        // Passed as the view type to ProjectTaskForm.
        int VIEW_TYPE_TAGS_EDITOR = 5;
        boolean isForTask = false;
        View customView = getLayoutInflater().inflate(R.layout.custom_add_tags_layout, null);
        customView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Replaces whatever editor was shown before, so opening the editor again does not stack
        // views.
        binding.rootLayout.removeAllViews();
        binding.rootLayout.addView(customView);

        toggleBottomSheet();

        // selectedTags carries the tag detail objects from the visible page's fragment;
        // selectedTagsIds carries the attachment's tag ids.
        final JSONObject params = AppHelper.buildJson(
                "hintText", R.string.search_here,
                "selectedTags", adapter.getSelectedTags(),
                "selectedTagsIds", attachment.getTags());

        // Replaces detailModel; prepareDetailContent later reads the chosen tags from this form.
        detailModel = new ProjectTaskForm(this, VIEW_TYPE_TAGS_EDITOR, customView, params, isForTask);
        detailModel.initForm();
        // Shows the done action, which saves the tags through prepareDetailContent.
        showEditMenuItem();
    }
}
