/*
 * Gson model for a people-search reply, holding account and user ids, a success flag, an optional
 * error and the matched result block.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class SearchPeopleResponse(
    @SerializedName("accountId")
    var accountId: String,
    @SerializedName("result") var result: Result,
    @SerializedName("success") var success: Boolean,
    @SerializedName("userId") var userId: String,
    @SerializedName("error") var error: String?
) {
    /**
     * With this annotation, Gson reads and writes Result through SearchPeopleGsonAdapter instead
     * of by reflection on these fields.
     */
    @JsonAdapter(SearchPeopleGsonAdapter::class)
    data class Result(
        @SerializedName("matched_count") var matchedCount: Int = 0,
        @SerializedName("matched_results") var matchedResults: List<UserNew> = emptyList()
    )
}
