/*
 * Models the JSON reply of a combined search: Gson maps it into account and user ids, a success
 * flag, an optional error and one Result holding matched projects, tasks and users, each group
 * read by its own adapter.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import mobi.calrono.app.systemapps.peoplesandtasks.models.PeoplesGsonAdapter

data class TopResultResponse(
        @SerializedName("accountId") var accountId: String,
        @SerializedName("success") var success: Boolean,
        @SerializedName("userId") var userId: String,
        @SerializedName("result") var result: Result,
        @SerializedName("error") var error: String?
) {
    /**
     * The users group arrives under the JSON key "users" but is exposed here as peoples.
     */
    data class Result(
            @SerializedName("projects")
            var projects: ProjectsResult,

            @SerializedName("tasks")
            var tasks: TasksResult,

            @SerializedName("users")
            var peoples: PeoplesResult
    ) {
        @JsonAdapter(ProjectGsonAdapter::class)
        data class ProjectsResult(
                @SerializedName("matched_count") var matchedCount: Int = 0,
                @SerializedName("matched_results") var matchedResults: List<Projects> = listOf()
        )

        @JsonAdapter(TasksGsonAdapter::class)
        data class TasksResult(
                @SerializedName("matched_count") var matchedCount: Int = 0,
                @SerializedName("matched_results") var matchedResults: List<Tasks> = listOf()
        )

        /**
         * This adapter comes from the peoplesandtasks package, while the other two resolve in this
         * package.
         */
        @JsonAdapter(PeoplesGsonAdapter::class)
        data class PeoplesResult(
                @SerializedName("matched_count") var matchedCount: Int = 0,
                @SerializedName("matched_results") var matchedResults: List<UserNew> = listOf()
        )
    }
}
