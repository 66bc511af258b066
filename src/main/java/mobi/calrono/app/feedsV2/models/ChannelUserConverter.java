/*
 * Converts an ArrayList of UserProfileModel with Gson. toOwnerList writes the JSON string and
 * fromOwnerList parses it. Null maps to null both ways.
 */
package mobi.calrono.app.feedsV2.models;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ChannelUserConverter {

    public String toOwnerList(ArrayList<UserProfileModel> value) {
        if (value == null) {
            return null;
        } else {
            // The TypeToken names ArrayList, not List, so Gson builds an ArrayList, which matches
            // the cast in fromOwnerList.
            Type type = (new com.google.gson.reflect.TypeToken<ArrayList<UserProfileModel>>() {
            }).getType();
            return (new com.google.gson.Gson()).toJson(value , type);
        }
    }


    public ArrayList<UserProfileModel> fromOwnerList(String value) {
        if (value == null) {
            return (ArrayList) null;
        } else {
            Type type = (new com.google.gson.reflect.TypeToken<ArrayList<UserProfileModel>>() {
            }).getType();
            // Each element is built as a UserProfileModel because the captured type carries that
            // element class.
            return (ArrayList<UserProfileModel>) (new com.google.gson.Gson()).fromJson(value, type);
        }
    }
}
