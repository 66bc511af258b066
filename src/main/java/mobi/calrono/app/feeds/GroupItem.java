/*
 * Holds one group parsed from a JSON object, copying id, name, picture URLs, admin flag and member
 * count into fields while keeping the source object for getJson. updateFrom stores the object
 * first, so the two picture setters can write their values back into that same object and keep it
 * in step with the fields.
 */
package mobi.calrono.app.feeds;

import mobi.calrono.app.helpers.AppHelper;

import org.json.JSONObject;

public class GroupItem {
    private String id;
    private JSONObject data;
    private int memberCount;
    private String name;
    private String profilePicOriginal;
    private String profilePicThumbnail;
    private boolean admin;

    public GroupItem(JSONObject json) {
        updateFrom(json);
    }

    public JSONObject getJson() {
        return data;
    }

    public String getId() {
        return id;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public String getName() {
        return name;
    }

    public String getProfilePicOriginal() {
        return profilePicOriginal;
    }

    public String getProfilePicThumbnail() {
        return profilePicThumbnail;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    /**
     * Missing keys fall back to org.json defaults: empty strings, false for admin and 0 for
     * member_count, and a numeric string such as "12" still gives 12 through optInt. The caller's
     * object is changed in place, so a source without picture keys gains them as empty strings.
     */
    public void updateFrom(JSONObject json) {
        this.data = json;
        this.setId(json.optString("_id"));
        this.setName(json.optString("name"));
        this.setProfilePicOriginal(json.optString("profile_pic_original"));
        this.setProfilePicThumbnail(json.optString("profile_pic_thumbnail"));
        this.setAdmin(json.optBoolean("admin"));
        this.setMemberCount(json.optInt("member_count", 0));
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The held JSON gets the new value too, so getJson and a later save carry it. The id, name,
     * admin and count setters change only the field.
     */
    public void setProfilePicOriginal(String profilePicOriginal) {
        this.profilePicOriginal = profilePicOriginal;
        AppHelper.putSafe(data, "profile_pic_original", profilePicOriginal);
    }

    public void setProfilePicThumbnail(String profilePicThumbnail) {
        this.profilePicThumbnail = profilePicThumbnail;
        AppHelper.putSafe(data, "profile_pic_thumbnail", profilePicThumbnail);
    }
}
