/*
 * Shows one attachment full-screen, passed in as a parcelable argument. onAttach stores the host
 * activity and onCreate reads the attachment; onCreateView needs both, so it must run after them.
 * Images load into a zoomable gallery, and the zoom level decides whether the swipe-back layout
 * can be dragged from the bottom. Documents get an icon and a tint chosen by MIME type. A document
 * either opens a copy already in the local docs folder or offers a download from Firebase Storage
 * into that folder. Tag ids on the attachment are fetched from Firestore in parallel and shown in
 * a horizontal list that getTags also exposes.
 */
package mobi.calrono.app.systemapps.projectsandtasks.attachments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.base.SwipeBackLayout;
import mobi.calrono.app.databinding.AttachmentDetailBaseBinding;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsAndTasksBaseActivity;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TagsAdapter;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.WorkflowActivity;

public class AttachmentPreviewFragment extends Fragment {

    private AttachmentDetailBaseBinding binding;
    private Attachments attachment;
    /**
     * Replaced as a whole by each successful tag load; stays empty if the attachment has no tags
     * or the load fails.
     */
    private ArrayList<TagsDetail> tags = new ArrayList<>();
    private ProjectsAndTasksBaseActivity activity;
    private TagsAdapter tagsAdapter;
    /**
     * Last zoom read from the gallery; every touch and tap handler reads it again before deciding
     * the drag edge.
     */
    private float zoomLevel;

    /**
     * bindImageView disables the gallery before loading. Only a successful load enables it again,
     * so after an error the loader is hidden but the gallery stays disabled.
     */
    com.squareup.picasso.Callback imageCallback = new com.squareup.picasso.Callback() {
        @Override
        public void onSuccess() {
            binding.loader.setVisibility(View.GONE);
            binding.imageGallery.setEnabled(true);
        }

        @Override
        public void onError(Exception e) {
            binding.loader.setVisibility(View.GONE);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a ProjectsAndTasksBaseActivity;
        // later code reads its appearance, firestore, account and permission fields.
        activity = (ProjectsAndTasksBaseActivity) context;

    }

    /**
     * The adapter is always attached, even with no tags. Firestore is only queried when the
     * attachment has at least one tag id; null or empty leaves the list empty.
     */
    private void setupTagsList() {
        binding.tagsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        tagsAdapter = new TagsAdapter(activity, TagsAdapter.FROM_ATTACHMENT, null);
        tagsAdapter.enableDarkTheme();
        binding.tagsList.setAdapter(tagsAdapter);
        if (attachment.getTags() != null && attachment.getTags().size() > 0)
            loadTags();
    }

    /**
     * After a successful download the download button is hidden. A tap on the document area then
     * opens the file, with its name built again from the attachment.
     */
    private void onDownloadSuccess(File file, Attachments attachment, FileDownloadTask.TaskSnapshot task) {
        Log.e("firebase ", ";local tem file created  created " + file.toString());
        binding.loader.setVisibility(View.GONE);
        binding.downloadButton.setVisibility(View.GONE);
        binding.docLayout.setOnClickListener((View view) -> openAttachment(attachment, view));

    }

    /**
     * The loader is hidden so the spinner doesn't stay up. downloadFile has already deleted the
     * local file by the time this runs.
     */
    private void onDownloadFailure(Exception exception) {
        binding.loader.setVisibility(View.GONE);
        Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();
        Log.e("firebase ", ";local tem file not created  created " + exception.toString());
    }

    private void openAttachment(Attachments attachment, View view) {
        // Builds the same name downloadFile wrote to: hyphens in the file id become underscores
        // and the extension comes from the MIME type. For example, "ab-12" with "application/pdf"
        // gives "ab_12.pdf".
        String fileName = attachment.getFileId().replace("-", "_") + "." + getFileExtension(attachment.getContentType());
        WorkflowActivity.openFile(activity, fileName);
    }

    private void openCachedFile(String fileId, String contentType, View view) {
        // fileId has already had its hyphens replaced by bindDocumentView, so only the extension
        // is added here.
        String fileName = fileId + "." + getFileExtension(contentType);
        WorkflowActivity.openFile(activity, fileName);
    }

    private void onDownloadClick(View view) {
        downloadFile(attachment);
    }

    private void onTagsLoaded(Task<List<DocumentSnapshot>> task) {
        // Tasks.whenAllSuccess fails if any single tag lookup fails. In that case nothing is shown
        // or stored, and the tag views keep their previous state.
        if (!task.isSuccessful())
            return;
        List<DocumentSnapshot> tagsSnapshot = task.getResult();
        if (tagsSnapshot.size() > 0) {
            binding.tagsLabel.setVisibility(View.VISIBLE);
            binding.tagsList.setVisibility(View.VISIBLE);
            ArrayList<TagsDetail> tagsList = new ArrayList<>();
            for (int i = 0; i < tagsSnapshot.size(); i++) {
                DocumentSnapshot snapshot = tagsSnapshot.get(i);
                // The id comes from the snapshot itself, not from its fields, so it is set after
                // toObject.
                TagsDetail tag = snapshot.toObject(TagsDetail.class);
                if (tag != null)
                    tag.setId(snapshot.getId());
                tagsList.add(tag);
            }
            this.tags = tagsList;
            tagsAdapter.setTags(tagsList);
        } else {
            binding.tagsLabel.setVisibility(View.GONE);
            binding.tagsList.setVisibility(View.GONE);

        }
    }

    private void updateDragEdge() {
        zoomLevel = binding.imageGallery.getCurrentZoom();
        // Above 1x zoom the drag edge is cleared; at 1x or below, swipe-back works from the bottom
        // edge. For example, 1.5 clears it and 1.0 sets it to BOTTOM.
        if (zoomLevel > 1.0f) {
            binding.swipeBack.setDragEdge(null);
        } else {
            binding.swipeBack.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);
        }
    }

