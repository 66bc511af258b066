/*
 * Holds one new-member entry read from JSON by Gson: identity, designation, picture fields, a
 * message and a sequence string. Only the wished and following flags can change after parsing.
 */
package mobi.calrono.app.myday.data.pojo;

import com.google.gson.annotations.SerializedName;

public final class NewMemberModel {
    private String designations;

    /**
     * Filled from "employee_id".
     */
    @SerializedName("employee_id")
    private String employeeId;

    /**
     * Filled from "_id".
     */
    @SerializedName("_id")
    private String id;

    private String message;
    private String name;

    @SerializedName("picColor")
    private String picColor;

    @SerializedName("profile_pic_thumbnail")
    private String profilePicThumbnail;

    /**
     * Kept as a string. Nothing here treats it as a number.
     */
    private String sequence;
    /**
     * A primitive, so it is false when the JSON has no "wished" key.
     */
    private boolean wished;

    /**
     * A boxed Boolean that starts false when the key is absent. Being boxed, it can also hold
     * null, so callers that unbox it should allow for that.
     */
    private Boolean following = false;

    public final String getDesignations() {
        return this.designations;
    }

    public final String getEmployeeId() {
        return this.employeeId;
    }

    public final Boolean getFollowing() {
        return this.following;
    }

    public final String getId() {
        return this.id;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPicColor() {
        return this.picColor;
    }

    public final String getProfilePicThumbnail() {
        return this.profilePicThumbnail;
    }

    public final String getSequence() {
        return this.sequence;
    }

    public final boolean getWished() {
        return this.wished;
    }

    /**
     * setFollowing and setWished are the only setters, so these two flags are the only state that
     * changes after parsing.
     */
    public final void setFollowing(Boolean following) {
        this.following = following;
    }

    public final void setWished(boolean wished) {
        this.wished = wished;
    }
}
