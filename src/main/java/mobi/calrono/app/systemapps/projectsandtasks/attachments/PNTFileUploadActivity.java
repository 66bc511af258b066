/*
 * Lets the user collect attachments from the camera, the image picker or the document picker and
 * shows them in a two-column grid, optionally tagging all of them with tags chosen in a bottom
 * sheet. Picker results come back through onActivityResult by request code (1 camera, 2 gallery, 3
 * documents) and end in addAttachmentItem or, for Google Drive URIs, in uploadDocument, which
 * lists the item as "downloading" and copies it locally with FileDownloadTask. The attachments
 * list is shared with AttachmentsAdapter, so each insertion is followed by an adapter
 * notification. Pending Drive downloads are tracked in driveFiles and restarted when the activity
 * is recreated. The done action returns the list as a parcelable result, with the selected tag ids
 * set on each item.
 */
package mobi.calrono.app.systemapps.projectsandtasks.attachments;

import android.Manifest;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kotlin.Pair;

import mobi.calrono.app.R;
import mobi.calrono.app.databinding.AttachmentsTagsBaseBinding;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.BaseProjectActivity;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectTaskForm;
import mobi.calrono.app.systemapps.projectsandtasks.GridSpacingItemDecoration;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TagsAdapter;
import mobi.calrono.app.util.FileMetadata;
import mobi.calrono.appsv2.FileDownloadTask;
import mobi.calrono.appsv2.ImageResultListener;
import mobi.calrono.appsv2.camera.CameraActivity;

import org.json.JSONObject;

public class PNTFileUploadActivity extends BaseProjectActivity implements View.OnClickListener, AttachmentsAdapter.EmptyListener {
    private AttachmentsTagsBaseBinding binding;

    /**
     * Limit in bytes: 10 * 1024 * 1024 = 10,485,760. It is compared with raw byte sizes before
     * they are divided by 1024 for display; being public, static and non-final, other code can
     * change it.
     */
    public static int MAX_FILE_SIZE = 10 * 1024 * 1024; /*10 MB*/
    private AttachmentsAdapter attachmentsAdapter;
    private TagsAdapter tagsAdapter;

    /**
     * Passed by reference to AttachmentsAdapter in initViews; onCreate replaces it from saved
     * state and then calls updateAttachments so the adapter sees the new list.
     */
    private List<Attachments> attachments = new ArrayList<>();
    private List<TagsDetail> selectedTags = new ArrayList<>();
    private List<String> selectedTagIds = new ArrayList<>();
    /**
     * Drive downloads still running: fileId in underscore form mapped to the original Drive URI
     * string. Entries are added when a download starts and removed on success or failure; the map
     * is saved with the instance state so onCreate can restart the rest.
     */
    private HashMap<String, String> driveFiles = new HashMap<>();

    /**
     * Matched with contains, so the check is exact and case-sensitive against these lowercase
     * values; used by handleFileUri, addAttachmentItem and uploadDocument.
     */
    private ArrayList<String> allowedExtensions = new ArrayList<>(Arrays.asList("jpg", "jpeg", "pdf", "doc", "docx",
            "xls", "xlsx", "txt", "png", "csv", "ppt", "pptx"));

