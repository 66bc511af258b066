/*
 * Holds one birthday entry read from JSON by Gson. Fields take their JSON key from the field name
 * unless @SerializedName gives another. The entry is read-only except for the typed text and the
 * wished flag, which can be changed after parsing.
 */
package mobi.calrono.app.myday.data.pojo;

import com.google.gson.annotations.SerializedName;

public final class BirthdayModel {
    private String celebration_date;
    private int day;
    private String designations;
    private String dialing_code;

    /**
     * Gson fills this from the JSON key "_id", not from "id".
     */
    @SerializedName("_id")
    private String id;
    private String message;
    private String mobile;
    /**
     * day and month are primitive ints, so they read 0 when the JSON omits them.
     */
    private int month;
    private String name;

    @SerializedName("picColor")
    private String picColor;

    @SerializedName("profile_pic_thumbnail")
    private String profilePicThumbnail;

    /**
     * This has no annotation, so Gson fills it only if the JSON happens to carry a "textEntered"
     * key; otherwise it stays null until setTextEntered is called.
     */
    private String textEntered;
    /**
     * This starts false when the JSON has no "wished" key.
     */
    private boolean wished;

    public final String getCelebration_date() {
        return this.celebration_date;
    }

    public final int getDay() {
        return this.day;
    }

    public final String getDesignations() {
        return this.designations;
    }

    public final String getDialing_code() {
        return this.dialing_code;
    }

    public final String getId() {
        return this.id;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getMobile() {
        return this.mobile;
    }

    public final int getMonth() {
        return this.month;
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

    public final String getTextEntered() {
        return this.textEntered;
    }

    public final boolean getWished() {
        return this.wished;
    }

    public final void setTextEntered(String textEntered) {
        this.textEntered = textEntered;
    }

    public final void setWished(boolean wished) {
        this.wished = wished;
    }
}