    /**
     * The "attachment" key must match the one onCreate reads.
     */
    public static AttachmentPreviewFragment newInstance(Attachments attachment) {
        AttachmentPreviewFragment fragment = new AttachmentPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("attachment", attachment);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            attachment = getArguments().getParcelable("attachment");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = AttachmentDetailBaseBinding.inflate(inflater, container, false);
        binding.tagsLabel.setTextColor(activity.appearance.primaryTextColor);
        binding.tagsLabel.setTypeface(activity.appearance.themeCache.getRegularFont());
        // A content type containing "image" anywhere, such as "image/png" or the plain "image",
        // takes the image path. With no content type, neither view is bound, but tags and
        // listeners are still set up and a toast is shown.
        if (attachment.getContentType() != null) {
            String contentType = attachment.getContentType();
            if (contentType.contains("image")) {
                bindImageView();
            } else {
                bindDocumentView();
            }
        }
        setupTagsList();
        setupListeners();
        if (attachment.getContentType() == null)
            Toast.makeText(activity, "No Content type present", Toast.LENGTH_SHORT).show();
        return binding.getRoot();
    }

    /**
     * Hides the swipe-back (image) area and shows the document card. Both the download button and
     * the loader start hidden; the download button appears again only if no local copy exists.
     */
    private void bindDocumentView() {
        binding.swipeBack.setVisibility(View.GONE);
        binding.docLayout.setVisibility(View.VISIBLE);
        binding.downloadButton.setVisibility(View.GONE);
        binding.loader.setVisibility(View.GONE);
        String contentType = attachment.getContentType();
        // Only PDF, spreadsheet/CSV and presentation types get their own icon. Word and every
        // other type fall to the generic document icon and blue tint.
        switch (contentType) {
            case "application/pdf":
                binding.docImage.setImageResource(R.drawable.pnt_doc_pdf);
                DrawableCompat.setTint(binding.docTypeText.getBackground(), this.getResources().getColor(R.color.pnt_pdf_red));
                break;
            case "application/vnd.ms-excel":
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
            case "text/x-csv":
            case "application/csv":
            case "application/x-csv":
            case "text/comma-separated-values":
            case "text/x-comma-separated-values":
            case "text/tab-separated-values":
            case "text/csv":
                binding.docImage.setImageResource(R.drawable.pnt_xls_vector);
                DrawableCompat.setTint(binding.docTypeText.getBackground(), this.getResources().getColor(R.color.pnt_xls_green));
                break;
            case "application/vnd.ms-powerpoint":
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                binding.docImage.setImageResource(R.drawable.pnt_presentaion_vector);
                DrawableCompat.setTint( binding.docTypeText.getBackground(), this.getResources().getColor(R.color.lightnavyBlue));
                break;
            default:
                binding.docImage.setImageResource(R.drawable.pnt_doc_vector);
                DrawableCompat.setTint(binding.docTypeText.getBackground(), this.getResources().getColor(R.color.pnt_doc_blue));
                break;
        }
        // The label shows the mapped extension. For example, "text/csv" shows "csv" and an unknown
        // type shows "txt".
        binding.docTypeText.setText(getFileExtension(contentType));
        String fileId = attachment.getFileId().replace("-", "_");
        // The cached copy is found by the same name downloadFile writes, so after one download,
        // later openings skip the download button.
        File doc = new File(DocumentHelper.getDocsFilePath(activity, fileId + "." + getFileExtension(contentType)));
        if (doc.exists()) {
            binding.docLayout.setOnClickListener((View view) -> openCachedFile(fileId, contentType, view));
        } else {
            binding.downloadButton.setVisibility(View.VISIBLE);
            binding.downloadButton.setOnClickListener((View view) -> onDownloadClick(view));
        }
    }

