/*
 * Holds one user's fields, copied from a JSON object with optString, together with that object
 * itself, and passes them between Android components as a Parcelable. Writing puts six strings and
 * then the JSON text into the parcel. The Parcel constructor reads them back in the same order and
 * turns the text back into an object with AppHelper.toJsonObject.
 */
package mobi.calrono.app.feeds;

import android.os.Parcel;
import android.os.Parcelable;

import mobi.calrono.app.helpers.AppHelper;

import org.json.JSONObject;

/**
 * A user read from its JSON object; implements {@link Parcelable}.
 */
public class UserItem implements Parcelable {

    private String id;
    private String name;
    private String designations;
    private String gender;
    private String profilePicOriginal;
    private String profilePicThumbnail;
    /**
     * The same object that was passed in; getJson returns it as is.
     */
    private JSONObject json;

    public UserItem(JSONObject jsonObject) {
        update(jsonObject);
    }

    public String getDesignations() {
        return designations;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return profilePicThumbnail;
    }

    /**
     * Replaces every field from the new object; missing keys become empty strings through
     * optString.
     */
    public void update(JSONObject jsonObject) {
        this.json = jsonObject;
        this.id = jsonObject.optString("_id");
        this.name= jsonObject.optString("name");
        this.gender = jsonObject.optString("gender");
        this.designations = jsonObject.optString("designations");
        this.profilePicOriginal = jsonObject.optString("profile_pic_original");
        this.profilePicThumbnail = jsonObject.optString("profile_pic_thumbnail");

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.designations);
        dest.writeString(this.gender);
        dest.writeString(this.profilePicOriginal);
        dest.writeString(this.profilePicThumbnail);
        // json must be non-null here; it travels as text.
        dest.writeString(this.json.toString());
    }

    /**
     * Reads in exactly the order writeToParcel wrote. Changing one side without the other shifts
     * every field.
     */
    protected UserItem(Parcel in) {
        this.id = in.readString();
        this.name= in.readString();
        this.designations = in.readString();
        this.gender = in.readString();
        this.profilePicOriginal = in.readString();
        this.profilePicThumbnail = in.readString();
        this.json = AppHelper.toJsonObject(in.readString());
    }

    public static final Parcelable.Creator<UserItem> CREATOR = new Parcelable.Creator<UserItem>() {
        @Override
        public UserItem createFromParcel(Parcel source) {
            return new UserItem(source);
        }

        @Override
        public UserItem[] newArray(int size) {
            return new UserItem[size];
        }
    };
}
