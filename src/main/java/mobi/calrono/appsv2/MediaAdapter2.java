/*
 * Shows a JSONArray of attachments in a RecyclerView with two row kinds: items whose "type" is
 * "image" or "images" show a picture that opens a full-screen viewer, and all others show a
 * document row that downloads or opens the file. Running downloads live in AppFormActivity's cache
 * keyed by urlToId of the file path, so whichever holder is bound to that file re-registers as the
 * download listener and shows its progress. A finished download sets the item's "local" flag in
 * the shared items array and refreshes the whole list, which switches the row from download to
 * open.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;

import java.io.File;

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

public class MediaAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Item objects are modified in place: the "local" flag written by the holders is what later
   * binds read.
   */
  public JSONArray items;
  Activity activity;

  public MediaAdapter2(Activity activity, JSONArray items) {
    this.items = items;
    this.activity = activity;
  }

  /**
   * Prefers "fileExtension" and falls back to "extension": {"extension":"pdf"} gives "pdf", and an
   * item with neither gives "".
   */
  private String resolveExtension(JSONObject item) {
    if (!item.optString("fileExtension").equals("")) {
      return item.optString("fileExtension");
    }
    return item.optString("extension");
  }

  /**
   * Only an exact, lower-case "pdf" gets the PDF label; anything else, including "", is shown as a
   * document.
   */
  private String docTypeLabel(String extension) {
    if (extension.equals("pdf")) {
      return activity.getString(R.string.pdf);
    }
    return activity.getString(R.string.doc);
  }

  @Override
  public int getItemCount() {
    if (this.items == null) {
      return 0;
    }
    return this.items.length();
  }

  // 0 = image item, 1 = document item
  @Override
  public int getItemViewType(int position) {
    // Both "image" and "images" map to 0, and a missing or other type maps to 1. collectImagePaths
    // uses the same test and imageIndexOf calls this method, so their counts line up with the
    // rows.
    if (this.items.optJSONObject(position).optString("type").equals("image")) {
      return 0;
    }
    if (this.items.optJSONObject(position).optString("type").equals("images")) {
      return 0;
    }
    return 1;
  }

  /**
   * Both holder types extend MediaViewHolder, so binding goes to each holder's own bind.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ((MediaViewHolder) holder).bind(position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // View type 0 inflates the image layout; any other type inflates the document layout.
    if (viewType == 0) {
      return new ImageViewHolder(
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.datafetch_media_field, null, false));
    }
    return new DocumentViewHolder(
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.media_document_view, null, false));
  }

  /**
   * Common base so onBindViewHolder can bind either row kind without knowing which it is.
   */
  public abstract class MediaViewHolder extends RecyclerView.ViewHolder {
    public MediaViewHolder(View itemView) {
      super(itemView);
    }

    public abstract void bind(int position);
  }

  /**
   * Also acts as the DownloadListener of the FileDownloader it starts or finds for its file,
   * receiving progress and the final result.
   */
  public class DocumentViewHolder extends MediaViewHolder implements DownloadListener {
    JSONObject item;
    SemiBoldAutoHideTextView fileNameView;
    AutoHideTextView fileSizeView;
    TextView docTypeView;
    TextView downloadPercentView;
    RelativeLayout progressSection;
    RelativeLayout mediaTypeBadge;
    ImageView actionButton;
    ProgressBar progressBar;
    /**
     * The running download for the bound file, or null; while non-null, taps on the progress area
     * start nothing.
     */
    FileDownloader downloadTask;
    /**
     * The item JSON that onFinished marks; set when this holder starts or attaches to a download.
     */
    JSONObject downloadItem;

    public DocumentViewHolder(View itemView) {
      super(itemView);
      this.fileNameView = (SemiBoldAutoHideTextView) itemView.findViewById(R.id.fileName);
      this.fileSizeView = (AutoHideTextView) itemView.findViewById(R.id.fileSize);
      this.docTypeView = (TextView) itemView.findViewById(R.id.docType);
      this.downloadPercentView = (TextView) itemView.findViewById(R.id.downloadPercentage);
      this.progressSection = (RelativeLayout) itemView.findViewById(R.id.progressSection);
      this.mediaTypeBadge = (RelativeLayout) itemView.findViewById(R.id.mediaType);
      ImageView imageView = (ImageView) itemView.findViewById(R.id.temp);
      this.actionButton = (ImageView) itemView.findViewById(R.id.actionBtn);
      this.progressBar = (ProgressBar) itemView.findViewById(R.id.circle_progress_bar);
    }

    private void applyMediaTypeBackground(String extension) {
      if (extension.equals("pdf")) {
        this.mediaTypeBadge.setBackgroundResource(R.drawable.media_type_bg_red);
      } else {
        this.mediaTypeBadge.setBackgroundResource(R.drawable.media_type_bg_blue);
      }
    }

    /**
     * For example, percent 45 sets the bar to 45 and the label to "45%".
     */
    @Override
    public void onProgress(int percent) {
      this.progressBar.setProgress(percent);
      this.downloadPercentView.setText(percent + "%");
    }

    /**
     * Success marks the item local and refreshes so its row becomes openable. Failure shows a
     * toast, marks it not local and drops the cached task, so the next bind shows the download
     * button again instead of reattaching.
     */
    @Override
    public void onFinished(boolean isSuccessful) {
      if (isSuccessful) {
        CalronoHelper.putSafe(this.downloadItem, "local", Boolean.TRUE);
        MediaAdapter2.this.notifyDataSetChanged();
        return;
      }
      Toast.makeText(
          MediaAdapter2.this.activity.getApplicationContext(), R.string.download_failed, 1)
          .show();
      CalronoHelper.putSafe(this.downloadItem, "local", Boolean.FALSE);
      AppFormActivity.removeCached(CalronoHelper.urlToId(this.downloadItem.optString("filepath")));
      MediaAdapter2.this.notifyDataSetChanged();
    }

    @Override
    public void bind(int position) {
      this.item = MediaAdapter2.this.items.optJSONObject(position);
      this.fileNameView.setText(this.item.optString("filename"));
      this.fileSizeView.setText(this.item.optString("displyFileSize"));
      String extension = MediaAdapter2.this.resolveExtension(this.item);
      this.docTypeView.setText(MediaAdapter2.this.docTypeLabel(extension));
      applyMediaTypeBackground(extension);
      // The item rides on the progress area's tag so the click listener reads the item bound at
      // tap time.
      this.progressSection.setTag(this.item);
      // A download already running for this file keeps reporting to this holder
      this.downloadTask =
          AppFormActivity.getCached(CalronoHelper.urlToId(this.item.optString("filepath")));
      // Holders are recycled, so listeners left from an earlier position are cleared before the
      // cases below set their own.
      this.progressSection.setOnClickListener(null);
      this.itemView.setOnClickListener(null);
      // A download is already running: show its current percent, take over its callbacks and hide
      // the action button.
      if (this.downloadTask != null) {
        this.downloadPercentView.setText(this.downloadTask.getProgress() + "%");
        this.progressBar.setProgress(this.downloadTask.getProgress());
        this.downloadTask.setListener(this);
        this.downloadItem = this.item;
        this.progressSection.setVisibility(View.VISIBLE);
        this.actionButton.setVisibility(View.GONE);
        return;
      }
      // Downloaded items hide the progress area and open on a tap; the position tag lets the
      // listener find the current item.
      if (this.item.optBoolean("local")) {
        this.progressSection.setVisibility(View.GONE);
        this.itemView.setTag(Integer.valueOf(position));
        this.itemView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                int position = ((Integer) v.getTag()).intValue();
                JSONObject item = MediaAdapter2.this.items.optJSONObject(position);
                // The preferred copy is named by the path's id plus extension, e.g. id "abc" with
                // "pdf" gives "abc.pdf" in the docs folder.
                String fileName =
                    CalronoHelper.urlToId(item.optString("filepath"))
                        + "."
                        + MediaAdapter2.this.resolveExtension(item);
                if (new File(
                        DocumentHelper.getDocsFilePath(
                            MediaAdapter2.this.activity.getApplicationContext(), fileName))
                    .exists()) {
                  AppFormActivity.openFile(MediaAdapter2.this.activity, fileName);
                } else if (item.optString("localFilePath").equals("")
                    || !new File(
                            DocumentHelper.getDocsFilePath(
                                MediaAdapter2.this.activity.getApplicationContext(),
                                item.optString("localFilePath")))
                        .exists()) {
                  // Neither the id-named file nor a non-empty localFilePath exists on disk, so the
                  // item is marked not local and the refresh brings back its download button.
                  Toast.makeText(
                      MediaAdapter2.this.activity,
                      R.string.file_not_found,
                      1)
                      .show();
                  CalronoHelper.putSafe(item, "local", Boolean.FALSE);
                  MediaAdapter2.this.notifyDataSetChanged();
                } else {
                  // Falls back to the stored localFilePath when the id-named copy is missing.
                  AppFormActivity.openFile(
                      MediaAdapter2.this.activity, item.optString("localFilePath"));
                }
              }
            });
        return;
      }
      // Not downloaded and no task: reset progress and show the download button.
      this.progressBar.setProgress(0);
      this.progressSection.setVisibility(View.VISIBLE);
      this.actionButton.setVisibility(View.VISIBLE);
      this.progressSection.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              JSONObject docData = (JSONObject) DocumentViewHolder.this.progressSection.getTag();
              String fileName = CalronoHelper.urlToId(docData.optString("filepath"));
              if (DocumentViewHolder.this.downloadTask == null) {
                // The download starts only when requestPermission returns true; otherwise the
                // activity asks for write storage permission with request code 1111.
                if (new PermissionHelper(DocumentViewHolder.this.getOuter().activity)
                    .requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 321)) {
                  DocumentViewHolder.this.downloadPercentView.setText("0%");
                  FileDownloader downloadTask =
                      new FileDownloader(
                          MediaAdapter2.this.activity.getApplicationContext(),
                          DocumentViewHolder.this);
                  DocumentViewHolder.this.downloadTask = downloadTask;
                  DocumentViewHolder.this.downloadItem = docData;
                  // Caching under the path's id lets any later bind for the same file find and
                  // reattach to this task.
                  AppFormActivity.putCached(fileName, downloadTask);
                  // The thread pool lets several downloads run at once instead of one after
                  // another; the task gets the file URL and extension.
                  downloadTask.executeOnExecutor(
                      AsyncTask.THREAD_POOL_EXECUTOR,
                      new String[] {
                        docData.optString("filepath"),
                        MediaAdapter2.this.resolveExtension(docData)
                      });
                  DocumentViewHolder.this.actionButton.setVisibility(View.GONE);
                  return;
                }
                ActivityCompat.requestPermissions(
                    MediaAdapter2.this.activity,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    1111);
              }
            }
          });
    }

    /**
     * Gives the click listener a route to the adapter's activity.
     */
    final MediaAdapter2 getOuter() {
      return MediaAdapter2.this;
    }
  }

  public class ImageViewHolder extends MediaViewHolder {
    protected ImageView imageView;
    protected ProgressBar loadingBar;

    public ImageViewHolder(View itemView) {
      super(itemView);
      this.imageView = (ImageView) itemView.findViewById(R.id.imageView);
      this.loadingBar = (ProgressBar) itemView.findViewById(R.id.progress);
      TextView textView = (TextView) itemView.findViewById(R.id.date_time);
      TextView textView2 = (TextView) itemView.findViewById(R.id.address);
    }

    /**
     * Collects every image path in list order, using the same type test as getItemViewType, for
     * the full-screen viewer.
     */
    private JSONArray collectImagePaths() {
      JSONArray filePaths = new JSONArray();
      for (int i = 0; i < MediaAdapter2.this.items.length(); i++) {
        if (MediaAdapter2.this.items.optJSONObject(i).optString("type").equals("image")
            || MediaAdapter2.this.items.optJSONObject(i).optString("type").equals("images")) {
          filePaths.put(MediaAdapter2.this.items.optJSONObject(i).optString("filepath"));
        }
      }
      return filePaths;
    }

    /**
     * Turns an adapter position into an index among images only by counting image rows before it:
     * types [image, doc, image, image] and position 3 give 2.
     */
    private int imageIndexOf(int position) {
      int index = 0;
      for (int i = 0; i < position; i++) {
        if (MediaAdapter2.this.getItemViewType(i) == 0) {
          index++;
        }
      }
      return index;
    }

    @Override
    public void bind(int position) {
      String filePath = MediaAdapter2.this.items.optJSONObject(position).optString("filepath");
      if (filePath != null) {
        // The click listener reads this tag, so it names the row this view was bound to most
        // recently.
        this.imageView.setTag(Integer.valueOf(position));
        // The loading bar hides whether the image loads or fails.
        Callback callback = new Callback() {
          @Override
          public void onSuccess() {
            ImageViewHolder.this.loadingBar.setVisibility(View.GONE);
          }

          @Override
          public void onError(Exception e) {
            ImageViewHolder.this.loadingBar.setVisibility(View.GONE);
          }
        };
        ImageLoader.loadDetailWithCallback(filePath, this.imageView, callback);
        this.imageView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Intent intent = new Intent(MediaAdapter2.this.activity, FullScreenImageDisply.class);
                JSONArray singleImageArray = new JSONArray().put(filePath);
                // The viewer gets all image paths as a JSON string and the tapped image's index
                // among them, so it opens on that picture.
                intent.putExtra("images", ImageViewHolder.this.collectImagePaths().toString());
                intent.putExtra(
                    "position", ImageViewHolder.this.imageIndexOf(((Integer) v.getTag()).intValue()));
                MediaAdapter2.this.activity.startActivity(intent);
              }
            });
        return;
      }
      this.loadingBar.setVisibility(View.GONE);
    }
  }
}
