/*
 * Lists the media attached to a form field, backed by one JSON array that the holders share.
 * Entries of type "image" are drawn as thumbnails and all others as downloadable documents.
 * Deleting an entry rebuilds the array without it, drops any pending download for its _id and asks
 * the owning activity to refresh its empty state. A document row is in one of three states:
 * downloading, stored locally, or not yet downloaded. These states depend on a download cache in
 * AppFormActivity, keyed by file path, with FileDownloader calling back into the holder. Delete
 * buttons are shown only when the activity is editable and the adapter is not read-only.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    MediaFieldActivity activity;
    JSONArray items;
    boolean readOnly;

    MediaAdapter(MediaFieldActivity activity, JSONArray items, boolean readOnly) {
        this.activity = activity;
        // A null array is replaced by an empty one, so counts and lookups never see null.
        this.items = items == null ? new JSONArray() : items;
        this.readOnly = readOnly;
    }

    /**
     * Appends without notifying the adapter, so the caller must refresh the list for the new row
     * to appear.
     */
    public void addItem(JSONObject item) {
        if (items == null) {
            items = new JSONArray();
        }
        items.put(item);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject item = items.optJSONObject(position);
        // Only the type "image" gives view type 0; any other or missing type gives 1, so
        // {"type":"pdf"} becomes a document row.
        return item.optString("type").equals("image") ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        // Both holder kinds extend MediaViewHolder, so the cast holds for every view type made
        // below.
        MediaViewHolder holder = (MediaViewHolder) baseHolder;
        holder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_detail_image, null, false);
            return new ImageViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_document, null, false);
            return new DocumentViewHolder(view);
        }
    }

    public abstract class MediaViewHolder extends RecyclerView.ViewHolder {
        public MediaViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(int position);

        public View.OnClickListener createDeleteListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row index comes from the clicked view's tag, which bind sets to the
                    // row's position.
                    int removeIndex = (int) v.getTag();
                    List<Integer> indicesToRemove = new ArrayList<>();
                    indicesToRemove.add(removeIndex);
                    if (activity.pendingDownloads != null) {
                        // This lookup must run before items is replaced below, because it reads
                        // the entry at removeIndex from the old array.
                        activity.pendingDownloads.remove(items.optJSONObject(removeIndex).optString("_id"));
                    }
                    // excludeIndices returns the array without that index; the full refresh that
                    // follows renumbers every row's tag.
                    items = CalronoHelper.excludeIndices(indicesToRemove, items);
                    activity.updateEmptyState();
                    notifyDataSetChanged();
                }
            };
        }
    }

    public class DocumentViewHolder extends MediaViewHolder implements DownloadListener {
        ImageView deleteButton, actionButton;
        SemiBoldAutoHideTextView fileNameView;
        AutoHideTextView fileSizeView;
        FrameLayout progressSection;
        ProgressBar downloadLoader, progressBar;
        TextView percentageText;
        JSONObject item;
        /**
         * The entry whose download this holder is following, kept separately so onFinished updates
         * that entry even after the holder is rebound to another item.
         */
        JSONObject downloadItem;
        FileDownloader downloadTask;
        ImageView fileTypeIcon;

        public DocumentViewHolder(View doc) {
            super(doc);
            this.fileTypeIcon = doc.findViewById(R.id.fileTypeImage);
            this.deleteButton = doc.findViewById(R.id.clearBtn);
            this.fileNameView = doc.findViewById(R.id.fileName);
            this.fileSizeView = doc.findViewById(R.id.fileSize);
            // This second lookup overwrites the first, so deleteButton refers to the delBtn view.
            this.deleteButton = doc.findViewById(R.id.delBtn);
            this.progressSection = doc.findViewById(R.id.progressSection);
            this.downloadLoader = doc.findViewById(R.id.loader);
            this.percentageText = doc.findViewById(R.id.downloadPercentage);
            this.progressBar = doc.findViewById(R.id.circle_progress_bar);
            this.actionButton = doc.findViewById(R.id.actionBtn);
        }

        @Override
        public void bind(int position) {
            item = items.optJSONObject(position);
            fileNameView.setText(item.optString("filename"));
            fileSizeView.setText(item.optString("displyFileSize"));
            deleteButton.setTag(position);
            deleteButton.setOnClickListener(createDeleteListener());
            if (activity.editable && !readOnly) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
            }
            fileTypeIcon.setImageResource(DocumentHelper.getFileIconResource(item.optString("fileExtension")));

            // The cache key comes from the file path, so a download started earlier for the same
            // file is found again after scrolling or rebinding.
            downloadTask = AppFormActivity.getCached(CalronoHelper.urlToId(item.optString("filepath")));
            progressSection.setTag(item);
            // Listeners are cleared first because holders are recycled, and only the branch taken
            // below sets the one it needs.
            progressSection.setOnClickListener(null);
            itemView.setOnClickListener(null);
            if (downloadTask != null) {
                downloadItem = item;
                progressSection.setVisibility(View.VISIBLE);
                percentageText.setText(downloadTask.getProgress() + "%");
                progressBar.setProgress(downloadTask.getProgress());
                // Pointing the running download at this holder makes later progress and completion
                // updates reach the row that now shows the file.
                downloadTask.setListener(this);
                actionButton.setVisibility(View.GONE);
            } else if (item.optBoolean("local")) {
                progressSection.setVisibility(View.GONE);
                itemView.setTag(position);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (int) view.getTag();
                        JSONObject doc = items.optJSONObject(position);
                        Uri uri;
                        // Content URIs are used as they are; any other path is treated as a file
                        // this app downloaded, named from the path-derived id plus the extension,
                        // and shared through the app's FileProvider authority.
                        if (doc.optString("filepath").startsWith("content")) {
                            uri = Uri.parse(doc.optString("filepath"));
                        } else {
                            String fileName = CalronoHelper.urlToId(doc.optString("filepath")) + "." + doc.optString("fileExtension");
                            File file = new File(DocumentHelper.getDocsFilePath(activity.getApplicationContext(), fileName));
                            uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getApplicationContext().getPackageName() + ".fileprovider", file);
                        }
                        boolean found = false;
                        androidx.documentfile.provider.DocumentFile documentFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(activity, uri);
                        if (documentFile != null) {
                            if (documentFile.exists()) {
                                found = true;
                            }
                        }

                        // If the document no longer exists, the entry is marked not local and the
                        // refresh shows it as downloadable again.
                        if (found) {
                            DocumentHelper.viewDocument(activity, uri, DocumentHelper.getMimeTypeFromExtension2(doc.optString("fileExtension")));
                        } else {
                            Toast.makeText(activity, R.string.media_file_not_found, Toast.LENGTH_LONG).show();
                            CalronoHelper.putSafe(doc, "local", false);
                            notifyDataSetChanged();
                        }
                    }
                });

            } else {
                progressBar.setProgress(0);
                progressSection.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                progressSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONObject item = (JSONObject) progressSection.getTag();
                        String key = CalronoHelper.urlToId(item.optString("filepath"));
                        // A tap while a download is already running does nothing.
                        if (downloadTask == null) {
                            PermissionHelper permissionHelper = new PermissionHelper(activity);
                            if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 321)) {
                                percentageText.setText("0%");
                                downloadItem = item;
                                downloadTask = new FileDownloader(activity.getApplicationContext(), DocumentViewHolder.this);
                                // The task is cached before it starts, so a rebind during the
                                // download finds it and shows progress.
                                AppFormActivity.putCached(key, downloadTask);
                                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.optString("filepath"), item.optString("fileExtension"));
                                actionButton.setVisibility(View.GONE);
                            } else {
                                // Without storage permission the system prompt is shown and no
                                // download starts; the user must tap again after granting it.
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1111);
                            }
                        }
                    }
                });
            }

            // The spinner follows the entry's downloading flag, whichever branch ran above.
            if (item.optBoolean("downloading")) {
                downloadLoader.setVisibility(View.VISIBLE);
            } else {
                downloadLoader.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onProgress(int progress) {
            progressBar.setProgress(progress);
            percentageText.setText(progress + "%");
        }

        @Override
        public void onFinished(boolean success) {
            if (success) {
                // Success marks the entry as local, so the refresh rebinds it into the open-on-tap
                // state.
                CalronoHelper.putSafe(downloadItem, "local", true);
                notifyDataSetChanged();
            } else {
                Toast.makeText(activity.getApplicationContext(), R.string.download_failed, Toast.LENGTH_LONG).show();
                CalronoHelper.putSafe(downloadItem, "local", false);
                // Failure removes the cache entry, so the next bind offers the download again.
                AppFormActivity.removeCached(CalronoHelper.urlToId(downloadItem.optString("filepath")));
                notifyDataSetChanged();
            }
        }
    }

    public class ImageViewHolder extends MediaViewHolder {
        ImageView imageView, deleteButton;

        public ImageViewHolder(View image) {
            super(image);
            this.imageView = image.findViewById(R.id.imageGallery1);
            this.deleteButton = image.findViewById(R.id.delBtn);
        }

        @Override
        public void bind(int position) {
            ImageLoader.loadLargeImageSafely(items.optJSONObject(position).optString("filepath"), imageView);
            // Both views store the position in their tag, which the click listeners read back.
            imageView.setTag(position);
            deleteButton.setTag(position);
            imageView.setOnClickListener(createImageClickListener());
            deleteButton.setOnClickListener(createDeleteListener());
            if (activity.editable && !readOnly) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
            }
        }

        public View.OnClickListener createImageClickListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    Intent intent = new Intent(activity, FullScreenImageDisply.class);
                    // The viewer receives the paths of every item, documents included, so the
                    // tapped position indexes the same list.
                    intent.putExtra("images", getImagePaths().toString());
                    intent.putExtra("position", position);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The transition name is "image" plus the position, for example "image2"
                        // for the third item; the viewer's shared element needs the same name for
                        // the animation to link them.
                        Pair<View, String> imagePair = Pair.create(v, "image" + position);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imagePair);
                        activity.startActivity(intent, options.toBundle());
                    } else {
                        activity.startActivity(intent);
                    }
                }
            };
        }

        private JSONArray getImagePaths() {
            JSONArray imagePaths = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                imagePaths.put(items.optJSONObject(i).optString("filepath"));
            }
            return imagePaths;
        }
    }
}
