/*
 * Converts a JSON array string to a list of VideoObj with Gson, and back again; a null input in
 * either direction returns null before Gson is used.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class VideoModelsConverter {
    public List<VideoObj> fromVideoList(String value) {
        if (value == null) {
            return null;
        }
        Gson gson = new Gson();
        // The TypeToken keeps the generic element type, so each array entry is built as a VideoObj
        // and not as a map.
        Type type = new TypeToken<List<VideoObj>>() {
        }.getType();
        List<VideoObj> videoList = gson.fromJson(value, type);
        return videoList;
    }

    public String toVideoList(List<VideoObj> videoList) {
        if (videoList == null) {
            return null;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<VideoObj>>() {
        }.getType();
        String json = gson.toJson(videoList, type);
        return json;
    }
}
