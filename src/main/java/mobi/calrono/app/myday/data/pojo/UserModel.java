/*
 * Holds a user profile read from JSON by Gson and nested inside other models such as claims,
 * leaves and posts. It carries identity, designation, gender, picture fields, a sequence string, a
 * template number and a type. It has no setters, so nothing changes after parsing.
 */
package mobi.calrono.app.myday.data.pojo;

import com.google.gson.annotations.SerializedName;

public final class UserModel {
    private String designations;

    /**
     * Filled from "employee_id" and read through getEmployeeID.
     */
    @SerializedName("employee_id")
    private String employeeID;

    private String gender;

    /**
     * Filled from "_id".
     */
    @SerializedName("_id")
    private String id;
    private String name;

    @SerializedName("picColor")
    private String picColor;

    /**
     * Filled from "profile_pic_thumbnail".
     */
    @SerializedName("profile_pic_thumbnail")
    private String profilePicThumbnail;

    private String sequence;
    /**
     * A primitive int, so it reads 0 when the JSON omits it.
     */
    private int template;
    /**
     * This is the user's own "type" key and has nothing to do with ResponseModel.getType.
     */
    private String type;

    public final String getDesignations() {
        return this.designations;
    }

    public final String getEmployeeID() {
        return this.employeeID;
    }

    public final String getGender() {
        return this.gender;
    }

    public final String getId() {
        return this.id;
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

    public final int getTemplate() {
        return this.template;
    }

    public final String getType() {
        return this.type;
    }
}
