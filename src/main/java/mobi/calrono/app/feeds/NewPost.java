/*
 * Runs the compose screen for a feed post or a feedback item. The user types tagged text, attaches
 * images, documents (Drive documents are downloaded in the background) or a voice recording, and
 * picks whether the post goes to their profile, a channel or a group. Attachments collect in
 * selectedUris. Documents also keep the parallel fileNames and actualFileNames lists and a running
 * totalFileSize, which is checked against per-account limits loaded in onCreate or, when not yet
 * cached, after a sync broadcast. Picker results come back through onActivityResult keyed by
 * request code, and permission grants resume the same flows through onRequestPermissionsResult.
 * submitPost builds a JSON request with a url and data, then either uploads it on a background
 * thread or hands it back to the caller with setResult before finishing.
 */
package mobi.calrono.app.feeds;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Callback;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mobi.calrono.app.CardHost;
import mobi.calrono.app.LinkPreviewCard;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.player.MediaBitrateChecker;
import mobi.calrono.app.feeds.tagview.TaggableEditText;
import mobi.calrono.app.gcm.NotificationRouter;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FullScreenPlayer;
import mobi.calrono.app.permissions.PermissionCallback;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.sync.SyncRequestTask;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.util.SnackbarHelper;
import mobi.calrono.appsv2.camera.CameraActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPost extends FeedBaseActivity implements CardHost, Animation.AnimationListener{
    ImageView attachButton; // document attach button
    RelativeLayout profileSection;
    RelativeLayout folderLayout;  // image attach button
    TextView recordButton;
    /**
     * True from the start of a recording attempt until stopRecording, a failed start or a close or
     * delete tap resets it; submitPost refuses to post while it is set.
     */
    boolean isRecording;
    /**
     * Created with the activity, so its callbacks run on the main thread; progressUpdater re-posts
     * itself here every 100 ms and onDestroy removes it.
     */
    private Handler handler = new Handler();
    /**
     * Non-null only between setupRecorder and stopRecording or a failed start, which release it
     * and set it back to null.
     */
    private MediaRecorder mediaRecorder;
    ProgressBar progressBar;
    private ImageView imageUploadButton;
    RelativeLayout cameraLayout;
    private ImageView cameraIcon;
    SeekBar seekBar;
    /**
     * Elapsed recording seconds as shown on screen; each timer tick displays the value and then
     * increments it, and stopRecordTimer resets it to 0.
     */
    int recordSeconds = 0;
    /**
     * imageContainer holds the image and video preview rows, keyed by their Uri tag;
     * docCollectionLayout holds one row per attached or restored document.
     */
    LinearLayout audioLayout, imageContainer, spinnerLayout, docCollectionLayout;
    ImageView closeButton,closeIcon,deleteButton, playIcon;
    RelativeLayout videoLayout;
    RelativeLayout voiceRecordButton;
    RelativeLayout recordingOptions, progressLayout;
    LinearLayout playButton, bottomLayout, bottomOptions;
    private ScrollView scrollView;
    TextView recordingTimeText;
    RelativeLayout textContainer;
    CircularImageView downloadButton;
    /**
     * Generated once in onCreate, so every recording made in one screen session writes to the same
     * path built by createRecordingPath.
     */
    String recordingFilePrefix;
    TaggableEditText postText;
    TextView nameText;
    TextView desigText;
    TextView durationText;

    Spinner feedbackSpinner;

    /**
     * Created by startRecordTimer and cancelled and cleared by stopRecordTimer; the Timer runs the
     * task on its own background thread.
     */
    TimerTask recordTimerTask;
    Timer recordTimer;
    
    Animation zoomInAnimation;
    View linkDisplaySection;
    LinkPreviewCard linkPreviewHelper;

    PermissionHelper permissionHelper;
    /**
     * Video thumbnails keyed by the video path; loadVideoThumbnail fills it and getCachedThumbnail
     * reads it before starting a new load.
     */
    HashMap<String, Bitmap> thumbnailCache;

    FeedChannel channel;
    GroupItem  group;

    JSONObject userDetails;

    /**
     * One of "profile", "channel" or "group"; it decides which target keys submitPost adds and
     * whether tapping closeIcon resets the target or opens the target search.
     */
    String postTarget = "profile";

    /**
     * Read from the intent extras; "newPost", "channelPost" and "groupPost" select the
     * setupPostMode branch. handleIntentExtras overwrites it with "newPost" for shared content,
     * and submitPost passes it to PostUploader.
     */
    String action;

    /**
     * The EXTRA_STREAM value, either a single Uri or an ArrayList of them. It is kept so
     * handleSharedContent can run later, once the storage permission result arrives.
     */
    Object sharedData;
    /**
     * Byte total of attached local and restored documents. addDocument and restoreExistingDocs add
     * to it, the two remove methods subtract, and submitPost compares it with maxUploadBytes.
     */
    private float totalFileSize = 0;
    /**
     * Second entry of the account upload limits. It falls back to 1024 * 1024 = 1,048,576 bytes
     * when the limits are still missing after a sync.
     */
    private float maxUploadBytes;
    /**
     * First entry of the account upload limits, or 1 by fallback; both the document picker loop
     * and addDocument enforce it.
     */
    private int maxFileCount;
    /**
     * Created and shown only when onCreate finds no cached upload limits; syncReceiver closes it,
     * and onResume uses isShowing to see whether the limits are still awaited.
     */
    private ProgressDialog syncDialog;
    /**
     * Every Drive download started by addDocument; hasRunningDownloads scans it so submitPost can
     * refuse while any download is still RUNNING.
     */
    private ArrayList<FileDownloadTask> downloadTasks = new ArrayList<>();
    /**
     * Set as a side effect of createRecordingPath while the recorder is configured, and cleared on
     * a failed start, close or delete. A non-null value makes submitPost attach the recording.
     */
    private String audioPath = null;

    boolean isFeedback;
    
    /**
     * Registered for the local "app-updated" broadcast while upload limits are awaited. It closes
     * the sync dialog, reloads the limits (falling back to 1 file and 1 MiB), then unregisters
     * itself so it acts once per registration. onResume also calls it directly with a null intent,
     * which is fine because the intent is never read.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                syncDialog.hide();
                syncDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
            int[] uploadLimits = DocumentHelper.getAccountUploadLimits(getApplicationContext(), accountDetails.optString("accountId"));
            if(uploadLimits == null) {
                maxFileCount = 1;
                maxUploadBytes = 1024 * 1024;
            }
            else {
                maxFileCount = uploadLimits[0];
                maxUploadBytes = uploadLimits[1];
            }

            // Unregistering here, and again in onPause, keeps a later broadcast from reloading the
            // limits and closing a dialog that is already gone.
            LocalBroadcastManager.getInstance(NewPost.this).unregisterReceiver(syncReceiver);
        }
    };

    /**
     * Detaches one local document row. The list entries are removed by value for selectedUris and
     * actualFileNames, and by the looked-up position for fileNames, which keeps the three lists
     * index-aligned for submitPost.
     */
    private void removeAttachedFile(View itemView, Uri uri, String actualName, int index, View v) {
        // The position must be taken before selectedUris.remove below, or indexOf would return -1
        // and the wrong fileNames entry (or none) would be removed.
        int position = selectedUris.indexOf(uri);
        docCollectionLayout.removeView(itemView);
        selectedUris.remove(uri);
        actualFileNames.remove(actualName);
        attachedFileCount--;
        try {
            DocumentFile file = DocumentFile.fromSingleUri(this, uri);
            totalFileSize -= file.length();
            // If reading the length throws, the exception is logged and this fileNames entry
            // stays, because both statements are in the same try block.
            fileNames.remove(position);
        }catch (Exception e){
            e.printStackTrace();
            AppUtils.logException(getApplicationContext(), e, null);
        }
        // Once the last document is gone, image, voice and camera attachments are re-enabled and
        // submitPost goes back to sending "images" instead of "docs".
        if(attachedFileCount == 0){
            setImageUploadEnabled(true);
            voiceRecordButton.setClickable(true);
            setCameraEnabled(true);
            isDocumentMode = false;
        }
    }
    /**
     * Removes a Drive document row. A running download task is cancelled with interruption before
     * the row and list entries are removed and the task's local copy is deleted; the picked Drive
     * document itself is left alone.
     */
    private void removeDownloadingFile(FileDownloadTask task, View itemView, String actualName, Uri uri, int index, View v){
        // Interrupts a download still in progress; a finished or pending task is left as is, and
        // its row is removed either way.
        if(task.getStatus() == AsyncTask.Status.RUNNING){
            task.cancel(true);
        }
        docCollectionLayout.removeView(itemView);
        actualFileNames.remove(actualName);
        selectedUris.remove(uri);
        try {
            DocumentFile file = DocumentFile.fromSingleUri(this, uri);
            totalFileSize -= file.length();
            // Deletes the local copy written under the generated name from
            // DocumentHelper.getDocsFilePath; the picked Drive document is not touched.
            new File(DocumentHelper.getDocsFilePath(this, actualName)).delete();
            // Removes by the index captured when the row's listener was created, which was
            // selectedUris.size() at that moment, not by looking up the uri.
            fileNames.remove(index);
        }catch (Exception e){
            e.printStackTrace();
            AppUtils.logException(getApplicationContext(), e, null);
        }
        // The count drops even if the size lookup above failed, so reaching zero still unlocks the
        // other attachment buttons.
        attachedFileCount--;
        if(attachedFileCount == 0){
            setImageUploadEnabled(true);
            voiceRecordButton.setClickable(true);
            setCameraEnabled(true);
            isDocumentMode = false;
        }
    }

    /**
     * Shows the keyboard when the text field lacks focus, otherwise hides it; textContainer taps
     * call this to toggle between the two.
     */
    private void toggleKeyboard(View v){
        if (!postText.hasFocus()) {
            postText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(postText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        } else {
            postText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
        }
    }

    /**
     * Scrolls to the scroll view's bottom edge, so newly appended attachment rows come into view.
     */
    private void scrollToBottom(){
        scrollView.scrollTo(0, scrollView.getBottom());
    }

    /**
     * Request codes matched in onActivityResult; the video picker uses attachActivityRequestCode,
     * which is 5 and is matched there as the literal 5.
     */
    int cameraRequestCode = 1, multiFileRequestCode = 2, documentRequestCode = 3, searchRequestCode = 4;
    /**
     * True for content shared into the app and for editing an existing post; such posts, like
     * feedback, are uploaded directly by submitPost instead of being returned as a result.
     */
    boolean isSharing = false;
    /**
     * One list for every attachment kind: image Uris, video paths and document Uris. In document
     * mode it is index-aligned with fileNames and actualFileNames.
     */
    List<Uri> selectedUris = new ArrayList<>();
    /**
     * Decides whether submitPost writes document objects under "docs" or Uri strings under
     * "images", and which picker the storage permission result reopens.
     */
    boolean isDocumentMode = false;
    /**
     * Used by the mismatched-files dialog, where closing the dialog also abandons the shared post.
     */
    private void dismissAndFinish(DialogInterface dialog, int id){
        dialog.dismiss();
        finish();
    }
    /**
     * The camera screen's result arrives under cameraRequestCode, with the photo Uri in getData().
     */
    private void openCamera(){
        Intent photoIntent = new Intent(NewPost.this, CameraActivity.class);
        startActivityForResult(photoIntent, cameraRequestCode);
    }
    /**
     * Generated upload names of the form DOC-<millis>.<ext>, one per document, aligned with
     * selectedUris.
     */
    ArrayList<String> actualFileNames = new ArrayList<>();
    /**
     * Display names as picked, aligned with selectedUris; submitPost sends them as "filename".
     */
    ArrayList<String> fileNames = new ArrayList<>();
    /**
     * Counts document rows only; when it reaches zero the image, voice and camera buttons are
     * unlocked again.
     */
    int attachedFileCount = 0;

    /**
     * Rebuilds document rows for an edited post from its "filepath", "filename" and
     * "actual_filename" entries. The rows get no remove button, since actionButton is hidden, and
     * no click handler.
     */
    private void restoreExistingDocs() {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i= 0; i<existingDocs.length(); i++){
            JSONObject obj = existingDocs.optJSONObject(i);
            View itemView = inflater.inflate(R.layout.document_viewer, docCollectionLayout, false);
            RelativeLayout progressLayout = (RelativeLayout)itemView.findViewById(R.id.progressLayout);
            ImageView actionButton = (ImageView)itemView.findViewById(R.id.actionBtn);
            progressLayout.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            ImageView iconView = (ImageView)itemView.findViewById(R.id.fileTypeImage);
            TextView fileNameView = (TextView)itemView.findViewById(R.id.fileName);
            TextView fileSizeView = (TextView) itemView.findViewById(R.id.fileSize);
            ProgressBar downloadProgressBar = itemView.findViewById(R.id.download_progress_bar);
            String actualFileName = obj.optString("actual_filename");
            downloadProgressBar.setVisibility(View.GONE);
            File file = new File(obj.optString("filepath"));
            String size = DocumentHelper.getFileSizeText(file);
            // The size text stands in for existence here. Returning stops the whole loop, so for
            // docs [a.pdf, b.pdf, c.pdf] with b missing, only a is restored.
            if(size.equals("0 bytes")){
                Toast.makeText(getApplicationContext(), this.getString(R.string.fileAbsentToast), Toast.LENGTH_LONG).show();
                return;
            }
            String fileName = obj.optString("filename");

            // Takes the text after the last dot. A name with no dot gives lastIndexOf -1 + 1 = 0,
            // so "report" yields "report" and fails the list below.
            String extension = fileName.substring(fileName.lastIndexOf(".")+1);
            if(!(extension.equals("pdf") || extension.equals("doc") || extension.equals("docx") || extension.equals("xls")
                    || extension.equals("xlsx")|| extension.equals("txt") || extension.equals("csv") || extension.equals("ppt") || extension.equals("pptx"))){
                Toast.makeText(getApplicationContext(), this.getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                return;
            }
            // Restored files count toward the upload limit just like newly picked ones.
            totalFileSize += file.length();
            int imageResource =  DocumentHelper.getFileIconResource(extension);
            iconView.setImageResource(imageResource);
            fileNameView.setText(fileName);
            fileSizeView.setText(size);
            attachedFileCount++;
            docCollectionLayout.addView(itemView);
            docCollectionLayout.requestFocus();
            docCollectionLayout.requestFocusFromTouch();
            // Stored as a file Uri so submitPost can read its length through DocumentFile, as it
            // does for picked documents.
            selectedUris.add(Uri.fromFile(file));
            actualFileNames.add(actualFileName);
            fileNames.add(fileName);
        }
    }

    /**
     * The card watches postText for a link and shows its preview inside linkDisplaySection.
     * submitPost includes the preview only while that section is visible, and picking images
     * suppresses it.
     */
    private void initLinkPreview() {
        linkPreviewHelper = new LinkPreviewCard(linkDisplaySection, this);
        linkPreviewHelper.watchInput(postText);
        linkPreviewHelper.clearClickListener();
        linkPreviewHelper.showCloseButton();
    }


	/**
	 * Parsed from the "post" extra by onNewIntent. Its "docs" and "tags" arrays are kept
	 * separately so edited posts reuse them.
	 */
	JSONObject existingPost = null;
    int attachActivityRequestCode = 5;
    JSONArray existingDocs=null, existingTags=null;
    /**
     * Marks a video pick, hides the keyboard and opens the video picker, or on Android M and later
     * first asks for read storage. Request code 180 has no branch of its own in
     * onRequestPermissionsResult and falls through to permissionHelper.
     */
    public View.OnClickListener createVideoClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                videoPickRequested = true;
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(NewPost.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                180);
                    } else{
                        openVideoPicker();
                    }
                } else
                    openVideoPicker();
            }

        };
    }

    /**
     * Shared by image and video preview rows; the row's tag holds the Uri that removeImage drops
     * from selectedUris.
     */
    public View.OnClickListener createImageRemoveListener(final View itemView) {
        return new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                removeImage(itemView, v);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cameraRequestCode) {
                // Added before the preview task runs so the row's Uri tag matches an entry
                // removeImage can drop.
                selectedUris.add(data.getData());
                new ImagePreviewTask().execute(data.getData());
                // Images and documents are mutually exclusive here: any image disables document
                // attach and hides the link preview until removeImage empties the list.
                setAttachEnabled(false);
                linkPreviewHelper.setSuppressed(true);
            } else if (requestCode == multiFileRequestCode) {

                // A single pick arrives in getData(); a multi-select leaves getData() null and
                // puts every item in ClipData, each getting its own preview task.
                if (data.getData() == null) {
                    progressBar.setVisibility(View.VISIBLE);
                    ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        selectedUris.add(uri);
                        new ImagePreviewTask().execute(uri);
                    }
                } else {

                    Uri uri = data.getData();
                    progressBar.setVisibility(View.VISIBLE);
                    selectedUris.add(uri);
                    new ImagePreviewTask().execute(uri);
                }
                linkPreviewHelper.setSuppressed(true);
                setAttachEnabled(false);
            }else if (requestCode == 5){
                if (data != null) {
                    if (data.getData() != null) {
                        MediaBitrateChecker bitrateChecker = new MediaBitrateChecker(getApplicationContext());
                        DocumentFile file = DocumentFile.fromSingleUri(this, data.getData());
                        String mHashedFileName = file.getName();
                        boolean isHighBitrate = bitrateChecker.isHighBitrate(file);
                        if(isHighBitrate){
                            addVideo(data.getData(), mHashedFileName, "video");
                        }
                        else{
                            addVideo(data.getData(), mHashedFileName, "video");
                        }
                    }
                }
            }else if(requestCode == documentRequestCode){
                // A single document goes straight to addDocument. Multi-select is capped at
                // maxFileCount: with a limit of 3 and 5 picked, items 0 to 2 are tried and the
                // limit toast is shown.
                if(data.getData() != null) addDocument(data.getData());
                else{
                    ClipData clipData = data.getClipData();
                    for(int i = 0; i < clipData.getItemCount() && i < maxFileCount; i++){
                        ClipData.Item item = clipData.getItemAt(i);
                        addDocument(item.getUri());
                    }
                    if(clipData.getItemCount() > maxFileCount){
                        Toast.makeText(getApplicationContext(), getString(R.string.max_upload_file_limit) + maxFileCount + " file(s).", Toast.LENGTH_LONG).show();
                    }
                }
                // The 500 ms delay lets the new rows lay out first, so getBottom reflects them
                // when scrolling.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0,scrollView.getBottom());
                    }
                }, 500);
            }
        }else{
            // The target search returns result code 1 rather than RESULT_OK, so it is handled
            // here. The "activity" extra says whether a channel or a group was chosen.
            if(requestCode == searchRequestCode){
                if(resultCode == 1){
                    // Swaps the icon so the next tap on it resets the target to the profile
                    // instead of searching again.
                    closeIcon.setImageResource(R.drawable.icon_audio_close);
                    String state = data.getStringExtra("activity");
                    if(state.equals("channel"))
                        setupChannelPost(data);
                    else if(state.equals("group")){
                        setupGroupPost(data);
                    }
                }
            }
            else{
                // Any other non-OK result, such as a cancelled document pick, leaves document
                // mode.
                isDocumentMode = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Removes an image or video preview row. The row's tag is the Uri set when it was built, so
     * removal relies on Uri equality.
     */
    private void removeImage(final View itemView, View v) {
        Log.v("sparkfeed", "tag" + itemView.getTag());
        boolean removed = selectedUris.remove(itemView.getTag());
        imageContainer.removeView(itemView);
        Log.v("sparkfeed", "remove result->" + String.valueOf(removed) + "image" + selectedUris.toString());
        updateVoiceRecordEnabled();
        // When nothing is left, the link preview and document attach come back.
        if(selectedUris.size() == 0){
            linkPreviewHelper.setSuppressed(false);
            setAttachEnabled(true);
        }
    }
    
    /**
     * Voice recording is only available while selectedUris is empty.
     */
    private void updateVoiceRecordEnabled() {
        if (selectedUris.size() > 0) {
            voiceRecordButton.setEnabled(false);
        } else {
            voiceRecordButton.setEnabled(true);
        }
    }

    /**
     * Adds one document row after checking the count limit, duplicates, existence and extension.
     * Drive documents start a background download; other documents are read in place. Any
     * exception is reported with a toast and logged.
     */
    private void addDocument(final Uri item) {
        try{
            // Images, voice and camera are locked as soon as a document is offered, before any of
            // the checks below.
            setImageUploadEnabled(false);
            voiceRecordButton.setClickable(false);
            setCameraEnabled(false);
            // Counts every entry in selectedUris against the limit: with maxFileCount 3 and 3
            // attached, 3 + 1 = 4 exceeds it and the limit toast appears.
            if(selectedUris.size() + 1 <= maxFileCount){
                // Duplicates are found by Uri equality, so the same document picked twice is
                // rejected with a toast.
                if (!selectedUris.contains(item)) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    final View itemView = inflater.inflate(R.layout.document_viewer, docCollectionLayout, false);
                    RelativeLayout progressLayout = (RelativeLayout)itemView.findViewById(R.id.progressLayout);
                    ImageView actionButton = (ImageView)itemView.findViewById(R.id.actionBtn);
                    progressLayout.setVisibility(View.GONE);
                    actionButton.setImageResource(R.drawable.close_gray_vector);
                    actionButton.setVisibility(View.VISIBLE);
                    ImageView iconView = (ImageView)itemView.findViewById(R.id.fileTypeImage);
                    TextView fileNameView = (TextView)itemView.findViewById(R.id.fileName);
                    TextView fileSizeView = (TextView) itemView.findViewById(R.id.fileSize);
                    ProgressBar downloadProgressBar = itemView.findViewById(R.id.download_progress_bar);
                    // Drive documents show a drive icon and a "calculating" size. FileDownloadTask
                    // receives the generated name, the display name and the Uri string. This
                    // branch neither adds to selectedUris nor changes attachedFileCount.
                    if(DocumentHelper.isGoogleDriveUri(item) || DocumentHelper.isGoogleDriveLegacyUri(item)){
                        String[] nameAndUri = DocumentHelper.getDriveFileInfo(getApplicationContext(), item);
                        String fileName = nameAndUri[0];
                        String extension = fileName.substring(fileName.lastIndexOf(".")+1);
                        if(!(extension.equals("pdf") || extension.equals("doc") || extension.equals("docx") || extension.equals("xls")
                                || extension.equals("xlsx")|| extension.equals("txt") || extension.equals("csv") || extension.equals("ppt") || extension.equals("pptx"))){
                            Toast.makeText(getApplicationContext(), NewPost.this.getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The generated name keeps the original extension, for example
                        // DOC-<millis>.pdf; the same name is given to removeDownloadingFile so it
                        // can delete the local copy.
                        String actualFileName = "DOC-" +System.currentTimeMillis() + "."+extension;

                        iconView.setImageResource(DocumentHelper.getFileIconResource("drive"));
                        fileNameView.setText(fileName);
                        fileSizeView.setText(R.string.calculating);
                        final View fileView = itemView;
                        final String savedFileName = actualFileName;
                        FileDownloadTask downloadTask = new FileDownloadTask(this, iconView, downloadProgressBar, fileView);
                        downloadTask.execute(actualFileName, fileName, item.toString());
                        downloadTasks.add(downloadTask);
                        downloadProgressBar.setVisibility(View.VISIBLE);
                        // The cancel listener records selectedUris.size() as the row's index at
                        // this moment.
                        actionButton.setOnClickListener(createCancelDownloadListener(fileView, savedFileName, selectedUris.size(),item , downloadTask));

                        docCollectionLayout.addView(itemView);
                        docCollectionLayout.requestFocus();
                        docCollectionLayout.requestFocusFromTouch();
                    }
                    else{
                        downloadProgressBar.setVisibility(View.GONE);
                        final DocumentFile docFile = DocumentFile.fromSingleUri(this, item);
                        String size = DocumentHelper.getItemSizeText(docFile);
                        // A size text of "0 bytes" is taken to mean the document cannot be read,
                        // so it is rejected.
                        if(size.equals("0 bytes")){
                            Toast.makeText(getApplicationContext(), getString(R.string.fileAbsentToast), Toast.LENGTH_LONG).show();
                            return;
                        }
                        String fileName = docFile.getName();
                        String extension = fileName.substring(fileName.lastIndexOf(".")+1);
                        if(!(extension.equals("pdf") || extension.equals("doc") || extension.equals("docx") || extension.equals("xls")
                                || extension.equals("xlsx")|| extension.equals("txt") || extension.equals("csv") || extension.equals("ppt") || extension.equals("pptx"))){
                            Toast.makeText(getApplicationContext(), this.getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Size, count, row and the three parallel lists are updated together,
                        // which keeps index i in selectedUris, fileNames and actualFileNames
                        // pointing at the same document.
                        totalFileSize += docFile.length();
                        int imageResource =  DocumentHelper.getFileIconResource(extension);
                        iconView.setImageResource(imageResource);
                        fileNameView.setText(fileName);
                        fileSizeView.setText(size);
                        attachedFileCount++;
                        docCollectionLayout.addView(itemView);
                        docCollectionLayout.requestFocus();
                        docCollectionLayout.requestFocusFromTouch();
                        selectedUris.add(item);
                        String actualFileName = "DOC-" +System.currentTimeMillis()+"."+extension;
                        actualFileNames.add(actualFileName);
                        fileNames.add(fileName);
                        final View fileView = itemView;
                        final String savedFileName = actualFileName;
                        // The index passed is the position just appended, although
                        // removeAttachedFile recomputes the position with indexOf.
                        actionButton.setOnClickListener(createRemoveDocListener(fileView, savedFileName, selectedUris.size()-1,item));

                        // Tapping the row opens the document in a viewer chosen by DocumentHelper
                        // using its MIME type.
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DocumentHelper.viewDocument(NewPost.this, item, docFile.getType());
                            }
                        });
                    }
                } else {
                    Toast.makeText(this.getApplicationContext(), getString(R.string.file_alread_added), Toast.LENGTH_SHORT).show();
                }
            }
            else{
                Toast.makeText(getApplicationContext(), this.getString(R.string.max_upload_file_limit) + maxFileCount + this.getString(R.string.files),Toast.LENGTH_SHORT).show();
            }

        }catch (Exception e){
            // Any failure while reading the document, such as a null name from DocumentFile, ends
            // here with a toast.
            Toast.makeText(getApplicationContext(), this.getString(R.string.fileNotReadToast), Toast.LENGTH_SHORT).show();
            AppUtils.logException(this.getApplicationContext(), e, null);
            e.printStackTrace();
        }
    }
    /**
     * Binds one row's view, generated name, index and Uri so the row's close button removes
     * exactly that document.
     */
    View.OnClickListener createRemoveDocListener(final View itemView, final String actualFileName, final int index, final Uri item) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeAttachedFile(itemView, item, actualFileName, index, v);
            }

        };
    }

    /**
     * Like createRemoveDocListener but also holds the row's download task, so removal can cancel
     * it.
     */
    View.OnClickListener createCancelDownloadListener(final View itemView, final String actualFileName, final int index, final Uri item, final FileDownloadTask task) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeDownloadingFile(task, itemView, actualFileName, item, index, v);
            }

        };
    }

    /**
     * Routes shared content by type: images become previews and documents become rows. A list must
     * hold a single type: the first item fixes it, and any later mismatch shows a dialog that
     * closes the screen.
     */
    private void handleSharedContent(Object su){
        if(su instanceof ArrayList){
            String sharedFileType = "";
            for(int i = 0; i < ((ArrayList)su).size(); i++){
                String fileType = DocumentHelper.getExtensionFromContentType(this, (Uri.parse(((ArrayList)su).get(i).toString())));
                // A null type finishes the activity, and an unsupported type finishes it with a
                // toast.
                if(i == 0){
                    if(fileType == null)
                        finish();
                    else if(fileType.equalsIgnoreCase("not_supported")){
                        Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    else{
                        sharedFileType = fileType;
                    }
                }
                else{
                    if(fileType == null){
                        finish();
                    }
                    else if(fileType.equalsIgnoreCase("not_supported")){
                        Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    else if(!(sharedFileType.equalsIgnoreCase(fileType))){
                        showDifferentFilesDialog();
                        return;
                    }
                }
            }
            // Every item passed the type check above, so the whole list is attached as images or
            // as documents.
            if(sharedFileType.equalsIgnoreCase("image")){
                for(Object uri : (ArrayList)su){
                    selectedUris.add(Uri.parse(uri.toString()));
                    new ImagePreviewTask().execute(Uri.parse(uri.toString()));
                }
            }
            else if(sharedFileType.equalsIgnoreCase("doc")){
                // Set before addDocument so submitPost sends these documents under "docs".
                isDocumentMode = true;
                for(Object uri : (ArrayList)su){
                    addDocument(Uri.parse(uri.toString()));
                }
            }
            else if(sharedFileType.equalsIgnoreCase("not_supported")){
                Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        else{
            // A single shared item follows the same rules; a null type finishes the activity.
            String fileType = DocumentHelper.getExtensionFromContentType(this, Uri.parse(su.toString()));
            if(fileType != null){
                if(fileType.equalsIgnoreCase("image")){
                    selectedUris.add(Uri.parse(su.toString()));
                    new ImagePreviewTask().execute(Uri.parse(su.toString()));
                }
                else if(fileType.equalsIgnoreCase("doc")){
                    isDocumentMode = true;
                    addDocument(Uri.parse(su.toString()));
                }
                else if(fileType.equalsIgnoreCase("not_supported")){
                    Toast.makeText(getApplicationContext(), getString(R.string.fileNotSupported), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            else
                finish();
        }

        try {
            // Posted after 500 ms so the rows added above are laid out before scrolling to them.
            scrollView.postDelayed(() -> scrollToBottom(), 500);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The dialog cannot be cancelled, so its button is the only way out, and it finishes the
     * activity.
     */
    private void showDifferentFilesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.differentFilesMsg)
                .setCancelable(false)
                .setNegativeButton("Ok", (dialog, id) -> dismissAndFinish(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Does nothing unless a recorder exists and isRecording is set. It then stops and releases the
     * recorder before the UI switches to the playback panel.
     */
    private void stopRecording() {
        if (mediaRecorder != null) {
            if (isRecording) {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;

                audioLayout.setVisibility(View.VISIBLE);
                recordingOptions.setVisibility(View.GONE);
                bottomOptions.setVisibility(View.VISIBLE);
                // Other attachments stay disabled while a recording exists; the close and delete
                // handlers enable them again.
                folderLayout.setEnabled(false);
                cameraLayout.setEnabled(false);
                attachButton.setEnabled(false);


                stopRecordTimer();
                isRecording = false;
                recordButton.setText("Start");
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the sync payload off the main thread, then sends it to the cache update URL on the
     * thread pool. The upload limits are read again when syncReceiver gets "app-updated".
     */
    private void syncUserDetails() {
        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject payload = NotificationRouter.buildSyncPayload(getApplicationContext());
                return payload;
            }

            @Override
            protected void onPostExecute(JSONObject payload) {
                super.onPostExecute(payload);

                SyncRequestTask syncTask = new SyncRequestTask(getApplicationContext(), 1, payload);
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppConstants.updateCacheUrl, payload.toString());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds an image preview row. The row is inflated on the UI thread before execution, the
     * background step only records the Uri, and the image is loaded and the row appended
     * afterwards on the UI thread.
     */
    public class ImagePreviewTask extends AsyncTask<Uri, Bitmap, Bitmap> {
        Uri uri;
        View itemView;
        ImageView pictureView, deleteView;
        ProgressBar progressBar;
        public ImagePreviewTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            itemView = getLayoutInflater().inflate(R.layout.feed_image_disply, null, false);
            pictureView = (ImageView) itemView.findViewById(R.id.picture);
            deleteView = (ImageView) itemView.findViewById(R.id.ivDelete);
            deleteView.setOnClickListener(createImageRemoveListener(itemView));
            pictureView.setOnClickListener(view ->{
            });
            progressBar = (ProgressBar) itemView.findViewById(R.id.imageLoaderProgress);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            try {
                uri = params[0];

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            super.onPostExecute(b);

            // The row is appended before the image finishes loading; the row's spinner hides only
            // on a successful load.
            if (uri != null) {
                    ImageLoader.loadFullWithCallback(uri.toString(), pictureView, new Callback() {
                        @Override
                        public void onSuccess() {
                            try {
                                progressBar.setVisibility(View.GONE);
                                pictureView.setBackgroundColor(Color.parseColor("#00000000"));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                        }
                    });

                // The Uri tag is what removeImage uses to find the matching selectedUris entry.
                itemView.setTag(uri);
                imageContainer.addView(itemView);
                // This hides the activity-wide spinner shown by the multi-file picker, not the
                // row's own spinner.
                NewPost.this.progressBar.setVisibility(View.GONE);
                updateVoiceRecordEnabled();


            }
        }
    }

    /**
     * Builds a video preview row with a cached or asynchronously loaded thumbnail; tapping the
     * thumbnail opens FullScreenPlayer with the file path.
     */
    public class VideoPreviewTask extends AsyncTask<String, Float, Void>{

        String filePath;
        ImageView thumbView, deleteView;
        View itemView;
        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            itemView = getLayoutInflater().inflate(R.layout.feed_video_display, null, false);
            thumbView = itemView.findViewById(R.id.thumbPrev);
            deleteView = itemView.findViewById(R.id.ivDelete);
            deleteView.setOnClickListener(createImageRemoveListener(itemView));
            progressBar = itemView.findViewById(R.id.videoLoaderProgress);

            progressBar.setVisibility(View.VISIBLE);


        }

        @Override
        protected Void doInBackground(String... strings) {
            filePath = strings[0];
            return null;
        }

        @Override
        protected void onPostExecute(Void r) {

            Toast.makeText(NewPost.this,filePath.toString(),Toast.LENGTH_SHORT).show();

            // A cache miss returns null and starts loadVideoThumbnail, which sets the image on
            // this view later.
            Bitmap thumb = getCachedThumbnail(filePath, thumbView);


            if(thumb != null){
                thumbView.setImageBitmap(thumb);

            }

            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), FullScreenPlayer.class);
                    if(filePath!=null) {
                        intent.putExtra("uri", filePath);
                        startActivity(intent); //open full player
                    }
                }
            });

            imageContainer.addView(itemView);
            progressBar.setVisibility(View.GONE);

        }
    }

    /**
     * Builds the upload description for a picked video, adds its path to selectedUris and starts
     * the preview row. It returns null and shows a toast when the file cannot be read or anything
     * throws.
     */
    private JSONObject addVideo(Uri uri, String filehash, String type) {
        try {
            DocumentFile file = DocumentFile.fromSingleUri(this, uri);
            if(file.canRead()) {
                String mFileName = file.getName();
                String fileExtention = mFileName.substring(mFileName.lastIndexOf(".")+1);
                // The hash base is the picked display name, so for clip.mp4 the extension is mp4
                // and the local name becomes clip.mp4.mp4.
                String hashedFileName = filehash +"."+fileExtention;
                String filenameHash = DocumentHelper.getDocsFilePath(getApplicationContext(), hashedFileName);
                File videoFile = new File(filenameHash);
                JSONObject jsonVideo = new JSONObject();

                CalronoHelper.putSafe(jsonVideo, "filepath", uri.toString());
                CalronoHelper.putSafe(jsonVideo, "localFilePath", hashedFileName);
                CalronoHelper.putSafe(jsonVideo, "mode", "new");
                CalronoHelper.putSafe(jsonVideo, "type", type);
                CalronoHelper.putSafe(jsonVideo, "filename", mFileName);
                CalronoHelper.putSafe(jsonVideo, "fileExtension", fileExtention);
                CalronoHelper.putSafe(jsonVideo, "filesize", file.length());
                CalronoHelper.putSafe(jsonVideo, "displyFileSize", DocumentHelper.formatFileSize(file.length()));
                CalronoHelper.putSafe(jsonVideo, "local", true);
                if(type.equals("video")) CalronoHelper.putSafe(jsonVideo, "sub_type", "video");
                // The path part of the content Uri is what gets stored and previewed, not the full
                // content Uri.
                selectedUris.add(Uri.parse(uri.getPath()));
                new VideoPreviewTask().execute(uri.getPath());
                return jsonVideo;
            } else {
                Toast.makeText(getApplicationContext(),  R.string.could_not_complete, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Toast.makeText(getApplicationContext(),  R.string.could_not_complete, Toast.LENGTH_SHORT).show();
        }
        return null;
    }


    // Creates the video thumbnail
    private void loadVideoThumbnail(String path, ImageView imgPreview) {

        // Runs on the serial executor, so thumbnail loads for several videos run one at a time.
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap thumbnail = null;

                // Parsing as a URL picks the method: a string with a protocol goes through
                // extractVideoFrame, while a bare path such as /storage/v.mp4 throws
                // MalformedURLException and falls back to ThumbnailUtils.
                try {
                    //Check if the video file URL is valid
                    URL url = new URL(path);

                    Log.i("bitmap", "doInBackground: "+url);

                    //Get @extract video frame
                    thumbnail = extractVideoFrame(path);

                } catch (MalformedURLException e) {
                    e.printStackTrace();

                    //Using Inbuilt Thumbnail creater
                    thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);

                } catch (Throwable throwable) {
                    // Any other failure, including the Throwable from extractVideoFrame, leaves
                    // the thumbnail null, so nothing is cached.
                    throwable.printStackTrace();
                    thumbnail = null;
                }

                return thumbnail;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);

                //Add thumbnail to cache
                if (result != null) {
                    // Only successful thumbnails are cached, so a failed path is tried again the
                    // next time it is previewed.
                    thumbnailCache.put(path, result);
                    imgPreview.setImageBitmap(result);
                }
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }


    /**
     * Changes clickability and the icon together; the recording handlers use setEnabled instead,
     * which is a separate view flag.
     */
    private void setCameraEnabled(boolean enabled) {
        if (enabled) {
            cameraIcon.setImageResource(R.drawable.camera_vector_active);
            cameraLayout.setClickable(true);
        } else {
            cameraIcon.setImageResource(R.drawable.camera_vector_inactive);
            cameraLayout.setClickable(false);
        }
    }

    private void setAttachEnabled(boolean enabled) {
        if (enabled) {
            attachButton.setImageResource(R.drawable.document_attach_vector_active);
            attachButton.setClickable(true);
        } else {
            attachButton.setImageResource(R.drawable.document_attach_vector_inactive);
            attachButton.setClickable(false);
        }
    }

    private void setImageUploadEnabled(boolean enabled) {
        if (enabled) {
            imageUploadButton.setImageResource(R.drawable.image_vector_active);
            folderLayout.setClickable(true);
        } else {
            imageUploadButton.setImageResource(R.drawable.image_vector_inactive);
            folderLayout.setClickable(false);
        }
    }

    /**
     * Hides the keyboard before leaving, using the tapped view's window token.
     */
    private View.OnClickListener createBackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                onBackPressed();
            }
        };
    }

    /**
     * Must run after setContentView, because every lookup goes into the inflated feed_new_post
     * layout.
     */
    private void bindViews() {
        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        downloadButton = (CircularImageView) findViewById(R.id.downloadButton);
        recordButton = (TextView) findViewById(R.id.recButton);
        CircularImageView profileImage = (CircularImageView) findViewById(R.id.profile_pic);
        nameText = (TextView) findViewById(R.id.name);
        desigText = (TextView) findViewById(R.id.desig);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        postText = (TaggableEditText) findViewById(R.id.postText);
        scrollView = (ScrollView) findViewById(R.id.postContainer);
        audioLayout = (LinearLayout) findViewById(R.id.audioLayout);
        docCollectionLayout = (LinearLayout) findViewById(R.id.docCollectionLayout);
        recordingOptions = (RelativeLayout) findViewById(R.id.recordingOptions);
        voiceRecordButton = (RelativeLayout) findViewById(R.id.voiceRecord);
        spinnerLayout = (LinearLayout) findViewById(R.id.spinnerLayout);
        feedbackSpinner = (Spinner) findViewById(R.id.spinner);
        ImageView startRecordButton = (ImageView) findViewById(R.id.startRecord);
        deleteButton = (ImageView) findViewById(R.id.deleteButton);
        playButton = (LinearLayout) findViewById(R.id.playButton);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        closeButton = (ImageView) findViewById(R.id.close);
        closeIcon = (ImageView) findViewById(R.id.ivClose);
        playIcon = (ImageView) findViewById(R.id.ivPlay);
        folderLayout = (RelativeLayout) findViewById(R.id.folderLayout);
        imageUploadButton = (ImageView) findViewById(R.id.imageUploadBtn);
        cameraLayout = (RelativeLayout) findViewById(R.id.cameraLayout);
        cameraIcon = (ImageView) findViewById(R.id.cameraBtnIcon);
        imageContainer = (LinearLayout) findViewById(R.id.imageContainer);
        bottomOptions = (LinearLayout) findViewById(R.id.bottomOptions);
        recordingTimeText = (TextView) findViewById(R.id.recordingTime);
        linkDisplaySection = findViewById(R.id.linkDisplySection);
        textContainer = (RelativeLayout) findViewById(R.id.textContainer);
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish only schedules the close; the rest of onCreate still runs.
        if(DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId()))
            finish();

        setContentView(R.layout.feed_new_post);
        // Parses the launch extras into action, existingPost, existingDocs, existingTags and
        // isFeedback before the views are bound.
        onNewIntent(getIntent());
        isFeedback = getIntent().getBooleanExtra("isFeedback",false);

        action = getIntent().getStringExtra("action");

        bindViews();

        textContainer.setOnClickListener(v -> toggleKeyboard(v));

        // For an edited post, the text is loaded only when it has no "tags" key. Hashtags are then
        // highlighted, and removing the key listener makes the text read-only.
        if(existingPost != null) {
            if(!existingPost.has("tags"))
                postText.setText(existingPost.optString("text"));

            SpannableString str = FeedViewUtils.highlightHashtags(NewPost.this, null, postText.getText().toString(), accountDetails);
            postText.setText(str);
            postText.setKeyListener(null);
        }

        // With cached limits they are applied at once. Otherwise a blocking dialog shows,
        // syncReceiver is registered and a sync is started, and the receiver fills the limits in
        // later.
        int[] uploadLimits = DocumentHelper.getAccountUploadLimits(getApplicationContext(), accountDetails.optString("accountId"));
        if(uploadLimits == null) {
            syncDialog = new ProgressDialog(this);
            syncDialog.setIndeterminate(true);
            syncDialog.setCancelable(false);
            syncDialog.setMessage(getString(R.string.wait_for_sync));
            syncDialog.show();
            LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("app-updated"));
            syncUserDetails();
        }
        else {
            maxFileCount = uploadLimits[0];
            maxUploadBytes = uploadLimits[1];
        }

        progressBar.setVisibility(View.GONE);



        // Animates image rows as they are added or removed.
        imageContainer.setLayoutTransition(new LayoutTransition());
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        zoomInAnimation.setAnimationListener(this);

        initLinkPreview();

        // Must run before setupPostMode, because shared content switches action to "newPost" here.
        handleIntentExtras();
        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        downloadButton = (CircularImageView)  findViewById(R.id.downloadButton);
        recordButton = (TextView) findViewById(R.id.recButton);
        CircularImageView profileImage = (CircularImageView) findViewById(R.id.profile_pic);
        nameText = (TextView) findViewById(R.id.name);
        desigText = (TextView) findViewById(R.id.desig);

        LayoutInflater layoutInflater = getLayoutInflater();
        layoutInflater.inflate(R.layout.media_player_layout, null);
        deleteButton.setVisibility(View.VISIBLE);

        profileSection = (RelativeLayout) findViewById(R.id.profileSection);

        downloadButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        durationText = (TextView) findViewById(R.id.duration);

        permissionHelper = new PermissionHelper(this);
        // Gives this session's recordings a unique file name.
        recordingFilePrefix = AppDatabase.getInstance(getApplicationContext()).generateUuid();
        attachButton = (ImageView) findViewById(R.id.attachFiles);
        // Opens the document picker in document mode. A permission request with code 180 is made
        // only when both read and write storage are denied; if either is granted, the picker opens
        // directly.
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDocumentMode = true;
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(NewPost.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    180);
                        } else{
                            DocumentHelper.openDocumentPicker(NewPost.this, documentRequestCode);
                        }
                }
                else {
                    DocumentHelper.openDocumentPicker(NewPost.this, documentRequestCode);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // let the window draw the system bar backgrounds
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            getWindow().setStatusBarColor(getResources().getColor(R.color.device_titlebar));
        }
        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        // Feedback mode hides the profile header and shows a two-item type spinner; submitPost
        // sends the selected text as "feedback_type".
        if(isFeedback){
            spinnerLayout.setVisibility(View.VISIBLE);
            feedbackSpinner.setVisibility(View.VISIBLE);
            profileSection.setVisibility(View.GONE);
            String[] items = {getString(R.string.suggestion), getString(R.string.bug)};
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item,
                    items);
            feedbackSpinner.setAdapter(arrayAdapter);
            setupToolbar(getString(R.string.feedback), createBackClickListener());
        }else{
            setupToolbar(getString(R.string.text_title_new_post), createBackClickListener());
        }


        // Must be loaded before setupPostMode, because fillProfileHeader reads the name and
        // designations from it; it also scopes tag suggestions to this account and user.
        userDetails = CacheStore.getJsonObject(this, "userDetails_" + accountDetails.optString("accountId"));
        postText.setSearchContext(userDetails.optString("accountId"), userDetails.optString("userid"));
        postText.attachSuggestions(null,textContainer);


        setupPostMode();

        // Restored documents lock document attach here, and image, voice and camera at the end of
        // onCreate.
        if(existingDocs!=null) {
            restoreExistingDocs();
            setAttachEnabled(false);
        }

        if (!isFeedback) {
            postText.setHint(Html.fromHtml(getString(R.string.tagInPostMsg)));
        }

        // Discards the recording panel: it stops any active recording, clears audioPath so
        // submitPost attaches no audio, stops playback and resets the seek bar.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
                audioLayout.setVisibility(View.GONE);
                recordingOptions.setVisibility(View.GONE);
                folderLayout.setEnabled(true);
                cameraLayout.setEnabled(true);
                audioPath = null;
                if (mediaPlayer != null)
                    mediaPlayer.stop();
                isRecording = false;
                recordingTimeText.setText("00:00");
                mediaPlayer = null;
                bottomLayout.setVisibility(View.VISIBLE);
                bottomOptions.setVisibility(View.VISIBLE);
                resetPlayer();
            }
        });

        // Only reveals the recording controls; recording starts from recordButton.
        voiceRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDocumentMode = false;
                recordingOptions.setVisibility(View.VISIBLE);
                bottomOptions.setVisibility(View.GONE);

            }
        });

        // The video option is hidden, so its click listener below is only reachable if the layout
        // is shown again.
        videoLayout.setVisibility(View.GONE);// video upload option is hidden

        videoLayout.setOnClickListener(createVideoClickListener());

        // Clears document mode first, so if permission is still pending, the 4096 result branch
        // opens the image picker rather than the document picker.
        folderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDocumentMode = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The picker opens here only when requestPermission returns true; otherwise
                    // onRequestPermissionsResult opens it after a grant.
                    if (permissionHelper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 4096)) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                        FeedViewUtils.openImagePicker(NewPost.this, multiFileRequestCode, false);
                    }
                } else
                    FeedViewUtils.openImagePicker(NewPost.this, multiFileRequestCode, false);
            }
        });

        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(postText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });

        // Asks for the camera permission with code 121 when missing; a grant opens the camera from
        // onRequestPermissionsResult.
        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isDocumentMode = false;
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(NewPost.this,
                                new String[]{Manifest.permission.CAMERA},
                                121);
                    } else{
                        openCamera();
                    }
                } else {
                    openCamera();
                }

            }
        });
        // The button's label carries the state: the start label begins a recording and the stop
        // label ends it. isRecording is set before the recorder is built, and an exception during
        // prepare or start is logged and undoes the recording state.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is trimmed before comparing with the start string, while the stop
                // check below compares the raw text.
                if (recordButton.getText().toString().trim().equals(getString(R.string.start))) {
                    try {
                        // When RECORD_AUDIO is still missing, code 9192 routes the grant to
                        // RecordPermissionCallback, which starts the recording.
                        if (permissionHelper.requestPermission(Manifest.permission.RECORD_AUDIO, 9192)) {
                            if (!isRecording) {
                                isRecording = true;
                                setupRecorder();
                                mediaRecorder.prepare();
                                mediaRecorder.start();
                                startRecordTimer();
                                recordButton.setText(R.string.stop);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Recording-->", Log.getStackTraceString(e));
                        isRecording = false;
                        audioPath = null;
                        if (mediaRecorder != null) {
                            mediaRecorder.release();
                            mediaRecorder = null;
                        }
                    }
                } else if (recordButton.getText().equals(getString(R.string.stop))){
                    stopRecording();
                }
            }
        });
        // The first tap creates a player from audioPath, prepares and starts it, sets the seek bar
        // range to the duration in milliseconds and starts the progress loop; later taps toggle
        // pause and resume.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(audioPath);
                        playIcon.setImageResource(R.drawable.icon_pause);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                    mediaPlayer.start();
                    seekBar.setMax(mediaPlayer.getDuration());
                    startProgressUpdates();
                } else if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playIcon.setImageResource(R.drawable.icon_play);
                } else if (!mediaPlayer.isPlaying()) {
                    {
                        if (mediaPlayer != null) {

                            mediaPlayer.start();
                            playIcon.setImageResource(R.drawable.icon_pause);
                        }
                    }

                }


                Log.v("sparkfeed", "Audio recorded successfully");
            }

        });

        // Deletes the finished recording: clears audioPath, stops playback and re-enables the
        // other attachment buttons.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioLayout.setVisibility(View.GONE);
                folderLayout.setEnabled(true);
                cameraLayout.setEnabled(true);
                attachButton.setEnabled(true);
                audioPath = null;
                if (mediaPlayer != null) mediaPlayer.stop();
                isRecording = false;
                recordingTimeText.setText("00:00");
                mediaPlayer = null;
                bottomLayout.setVisibility(View.VISIBLE);
                resetPlayer();
            }

        });

        // Seeks only when the user releases the thumb, using the progress as a position in
        // milliseconds.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });

        // With a channel or group chosen, the tap returns to posting on the profile; otherwise it
        // opens the search to pick a target, whose result code 1 is handled in onActivityResult.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!postTarget.equals("profile")) {
                    resetToProfile();
                }
                else{
                    Intent intent = new Intent(NewPost.this, GlobalSearchFragmentActivity.class);
                    intent.putExtra("action", "select");
                    startActivityForResult(intent, searchRequestCode);
                }
            }
        });
        // Applied last so restored documents keep image, voice and camera locked after all the
        // listeners are set.
        if(existingDocs != null){
            setImageUploadEnabled(false);
            voiceRecordButton.setClickable(false);
            setCameraEnabled(false);
        }
    }

    /**
     * A max of 0 empties the bar until the next play sets the duration again.
     */
    private void resetPlayer() {
        seekBar.setMax(0);
        seekBar.setProgress(0);
        playIcon.setImageResource(R.drawable.icon_play);

    }

    /**
     * Checks run in order: network, active recording, empty post, running downloads, size limit.
     * Only then is the request built, and the screen finishes once it is sent or returned.
     */
    private void submitPost() {
        if (NetworkUtils.isConnected(getApplicationContext())) {
            if(isRecording){
                SnackbarHelper.createDismissSnackbar(this, findViewById(R.id.root_layout), getString(R.string.recoding_in_progress_text)).show();
            }
            else{
                // A post counts as empty only when the text is blank, no attachment is selected
                // and no recording exists.
                if ((postText.getText().toString().trim()).equals("") &&
                        selectedUris.size() < 1 && audioPath == null) {
                    // Drive rows are not in selectedUris, so a document post with only downloading
                    // files reaches this branch and is told to wait instead of being called empty.
                    if (isDocumentMode && hasRunningDownloads()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.wait_for_all_downloads), Toast.LENGTH_LONG).show();
                        return;
                    }
                    SnackbarHelper.createDismissSnackbar(this, findViewById(R.id.root_layout), getString(R.string.post_is_empty_text)).show();

                } else {

                    if(hasRunningDownloads()){
                        Toast.makeText(getApplicationContext(), getString(R.string.wait_for_all_downloads), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // For example, a 1,048,576-byte limit with documents totalling 1,500,000 bytes
                    // shows the limit toast and nothing is sent.
                    if(totalFileSize > maxUploadBytes){
                            Toast.makeText(getApplicationContext(), getString(R.string.max_upload_limit) + DocumentHelper.formatFileSize(maxUploadBytes), Toast.LENGTH_LONG).show();
                            return;
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                    // Kept in a field so the built post stays available on the activity.
                    postJson = new JSONObject();
                    try {
                        Calendar cal = Calendar.getInstance();
                        JSONArray array = new JSONArray();

                            // Each document entry combines index i from selectedUris, fileNames
                            // and actualFileNames with its length. An empty list switches document
                            // mode off, so an empty "images" array is sent instead.
                            if(isDocumentMode){
                                if(selectedUris.size() == 0)
                                    isDocumentMode = false;
                                for (int i = 0; i < selectedUris.size(); i++) {
                                    JSONObject obj = new JSONObject();
                                    try {
                                        DocumentFile file = DocumentFile.fromSingleUri(this, selectedUris.get(i));
                                        obj.put("filename", fileNames.get(i));
                                        obj.put("actual_filename", actualFileNames.get(i));
                                        obj.put("filepath", selectedUris.get(i));
                                        obj.put("filesize", file.length());
                                        Log.e(selectedUris.get(i).toString(), fileNames.get(i) + "-" + actualFileNames.get(i));
                                        array.put(obj);
                                    }catch (NullPointerException e){
                                        e.printStackTrace();
                                        Toast.makeText(getApplicationContext(), getString(R.string.errorToast), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            }
                            else{
                                // Outside document mode, every entry is sent as a plain Uri
                                // string.
                                for (int i = 0; i < selectedUris.size(); i++) {
                                    array.put(selectedUris.get(i).toString());
                                }
                            }


                        // The profile target adds no target keys; channel and group posts carry
                        // both the full JSON and the id.
                        if(postTarget.equals("channel")) {
                            postJson.put("postedIn", "channel");
                            postJson.put("channel", channel.getJson());
                            postJson.put("channelId", channel.getChannelId());
                        }else if(postTarget.equals("group")) {
                            postJson.put("postedIn", "group");
                            postJson.put("group", group.getJson());
                            postJson.put("groupId", group.getId());
                        }
                        postJson.put("timezone", FeedViewUtils.getTimeZoneId());
                        postJson.put("liked", false);
                        postJson.put("isLocal", true);
                        if(isDocumentMode)
                            postJson.put("docs", array);
                        else
                            postJson.put("images",array);
                        postJson.put("device", "android");
                        postJson.put("createdAt", DateStringConverter.format(cal.getTime()));
                        // A recording is sent under four keys, all holding the same local path.
                        if(audioPath != null){
                            postJson.put("attachment","audios");
                            postJson.put("voice", audioPath);
                            JSONArray audios = new JSONArray();
                            audios.put(audioPath);
                            postJson.put("audios", audios);
                            postJson.put("tempAudio", audioPath);
                        }
                        // The preview is included only while its section is visible, so suppressed
                        // or closed previews are left out.
                        if(linkDisplaySection.getVisibility() == View.VISIBLE) {
                            postJson.put(AppConstants.urlMetadataKey, linkPreviewHelper.toJson());
                        }
                        if(isFeedback){
                            postJson.put("feedback_type", feedbackSpinner.getSelectedItem().toString());
                            postJson.put("name", FeedViewUtils.getUserFullName(getApplicationContext()));
                            postJson.put("deviceInfo", CalronoHelper.buildDeviceInfo(this));
                        }
                        else
                        {
                            postJson.put("type", "post");
                        }

                        // org.json removes a key when put with null, so a blank text leaves "text"
                        // out of the post entirely.
                        if (postText.getText().toString().trim().equals("")) {
                            postJson.put("text", null);
                        } else {

                            Editable editableText = postText.getText();
                            postJson.put("text", editableText.toString());
                            // Tags are read from the editor only for new posts; an edited post
                            // resends its original tags.
                            if(existingTags==null) {
                                JSONArray tagsArray = FeedViewUtils.getTaggedUsersJson(postText);
                                if(tagsArray != null && tagsArray.length()!=0)
                                    postJson.put("tags", tagsArray);
                            }
                            else postJson.put("tags", existingTags);

                        }

                        JSONObject request = new JSONObject();
                        // Feedback goes to the sandbox URL ending in /feedback/, and posts go to
                        // the base URL ending in /post/; both include the account and user ids.
                        if(isFeedback)
                            request.put("url", AppConstants.sandboxUrl + "sparkfeed/" +accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/feedback/");
                        else request.put("url", AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/post/");
                        JSONObject ownerJson = new JSONObject();
                        JSONObject userDetails = CacheStore.getJsonObject(getApplicationContext(),"userDetails_" + accountDetails.optString("accountId"));
                        ownerJson.put("profile_pic_thumbnail", FeedViewUtils.getProfilePicThumbnailUrl(getApplicationContext()));
                        ownerJson.put("_id", userDetails.optString("userid"));
                        ownerJson.put("gender", userDetails.optString("gender"));
                        ownerJson.put("name", userDetails.optString("firstName") + " " + userDetails.optString("lastName"));
                        ownerJson.put("designations", FeedViewUtils.getDesignationsSummary(getApplicationContext(), accountDetails.optString("accountId")));
                        postJson.put("owner", ownerJson);
                        request.put("data", postJson);
                        // Shared, edited and feedback posts are uploaded here on a new thread, and
                        // the callback reports the outcome with toasts after the screen has
                        // closed.
                        if(isSharing || isFeedback){

                            Toast.makeText(getApplicationContext(), getString(R.string.shraringToast), Toast.LENGTH_LONG).show();
                            PostUploader uploader = new PostUploader(this, new PostCallback() {
                                @Override
                                public void onResult(String result, int code) {
                                    if (code == 200) {
                                        JSONObject jsonResult = CalronoHelper.parseJson(result);
                                        if(jsonResult.optBoolean("success")) {
                                            if(NewPost.this.isSharing)
                                                Toast.makeText(getApplicationContext(), getString(R.string.successToast), Toast.LENGTH_LONG).show();
                                        }
                                        else
                                            Toast.makeText(getApplicationContext(), getString(R.string.errorToast), Toast.LENGTH_LONG).show();
                                    }else
                                        Toast.makeText(getApplicationContext(), getString(R.string.serverConnFailToast), Toast.LENGTH_LONG).show();
                                }
                            }, 2, accountDetails.optString("accountId"), request, action);
                            new Thread(uploader).start();
                        }
                        else{
                            // Otherwise the full request goes back to the caller as a string under
                            // "data", with result code 2.
                            Intent intent = new Intent();
                            intent.putExtra("data", request.toString());
                            setResult(2, intent);
                        }

                        if(isFeedback)
                            Toast.makeText(getApplicationContext(), getString(R.string.toast_feedback_ack), Toast.LENGTH_LONG).show();
                        // Runs in both paths; the upload thread keeps going after the activity
                        // finishes.
                        finish();
                    } catch (Exception e) {
                        Log.e("SomeEror-->", Log.getStackTraceString(e));
                        e.printStackTrace();
                    }
                }
            }
        } else
            Toast.makeText(getApplicationContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the recording once RECORD_AUDIO is granted through request 9192. A prepare failure is
     * only printed before start is attempted.
     */
    private class RecordPermissionCallback extends PermissionCallback {
        @Override
        public void onPermissionGranted(int requestKey) {
            if(!isRecording) {
                isRecording = true;
                recordButton.setText(R.string.stop);
                setupRecorder();
                try {
                    mediaRecorder.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mediaRecorder.start();
                startRecordTimer();
            }
        }
    }

    /**
     * Configures AAC audio in an ADTS stream at 256 kbps, stereo, 44.1 kHz. Source, then format,
     * then encoder is the order MediaRecorder requires.
     */
    private void setupRecorder() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(256 * 1000);
        mediaRecorder.setAudioChannels(2);
        mediaRecorder.setAudioSamplingRate(44100);
        mediaRecorder.setOutputFile(createRecordingPath());
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                Log.v("rec", "" + extra);
            }
        });
    }

    /**
     * Records into an app-private directory, created if missing, at <dir>/<prefix><extension>; the
     * assignment in the return also sets audioPath.
     */
    private String createRecordingPath() {
        File recordingsDir = getDir(FeedViewUtils.AUDIO_FOLDER_NAME, Context.MODE_PRIVATE);
        if (recordingsDir.exists() == false) {
            recordingsDir.mkdirs();
        }
        return audioPath = recordingsDir.getAbsolutePath() + "/" + recordingFilePrefix + FeedViewUtils.AUDIO_EXTENSION;
    }

    /**
     * newPost shows the user's own header and lets a tap pick another target. channelPost and
     * groupPost hide closeIcon so the target stays fixed, and wrap the id in a fresh intent to
     * reuse the search-result setup methods. Any other action leaves the header unset.
     */
    private void setupPostMode() {
        if(action != null && action.equals("newPost")){
            fillProfileHeader();
            bindSearchClick();
        }
        else if(action != null && action.equals("channelPost")){
            closeIcon.setVisibility(View.INVISIBLE);
            Intent intent = new Intent();
            intent.putExtra("channel_id",getIntent().getStringExtra("channel_id"));
            setupChannelPost(intent);
        }
        else if(action != null && action.equals("groupPost")){
            closeIcon.setVisibility(View.INVISIBLE);
            Intent intent = new Intent();
            intent.putExtra("group_id", getIntent().getStringExtra("group_id"));
            setupGroupPost(intent);
        }
    }

    /**
     * Loads the group by id from GroupStore; the header shows the group name and its picture, with
     * the designation line hidden.
     */
    private void setupGroupPost(Intent data) {
        postTarget = "group";
        String gid = data.getStringExtra("group_id");
        GroupStore groupStore = new GroupStore(getApplicationContext());
        group = groupStore.getGroup(gid);

        nameText.setText(group.getName());
        desigText.setText("");
        desigText.setVisibility(View.GONE);
        FeedViewUtils.bindProfilePicWithLoader(findViewById(R.id.profileSec),group.getJson(), CalronoHelper.dpToPx(35, getApplicationContext()));
    }

    /**
     * Loads the channel by id from ChannelStore; the header shows its name, hashtag and picture.
     */
    private void setupChannelPost(Intent data) {
        postTarget = "channel";
        String cid = data.getStringExtra("channel_id");
        ChannelStore channelStore = new ChannelStore(getApplicationContext());
        channel = channelStore.findById(cid);

        nameText.setText(channel.getName());
        desigText.setText(channel.getHashtag());
        FeedViewUtils.bindProfilePicWithLoader(findViewById(R.id.profileSec),channel.getJson(), CalronoHelper.dpToPx(35, getApplicationContext()));

    }

    /**
     * Shows the first designation plus a count of the rest: three designations give "<first> +2"
     * and one gives just the name. With none parsed, the line is hidden.
     */
    private void fillProfileHeader() {
        FeedViewUtils.bindProfilePic(findViewById(R.id.profileSec),userDetails,CalronoHelper.dpToPx(35, getApplicationContext()));
        nameText.setText(userDetails.optString("firstName"));

        JSONArray designations = CalronoHelper.parseJsonArray(userDetails.optString("designations"));
        if (designations != null) {
            desigText.setVisibility(View.VISIBLE);
            // An empty array keeps the line visible but leaves its text unchanged.
            if(designations.length() > 1){
                JSONObject desigObj = designations.optJSONObject(0);
                desigText.setText(desigObj.optString("name") + " +" + (designations.length() - 1));
            }
            else if(designations.length() == 1){
                JSONObject desigObj = designations.optJSONObject(0);
                desigText.setText(desigObj.optString("name"));
            }
        } else{
            desigText.setVisibility(View.GONE);
        }
    }

    /**
     * The search result comes back through onActivityResult with result code 1.
     */
    private void bindSearchClick() {
        profileSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewPost.this, GlobalSearchFragmentActivity.class);
                intent.putExtra("action", "select");
                startActivityForResult(intent, searchRequestCode);
            }
        });
    }

    /**
     * Restores the search icon so the next tap on closeIcon opens the target search again.
     */
    public void resetToProfile() {
        closeIcon.setImageResource(R.drawable.close_mini);
        postTarget = "profile";
        fillProfileHeader();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Grabs a frame through MediaMetadataRetriever, using the header-map overload from API 14 on.
     * The retriever is released in finally, and any failure is rethrown as a Throwable carrying
     * the message.
     */
    public Bitmap extractVideoFrame(String videoPath) throws Throwable {


        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (Build.VERSION.SDK_INT >= 14)
                retriever.setDataSource(videoPath, new HashMap<String, String>());
            else
                retriever.setDataSource(videoPath);

            return retriever.getFrameAtTime();

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + ex.getMessage());
        } finally {
            if (retriever != null) {
                retriever.release();
            }
        }
    }
    /**
     * Minutes wrap at each hour: 3725 seconds gives 125 / 60 = 2 minutes and 5 seconds, shown as
     * "02:05".
     */
    public String formatSeconds(int timeInSeconds)
    {
        int minutes = timeInSeconds % 3600 / 60;
        int seconds = timeInSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
    /**
     * Ticks every 1000 ms with no initial delay on the Timer's thread, posting each update through
     * a Handler created on the calling main thread. The display reads 00:00 first, then 00:01
     * about a second later.
     */
    public void startRecordTimer(){
        Handler recordTimerHandler = new Handler();
        recordTimerTask = new TimerTask() {
            private void showElapsedTime() {
                String time = formatSeconds(recordSeconds);

                recordingTimeText.setText(time);
                recordSeconds++;
            }

            @Override
            public void run() {
                recordTimerHandler.post(() -> showElapsedTime());
            }
        };
        recordTimer = new Timer();
        recordTimer.schedule(recordTimerTask, 0, 1000);
    }
    /**
     * Must only run after startRecordTimer, because the task is cancelled without a null check.
     */
    public void stopRecordTimer(){
        recordTimerTask.cancel();
        recordTimerTask = null;
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        recordSeconds = 0;
    }

    /**
     * The result arrives in onActivityResult under attachActivityRequestCode, 5.
     */
    private void openVideoPicker(){
        Intent chooseVideoIntent = new Intent();
        chooseVideoIntent.setType("video/*");
        chooseVideoIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(chooseVideoIntent, attachActivityRequestCode);
    }

    /**
     * Set by the video button before any permission prompt or picker opens.
     */
    boolean videoPickRequested = false;

    /**
     * Releases an active recorder even mid-recording so the microphone is freed; the field itself
     * is not cleared.
     */
    @Override
    public void finish() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        super.finish();
    }

    /**
     * The loop keeps re-posting every 100 ms but updates the bar and duration only while playing;
     * onDestroy ends it.
     */
    public void startProgressUpdates() {
        handler.postDelayed(progressUpdater, 100);
    }
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && mediaPlayer != null && mediaPlayer.isPlaying()) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                durationText.setText(FeedViewUtils.formatDuration(mediaPlayer.getCurrentPosition()));
            }
            handler.postDelayed(this, 100);
        }
    };


    /**
     * A cache hit returns the bitmap at once; a miss starts an asynchronous load and returns null.
     */
    private Bitmap getCachedThumbnail(String path, ImageView imageView){
        if(thumbnailCache.get(path.toString()) != null) {
            return thumbnailCache.get(path.toString());
        } else {
            loadVideoThumbnail(path, imageView);
            return null;
        }
    }

    /**
     * Handles content shared from other apps: text goes into the editor, while streams are
     * attached after a login check and storage permission. Either way the post becomes a directly
     * uploaded newPost.
     */
    public void handleIntentExtras() {
        Bundle data = getIntent().getExtras();
        if (data == null) {
            return;
        }
        String text = data.getString(Intent.EXTRA_TEXT);
        if (text != null && !text.equals("")) {
            if(!CalronoHelper.isLoggedIn(this)){
                Toast.makeText(getApplicationContext(), getString(R.string.logged_out_while_share_msg) , Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The leading newline and a cursor at 0 leave an empty first line above the shared
            // text for the user's own words.
            postText.setText("\n" + text);
            postText.setSelection(0);
        } else {
            sharedData = data.get(Intent.EXTRA_STREAM);
            if (sharedData == null) {
                return;
            }
            if(!CalronoHelper.isLoggedIn(this)){
                Toast.makeText(getApplicationContext(), getString(R.string.logged_out_while_share_msg) , Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Request code 4096 is made if either read or write storage is missing. Its result is
            // handled after isSharing is set below, so it takes the sharing branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(NewPost.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            4096);
                } else{
                    handleSharedContent(sharedData);
                }
            }
            else {
                handleSharedContent(sharedData);
            }

        }
        // Reached only when text or a stream was shared; the early returns leave action and
        // isSharing unchanged.
        action = "newPost";
        isSharing = true;
    }
    JSONObject postJson = null;
    /**
     * True while at least one Drive download is still RUNNING; finished and cancelled tasks do not
     * count.
     */
    private boolean hasRunningDownloads() {
        for(int i = 0; i < downloadTasks.size(); i++){
            if(downloadTasks.get(i).getStatus()== AsyncTask.Status.RUNNING)
                return true;
        }
        return false;
    }

    /**
     * Relabels the done item's custom view as Post and submits on tap; the bar title depends on
     * feedback mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        MenuItem item = menu.findItem(R.id.action_done);
        final TextView menuItemText = (TextView) item.getActionView().findViewById(R.id.menuItemText);
        menuItemText.setText(getString(R.string.post));
        menuItemText.setTextColor(themeConfig.primaryTextColor);
        menuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPost();
            }
        });
        if(isFeedback)
            getSupportActionBar().setTitle(getString(R.string.new_feedback));
        else
            getSupportActionBar().setTitle(getString(R.string.new_post));

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Drops a Drive row whose file could not be added and tells the user.
     */
    public void DriveFileAddingError(View itemView) {
        docCollectionLayout.removeView(itemView);
        Toast.makeText(getApplicationContext(), getString(R.string.fileNotaddedToast), Toast.LENGTH_LONG).show();
    }

    /**
     * Called directly from onCreate as well as for new intents. A "post" extra marks an edit:
     * existing docs and tags are kept and the post is uploaded directly.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if(bundle!=null){
            if(bundle.containsKey("action"))
                action = bundle.getString("action");
            if(bundle.containsKey("post")){
                String existingPostDetailsString= bundle.getString("post");
                try {
                    existingPost = new JSONObject(existingPostDetailsString);
                    existingDocs = existingPost.optJSONArray("docs");
                    existingTags = existingPost.optJSONArray("tags");
                    NewPost.this.isSharing = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Document mode is set even when the post JSON fails to parse.
                NewPost.this.isDocumentMode = true;
            }
            // Any intent with extras resets feedback mode from them, defaulting to false.
            isFeedback = bundle.getBoolean("isFeedback",false);
        }
    }



    /**
     * The receiver is dropped while paused; onResume registers it again if the sync dialog is
     * still waiting.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Re-registers the sync receiver while limits are still awaited, unregistering first so it is
     * never registered twice. If the limits arrived while paused, it runs the receiver directly to
     * close the dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (syncDialog != null && syncDialog.isShowing()) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.unregisterReceiver(syncReceiver);
            manager.registerReceiver(syncReceiver, new IntentFilter("app-updated"));
            if (DocumentHelper.getAccountUploadLimits(getApplicationContext(), accountDetails.optString("accountId")) != null)
                syncReceiver.onReceive(this, null);
        }
    }

    /**
     * Stops the progress loop before releasing the player, so the loop never touches a released
     * player.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Routes permission results by request code: 9192 starts recording, 4096 resumes sharing or
     * reopens a picker, 121 opens the camera, and every other code falls through to
     * permissionHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 9192){
            permissionHelper.onRequestPermissionsResult(requestCode, new RecordPermissionCallback(), permissions, grantResults);
            return;
        }

        // While sharing, a denial finishes the screen, since the shared files cannot be read.
        if(requestCode == 4096) {
            if (isSharing) {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleSharedContent(sharedData);
                } else {
                    finish();
                }
                return;
            }

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);
                // isDocumentMode, set by the button that asked, decides which picker reopens after
                // the grant.
                if (!isDocumentMode) {
                    FeedViewUtils.openImagePicker(NewPost.this, multiFileRequestCode, false);
                } else
                    DocumentHelper.openDocumentPicker(NewPost.this, documentRequestCode);

            }
            return;
        }

        if(requestCode == 121){

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
            return;
        }
        // Codes without their own branch, including 180, reach permissionHelper with no callback.
        permissionHelper.onRequestPermissionsResult(requestCode, null, permissions, grantResults);
    }
}
