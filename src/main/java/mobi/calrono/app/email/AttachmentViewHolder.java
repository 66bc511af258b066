/*
 * Shows one attachment row and drives its download and opening. bind fills in the name, size and
 * icon, then picks one of three states. A download already tracked in the shared
 * EmailListActivity.downloadIds map gets a new progress thread. A file already present locally
 * hides the progress section. Otherwise the download button is shown. A button tap enqueues a
 * DownloadManager request whose id goes into that map, and a row tap opens the local file.
 * boundFileId ties progress callbacks to whichever attachment the recycled row currently shows.
 */
package mobi.calrono.app.email;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import mobi.calrono.app.R;
import mobi.calrono.app.email.models.Attachments;
import androidx.documentfile.provider.DocumentFile;

import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.helpers.LibHelper;
import mobi.calrono.app.permissions.PermissionHelper;

public class AttachmentViewHolder extends RecyclerView.ViewHolder {

    TextView fileNameView;
    TextView fileSizeView;
    ImageView fileIconView;
    ImageView downloadButton;
    ProgressBar progressBar;
    TextView percentageView;
    FrameLayout progressSection;
    EmailListActivity activity;
    DownloadManager downloadManager;
    /**
     * File id of the attachment this row currently shows, set in bind; callbacks compare against
     * it to tell whether the row was rebound.
     */
    private String boundFileId;

    /**
     * Captures the id bound when the callback is made, so events from an old download leave the
     * views alone once the row shows another file. For example, a callback made for id A does
     * nothing after bind has set boundFileId to B.
     */
    private DownloadCallback createDownloadCallback() {
        final String trackedId = boundFileId;
        return new DownloadCallback() {
            @Override
            public void onProgress(int percentage) {
                if (trackedId == null || !trackedId.equals(boundFileId)) {
                    return;
                }
                progressBar.setProgress(percentage);
                percentageView.setText(percentage + "%");
            }

            @Override
            public void onFinished(boolean isSuccessful, String fileId) {
                // The map entry is dropped before the rebinding check, so bind stops resuming a
                // finished download even when no row shows it.
                EmailListActivity.downloadIds.remove(fileId);
                if (trackedId == null || !trackedId.equals(boundFileId)) {
                    return;
                }
                // Success hides the progress section, the same look bind gives an attachment whose
                // file already exists locally.
                if (isSuccessful) {
                    progressSection.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(0);
                    progressSection.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    public AttachmentViewHolder(View itemView, EmailListActivity activity) {
        super(itemView);
        this.activity = activity;
        this.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        bindViews();
    }

    /**
     * Local file name is the helper's name from the URL plus a dot and the extension; for example
     * "report" and "pdf" give "report.pdf". Without a URL the result is an empty string.
     */
    private String buildFileName(Attachments attachment) {
        String fileName = "";
        if (attachment.getFile_url() != null && !attachment.getFile_url().equals("")) {
            fileName = LibHelper.getFileNameFromUrl(attachment.getFile_url()) + "." + attachment.getFile_extension();
        }
        return fileName;
    }

    private void bindViews() {
        this.fileNameView = itemView.findViewById(R.id.tv_file_name);
        this.fileSizeView = itemView.findViewById(R.id.tv_file_size);
        this.fileIconView = itemView.findViewById(R.id.iv_file);
        this.downloadButton = itemView.findViewById(R.id.iv_download);
        this.progressBar = itemView.findViewById(R.id.progress_bar);
        this.progressSection = itemView.findViewById(R.id.progressSection);
        this.percentageView = itemView.findViewById(R.id.downloadPercentage);
    }

    /**
     * The attachment comes from the button's tag set in bind. On API 23 and up the download starts
     * only when requestPermission returns true for write access under request code 321; below that
     * there is no runtime permission check.
     */
    private void onDownloadClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionHelper helper = new PermissionHelper(activity);
            if (helper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 321)) {
                startDownload((Attachments) view.getTag());
            }
        } else {
            startDownload((Attachments) view.getTag());
        }
    }
    private void onOpenClick(View view) {
        openFile((Attachments)view.getTag());
    }

    private void openFile(Attachments attachment) {
        String fileName = buildFileName(attachment);
        // The local lookup decides whether opening goes ahead. The viewer is given the
        // local file's content URI and the attachment's MIME type.
        DocumentFile documentFile = DocumentFile.fromSingleUri(activity, Uri.parse(DocumentHelper.getDocsFilePathFromApp(fileName)));
        if (documentFile == null || !documentFile.exists()) {
            return;
        }
        // The content URI comes from the app's FileProvider authority, the package name plus
        // ".fileprovider", built on the same path the lookup just checked.
        Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(DocumentHelper.getDocsFilePathFromApp(fileName)));
        // As with downloads, on API 23 and up the viewer opens only when read permission under
        // request code 4096 is reported granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionHelper helper = new PermissionHelper(activity);
            if (helper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 4096)) {
                DocumentHelper.viewDocument(activity, fileUri, attachment.getMime_type());
            }
        } else {
            DocumentHelper.viewDocument(activity, fileUri, attachment.getMime_type());

        }
    }

    private void startDownload(Attachments file) {
        if (file.getFile_url() != null && !file.getFile_url().equals("")) {

            Uri uri = Uri.parse(file.getFile_url());
            String fileName = buildFileName(file);
            // The id is the helper's name from the URL, which is buildFileName's result before the
            // extension is added. bind derives it the same way, so a rebound row can find this
            // download in the map.
            String fileId = LibHelper.getFileNameFromUrl(file.getFile_url());
            // The file is saved under the same name that bind and openFile look up.
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(file.getFilename())
                    .setMimeType(file.getMime_type())
                    .setDestinationInExternalPublicDir(DocumentHelper.getDocsPath(), fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The download id is stored under the file id before the progress thread starts, so a
            // bind during the download can attach a new thread to it.
            long id = downloadManager.enqueue(request);
            EmailListActivity.downloadIds.put(fileId,id);
            DownloadProgressThread progressRunner = new DownloadProgressThread(downloadManager, id, fileId, createDownloadCallback());
            progressRunner.start();
            downloadButton.setVisibility(View.GONE);
            percentageView.setText("0%");
        }
    }

    public void bind(Attachments file) {
        this.fileNameView.setText(file.getFilename());
        this.fileIconView.setImageResource(DocumentHelper.getFileIconResource(file.getFile_extension()));
        try {
            if (file.getFile_size() != null) {
                this.fileSizeView.setText(DocumentHelper.formatFileSize(file.getFile_size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String fileName = buildFileName(file);
        String fileId = LibHelper.getFileNameFromUrl(file.getFile_url());
        boundFileId = fileId;
        DocumentFile documentFile = DocumentFile.fromSingleUri(activity, Uri.parse(DocumentHelper.getDocsFilePathFromApp(fileName)));

        // An empty file id never counts as in progress. When the map has an entry, a new progress
        // thread follows that download id with a callback tied to this binding.
        if (!fileId.equals("") && EmailListActivity.downloadIds.containsKey(fileId)) {
            DownloadProgressThread progressRunner = new DownloadProgressThread(downloadManager, EmailListActivity.downloadIds.get(fileId), fileId, createDownloadCallback());
            progressRunner.start();
            progressSection.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            percentageView.setText("0%");

        } else if (documentFile != null && documentFile.exists()) {
            progressSection.setVisibility(View.GONE);
        } else {
            progressSection.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setTag(file);
            downloadButton.setOnClickListener(view -> onDownloadClick(view));
        }
        itemView.setTag(file);
        itemView.setOnClickListener(view -> onOpenClick(view));
    }
}
