package mobi.calrono.app.uploads;

import android.content.Context;

import mobi.calrono.app.multipart.FormPartsWriter;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

/**
 * Adds the files of a report's file fields (new media) to the multipart request that saves it.
 */
public class AttachmentWriter {

    public static void write(JSONObject payload, JSONObject fieldsById, MultipartEntityBuilder builder, Context context) {
        FormPartsWriter.addFormParts(payload, fieldsById, builder, context);
    }
}