    private void bindImageView() {
        binding.downloadButton.setVisibility(View.GONE);
        // The gallery stays disabled until imageCallback reports success.
        binding.imageGallery.setEnabled(false);
        ImageLoader.loadDetailWithCallback(attachment.getFileUrl(), binding.imageGallery, imageCallback);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem updateTagsItem = menu.findItem(R.id.update_tags);
        MenuItem deleteItem = menu.findItem(R.id.delete);
        // Both items are hidden when the activity is read-only, or when it is not editable and the
        // current user is not the attachment's creator. If the activity is editable and not
        // read-only, the items stay visible for any user. The items may be missing from the menu,
        // hence the null checks.
        if (activity.isReadOnly || (!activity.isEditable && !attachment.getCreator().getId().equals(activity.getUserId()))) {
            if (updateTagsItem != null)
                updateTagsItem.setVisible(false);
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void loadTags() {
        List<Task<DocumentSnapshot>> tasks = new ArrayList<>();
        for (int i = 0; i < attachment.getTags().size(); i++) {
            // One document get per tag id, all from the account's "tags/" collection. The gets run
            // at the same time and are joined by whenAllSuccess.
            CollectionReference ref = activity.firestore.collection(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "tags/");
            Task<DocumentSnapshot> task = ref.document(attachment.getTags().get(i)).get();
            tasks.add(task);
        }
        Tasks.<DocumentSnapshot>whenAllSuccess(tasks)
                .addOnCompleteListener((task) -> onTagsLoaded(task));
    }

    private void setupListeners() {
        // Each touch on the image rechecks the zoom, so the drag edge follows pinch zooming as
        // well as taps.
        binding.imageGallery.setOnTouchImageViewListener(() -> updateDragEdge());
        binding.swipeBack.setOnSwipeBackListener(new SwipeBackLayout.SwipeBackListener() {
            @Override
            public void onSwipeProgress(float v) {

            }

            @Override
            public void onSwipePosition(float v, float v1) {

            }

        });
        // All three tap callbacks repeat the zoom check from updateDragEdge. Each returns true,
        // marking the event as handled.
        binding.imageGallery.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                zoomLevel = binding.imageGallery.getCurrentZoom();
                if (zoomLevel > 1.0f) {
                    binding.swipeBack.setDragEdge(null);
                } else {
                    binding.swipeBack.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                zoomLevel = binding.imageGallery.getCurrentZoom();
                if (zoomLevel > 1.0f) {
                    binding.swipeBack.setDragEdge(null);
                } else {
                    binding.swipeBack.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                zoomLevel = binding.imageGallery.getCurrentZoom();
                if (zoomLevel > 1.0f) {
                    binding.swipeBack.setDragEdge(null);
                } else {
                    binding.swipeBack.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);
                }
                return true;
            }
        });

    }

    private void downloadFile(Attachments attachment) {
        attachment.getName();
        StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl(attachment.getFileUrl());
        // The docs folder is created first so the file below can be created inside it.
        File rootPath = new File(DocumentHelper.getDocsPath());
        if (!rootPath.exists()) {
            rootPath.mkdirs();
        }
        File localFile = new File(DocumentHelper.getDocsFilePath(activity, (attachment.getFileId().replace("-", "_")) + "." + getFileExtension(attachment.getContentType())));
        // An IOException here is only printed; the download still goes ahead and Firebase writes
        // to the same path.
        if (!localFile.exists()) {
            try {
                localFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The loader stays visible until either the success or the failure handler hides it.
        binding.loader.setVisibility(View.VISIBLE);
        StorageTask task = storageRef.getFile(localFile);
        task.addOnSuccessListener((OnSuccessListener<FileDownloadTask.TaskSnapshot>) (snapshot) -> onDownloadSuccess(localFile, attachment, snapshot));
        task.addOnFailureListener((Exception exception) -> {
            // The partial or empty file is deleted on failure. Otherwise bindDocumentView would
            // find it and treat it as a cached copy the next time.
            localFile.delete();
            onDownloadFailure(exception);
        });
    }

    /**
     * Maps a MIME type to the extension used for both the label and the local file name. Null
     * gives "unsupported" and any unlisted type gives "txt". For example, "application/msword"
     * gives "doc", and both Excel types give "xls".
     */
    private String getFileExtension(String mimeType) {
        if (mimeType == null) {
            return "unsupported";
        }
        String extension;
        switch (mimeType) {
            case "application/pdf":
                extension = "pdf";
                break;
            case "application/vnd.ms-excel":
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                extension = "xls";
                break;
            case "text/x-csv":
            case "application/csv":
            case "application/x-csv":
            case "text/comma-separated-values":
            case "text/x-comma-separated-values":
            case "text/tab-separated-values":
            case "text/csv":
                extension = "csv";
                break;
            case "application/msword":
                extension = "doc";
                break;
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                extension = "docx";
                break;
            case "application/vnd.ms-powerpoint":
                extension = "ppt";
                break;
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                extension = "pptx";
                break;
            case "text/plain":
            default:
                extension = "txt";
                break;

        }
        return extension;
    }

    public ArrayList<TagsDetail> getTags() {
        return tags;
    }
}
