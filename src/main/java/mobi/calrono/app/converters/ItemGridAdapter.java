/*
 * Fills a grid with one row per JSON item from a shared list, showing an optional date, an
 * optional location address (or a loader while the address is absent) and a preview chosen by the
 * item's "type". Rows are recycled through a ViewHolder kept in the view's tag, and getView calls
 * bind every time to reapply the item's fields. For "file" items the holder lets the user download
 * the document through FileDownloader. It registers itself as the listener and parks the
 * downloader in WorkflowActivity's cache under the file's URL id, so a row rebound later picks up
 * a download still running. When a download ends, the item's "local" flag is updated and the grid
 * is redrawn.
 */
package mobi.calrono.app.converters;

import android.Manifest;
import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;

import mobi.calrono.app.NullThrower;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.util.ColorPalette;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.util.SquareImageView;
import mobi.calrono.appsv2.DownloadListener;
import mobi.calrono.appsv2.FileDownloader;
import mobi.calrono.appsv2.WorkflowActivity;

import org.json.JSONObject;

public class ItemGridAdapter extends BaseAdapter {
    private Activity activity;
    private NullThrower thrower;

    ColorPalette palette;
    private boolean readOnly = false;

    /**
     * readOnly hides each row's delete button; thrower receives the position of a row whose delete
     * button is tapped.
     */
    public ItemGridAdapter(Activity activity, NullThrower thrower, ArrayList<JSONObject> items, boolean readOnly) {
        this.activity = activity;
        this.thrower = thrower;
        this.items = items;
        this.readOnly = readOnly;
        palette = new ColorPalette();
    }


    /**
     * Static, so every adapter instance reads the same list, and the constructor's this.items
     * assignment replaces it for all of them.
     */
    public static ArrayList<JSONObject> items = new ArrayList<>();

    @Override
    public JSONObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        ViewHolder viewHolder;
        // Only a freshly inflated row looks up its child views; a recycled row reuses the holder
        // saved in its tag, so the tag and the holder must stay paired.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            rowView = layoutInflater.inflate(R.layout.gridview_row, null);
            viewHolder.imageView = (SquareImageView) rowView.findViewById(R.id.imageView);
            TextView imageText = (TextView) rowView.findViewById(R.id.myImageViewText);
            viewHolder.dateTime = (TextView) rowView.findViewById(R.id.dateTime);
            viewHolder.location = (TextView) rowView.findViewById(R.id.location);
            viewHolder.deleteButton = rowView.findViewById(R.id.delBtn);

            viewHolder.dateSection = rowView.findViewById(R.id.dateSection);
            viewHolder.locationSection = rowView.findViewById(R.id.locationSection);
            viewHolder.locationLoader = rowView.findViewById(R.id.location_loader);
            viewHolder.progressSection = rowView.findViewById(R.id.progressSection);
            viewHolder.downloadPercentage = rowView.findViewById(R.id.downloadPercentage);
            viewHolder.circleProgressBar = rowView.findViewById(R.id.circle_progress_bar);
            viewHolder.actionButton = rowView.findViewById(R.id.actionBtn);

            // Set once at inflation, since recycled rows keep the alpha.
            viewHolder.deleteButton.setAlpha(0.7f);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.bind(position);

