/*
 * Holds one member's profile and carries it between screens as a Parcelable. Gson fills the fields
 * straight from the server's JSON, while the public constructor covers every field but sequence.
 * The Parcel constructor reads values back in exactly the order writeToParcel writes them, and
 * CREATOR is how Android rebuilds the object from a Parcel.
 */
package mobi.calrono.app.leavemanagement.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A member as the leave screens show one: read with Gson from the server's user JSON (keys as
 * annotated), handed between screens as the "user_profile_data" extra. "sequence" is the paging
 * cursor of the team list.
 */
public class UserProfile implements Parcelable {

    @SerializedName("profile_pic_thumbnail")
    private String profilePicThumbnail;
    @SerializedName("_id")
    private String id;
    private String designations;
    private int template;
    @SerializedName("pic_color")
    private String picColor;
    @SerializedName("employee_id")
    private String employeeId;
    private String type;
    private String name;
    private String gender;
    @SerializedName("manager_ids")
    private String managerIds;
    /**
     * The public constructor does not set it, so it stays null unless Gson fills it or a Parcel
     * carries it.
     */
    private String sequence;

    public UserProfile(String profilePicThumbnail, String id, String designations, int template, String picColor,
                       String employeeId, String type, String name, String gender, String managerIds) {
        this.profilePicThumbnail = profilePicThumbnail;
        this.id = id;
        this.designations = designations;
        this.template = template;
        this.picColor = picColor;
        this.employeeId = employeeId;
        this.type = type;
        this.name = name;
        this.gender = gender;
        this.managerIds = managerIds;
    }

    /**
     * Java evaluates these arguments left to right, and that keeps each read matched to its field;
     * sequence is read last. A new field must go in at the same place here and in writeToParcel.
     */
    protected UserProfile(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readInt(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        sequence = in.readString();
    }

    public String getProfilePicThumbnail() {
        return profilePicThumbnail;
    }

    public String getId() {
        return id;
    }

    public String getDesignations() {
        return designations;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getSequence() {
        return sequence;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The write order is the constructor's argument order, then sequence. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(profilePicThumbnail);
        dest.writeString(id);
        dest.writeString(designations);
        dest.writeInt(template);
        dest.writeString(picColor);
        dest.writeString(employeeId);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(gender);
        dest.writeString(managerIds);
        dest.writeString(sequence);
    }

    /**
     * Android calls this to rebuild a UserProfile from a Parcel and to size arrays when a list is
     * unparcelled.
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
