/*
 * Holds one post read from JSON by Gson: text, image list, owner, creation time, like and comment
 * counts and a disabled flag. The like flag and the two counts have setters, so they can change
 * after parsing. The rest are read-only.
 */
package mobi.calrono.app.myday.data.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class PostModel {
    private int comment_count;
    /**
     * Kept as the raw string from the JSON.
     */
    private String createdAt;

    @SerializedName("_id")
    private String id;

    /**
     * This has no annotation, so Gson looks for the key "isDisabled" itself.
     */
    private boolean isDisabled;

    /**
     * The JSON key is "liked". It is read through isLiked and written through setLiked.
     */
    @SerializedName("liked")
    private boolean isLiked;

    /**
     * Image references as strings. The list stays null when the JSON has no "images" key.
     */
    private List<String> images;
    private int liked_count;
    private UserModel owner;
    private String text;

    public final int getComment_count() {
        return this.comment_count;
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final String getId() {
        return this.id;
    }

    public final List<String> getImages() {
        return this.images;
    }

    public final int getLiked_count() {
        return this.liked_count;
    }

    public final UserModel getOwner() {
        return this.owner;
    }

    public final String getText() {
        return this.text;
    }

    public final boolean isDisabled() {
        return this.isDisabled;
    }

    public final boolean isLiked() {
        return this.isLiked;
    }

    /**
     * setComment_count, setLiked and setLiked_count are the only setters in this class.
     */
    public final void setComment_count(int comment_count) {
        this.comment_count = comment_count;
    }

    public final void setLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public final void setLiked_count(int liked_count) {
        this.liked_count = liked_count;
    }
}