        return rowView;
    }

    /**
     * Holds one row's views and, for file items, the downloader currently feeding that row; it is
     * also the download listener, so progress goes straight to these views.
     */
    private final class ViewHolder implements DownloadListener {
        SquareImageView imageView;
        public TextView dateTime;
        public TextView location;
        ImageView deleteButton;

        public LinearLayout dateSection;
        LinearLayout locationSection;
        ProgressBar locationLoader;
        RelativeLayout progressSection;
        public TextView downloadPercentage;
        public ProgressBar circleProgressBar;
        public ImageView actionButton;
        FileDownloader downloader;
        JSONObject item;

        /**
         * Recycling moves a holder to another item, so an attached downloader is first given a
         * listener bound to the old item; that download can still finish and mark the old item,
         * but its progress no longer lands on this row.
         */
        private void bind(int position) {
            if (downloader != null) {
                downloader.setListener(detachedListener(item));
                downloader = null;
            }
            item = items.get(position);
            String bindType = items.get(position).optString("type", null);
            if (item.has("date")) {
                dateSection.setVisibility(View.VISIBLE);
                dateTime.setText(item.optString("date"));
            } else {
                dateSection.setVisibility(View.GONE);
            }

            if (item.has("location")) {
                JSONObject loc = item.optJSONObject("location");
                locationSection.setVisibility(View.VISIBLE);
                // With no address, the loader is shown in place of the text.
                if (loc != null && loc.opt("address") != null) {
                    locationLoader.setVisibility(View.GONE);
                    location.setVisibility(View.VISIBLE);
                    location.setText(loc.optString("address"));
                } else {
                    locationLoader.setVisibility(View.VISIBLE);
                    location.setVisibility(View.GONE);
                }
            } else {
                locationSection.setVisibility(View.GONE);
            }

            if ("image".equals(bindType)) {
                progressSection.setVisibility(View.GONE);
                // The palette colour for the position fills the square until the image from
                // "filepath" loads; with no path only the colour shows.
                imageView.setBackgroundColor(palette.colorAt(position));
                String pathToImage = items.get(position).optString("filepath", null);
                if (pathToImage != null) {
                    ImageLoader.loadMedium(pathToImage, imageView);
                }
            } else if ("audio".equals(bindType)) {
                // Audio items get no preview here
                imageView.setImageDrawable(null);
                progressSection.setVisibility(View.GONE);
                progressSection.setOnClickListener(null);
            } else if("file".equals(bindType)) {
                String ext = item.optString("filename");
                // Takes everything after the last dot, case-sensitively: "report.xlsx" gives
                // "xlsx" and the spreadsheet icon, "a.PDF" gives "PDF" and the default icon, and a
                // name with no dot (lastIndexOf is -1, plus 1 is 0) yields the whole name, also
                // the default.
                String extension = ext.substring(ext.lastIndexOf(".") + 1);
                switch (extension) {
                    case "pdf":
                        imageView.setImageResource(R.drawable.pdf_vector);
                        break;
                    case "xls":
                    case "xlsx":
                        imageView.setImageResource(R.drawable.xcel_vector);
                        break;
                    default:
                        imageView.setImageResource(R.drawable.doc_vector);
                        break;
                }
                // The click handler reads the item back from this tag, so it uses whichever item
                // the row holds when tapped.
                progressSection.setTag(item);

                String cacheId = CalronoHelper.urlToId(item.optString("filepath"));
                // A download already started for the same URL id, possibly from a row since
                // recycled, is found here and rewired to this holder so its progress shows again.
                downloader = WorkflowActivity.getCached(cacheId);
                // Cleared first so a row rebound to a downloaded file keeps no stale handler; one
                // is set again below only while the file is missing.
                progressSection.setOnClickListener(null);
                if (downloader != null) {
                    downloadPercentage.setText(downloader.getProgress()+"%");
                    circleProgressBar.setProgress(downloader.getProgress());
                    downloader.setListener(this);
                    actionButton.setVisibility(View.GONE);
                }

                File jsonFile = new File(DocumentHelper.getDocsFilePath(activity.getApplicationContext(), item.optString("localFilePath")));
                File cacheFile = new File(DocumentHelper.getDocsFilePath(activity.getApplicationContext(), cacheId+"."+extension));

                // The file counts as present if either the item's own localFilePath or the
                // download target named cacheId.extension exists; only when both are absent is the
                // download control shown.
                if (!jsonFile.exists() && !cacheFile.exists()) {
                    progressSection.setVisibility(View.VISIBLE);
                    // With a download running, the progress values set above are kept; otherwise
                    // the ring restarts at 0 and the action button is shown.
                    if (downloader == null) {
                        circleProgressBar.setProgress(0);
                        actionButton.setVisibility(View.VISIBLE);
                    }
                    progressSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject obj = (JSONObject) progressSection.getTag();
                            String cacheId = CalronoHelper.urlToId(obj.optString("filepath"));
                            // A second tap while a download is in flight does nothing.
                            if (downloader != null) {
                                return;
                            }
                            PermissionHelper permissionHelper = new PermissionHelper(getOuter().activity);
                            // When requestPermission returns true the download starts; otherwise
                            // the system prompt is raised with request code 1111, and the user
                            // must tap again after granting.
                            if(permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 321)) {
                                downloadPercentage.setText("0%");
                                downloader = new FileDownloader(activity.getApplicationContext(), ViewHolder.this);
                                // Cached before execution so that rows rebinding by the same id
                                // can find it.
                                WorkflowActivity.putCached(cacheId, downloader);
                                // Runs on the shared thread pool with the URL and the extension as
                                // its two arguments.
                                downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{obj.optString("filepath"), extension});
                                actionButton.setVisibility(View.GONE);
                            } else {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1111);
                            }
                        }
                    });

                } else {
                    progressSection.setVisibility(View.GONE);
                }

            }
            // For editable grids the position is stored in the button's tag on each bind, so a
            // recycled row reports its current position to thrower.fail rather than the position
            // it was inflated for.
            if(readOnly) {
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setTag(position);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int) v.getTag();
                        thrower.fail(pos);
                    }
                });
            }
        }

        /**
         * Lets the anonymous click handler reach the adapter's activity.
         */
        final ItemGridAdapter getOuter() {
            return ItemGridAdapter.this;
        }

        @Override
        public void onProgress(int progress) {
            circleProgressBar.setProgress(progress);
            downloadPercentage.setText(progress+"%");
        }

        @Override
        public void onFinished(boolean result) {
            // Only failure clears the reference, so a later tap can retry; after success the
            // downloader stays in WorkflowActivity's cache.
            if (!result) {
                downloader = null;
            }
            finishDownload(item, result);
        }

        /**
         * Takes the item explicitly so detached listeners can update the item they started with.
         * Success marks it "local" true; failure shows a toast, marks it false and drops the cache
         * entry so the next bind offers the download again. Both redraw the grid, which rebinds
         * visible rows and rechecks the files on disk.
         */
        private void finishDownload(JSONObject target, boolean result) {
            if(result) {
                CalronoHelper.putSafe(target, "local", true);
                ItemGridAdapter.this.notifyDataSetChanged();
            } else {
                Toast.makeText(activity.getApplicationContext(), R.string.download_failed, Toast.LENGTH_LONG).show();
                CalronoHelper.putSafe(target, "local", false);
                WorkflowActivity.removeCached(CalronoHelper.urlToId(target.optString("filepath")));
                ItemGridAdapter.this.notifyDataSetChanged();
            }
        }

        /**
         * Ignores progress, since its row now shows another item, but still records the result
         * against target.
         */
        private DownloadListener detachedListener(final JSONObject target) {
            return new DownloadListener() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onFinished(boolean result) {
                    finishDownload(target, result);
                }
            };
        }
    }
}
