/*
 * Holds one channel suggestion read from JSON by Gson: its cover picture, name, id and follower
 * and following values as strings. Only the following value can be changed after parsing.
 */
package mobi.calrono.app.myday.data.pojo;

import com.google.gson.annotations.SerializedName;

public final class ChannelSuggestionModel {

    /**
     * Filled from the JSON key "cover_pic".
     */
    @SerializedName("cover_pic")
    private String coverPic;
    private String followers;
    private String following;

    @SerializedName("_id")
    private String id;
    private String name;

    public final String getCoverPic() {
        return this.coverPic;
    }

    public final String getFollowers() {
        return this.followers;
    }

    public final String getFollowing() {
        return this.following;
    }

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * This is the only setter here, so following is the sole field that can change after parsing.
     */
    public final void setFollowing(String following) {
        this.following = following;
    }
}
