/*
 * Lists a project's or task's attachments in a RecyclerView, giving rows whose content type
 * contains "image" a thumbnail layout and all other rows a document-icon layout. Each bind reads
 * the row's upload status. A row marked "uploading" loses its click handler and shows the progress
 * group. If the activity's static attachmentCache holds an uploader for the row's temp URI, the
 * row hooks onto that uploader and shows its current progress. On a successful upload the listener
 * writes the URL and status into the attachment and rebinds every row. Tapping a finished row
 * opens the detail screen with the list minus uploading rows.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.AttachmentUploader;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTAttachmentDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.util.ImageLoader;

public class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentsAdapter.AttachmentViewHolder> {
    /**
     * Starts empty so the count is zero before setAttachments. setAttachments stores the caller's
     * list itself, so getAttachments returns that same object.
     */
    private ArrayList<Attachments> attachments = new ArrayList<>();
    private ProjectsAndTasksBaseActivity activity;
    /**
     * Along with projectId and taskId, used only as extras for the detail screen.
     */
    private boolean isTask = false;
    private String projectId, taskId;

    public AttachmentsAdapter(ProjectsAndTasksBaseActivity activity, boolean isTask, String projectId, String taskId) {
        this.activity = activity;
        this.isTask = isTask;
        this.projectId = projectId;
        this.taskId = taskId;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Null content types are checked first so contains below is never called on null; they get
        // the document layout.
        if (attachments.get(position).getContentType() == null) {
            return R.layout.attachments_doc_list_item;
        }
        // A substring match, so both "image/png" and "image/jpeg" pick the image layout.
        if (attachments.get(position).getContentType().contains("image")) {
            return R.layout.attachments_list_item;
        } else {
            return R.layout.attachments_doc_list_item;
        }

    }

    public ArrayList<Attachments> getAttachments() {
        return attachments;
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        holder.bindItem(position);
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the layout resource id itself, so it is inflated directly and also
        // selects the holder class.
        if (viewType == R.layout.attachments_list_item) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            return new ImageViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new DocumentViewHolder(view);
    }

    public void setAttachments(ArrayList<Attachments> attachments) {
        this.attachments = attachments;
        notifyDataSetChanged();
    }

    class ImageViewHolder extends AttachmentViewHolder {
        ImageViewHolder(View itemView) {
            super(itemView);
        }

        void bindItem(int position) {
            super.bindItem(position);

            // Any status other than the literal "uploading" takes the finished path below.
            if (attachment.getFileUploadStatus().equals("uploading")) {
                // Holders are recycled, so a click listener left from a finished row must be
                // removed here.
                clearThumbnailClick();
                progressGroup.setVisibility(View.VISIBLE);
                // Shows the local temp copy, since the remote URL does not exist yet.
                ImageLoader.loadResized(attachment.getTempUri(), thumbnail, 300);
                String identifier = AppHelper.urlToId(attachment.getTempUri());
                // The uploader gets a listener bound to this holder on each bind, so its callbacks
                // reach the view currently showing this row.
                if (ProjectsAndTasksBaseActivity.attachmentCache.containsKey(identifier)) {
                    AttachmentUploader attachmentUploader = ProjectsAndTasksBaseActivity.attachmentCache.get(identifier);
                    if (attachmentUploader != null) {
                        attachmentUploader.setListener(uploadListenerFor(attachment));
                        // Replays the progress reached so far so the bar is current right away; at
                        // 100 the group is hidden again.
                        onProgress(attachmentUploader.getProgress());
                    }
                }
            } else {
                // Only rows that have a remote URL become clickable and load the remote thumbnail.
                if (attachment.getFileUrl() != null) {
                    setThumbnailClick();
                    // Hides a progress group left visible by a recycled holder or by the uploading
                    // state.
                    if (progressGroup.getVisibility() == View.VISIBLE) {
                        progressGroup.setVisibility(View.GONE);
                    }
                    ImageLoader.loadResized(attachment.getFileUrl(), thumbnail, 300);
                }
            }


        }
    }


    class DocumentViewHolder extends AttachmentViewHolder {

        DocumentViewHolder(View itemView) {
            super(itemView);
        }

        void bindItem(int position) {
            super.bindItem(position);

            if (attachment.getFileUploadStatus().equals("uploading")) {
                clearThumbnailClick();
                progressGroup.setVisibility(View.VISIBLE);
                bindFileIcon(attachment, thumbnail);
                String identifier = AppHelper.urlToId(attachment.getTempUri());
                if (ProjectsAndTasksBaseActivity.attachmentCache.containsKey(identifier)) {
                    AttachmentUploader attachmentUploader = ProjectsAndTasksBaseActivity.attachmentCache.get(identifier);
                    if (attachmentUploader != null) {
                        attachmentUploader.setListener(uploadListenerFor(attachment));
                        onProgress(attachmentUploader.getProgress());
                    }
                }
            } else {
                // Unlike image rows, document rows become clickable before the URL check.
                setThumbnailClick();
                if (attachment.getFileUrl() != null) {
                    if (progressGroup.getVisibility() == View.VISIBLE) {
                        progressGroup.setVisibility(View.GONE);
                    }
                    bindFileIcon(attachment, thumbnail);
                }
            }
        }
    }

    /**
     * Maps a MIME type to one of four drawables; unlisted types get the generic document icon, and
     * a null type leaves the thumbnail unchanged.
     */
    private void bindFileIcon(Attachments attachment, ImageView thumbnail) {
        final String contentType = attachment.getContentType();
        if (contentType != null) {
            switch (contentType) {
                case "application/msword":
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                case "text/plain":
                    thumbnail.setImageResource(R.drawable.pnt_doc_vector);
                    break;
                case "application/pdf":
                    thumbnail.setImageResource(R.drawable.pnt_doc_pdf);
                    break;
                case "application/vnd.ms-excel":
                case "text/x-csv":
                case "application/csv":
                case "application/x-csv":
                case "text/comma-separated-values":
                case "text/x-comma-separated-values":
                case "text/tab-separated-values":
                case "text/csv":
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                    thumbnail.setImageResource(R.drawable.pnt_xls_vector);
                    break;
                case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                case "application/vnd.ms-powerpoint":
                    thumbnail.setImageResource(R.drawable.pnt_presentaion_vector);
                    break;
                default:
                    thumbnail.setImageResource(R.drawable.pnt_doc_vector);

            }
        }
    }

    /**
     * Base holder for both layouts; each layout must contain the progress, progressViews and
     * attachedThumbnail ids looked up below.
     */
    class AttachmentViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ProgressBar progressBar;
        Group progressGroup;
        Attachments attachment;

        AttachmentViewHolder(View itemView) {
            super(itemView);
            this.progressBar = itemView.findViewById(R.id.progress);
            this.progressGroup = itemView.findViewById(R.id.progressViews);
            this.thumbnail = itemView.findViewById(R.id.attachedThumbnail);
        }


        /**
         * Copies the list without rows still uploading, lowering pos once for each removed row
         * before it.
         * The range check in openDetail guards its result.
         */
        private Pair<Integer, ArrayList<Attachments>> getAttachmentsWithoutUploading(int pos) {
            ArrayList<Attachments> attachments = new ArrayList<>(AttachmentsAdapter.this.attachments);
            Iterator<Attachments> iterator = attachments.iterator();
            int original = pos;
            int index = 0;
            while (iterator.hasNext()) {
                Attachments attachment = iterator.next();
                if (attachment.getFileUploadStatus().equals("uploading")) {
                    iterator.remove();
                    // Only removed rows before the tapped one shift it. Example: [A uploading, B,
                    // C uploading, D] with D tapped at 3; A (index 0) and C (index 2) each lower
                    // pos, giving 1, and the copy [B, D] has D at 1.
                    if (index < original) {
                        pos = pos - 1;
                    }
                }
                index++;
            }

            return new Pair<>(pos, attachments);
        }

        private void openDetail(View view) {
            Intent intent = new Intent(AttachmentsAdapter.this.activity, PNTAttachmentDetailActivity.class);
            // getAdapterPosition returns -1 when the holder has no position, which the range check
            // below rejects.
            Pair<Integer, ArrayList<Attachments>> attachments = getAttachmentsWithoutUploading(getAdapterPosition());
            if (attachments.second.size() > attachments.first && attachments.first >= 0) {
                // The Serializable casts select the putExtra overload that takes a Serializable
                // for the boxed Integer and the list.
                intent.putExtra("position", (Serializable) attachments.first);
                intent.putExtra("attachments", (Serializable) attachments.second);
                intent.putExtra("isEditable", AttachmentsAdapter.this.activity.isEditable);
                intent.putExtra("isReadOnly", AttachmentsAdapter.this.activity.isReadOnly);
                intent.putExtra("isTask", AttachmentsAdapter.this.isTask);
                // The pid and tid extras are added only when set.
                if (AttachmentsAdapter.this.projectId != null) {
                    intent.putExtra("pid", projectId);
                }
                if (AttachmentsAdapter.this.taskId != null) {
                    intent.putExtra("tid", taskId);
                }
                AttachmentsAdapter.this.activity.startActivity(intent);
            }
        }

        void clearThumbnailClick() {
            this.thumbnail.setOnClickListener(null);
        }

        void setThumbnailClick() {
            // openDetail reads the holder's position at tap time, not at bind time.
            this.thumbnail.setOnClickListener(this::openDetail);
        }

        /**
         * Captures the Attachments object rather than a position, so the update reaches the right
         * item even if this holder is later rebound to another row.
         */
        UploadListener uploadListenerFor(Attachments item) {
            return new UploadListener() {
                @Override
                public void onProgress(int value) {
                    AttachmentViewHolder.this.onProgress(value);
                }

                @Override
                public void onUploadComplete(boolean success, Attachments uploaded) {
                    // On failure nothing changes and the row stays in the uploading state.
                    if (success) {
                        item.setFileUrl(uploaded.getFileUrl());
                        item.setFileUploadStatus("added");
                        // A full rebind sends this row through the finished path, which hides
                        // progress and enables the click.
                        notifyDataSetChanged();
                    }
                }
            };
        }

        void bindItem(int pos) {
            // Subclasses call this first so attachment is set before they read it.
            this.attachment = attachments.get(pos);
        }


        public void onProgress(int value) {
            this.progressBar.setProgress(value);
            // Only exactly 100 hides the group; lower values keep it visible.
            if (value == 100) {
                progressGroup.setVisibility(View.GONE);
            }
        }
    }
}