    /**
     * Replaces the bottom sheet content with a tag picker form (form type 5) seeded with the
     * current selection; the choice is read back by prepareDetailContent when done is pressed
     * while the sheet is open.
     */
    private void showTagsPicker() {

        View v = getLayoutInflater().inflate(R.layout.custom_add_tags_layout, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        binding.layout.removeAllViews();
        binding.layout.addView(v);
        toggleBottomSheet();

        JSONObject jsonObject = CalronoHelper.buildJson("hintText", R.string.search_here,
                "selectedTags", selectedTags,
                "selectedTagsIds", selectedTagIds);

        detailModel = new ProjectTaskForm(this, 5, v, jsonObject, false);
        detailModel.initForm();
        contentHelper.setStyledTitle("Select Tags");
    }


    /**
     * Appends one item, swaps the empty-state buttons for the action buttons, notifies the adapter
     * of the single insert at the last index and scrolls there; the size check is always true
     * after the add.
     */
    private void addAttachment(Attachments attachmentItem) {
        attachments.add(attachmentItem);
        if (attachments.size() > 0) {
            showAttachmentsList();
        }
        attachmentsAdapter.notifyItemInserted(attachments.size() - 1);
        binding.attachmentsList.smoothScrollToPosition(attachments.size() - 1);
    }


    /**
     * Handles a non-Drive document: size in bytes is checked first, then the extension derived
     * from the content type, and only then does addAttachmentItem build the item, querying the
     * metadata again. For example 12,000,000 bytes exceeds 10,485,760, so a long toast is shown
     * and nothing is added. Null metadata or any exception ends in the generic failure toast.
     */
    private void handleFileUri(Uri uri, String type, String fileId) {
        try {
            Pair<String, Long> fileMetaData = FileMetadata.queryNameAndSize(PNTFileUploadActivity.this, uri);
            if (fileMetaData != null) {
                long fileSize = fileMetaData.getSecond();

                if (fileSize <= MAX_FILE_SIZE) {
                    String fileName = fileMetaData.getFirst();

                    String fileExtension = DocumentHelper.getExtensionFromContentType(PNTFileUploadActivity.this, uri);

                    if (allowedExtensions.contains(fileExtension)) {
                        // The id arrives in underscore form and is stored on the attachment in
                        // hyphen form.
                        addAttachmentItem(uri, type, fileId.replace("_", "-"), false);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.fileNotSupported, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.max_upload_limit) + " 10 MB", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.could_not_complete, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.could_not_complete, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * A multi-selection arrives as ClipData with getData() null; a single selection arrives in
     * getData(). Each URI gets a fresh id and content type "doc", then goes to uploadDocument if
     * it is a Drive URI, otherwise to handleFileUri.
     */
    private void handleDocumentResult(Intent data) {
        if (data != null) {
            if (data.getData() == null) {
                ClipData clipData = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    clipData = data.getClipData();
                }
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        String mimeType = "doc";

                        // Underscore form is the driveFiles key; attachments store the hyphen
                        // form, and onCreate converts back to look downloads up.
                        String fileId = UUID.randomUUID().toString().replace("-", "_");

                        if (DocumentHelper.isGoogleDriveUri(uri) || DocumentHelper.isGoogleDriveLegacyUri(uri)) {
                            uploadDocument(fileId, uri);
                        } else {
                            handleFileUri(uri, mimeType, fileId);
                        }
                    }
                }

            } else {
                String fileId = UUID.randomUUID().toString().replace("-", "_");
                Uri uri = data.getData();
                String mimeType = "doc";
                if (DocumentHelper.isGoogleDriveUri(uri) || DocumentHelper.isGoogleDriveLegacyUri(uri)) {
                    uploadDocument(fileId, data.getData());
                } else {
                    handleFileUri(uri, mimeType, fileId);
                }
            }
        }
    }


    /**
     * Builds and appends one Attachments entry. Camera and ordinary URIs take name and size from
     * the content resolver query, Drive URIs from getDriveFileInfo; sizes become KB by integer
     * division, e.g. 5,000,000 bytes gives 4882. If a query throws, the URI's last path segment
     * becomes the fallback name. The extension check here uses getFileExtension rather than the
     * content type.
     */
    private void addAttachmentItem(Uri uri, String type, String fileId, boolean fromCamera) {
        Log.i("CHECKDRIVE", uri + " " + type + " " + fileId + " " + fromCamera);
        String uriString = uri.toString();
        Attachments item = new Attachments();

        Pair<String, Long> fileMetaData = null;

        String fileName = "NA";
        try {
            if (fromCamera) {
                fileMetaData = FileMetadata.queryNameAndSize(PNTFileUploadActivity.this, uri);
            } else if (DocumentHelper.isGoogleDriveUri(uri) || DocumentHelper.isGoogleDriveLegacyUri(uri)) {
                String[] metaData = DocumentHelper.getDriveFileInfo(getApplicationContext(), uri);
                String name = metaData[0];
                String size = metaData[1];
                item.setName(name);
                item.setSize(Long.parseLong(size) / 1024);
            } else {
                fileMetaData = FileMetadata.queryNameAndSize(PNTFileUploadActivity.this, uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileName = uri.getLastPathSegment();
        }

        // A disallowed extension shows a toast and the item is discarded even though metadata was
        // already read.
        String extension = DocumentHelper.getFileExtension(getApplicationContext(), uri);
        if (allowedExtensions.contains(extension)) {
            // With a query result, its name and KB size are applied; otherwise fileName is set,
            // which stays "NA" unless the query threw.
            if (fileMetaData != null) {
                item.setName(fileMetaData.getFirst());
                item.setSize(fileMetaData.getSecond() / 1024);
            } else {
                item.setName(fileName);
            }
            item.setTempUri(uriString);
            item.setContentType(type);
            item.setFileExtension(extension);
            item.setFileId(fileId);

            attachments.add(item);
            if (attachments.size() > 0) {
                showAttachmentsList();
            }
            attachmentsAdapter.notifyItemInserted(attachments.size() - 1);
            binding.attachmentsList.smoothScrollToPosition(attachments.size() - 1);
        } else {
            Toast.makeText(getApplicationContext(), R.string.fileNotSupported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every attachment receives the same selectedTagIds list reference rather than its own list.
     */
    private void assignTagsToAttachments() {
        for (Attachments a : attachments) {
            a.setTags(selectedTagIds);
        }
    }

    /**
     * Shown whenever the list has at least one item; showEmptyState reverses it.
     */
    private void showAttachmentsList() {
        binding.actionButtonsGroup.setVisibility(View.VISIBLE);
        binding.emptyScreenButtonsGroup.setVisibility(View.GONE);
    }

    /**
     * Also called from onEmpty when the adapter reports that the last item was removed.
     */
    private void showEmptyState() {
        binding.actionButtonsGroup.setVisibility(View.GONE);
        binding.emptyScreenButtonsGroup.setVisibility(View.VISIBLE);
    }

    private void openCamera() {
        Intent i = new Intent(PNTFileUploadActivity.this, CameraActivity.class);
        // Request code 1 is handled in onActivityResult with fromCamera set to true.
        startActivityForResult(i, 1);
    }

    /**
     * Drive file: name and byte size come from getDriveFileInfo; the extension is checked before
     * the size. Within the limit the item is listed at once with status "downloading" and the
     * Drive URI as its temp URI, recorded in driveFiles under the underscore id, and its download
     * started. The attachment keeps the hyphen id so the two forms can be matched later.
     */
    private void uploadDocument(String fileId, Uri uri) {

        String[] driveInfo = DocumentHelper.getDriveFileInfo(getApplicationContext(), uri);
        String name = driveInfo[0];
        String extension = DocumentHelper.getFileExtension(getApplicationContext(), uri);
        if (allowedExtensions.contains(extension)) {
            long size = Long.parseLong(driveInfo[1]);

            final Attachments attachment = new Attachments();
            attachment.setSize(size / 1024);
            attachment.setName(name);
            attachment.setFileExtension(extension);
            attachment.setContentType("doc");
            attachment.setFileUploadStatus("downloading");
            attachment.setTempUri(uri.toString());
            attachment.setFileId(fileId.replace("_", "-"));

            // e.g. driveInfo[1] = "15728640" (15 MB) exceeds 10,485,760, so only the toast is
            // shown and nothing is listed or downloaded.
            if (size > MAX_FILE_SIZE) {
                Toast.makeText(getApplicationContext(), getString(R.string.max_upload_limit) + " 10 MB", Toast.LENGTH_LONG).show();
            } else {
                addAttachment(attachment);
                driveFiles.put(fileId, uri.toString());
                startDriveDownload(fileId, uri, extension, attachment);
            }

        } else {
            Toast.makeText(getApplicationContext(), R.string.fileNotSupported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs FileDownloadTask for one Drive file; the callback receives the id given here. On
     * success the original URI is queried again, and only if that returns metadata is the
     * driveFiles entry dropped, the temp URI switched to the downloaded copy, the status cleared
     * and the list entry replaced. On failure only the driveFiles entry is removed; the list entry
     * is left as it is.
     */
    private void startDriveDownload(String fileId, Uri uri, String extension, final Attachments attachment) {
                FileDownloadTask ft = new FileDownloadTask(getApplicationContext(), new ImageResultListener() {
                    @Override
                    public void onImageSaved(String id, Uri downloadedUri) {
                        Pair<String, Long> fileMetaData = FileMetadata.queryNameAndSize(PNTFileUploadActivity.this, uri);
                        if (fileMetaData != null) {
                            driveFiles.remove(id);
                            attachment.setTempUri(downloadedUri.toString());
                            attachment.setFileUploadStatus("");
                            updateAttachment(attachment);
                        }
                    }

                    // Finds the entry by fileId and replaces the first match, then refreshes the
                    // whole adapter.
                    private void updateAttachment(Attachments attachment) {
                        for (int i = 0; i < attachments.size(); i++) {
                            Attachments a = attachments.get(i);
                            if (attachment.getFileId().equals(a.getFileId())) {
                                attachments.set(i, attachment);
                                attachmentsAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }


                    @Override
                    public void onImageFailed(String id) {
                        driveFiles.remove(id);
                    }
                }, fileId);
                // Arguments are read by the task in this order: source URI string, then extension.
                ft.execute(uri.toString(), extension);
    }

    private void applyTextColors() {

        binding.openDocsButton.setTextColor(appearance.primaryTextColor);
        binding.openCameraInEmptyButton.setTextColor(appearance.primaryTextColor);
        binding.openGalleryButton.setTextColor(appearance.primaryTextColor);
    }

    private void applyTypefaces() {
        binding.openDocsButton.setTypeface(appearance.themeCache.getRegularFont());
        binding.openCameraInEmptyButton.setTypeface(appearance.themeCache.getRegularFont());
        binding.openGalleryButton.setTypeface(appearance.themeCache.getRegularFont());

    }

    private void setClickListeners() {
        binding.openCameraImage.setOnClickListener(this);
        binding.openGalleryImage.setOnClickListener(this);
        binding.openDocsImage.setOnClickListener(this);
        binding.openCameraInEmptyButton.setOnClickListener(this);
        binding.openGalleryButton.setOnClickListener(this);
        binding.openDocsButton.setOnClickListener(this);
        binding.editTagsImage.setOnClickListener(this);

    }

    /**
     * Must run before setupBottomSheet and setUpToolbar in onCreate, because it creates binding
     * and assigns toolbar. Starts in the empty state with the tag strip hidden; the adapter gets
     * the shared list, the screen metrics and this activity as its EmptyListener.
     */
    private void initViews() {
        sheetTitle = getString(R.string.attachments);
        binding = DataBindingUtil.setContentView(this, R.layout.projects_add_attachments_layout);

        toolbar = binding.calronoDefaultToolbar.toolBar;
        showEmptyState();

        binding.tagsGroup.setVisibility(View.GONE);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false);
        binding.attachmentsList.setLayoutManager(gridLayoutManager);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.margin_20_dp);
        binding.attachmentsList.addItemDecoration(new GridSpacingItemDecoration(spacingInPixels, 2));

        binding.tagsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tagsAdapter = new TagsAdapter(this, TagsAdapter.FROM_ATTACHMENT, null);
        binding.tagsList.setAdapter(tagsAdapter);


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        attachmentsAdapter = new AttachmentsAdapter(this, attachments, metrics, this);
        binding.attachmentsList.setAdapter(attachmentsAdapter);
    }


    /**
     * Calls the base onBackPressed directly so the discard prompt in this class's override is not
     * shown again.
     */
    private void onBackConfirmed(DialogInterface dialogInterface, int i) {
        super.onBackPressed();
        dialogInterface.dismiss();
    }

    /**
     * Styles the empty-state buttons after the base toolbar setup; binding must already exist.
     */
    @Override
    public void setUpToolbar() {
        super.setUpToolbar();
        applyTypefaces();
        applyTextColors();
    }

    @Override
    protected void onTaskSheetCollapsed() {

    }

    @Override
    public void onEmpty() {
        showEmptyState();
    }

    /**
     * Reads the tag selection from the form, then shows or hides the tag strip. The casts assume
     * collectData stores ArrayLists under "selectedTags" and "selectedTagsObj"; a missing key
     * makes selectedTagIds null, which the check below treats as no tags.
     */
    @Override
    protected void prepareDetailContent() {

        if (detailModel != null) {
            JSONObject obj = detailModel.collectData();
            selectedTagIds = (ArrayList<String>) obj.opt("selectedTags");
            selectedTags = (ArrayList<TagsDetail>) obj.opt("selectedTagsObj");
        }

        if (selectedTagIds != null && selectedTagIds.size() > 0) {
            binding.tagsGroup.setVisibility(View.VISIBLE);
            tagsAdapter.setTags(selectedTags);
        } else {
            binding.tagsGroup.setVisibility(View.GONE);
        }

    }

    /**
     * Gallery result, single or multiple. Ids here stay in hyphen form and the items never go
     * through the Drive path; content type is "image".
     */
    public void handleImageResult(Intent data) {
        if (data != null) {
            if (data.getData() == null) {
                ClipData clipData = data.getClipData();
                if (clipData == null) return;
                for (int i = 0; i < clipData.getItemCount(); i++) {

                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();
                    String mimeType = "image";
                    String fileId = UUID.randomUUID().toString();
                    addAttachmentItem(uri, mimeType, fileId, false);
                }
            } else {
                Uri uri = data.getData();
                String mimeType = "image";
                String fileId = UUID.randomUUID().toString();
                addAttachmentItem(uri, mimeType, fileId, false);
            }
        }
    }


    /**
     * Only RESULT_OK is acted on; cancelled pickers leave the list unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // With RESULT_OK the camera screen is expected to return an intent; a missing
                    // URI only shows a toast.
                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        String mimeType = "image";
                        String fileId = UUID.randomUUID().toString();
                        addAttachmentItem(uri, mimeType, fileId, true);
                    } else {
                        Toast.makeText(getApplicationContext(), "Returned Uri is null", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    handleImageResult(data);
                    break;
                case 3:
                    handleDocumentResult(data);
                    break;

            }
        }
    }

    /**
     * Collapses an open sheet first without reading the form, unlike done; otherwise a non-empty
     * list asks for confirmation and an empty one exits at once.
     */
    @Override
    public void onBackPressed() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            onSheetCollapsed();
        } else {
            if (attachments.size() > 0) {
                CalronoHelper.buildDialog(this, R.string.sure_to_discard_report, R.string.discard, R.string.cancel, (dialogInterface, i) -> onBackConfirmed(dialogInterface, i), (dialogInterface, i) -> dialogInterface.dismiss(), true).show();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Anything not matched below falls to default and opens the tag picker, which is how clicks
     * from editTagsImage are handled. Camera needs both CAMERA and WRITE_EXTERNAL_STORAGE; request
     * code 121 continues in onRequestPermissionsResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.openCamera:
            case R.id.openCameraInEmpty:
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 121);
                } else {
                    openCamera();
                }
                break;
            case R.id.openGallery:
            case R.id.openGalleryInEmpty:
                FeedViewUtils.openImagePicker(PNTFileUploadActivity.this, 2, true);
                break;

            case R.id.openDocs:
            case R.id.openDocsInEmpty:
                DocumentHelper.openDocumentPicker(PNTFileUploadActivity.this, 3);
                break;

            default:
                showTagsPicker();
                break;
        }
    }

    /**
     * Restored state replaces the lists after the views exist; each attachment whose underscore id
     * is still in driveFiles gets its download restarted, then the tag strip is refreshed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setupBottomSheet();
        setSupportActionBar(toolbar);
        setUpToolbar();
        setClickListeners();
        if (savedInstanceState != null) {
            attachments = savedInstanceState.getParcelableArrayList("attachedItems");
            selectedTags = savedInstanceState.getParcelableArrayList("attachedtags");
            selectedTagIds = savedInstanceState.getStringArrayList("attachedIds");
            driveFiles = (HashMap<String, String>) savedInstanceState.getSerializable("driveFiles");

            if (attachments.size() > 0) {
                showAttachmentsList();
            }
            attachmentsAdapter.updateAttachments(attachments);
            for (Attachments a : attachments) {
                // Converts the stored hyphen id back to the underscore key, e.g. "ab12-cd34"
                // becomes "ab12_cd34".
                String key = a.getFileId().replace("-", "_");
                if (driveFiles.containsKey(key)) {
                    Uri driveUri = Uri.parse(driveFiles.get(key));
                    startDriveDownload(key, driveUri, a.getFileExtension(), a);
                }
            }
            prepareDetailContent();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit_menu, menu);
        contentHelper.tintMenuIcons(menu);
        contentHelper.setStyledTitle(sheetTitle);
        return true;
    }

    /**
     * Done closes an open sheet and applies the tag selection; otherwise it needs at least one
     * attachment, stamps the tag ids on each, and returns the list with URI read and write grant
     * flags so the caller can open the content URIs. It returns true for every menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.done) {
            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                onSheetCollapsed();
                prepareDetailContent();
            } else {
                if (attachments.size() > 0) {
                    assignTagsToAttachments();
                    Intent result = new Intent();
                    result.putParcelableArrayListExtra("attachments", (ArrayList<? extends Parcelable>) attachments);
                    result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    setResult(RESULT_OK, result);
                    finish();
                } else
                    Toast.makeText(getApplicationContext(), "Please select atleast 1 item", Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1003:
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("image/*");
                    intent = Intent.createChooser(intent, getString(R.string.select_picture));
                    startActivityForResult(intent, 2);
                    break;

                case 121:
                    openCamera();
                    break;

                case 1005:
                    DocumentHelper.openDocumentPicker(PNTFileUploadActivity.this, 3);
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The casts assume ArrayList instances, which the field initializers and
        // prepareDetailContent provide.
        outState.putParcelableArrayList("attachedtags", (ArrayList<? extends Parcelable>) selectedTags);
        outState.putParcelableArrayList("attachedItems", (ArrayList<? extends Parcelable>) attachments);
        outState.putStringArrayList("attachedIds", (ArrayList<String>) selectedTagIds);
        // Saved so onCreate can restart downloads that had not finished.
        outState.putSerializable("driveFiles", driveFiles);
        super.onSaveInstanceState(outState);
    }
}
