/*
 * Models one feed channel as plain fields filled from a JSONObject. populateFromJson copies each
 * known key into its field and keeps the object itself, which ChannelStore writes back as the data
 * column. The same constructor serves server responses and rows rebuilt by ChannelStore.
 */
package mobi.calrono.app.feeds;

import org.json.JSONObject;

public class FeedChannel {
    private String category;
    /**
     * Holds the very object passed to populateFromJson, not a copy, so later changes to that
     * object show through getJson.
     */
    private JSONObject json;
    private String description;
    private int followers;
    private String hashtag;
    private String channelId;
    private String name;
    private String privacy;
    private boolean following;
    private boolean admin;
    private boolean invited;
    private String profilePicOriginal;
    private String profilePicThumbnail;
    private String coverPic;
    private int coverPicId;
    private int adminCount;
    private String userId;

    /**
     * Leaves String fields null, numbers zero and flags false until setters or populateFromJson
     * run; populateFromJson gives empty strings instead of null.
     */
    public FeedChannel(){}
    public FeedChannel(JSONObject data) {
        populateFromJson(data);
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setAdminCount(int adminCount) {
        this.adminCount = adminCount;
    }

    public void setCoverPic(String coverPic) {
        this.coverPic = coverPic;
    }

    public void setCoverPicId(int coverPicId) {
        this.coverPicId = coverPicId;
    }

    public void setProfilePicOriginal(String profilePicOriginal) {
        this.profilePicOriginal = profilePicOriginal;
    }

    public void setProfilePicThumbnail(String profilePicThumbnail) {
        this.profilePicThumbnail = profilePicThumbnail;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCategory() {
        return category;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getDescription() {
        return description;
    }

    public int getFollowers() {
        return followers;
    }

    public String getHashtag() {
        return hashtag;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getName() {
        return name;
    }

    public String getPrivacy() {
        return privacy;
    }

    public int getAdminCount() {
        return adminCount;
    }

    public String getCoverPic() {
        return coverPic;
    }

    public int getCoverPicId() {
        return coverPicId;
    }

    public String getProfilePicOriginal() {
        return profilePicOriginal;
    }

    public String getProfilePicThumbnail() {
        return profilePicThumbnail;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isFollowing() {
        return following;
    }

    public boolean isInvited() {
        return invited;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * data must be non-null. Missing keys fall back to the org.json defaults of empty string, 0
     * and false, and numeric strings convert, so "admin_count": "3" gives 3 while "abc" gives 0.
     * Every field is set on each call, so repopulating replaces all earlier values.
     */
    public void populateFromJson(JSONObject data) {
        this.json = data;
        this.setChannelId(data.optString("_id"));
        this.setName(data.optString("name"));
        this.setCategory(data.optString("category"));
        this.setUserId(data.optString("user_id"));
        this.setDescription(data.optString("description"));
        this.setAdminCount(data.optInt("admin_count"));
        // cover_pic_id is read as a number while cover_pic is a string; a missing or non-numeric
        // id becomes 0.
        this.setCoverPicId(data.optInt("cover_pic_id"));
        // optBoolean accepts true or false, or the strings "true" or "false" in any case; anything
        // else, including 1, gives false.
        this.setInvited(data.optBoolean("invited"));
        this.setProfilePicOriginal(data.optString("profile_pic_original"));
        this.setAdmin(data.optBoolean("admin"));
        this.setFollowers(data.optInt("followers"));
        this.setProfilePicThumbnail(data.optString("profile_pic_thumbnail"));
        this.setHashtag(data.optString("hashtag"));
        this.setFollowing(data.optBoolean("following"));
        this.setCoverPic(data.optString("cover_pic"));
        this.setPrivacy(data.optString("privacy"));
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public void setName(String name) {
        this.name = name;
    }
}
