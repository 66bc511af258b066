/*
 * Base type for the objects that add multipart parts for one schema field type; PartHandlers picks
 * the subclass by type name.
 */
package mobi.calrono.app.multipart;

import android.content.Context;

import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class PartHandler {
    abstract void addParts(MultipartEntityBuilder builder, Object value, Context context);
}
