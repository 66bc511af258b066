/*
 * Converts a JSON array string to a list of VideoModel with Gson, and back again; a null input in
 * either direction returns null before Gson is used.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class VideoModelConverterPOST {
    public List<VideoModel> fromVideoList(String value) {
        if (value == null) {
            return null;
        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the List<VideoModel> element type, so Gson builds
        // VideoModel objects rather than generic maps.
        Type type = new TypeToken<List<VideoModel>>() {
        }.getType();
        List<VideoModel> videoList = gson.fromJson(value, type);
        return videoList;
    }

    public String toVideoList(List<VideoModel> videoList) {
        if (videoList == null) {
            return null;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<VideoModel>>() {
        }.getType();
        String json = gson.toJson(videoList, type);
        return json;
    }
}
