/*
 * Room type converter that stores an attachment list as a JSON string column using Gson and reads
 * it back, passing null through unchanged in both directions.
 */
package mobi.calrono.app.email.models;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AttachmentsConverter {

    @TypeConverter
    public ArrayList<Attachments> fromAttachmentList(String attachments) {
        if (attachments == null) {
            return null;
        }
        Gson gson = new Gson();
        // The TypeToken keeps the generic element type, so Gson builds Attachments objects rather
        // than plain maps.
        Type listType = new TypeToken<ArrayList<Attachments>>() {}.getType();
        ArrayList<Attachments> attachmentList = gson.fromJson(attachments, listType);
        return attachmentList;
    }

    @TypeConverter
    public String toAttachmentList(ArrayList<Attachments> attachmentList) {
        if(attachmentList == null){
            return null;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Attachments>>(){}.getType();
        String json = gson.toJson(attachmentList, type);
        return json;
    }
}
