/*
 * Holds a Gson-parsed project search reply: account and user ids, a success flag, a nullable
 * error, and a Result with the match count and matched Projects.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class SearchProjectsResponse(
    @SerializedName("accountId")
    var accountId: String,
    @SerializedName("result")
    var result: Result,
    @SerializedName("success")
    var success: Boolean,
    @SerializedName("userId")
    var userId: String,
    @SerializedName("error")
    var error: String?
) {
    /**
     * Gson reads Result through SearchProjectGsonAdapter instead of by reflection, so that adapter
     * decides how both fields below are filled.
     */
    @JsonAdapter(SearchProjectGsonAdapter::class)
    data class Result(
        @SerializedName("matched_count")
        var matchedCount: Int = 0,
        @SerializedName("matched_results")
        var matchedResults: List<Projects>  = emptyList()
    )
}
