/*
 * Turns a media field's JSON array into binary multipart parts, adding only the entries whose mode
 * is "new". Images are read as processed JPEG bytes through PhotoProcessor and are deduplicated by
 * file path within one call. Other files are copied to a local documents path when not already
 * there, then added as file parts. A failure on one non-image entry is logged and the loop
 * continues with the next entry.
 */
package mobi.calrono.app.multipart;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.helpers.PhotoProcessor;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class MediaPartHandler extends PartHandler {
    @Override
    void addParts(MultipartEntityBuilder builder, Object value, Context context) {
        // The value has to be a JSONArray of objects; the caller passes the raw field value
        // without checking it.
        JSONArray mediaArray = (JSONArray) value;
        // Holds the image paths already added in this call, so the same image listed twice is
        // uploaded only once.
        List<String> existedMediaFilepathList = new ArrayList<>();
        for (int i=0; i<mediaArray.length(); i++){
            if ("new".equals(mediaArray.optJSONObject(i).optString("mode"))){
                JSONObject obj = mediaArray.optJSONObject(i);
                if(obj.optString("type").equals("image")) {
                    String filepath = mediaArray.optJSONObject(i).optString("filepath");
                    // An image entry without a filepath returns an empty string from optString and
                    // is skipped.
                    if(!filepath.equals("") && !existedMediaFilepathList.contains(filepath)) {
                        PhotoProcessor photoProcessor = new PhotoProcessor();
                        byte[] data = photoProcessor.getProcessedImageBytes(context.getApplicationContext(), Uri.parse(filepath));
                        // The file path is used both as the part name and as the part's filename.
                        builder.addBinaryBody(filepath, data, ContentType.create("image/jpeg", Consts.ISO_8859_1), filepath);
                        existedMediaFilepathList.add(filepath);
                    }
                } else {
                    try {
                        // The local copy's path comes from localFilePath; the source URI comes
                        // from filepath.
                        String path = DocumentHelper.getDocsFilePath(context, obj.optString("localFilePath"));
                        File file = new File(path);
                        if(!file.exists()) {
                            DocumentHelper.copyToFile(context, Uri.parse(obj.optString("filepath")), file);
                        }
                        // Checked again after the copy, so a copy that failed without throwing
                        // adds no part instead of a missing file.
                        if(file.exists()) {
                            ContentType contentType = ContentType.create("application/*", Consts.UTF_8);
                            // Part name is the source filepath while the filename shown to the
                            // server is the entry's filename; non-image entries are not
                            // deduplicated.
                            builder.addBinaryBody(obj.optString("filepath"), file, contentType, obj.optString("filename"));
                        }
                    } catch (Exception exception) {
                        Log.v("media", "----------------------error-----------------");
                        exception.printStackTrace();
                    }
                }
            }
        }
    }
}
