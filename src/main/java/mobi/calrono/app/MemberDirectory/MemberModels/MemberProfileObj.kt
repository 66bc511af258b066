/*
 * Gson model of one member profile; the JSON keys _id, employee_id, pic_color and
 * profile_pic_thumbnail fill the camel-case fields. Every field has an empty default, so a
 * no-argument constructor exists.
 */
package mobi.calrono.app.MemberDirectory.MemberModels

import com.google.gson.annotations.SerializedName

data class MemberProfileObj(
        @SerializedName("_id")
        var id: String = "",
        var designations: String = "",
        var doj: String = "",
        @SerializedName("employee_id")
        var employeeId: String = "",
        var name: String = "",
        @SerializedName("pic_color")
        var picColor: String = "",
        @SerializedName("profile_pic_thumbnail")
        var profilePicThumbnail: String = "",
        var type: String = ""
)
