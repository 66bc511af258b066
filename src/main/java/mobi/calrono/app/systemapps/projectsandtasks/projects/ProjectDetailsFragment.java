/*
 * Shows one project's details inside ProjectsDetailActivity: the date range, user and task counts,
 * the description with a read-more toggle, tags, the newest activity entry and a live strip of
 * attachments. The host activity is captured in onAttach and supplies the project model, account
 * and user ids, role, read-only flag and theme. onCreateView binds and styles the views, and
 * onActivityCreated then fills them through refreshDetails and opens two Firestore snapshot
 * listeners, which onDestroyView removes. Most edit taps are not handled here but passed to the
 * ProjectDetailsListener host as numbered actions or list names. Picked files come back through
 * onActivityResult, are shown at once as uploading items and handed to PNTFileUploadService, and
 * later attachment snapshots merge with them by file id.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.databinding.ProjectDetailBaseBinding;
import mobi.calrono.app.feeds.UserItem;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.ActivityFeedParser;
import mobi.calrono.app.systemapps.projectsandtasks.AttachmentsAdapter;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsActivitiesList;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsAndTasksBaseActivity;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadActivity;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadService;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.Creator;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;
import mobi.calrono.app.systemapps.projectsandtasks.models.LastUpdatedBy;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TagsAdapter;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProjectDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProjectDetailsFragment extends Fragment implements View.OnClickListener {

    /**
     * Three reusable row layouts, each holding a child with id title and a child with id value,
     * which bindViews looks up inside each row.
     */
    View projectDateView, availableUsersView, pendingTasksView;
    TextView projectDateTitle, usersTitle, pendingTasksTitle;
    TextView projectDateValue, usersValue, pendingTasksValue;
    ImageView addTagsButton, addAttachmentsButton, addDescButton;
    /**
     * Set in onAttach. Every method that reads the project, ids or theme depends on it, which is
     * why refreshDetails returns early while it is null.
     */
    private ProjectsDetailActivity activity;
    /**
     * Cleared in onDetach, and dispatchAction and openListFor drop requests while it is null.
     */
    private ProjectDetailsListener listener;
    private FirebaseFirestore firestore;
    /**
     * Both registrations are created in onActivityCreated and removed in onDestroyView.
     */
    private ListenerRegistration registration;
    private ListenerRegistration attachmentsRegistration;
    /**
     * Read from the "pid" argument in onCreate and used in both Firestore filters, the attachments
     * adapter and the upload service extras.
     */
    private String projectId;
    private Button publishButton;
    private Group firstActivityGroup;
    private ProjectDetailBaseBinding binding;
    /**
     * Locale.US keeps the weekday and month names in English whatever the device language is.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Cached by refreshDetails so that a tap on the date row sends the current range without
     * rereading the project.
     */
    private Date startDate;
    private Date endDate;
    private TextView descriptionText;
    private TextView attachmentsLabel;
    private TextView tagsLabel;
    private TextView descriptionLabel;
    private TextView readMoreView;
    private TextView activityLabel;
    private TextView activityCount;
    private TextView firstActivityText;
    private TextView firstActivityDate;
    private TextView viewAllView;

    private RecyclerView attachmentsList;
    private RecyclerView tagsList;

    private AttachmentsAdapter attachmentsAdapter;
    private TagsAdapter tagsAdapter;

    /**
     * Stays true until the first attachments snapshot, and only that snapshot merges the uploads
     * held by PNTFileUploadService.
     */
    private boolean firstLoad = true;

    /**
     * Takes no arguments because the framework recreates fragments through the no-arg constructor;
     * the project id comes through the arguments that newInstance sets.
     */
    public ProjectDetailsFragment() {
        firestore = FirebaseFirestore.getInstance();
        dateFormat = new SimpleDateFormat("EEE, dd MMM yy", Locale.US);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshDetails();
        listenActivities();
        listenAttachments();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1006 is the request code that openFilePicker passes to startActivityForResult. Only a
        // successful pick starts an upload, and the picker's result intent is reused as the
        // service intent.
        if(resultCode == Activity.RESULT_OK && requestCode == 1006) {
            startUploadService(data);
        }
    }

    private void listenActivities() {
        // The path is built from the account id. The query keeps only project-module activities
        // for this project, newest first and capped at two documents, and each change reruns
        // onActivitiesLoaded.
        registration = firestore.collection(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "activities/")
                .whereEqualTo("project.id", projectId).whereEqualTo("module", "project")
                .orderBy("createdDate", Query.Direction.DESCENDING).limit(2)
                .addSnapshotListener(this::onActivitiesLoaded);
    }

    private void onActivitiesLoaded(QuerySnapshot dataSnapshots, FirebaseFirestoreException e) {
        // An error or a null snapshot leaves the current display as it is.
        if(dataSnapshots == null || e != null) {
            return;
        }

        ActivityFeedParser parser = new ActivityFeedParser(activity.getApplicationContext(), activity.getUserId());
        List<HuddlesActivityModel> activities = new ArrayList<>(parser.parseActivities(dataSnapshots));
        // Only the newest parsed activity goes into the data-binding model. An empty result leaves
        // the group's visibility as it was.
        if(activities.size() > 0) {
            firstActivityGroup.setVisibility(View.VISIBLE);
            binding.setModel(activities.get(0));
        }
    }

    /**
     * Applies each incremental DocumentChange to the adapter's own list instead of replacing the
     * list, so local items added by addAttachment stay until a server document with the same file
     * id replaces them.
     */
    private void onAttachmentsChanged(QuerySnapshot dataSnapshots, FirebaseFirestoreException e) {
        if(e != null || dataSnapshots == null)
            return;

        ArrayList<Attachments> items = attachmentsAdapter.getAttachments();
        Pair<Boolean, Integer> result;
        // Visibility follows the snapshot's document count, not the size of the adapter list.
        if(dataSnapshots.getDocuments().size() > 0) {
            attachmentsList.setVisibility(View.VISIBLE);
        } else {
            attachmentsList.setVisibility(View.GONE);
        }
        for(DocumentChange change : dataSnapshots.getDocumentChanges()) {
            Attachments att = change.getDocument().toObject(Attachments.class);
            switch (change.getType()) {
                case ADDED:
                    // A matching file id means the item is already shown, for example as a local
                    // upload from addAttachment, so it is replaced in place instead of duplicated.
                    // A new id is inserted at the snapshot's new index.
                    result = findAttachmentIndex(items, att.getFileId());
                    if(result.first) {
                        items.set(result.second, att);
                        attachmentsAdapter.notifyItemChanged(result.second);
                    } else {
                        items.add(change.getNewIndex(), att);
                        attachmentsAdapter.notifyItemInserted(change.getNewIndex());
                    }
                    break;
                // A modified document leaves the displayed item unchanged.
                case MODIFIED:
                    break;
                case REMOVED:
                    result = findAttachmentIndex(items, att.getFileId());
                    if(result.first) {
                        // intValue() selects ArrayList.remove(int). Passing the Integer itself
                        // would call remove(Object), which looks for an equal element and removes
                        // nothing here.
                        items.remove(result.second.intValue());
                        attachmentsAdapter.notifyItemRemoved(result.second);
                    }
                    break;
            }
        }

        // On the first snapshot, show uploads still in progress for this project
        if(firstLoad) {
            firstLoad = false;
            // uploadsByKey maps a project id to the uploads the service holds. Any whose file id
            // is not in the list yet goes to the front, and one notifyDataSetChanged covers all of
            // those insertions.
            if (PNTFileUploadService.uploadsByKey.containsKey(activity.projectId)) {
                ArrayList<Attachments> list = PNTFileUploadService.uploadsByKey.get(activity.projectId);
                for (Attachments attachment : list) {
                    Pair<Boolean, Integer> res = findAttachmentIndex(items, attachment.getFileId());
                    if (!res.first) {
                        items.add(0, attachment);
                        Log.i("CHECK090", "HERE1" + attachment.getFileUrl());
                    }
                }
                attachmentsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Needs activity to be set already, because both adapters and the attachments layout manager
     * take it. Every tappable row and button is routed to onClick.
     */
    private void bindViews(View view) {
        projectDateView  = view.findViewById(R.id.projectDate);
        availableUsersView  = view.findViewById(R.id.availableUsersView);
        pendingTasksView  = view.findViewById(R.id.pendingTasksView);

        // Each row reuses the ids title and value, so these lookups are made inside the row view
        // and not on the root.
        projectDateTitle = projectDateView.findViewById(R.id.title);
        usersTitle = availableUsersView.findViewById(R.id.title);
        pendingTasksTitle = pendingTasksView.findViewById(R.id.title);

        projectDateValue = projectDateView.findViewById(R.id.value);
        usersValue = availableUsersView.findViewById(R.id.value);
        pendingTasksValue = pendingTasksView.findViewById(R.id.value);

        addTagsButton = view.findViewById(R.id.addTags);
        addAttachmentsButton = view.findViewById(R.id.addAttachments);
        addDescButton  = view.findViewById(R.id.addDesc);

        attachmentsList = (RecyclerView)view.findViewById(R.id.attachmentsList);
        // The attachments scroll horizontally in one strip.
        attachmentsList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL,
                false));
        attachmentsAdapter = new AttachmentsAdapter(activity, false, projectId, null);
        attachmentsList.setAdapter(attachmentsAdapter);

        descriptionText = view.findViewById(R.id.description);
        attachmentsLabel = view.findViewById(R.id.attachmentsLbl);
        tagsLabel = view.findViewById(R.id.tagsLbl);
        descriptionLabel = view.findViewById(R.id.descriptionLbl);
        readMoreView = view.findViewById(R.id.readMore);
        activityLabel = view.findViewById(R.id.activityLbl);
        firstActivityGroup = view.findViewById(R.id.firstActivityGroup);
        publishButton = view.findViewById(R.id.publishBtn);
        publishButton.setOnClickListener(v -> {

        });
        tagsList = view.findViewById(R.id.tagsList);
        tagsList.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL,
                false));
        tagsAdapter = new TagsAdapter(activity, TagsAdapter.FROM_PROJECT, null);
        tagsList.setAdapter(tagsAdapter);

        ViewGroup groupView = view.findViewById(R.id.firstActivity);
        firstActivityText = groupView.findViewById(R.id.activityTxt);
        firstActivityDate = groupView.findViewById(R.id.activityDate);
        activityCount = view.findViewById(R.id.activityCount);
        viewAllView = view.findViewById(R.id.viewAll);
        // View all opens ProjectsActivitiesList for this project through openUsersList.
        viewAllView.setOnClickListener(v -> openUsersList(v));

        // These views share onClick, which chooses its action by view id.
        addDescButton.setOnClickListener(this);
        addTagsButton.setOnClickListener(this);
        addAttachmentsButton.setOnClickListener(this);
        readMoreView.setOnClickListener(this);
        projectDateView.setOnClickListener(this);
        availableUsersView.setOnClickListener(this);
        pendingTasksView.setOnClickListener(this);
    }

    /**
     * Builds the extras that ProjectsActivitiesList receives: project id, name, read-only flag,
     * and the project's users other than the current user as a parcelable list of UserItems built
     * from JSON objects.
     */
    private void openUsersList(View v) {
        Intent intent = new Intent(activity.getApplicationContext(), ProjectsActivitiesList.class);
        intent.putExtra("isTask", false);
        intent.putExtra("_id", activity.projectId);
        intent.putExtra("name", activity.project.getName());
        intent.putExtra("isReadOnly", activity.isReadOnly);

        ArrayList<UsersDetail> users = (ArrayList<UsersDetail>) activity.project.getUsersDetails();
        ArrayList<UserItem> userItems = new ArrayList<>();
        for(UsersDetail usersDetail : users) {
            // The current user is skipped, so a project with three users passes two.
            if(usersDetail.getId().equals(activity.getUserId())) {
                continue;
            }

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("_id", usersDetail.getId());
                jsonObject.put("name", usersDetail.getName());
                jsonObject.put("designations", TaskDisplayUtils.joinNames(usersDetail.getDesignations()));
                jsonObject.put("pic_color", usersDetail.getPicColor());
                jsonObject.put("profile_pic_thumbnail", usersDetail.getPhotoUrl());
                // The single photo URL fills both the thumbnail key and the original key.
                jsonObject.put("profile_pic_original", usersDetail.getPhotoUrl());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UserItem userItem = new UserItem(jsonObject);
            userItems.add(userItem);
        }

        intent.putParcelableArrayListExtra("all_users", userItems);
        activity.startActivity(intent);
    }

    /**
     * Runs after measureDescription has raised the line cap. More than five lines shows the link,
     * so seven lines shows it and five hides it. In both cases the text is then clamped to five
     * lines.
     */
    private void updateReadMoreVisibility() {
        Log.d("calrono", "Project line count - " + descriptionText.getLineCount());
        if(descriptionText.getLineCount()>5) {
            readMoreView.setVisibility(View.VISIBLE);
        }
        else{
            readMoreView.setVisibility(View.GONE);
        }
        descriptionText.setMaxLines(5);
    }

    // Lets the description lay out fully first, so its line count can be measured
    private void measureDescription() {
        // 127 is the same cap that onClick uses for the expanded state. Raising it lets
        // getLineCount report the full length instead of the clamped five.
        descriptionText.setMaxLines(127);
        Handler handler = new Handler();
        // Posting moves the count to a later main-thread message instead of reading it in the same
        // call.
        handler.post(() -> updateReadMoreVisibility());
    }

    private void onRefreshComplete() {

    }

    /**
     * The id is stored under "pid" in the arguments so it survives recreation, and onCreate reads
     * it back.
     */
    public static ProjectDetailsFragment newInstance(String projectId) {
        ProjectDetailsFragment fragment = new ProjectDetailsFragment();
        Bundle args = new Bundle();
        args.putString("pid", projectId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, projectId stays null.
            projectId = getArguments().getString("pid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The binding is kept as a field because onActivitiesLoaded sets its model later.
        binding = ProjectDetailBaseBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        bindViews(view);
        // Labels, typefaces and colors all read activity.appearance, so the fragment must already
        // be attached.
        setLabels();
        applyTypefaces();
        applyTextColors();
        return view;
    }

    @SuppressLint("SetTextI18n")
    public void refreshDetails() {
        if(activity == null)
            return;
        updatePermissions();


            Timestamp startTimestamp = activity.project.getStartDate();
            // A null timestamp becomes a null date, which showDateRange renders as "NA", or as
            // "Not specified" when both are null.
            startDate = startTimestamp == null ? null : activity.project.getStartDate().toDate();
            endDate = activity.project.getEndDate() == null ? null : activity.project.getEndDate().toDate();
            showDateRange(startDate, endDate);
            updateUsersCount();

            updateTasksCount();

        String descText = activity.project.getProjectDescription();
        // A non-empty description shows the edit icon. A null or empty one sets empty text and
        // shows the add-description icon.
        if (descText != null && !activity.project.getProjectDescription().equals("")) {
            descriptionText.setText(activity.project.getProjectDescription());
            addDescButton.setImageResource(R.drawable.ic_white_edit);
        } else {
            descriptionText.setText(activity.project.getProjectDescription() != null ?
                    activity.project.getProjectDescription() : "");
            addDescButton.setImageResource(R.drawable.ic_adddesc);
        }
        Handler handler = new Handler();
        // The text is set first. This post and measureDescription's own post then delay the cap
        // change and the line count by two main-thread messages.
        handler.post(() -> measureDescription());
        // The tag list is shown only when there is at least one tag.
        if(activity.project.getTagsDetails() != null && activity.project.getTagsDetails().size() > 0) {
            tagsList.setVisibility(View.VISIBLE);
            tagsAdapter.setTags(activity.project.getTagsDetails());
        }
        else{
            tagsList.setVisibility(View.GONE);
            // setTags is called in both branches, so an empty or null tag list still resets the
            // adapter.
            tagsAdapter.setTags(activity.project.getTagsDetails());
        }

        onRefreshComplete();
    }

    private void setLabels() {
        projectDateTitle.setText(R.string.project_date);
        usersTitle.setText(getString(R.string.users));
        pendingTasksTitle.setText(getString(R.string.pending_tasks));
    }

    private void applyTextColors() {
        descriptionText.setTextColor(activity.appearance.primaryTextColor);
        projectDateValue.setTextColor(activity.appearance.primaryTextColor);
        activityCount.setTextColor(activity.appearance.titleColor3);
        firstActivityText.setTextColor(activity.appearance.primaryTextColor);
        firstActivityText.setMovementMethod(LinkMovementMethod.getInstance());
        publishButton.setTextColor(activity.appearance.titleColor3);
        usersValue.setTextColor(activity.appearance.primaryTextColor);
        descriptionLabel.setTextColor(activity.appearance.primaryTextColor);
        tagsLabel.setTextColor(activity.appearance.primaryTextColor);
        attachmentsLabel.setTextColor(activity.appearance.primaryTextColor);
        activityLabel.setTextColor(activity.appearance.primaryTextColor);
    }

    private void applyTypefaces() {
        // Values and section labels take the medium font; titles and body text take the regular
        // font.
        FontProvider typefaces = activity.appearance.themeCache;
        projectDateValue.setTypeface(typefaces.getMediumFont());
        projectDateTitle.setTypeface(typefaces.getRegularFont());
        usersValue.setTypeface(typefaces.getRegularFont());
        usersTitle.setTypeface(typefaces.getRegularFont());
        pendingTasksValue.setTypeface(typefaces.getRegularFont());
        pendingTasksTitle.setTypeface(typefaces.getRegularFont());
        descriptionText.setTypeface(typefaces.getRegularFont());
        attachmentsLabel.setTypeface(typefaces.getMediumFont());
        tagsLabel.setTypeface(typefaces.getMediumFont());
        descriptionLabel.setTypeface(typefaces.getMediumFont());
        readMoreView.setTypeface(typefaces.getMediumFont());
        activityLabel.setTypeface(typefaces.getMediumFont());
        firstActivityText.setTypeface(typefaces.getRegularFont());
        firstActivityDate.setTypeface(typefaces.getRegularFont());
        activityCount.setTypeface(typefaces.getMediumFont());
        viewAllView.setTypeface(typefaces.getRegularFont());
        publishButton.setTypeface(typefaces.getMediumFont());
    }

    private void updateUsersCount() {
        List<String> users = activity.project.getUsers();
        // A null user list shows 0 instead of failing.
        if (users != null) {
            usersValue.setText(String.valueOf(users.size()));
        } else {
            usersValue.setText(String.valueOf(0));
        }
    }

    private void updateTasksCount() {
        // pending = total - closed. For example, 10 tasks with 4 closed shows "6/10", and only the
        // "6" goes through appendStyledText.
        long total = activity.project.getCounters().getTasksCount();
        long pending = total - activity.project.getCounters().getClosedTasksCount();
        String separator = "/" + total;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        TaskDisplayUtils.appendStyledText(activity, builder, "" + pending, false);
        builder.append(separator);
        pendingTasksValue.setText(builder);
    }

    private void updatePermissions() {
        // Role 0 enables editing and role 2 restricts it. Any other value only shows a toast and
        // leaves the buttons as they were. The read-only check then runs in every case.
        int perm = activity.currentUserRole;

        switch (perm) {
            case 0:
                enableEditing();
                break;
            case 2:
                restrictEditing();
                break;
            default:
                Toast.makeText(getContext(), "You don't have the permissions to view the task",
                        Toast.LENGTH_SHORT).show();
                break;
        }

        disableEditingIfReadOnly();
    }

    /**
     * Runs last, so a read-only project turns editing off even for role 0. Unlike restrictEditing,
     * it also hides the attachments button.
     */
    private void disableEditingIfReadOnly() {
        ProjectsAndTasksBaseActivity baseActivity = activity;
        if(baseActivity.isReadOnly) {
            baseActivity.isEditable = false;
            // Removing the listener that bindViews set stops date taps from dispatching the date
            // action.
            projectDateView.setOnClickListener(null);
            addTagsButton.setVisibility(View.GONE);
            addDescButton.setVisibility(View.GONE);
            addAttachmentsButton.setVisibility(View.GONE);
        }
    }

    private void enableEditing() {
        activity.isEditable = true;
        projectDateView.setOnClickListener(this);
        addTagsButton.setVisibility(View.VISIBLE);
        addDescButton.setVisibility(View.VISIBLE);
        addAttachmentsButton.setVisibility(View.VISIBLE);
    }

    /**
     * The attachments button stays visible, so role 2 can still upload while tags, description and
     * dates are locked.
     */
    private void restrictEditing() {
        activity.isEditable = false;
        projectDateView.setOnClickListener(null);
        addTagsButton.setVisibility(View.GONE);
        addDescButton.setVisibility(View.GONE);
        addAttachmentsButton.setVisibility(View.VISIBLE);
    }




    /**
     * Linear scan by file id that returns Pair(true, index) for the first match and Pair(false,
     * -1) otherwise. For example, ids [a, b] looked up with b give (true, 1).
     */
    private Pair<Boolean, Integer> findAttachmentIndex(ArrayList<Attachments> list, String id) {
        for(int i=0; i<list.size(); i++) {
            if(list.get(i).getFileId().equals(id)) {
                return new Pair<>(true, i);
            }
        }

        return new Pair<>(false, -1);
    }

    void listenAttachments() {
        // Goes through activity.firestore instead of this fragment's field. It keeps this
        // project's non-deleted project-module attachments, newest first with no limit, and the
        // fields that startUploadService sets on new attachments match these filters.
        attachmentsRegistration = activity.firestore.collection(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "attachments/")
                .whereEqualTo("project.id", projectId).whereEqualTo("deleted", false).whereEqualTo("module", "project")
                .orderBy("createdDate", Query.Direction.DESCENDING).addSnapshotListener(this::onAttachmentsChanged);
    }

    /**
     * The id and payload are not interpreted here. onClick sends 1 with the date range and bounds,
     * 3 with the description and 5 with the tags.
     */
    public void dispatchAction(int id, Object... data) {
        if(listener != null) {
            listener.onActionRequested(id, data);
        }
    }

    public void openListFor(String name) {
        if(listener != null)
            listener.onListRequested(name);
    }

    /**
     * The host must implement ProjectDetailsListener or a RuntimeException is thrown. It is also
     * cast to ProjectsDetailActivity for every other use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProjectDetailsListener) {
            listener = (ProjectDetailsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        activity = (ProjectsDetailActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the listener is cleared; activity keeps its reference.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addTags:
                dispatchAction(5, R.string.search_here,
                        activity.project.getTagsDetails(), activity.project.getTags());
                break;
            case R.id.addAttachments:
                openFilePicker();
                break;
            case R.id.addDesc:
                dispatchAction(3, R.string.description,
                        descriptionText.getText().toString().trim());
                break;
            case R.id.projectDate:
                // When unset, min falls back to Long.MAX_VALUE and max to 0. These are sent after
                // startDate and endDate in that order.
                Long min = (activity.project.getMaxStartDate() == null) ? Long.MAX_VALUE :
                        activity.project.getMaxStartDate().toDate().getTime();
                Long max = (activity.project.getMinEndDate() == null) ? 0
                        : activity.project.getMinEndDate().toDate().getTime();
                dispatchAction(1, startDate, endDate, min, max);
                break;
            case R.id.availableUsersView:
                openListFor("user");
                break;
            case R.id.pendingTasksView:
                openListFor("task");
                break;
            case R.id.readMore:
                // getMaxLines needs API 16. Older devices can only expand once, after which the
                // link is hidden.
                if (Build.VERSION.SDK_INT >= 16) {
                    // A cap of exactly 5 means collapsed; any other cap is treated as expanded.
                    if (descriptionText.getMaxLines() == 5) {
                        descriptionText.setMaxLines(127);
                        readMoreView.setText(getString(R.string.read_less));
                    } else {
                        descriptionText.setMaxLines(5);
                        readMoreView.setText(getString(R.string.read_more));
                    }
                } else {
                    descriptionText.setMaxLines(127);
                    readMoreView.setVisibility(View.GONE);
                }
                break;
            default:
                Toast.makeText(getContext(), "Not yet implemented", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    void showDateRange(Date startTimestamp, Date endDate) {
        String start, end;
        if(startTimestamp != null && endDate != null) {
            if (endDate.before(startTimestamp)) {
                projectDateValue.setText("Invalid range");
            } else {
                projectDateValue.setText(dateFormat.format(startTimestamp) + " - " + dateFormat.format(endDate));
            }
        } else if (startTimestamp == null && endDate == null) {
            projectDateValue.setText("Not specified");
        } else {
            start = startTimestamp == null ? "NA" : dateFormat.format(startTimestamp);
            end = endDate == null ? "NA" : dateFormat.format(endDate);
            projectDateValue.setText(start + " - " + end);
        }
    }

    /**
     * The request code matches the check in onActivityResult.
     */
    public void openFilePicker() {
        Intent intent = new Intent(activity, PNTFileUploadActivity.class);
        startActivityForResult(intent, 1006);
    }

    /**
     * The isAdded check skips items when the fragment is no longer in its activity. The list is
     * ordered newest first, so a local item goes to the top.
     */
    public void addAttachment(Attachments a) {
        if(!isAdded()) {
            return;
        }

        if(attachmentsList.getVisibility() != View.VISIBLE) {
            attachmentsList.setVisibility(View.VISIBLE);
        }

        attachmentsAdapter.getAttachments().add(0, a);
        attachmentsAdapter.notifyItemInserted(0);
    }

    private void startUploadService(Intent intent) {
        // The picker's result intent, with its attachments extra, is retargeted to the service
        // class.
        intent.setClass(getContext(), PNTFileUploadService.class);
        intent.putExtra("pid", projectId);
        intent.putExtra("accountId", activity.getAccountId());
        intent.putExtra("project_name", activity.project.getName());
        intent.putExtra("userId", activity.getUserId());
        ArrayList<Parcelable> attachments = intent.getParcelableArrayListExtra("attachments");
        if(attachments != null) {
            for (Parcelable p : attachments) {
                Attachments attachment = (Attachments) p;
                // Each picked file is marked as uploading at progress 0. An empty file id gets a
                // random UUID, so findAttachmentIndex can later match it against the server
                // document.
                attachment.setFileUploadStatus("uploading");
                attachment.setProgress(0.0);
                String id = attachment.getFileId();
                if (id.equals("")) {
                    attachment.setFileId(UUID.randomUUID().toString());
                }
                // Module, project and deleted=false match the filters in listenAttachments.
                attachment.setModule("project");
                attachment.setProject(new Attachments.Project(activity.project.getDocumentId(),
                        activity.project.getName()));
                attachment.setDeleted(false);
                // The profile is read from the cache of the current account. The display name is
                // the first name plus " " and the last name when the last name is non-empty, so F
                // and L give "F L" and F with an empty last name gives "F".
                JSONObject profile = CacheStore.getJsonObject(activity.getApplicationContext(), "userDetails_"
                        + CacheStore.getString(activity.getApplicationContext(), "currentAccountId"));
                String firstName = profile.optString("firstname");
                String lastName = profile.optString("lastName");
                String name = firstName + ( lastName.equals("") ? "" : " " + lastName);
                attachment.setLastUpdatedBy(new LastUpdatedBy(activity.getUserId(), name, profile.optString("profilePicThumbnailUrl")));
                attachment.setCreator(new Creator(activity.getUserId(), name, profile.optString("profilePicThumbnailUrl")));
                Attachments.DeviceInfo deviceInfo = new Attachments.DeviceInfo();
                deviceInfo.setType("android");
                deviceInfo.setVersion(String.valueOf(CalronoHelper.getAppVersionCode(activity.getApplicationContext())));
                attachment.setDeviceInfo(deviceInfo);
                // Shown at once, before the service has uploaded anything.
                addAttachment(attachment);
            }
        }
        // The extra is written back with the updated objects before the service starts.
        intent.putParcelableArrayListExtra("attachments", attachments);
        // From Android O, startForegroundService is needed to start a service when the app may not
        // be in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(registration != null) {
            registration.remove();
        }
        if(attachmentsRegistration != null) {
            attachmentsRegistration.remove();
        }
    }

    /**
     * Implemented by the host activity, as onAttach requires.
     */
    public interface ProjectDetailsListener {
        void onActionRequested(int id, Object... data);
        void onListRequested(String listName);
    }
}
