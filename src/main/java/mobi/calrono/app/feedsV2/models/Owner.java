/*
 * Profile data for a user attached to feed items, filled by Gson from field names. Every accessor
 * is final, so CheckinEventUserModel inherits them unchanged. The JSON key "type" is stored in
 * user_type. following, template and the String fields are references, so they can be null. admin
 * and deletedUser are primitives that read false when not set.
 */
package mobi.calrono.app.feedsV2.models;

import com.google.gson.annotations.SerializedName;

public class Owner {

    /**
     * Returns false when the JSON lacked the key, because the primitive field defaults to false.
     */
    public final boolean getAdmin() {
        return this.admin;
    }

    public final String getCover_pic() {
        return this.cover_pic;
    }

    public final boolean getDeletedUser() {
        return this.deletedUser;
    }

    public final String getDesignations() {
        return this.designations;
    }

    /**
     * May return null when unset, and assigning it to a boolean then throws a
     * NullPointerException.
     */
    public final Boolean getFollowing() {
        return this.following;
    }

    public final String getGender() {
        return this.gender;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPic_color() {
        return this.pic_color;
    }

    public final String getProfile_pic_original() {
        return this.profile_pic_original;
    }

    public final String getProfile_pic_thumbnail() {
        return this.profile_pic_thumbnail;
    }

    /**
     * Null until set, so callers that unbox it must check first.
     */
    public final Integer getTemplate() {
        return this.template;
    }

    public final String getUser_type() {
        return this.user_type;
    }

    /**
     * Returns an empty string until an id is assigned, because of the field's initial value.
     */
    public final String get_id() {
        return this._id;
    }

    public final void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public final void setCover_pic(String cover_pic) {
        this.cover_pic = cover_pic;
    }

    public final void setDeletedUser(boolean deletedUser) {
        this.deletedUser = deletedUser;
    }


    public final void setDesignations(String designations) {
        this.designations = designations;
    }


    public final void setFollowing(Boolean following) {
        this.following = following;
    }

    public final void setGender(String gender) {
        this.gender = gender;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setPic_color(String pic_color) {
        this.pic_color = pic_color;
    }

    public final void setProfile_pic_original(String profile_pic_original) {
        this.profile_pic_original = profile_pic_original;
    }

    public final void setProfile_pic_thumbnail(String profile_pic_thumbnail) {
        this.profile_pic_thumbnail = profile_pic_thumbnail;
    }

    public final void setTemplate(Integer template) {
        this.template = template;
    }


    public final void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public final void set_id(String id) {
        this._id = id;
    }

    private boolean admin;
    private String cover_pic;
    private boolean deletedUser;
    private String designations;
    private Boolean following;
    private String gender;
    private String name;
    private String pic_color;
    private String profile_pic_original;
    private String profile_pic_thumbnail;
    private Integer template;
    /**
     * Gson reads and writes this field under the key "type", so the name user_type never appears
     * in the JSON.
     */
    @SerializedName("type")
    private String user_type;
    /**
     * Starts as an empty string rather than null, so get_id is non-null until set_id(null) is
     * called.
     */
    private String _id = "";
}
