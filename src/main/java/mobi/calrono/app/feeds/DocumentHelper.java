/*
 * Helpers for the app's document attachments and feed settings. They cover: mapping uris and
 * extensions to MIME types, icons and categories; formatting byte counts for display; building and
 * creating paths under the app's internal files directory; copying picked content into those
 * paths; reading Google Drive metadata; and launching viewers, pickers and download notifications.
 * Every method is static and keeps no state between calls. Account upload limits and the feed and
 * message availability flags are read from JSON that CacheStore has already cached under fixed
 * keys.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentHelper {

    /**
     * Looks up the MIME type the content resolver reports for the uri, then maps it to an
     * extension; any exception is logged and turns into an empty string.
     */
    public static String getExtensionFromContentType(Context context, Uri uri) {
        try {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getMimeTypeFromExtension2(String extension) {
        try {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Content uris are resolved through the content resolver's MIME type. Any other uri is rebuilt
     * as a file uri from its path, so that the extension is taken from the file name's suffix.
     */
    public static String getFileExtension(Context context, Uri uri) {
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            return MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
    }

    public static String getItemSizeText(DocumentFile documentFile) {
        float length = (float) documentFile.length();

        return formatFileSize(length);
    }

    public static String getFileSizeText(File file) {
        float length = (float) file.length();

        return formatFileSize(length);
    }

    /**
     * Divides by 1024 once for KB and twice for MB, keeping at most two fraction digits. For
     * example, 1536 gives 1536 / 1024 = 1.5 KB and 3145728 gives 3 MB. Sizes of a GB or more still
     * print in MB. The separators follow the default locale's DecimalFormat.
     */
    public static String formatFileSize(float length) {
        String fileSize;

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        if(length >= (float)1024) {
            float length2 = length / (float)1024;
            if(length2 >= (float)1024) {
                fileSize = df.format(length2 / (float)1024)+" MB";
            } else {
                fileSize = df.format(length2)+" KB";
            }
        } else {
            fileSize = df.format(length)+" bytes";
        }
        return fileSize;
    }

    public static File getExternalDocsDir(Context context) {
        File externalDir = context.getExternalFilesDir(null);
        return externalDir;
    }

    public static File getInternalFilesDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * Returns the same folder that getDocsFilePath and getDocsFilePathFromApp use, but without
     * creating it.
     */
    public static String getDocsPath() {
        String path = getInternalFilesDir(CalronoApplication.getInstance().getApplicationContext()) + "/" + "CalronoDocs";
        return path;
    }

    /**
     * Builds the same account folder under the files directory that getAccountDocPath uses, keyed
     * by AppConstants.tempKey, and creates any missing parents. Failures are reported through
     * AppUtils rather than thrown.
     */
    public static void createDocsDirectory(Context context) {
        try {
            String path = getInternalFilesDir(context).getAbsolutePath() + "/" + "Calrono/" + "/CalronoDocs/" + AppConstants.tempKey + "/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            AppUtils.reportAnomaly(context, e, new JSONObject());
        }
    }

    /**
     * Any extension not listed here, including upper-case spellings, keeps the generic attachment
     * icon. A null extension throws, because a switch on a String dereferences it.
     */
    public static int getFileIconResource(String extension) {
        int iconId = R.drawable.large_document_attach_vector;

        switch (extension) {
            case "csv":
                iconId = R.drawable.csv_vector;
                break;
            case "doc":
            case "docx":
                iconId = R.drawable.doc_vector;
                break;
            case "pdf":
                iconId = R.drawable.pdf_vector;
                break;
            case "jpg":
                iconId = R.drawable.jpg_vector;
                break;
            case "jpeg":
                iconId = R.drawable.jpeg_vector;
                break;
            case "png":
                iconId = R.drawable.png_vector;
                break;
            case "ppt":
            case "pptx":
                iconId = R.drawable.ppt_vector;
                break;
            case "txt":
                iconId = R.drawable.txt_vector;
                break;
            case "xls":
            case "xlsx":
                iconId = R.drawable.xcel_vector;
                break;
            case "drive":
                iconId = R.drawable.google_drive_vector;
                break;
        }

        return iconId;
    }

    /**
     * Creates the CalronoDocs folder on demand, so the returned path's parent exists.
     */
    public static String getDocsFilePath(Context context, String fileName) {

        String path = getInternalFilesDir(context) + "/" + "CalronoDocs";
        File dir = new File(path);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        return path + "/" + fileName;
    }

    /**
     * Copies the content at uri into file in chunks of 100 * 1024 = 102400 bytes. A copy that
     * fails part way is deleted, so a later call doesn't take it for a whole one.
     */
    public static void copyToFile(Context context, Uri uri, File file) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[100 * 1024];
            int read;
            // The loop stops on -1 at end of stream; a zero-length read would also end it.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception copyException) {
            file.delete();
            throw copyException;
        }
    }

    /**
     * Same result as getDocsFilePath, but it takes the application context from
     * CalronoApplication, so it can be called where no Context is at hand.
     */
    public static String getDocsFilePathFromApp(String fileName) {

        String path = getInternalFilesDir(CalronoApplication.getInstance().getApplicationContext()) + "/" + "CalronoDocs";
        File dir = new File(path);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        return path + "/" + fileName;
    }

    /**
     * Only builds the path. The folder exists only if createDocsDirectory has run for the same
     * tempKey.
     */
    public static String getAccountDocPath(Context context, String fileName) {
        String path = getInternalFilesDir(context).getAbsolutePath() + "/" + "Calrono/" + "/CalronoDocs/" + AppConstants.tempKey + "/" + fileName;

        return path;
    }

    /**
     * Returns {count limit, size limit * 1024}. For example, a size limit of 5 becomes 5120. With
     * no matching account the result is {0, 0}, and when several accounts match, the last one
     * wins. If the matching account has no account_settings object, the call on null throws, which
     * is caught and turns into a null return.
     */
    public static int[] getAccountUploadLimits(Context appContext, String accountId) {
        int[] limits = new int[2];

        JSONArray accountsArray = CacheStore.getJsonArray(appContext, "accountDetails");
        for (int i = 0; i < accountsArray.length(); i++) {
            JSONObject obj = accountsArray.optJSONObject(i);
            if (obj.optString("accountId").equals(accountId)) {
                try {
                    JSONObject accountSettings = obj.optJSONObject("account_settings");
                    limits[0] = accountSettings.optInt("files_upload_count_limit");
                    limits[1] = accountSettings.optInt("files_upload_size_limit");
                    limits[1] = limits[1] * 1024;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return limits;
    }

    public static boolean isGoogleDriveUri(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority());
    }

    public static boolean isGoogleDriveLegacyUri(Uri uri) {
        return "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
    }

    /**
     * Returns the display name and size of a Google Drive uri, or null for any other uri.
     */
    public static String[] getDriveFileInfo(Context context, Uri uri) {
        String fileName = null;
        String fileSize = null;

        String[] fileInfo = null;
        boolean isDriveUri = isGoogleDriveUri(uri);
        boolean isDriveLegacyUri = isGoogleDriveLegacyUri(uri);
        if (isDriveUri || isDriveLegacyUri) {
            fileInfo = new String[2];
            // On SDK levels below this check, a Drive uri yields a two-element array of nulls, as
            // it also does when the cursor is empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        // A null SIZE column is reported as "0". Otherwise the size is read as a
                        // string, in whatever unit the provider stores.
                        fileSize = !cursor.isNull(cursor.getColumnIndex(OpenableColumns.SIZE)) ? cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE)) : "0";
                        fileInfo[0] = fileName;
                        fileInfo[1] = fileSize;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        return fileInfo;
    }

    /**
     * True only when the cached availability object exists, has a messages key and that key reads
     * false. A missing object or key counts as enabled.
     */
    public static boolean hasMessagesDisabled(Context context, String accountId) {
        JSONObject jsonObject = CacheStore.getJsonObject(context, "socialAvailabilityInfo_" + accountId);
        boolean notificationsDisabled = false;
        if ((jsonObject != null && jsonObject.has("messages")) && (!jsonObject.optBoolean("messages"))) {
            notificationsDisabled = true;
        }

        return notificationsDisabled;
    }

    /**
     * Same rule as hasMessagesDisabled, applied to the feeds key.
     */
    public static boolean hasFeedsDisabled(Context context, String accountId) {
        JSONObject jsonObject = CacheStore.getJsonObject(context, "socialAvailabilityInfo_" + accountId);
        boolean notificationsDisabled = false;
        if ((jsonObject != null && jsonObject.has("feeds")) && (!jsonObject.optBoolean("feeds"))) {
            notificationsDisabled = true;
        }

        return notificationsDisabled;
    }

    public static void viewDocument(Context context, Uri pdfUri, String mimeType) {
        Intent intent=new Intent(Intent.ACTION_VIEW);
        // setFlags replaces any flags already on the intent, leaving only the read grant so that
        // the viewer app can open the content uri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(pdfUri,mimeType);
        try{
            // When no activity resolves, nothing is shown. The toast appears only if startActivity
            // itself throws ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.noCompatibleApp), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("ViewDocException-->", Log.getStackTraceString(e));
        }
    }

    /**
     * Posts an indeterminate progress notification under notiId. The builder is returned so that
     * the caller can update it and notify again with the same id.
     */
    public static Notification.Builder showDownloadNotification(Activity context, NotificationManager mNotifyManager, int notiId, String notiTitle, String notiMessage) {
        Notification.Builder mBuilder = new Notification.Builder(context.getApplicationContext());
        mBuilder.setSmallIcon(R.drawable.logo_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.splash_launcher))
                .setContentTitle(notiTitle)
                .setContentText(notiMessage)
                .setProgress(100, 0, true);
        Notification downloadNotification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            downloadNotification = mBuilder.build();
        } else {
            downloadNotification = mBuilder.getNotification();
        }

        mNotifyManager.notify(notiId, downloadNotification);
        return mBuilder;
    }

    public static void openDocumentPicker(Activity context, int documentPickerResultId) {
        String[] mimeTypes = {"text/plain", "application/msword", "application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
         "application/xml", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "text/csv", "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "text/x-csv",
        "application/csv",
        "application/x-csv",
        "text/comma-separated-values",
        "text/x-comma-separated-values",
        "text/tab-separated-values"
        };

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("*/*");
        context.startActivityForResult(intent, documentPickerResultId);
    }

    /**
     * The match is case-sensitive. ppt, pptx and any other extension outside the two lists fall
     * into not_supported, even where getFileIconResource has an icon for them.
     */
    public static String getMimeCategory(String fileExtension) {
        String category;
        if (fileExtension.equals("jpg") || fileExtension.equals("jpeg") || fileExtension.equals("png")) {
            category = "image";
        } else if (fileExtension.equals("pdf") || fileExtension.equals("txt") ||
                fileExtension.equals("doc") || fileExtension.equals("docx") || fileExtension.equals("xls") || fileExtension.equals("xlsx") || fileExtension.equals("csv")) {
            category = "doc";
        } else {
            category = "not_supported";
        }
        return category;
    }
}
