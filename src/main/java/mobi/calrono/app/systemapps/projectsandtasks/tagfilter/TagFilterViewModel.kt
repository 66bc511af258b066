/*
 * Searches the server for tasks and projects that carry the chosen tags, and publishes the results
 * and a status string for each kind. Every request builds a JSON query holding an index name, a
 * page number and a filter on the ids in tags. Task queries also filter on project.id when
 * projectId is set. The query is sent as the multipart form field bulkData. Reloads fetch page 0
 * and replace the list, while page loads append to the current list, so a reload must have
 * succeeded before a page load. onCleared cancels any call still pending.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.app.Application
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.IOException

import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.MyCall
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsTasksApi
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchProjectsResponse
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchTasksResponse
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks

import okhttp3.MultipartBody

class TagFilterViewModel(private val context: Application, private val projectId: String?) :
    AndroidViewModel(context) {

    /**
     * Reload calls and page calls are held apart. A reload cancels the previous reload and any
     * page call of its kind.
     */
    private var tasksCall: MyCall<SearchTasksResponse>? = null
    private var tasksPageCall: MyCall<SearchTasksResponse>? = null
    private var projectsCall: MyCall<SearchProjectsResponse>? = null
    private var projectsPageCall: MyCall<SearchProjectsResponse>? = null

    /**
     * Input to every query: its ids are read each time a request is built, so it must be set
     * before a reload to decide what is searched. Nothing in this class writes it.
     */
    private val tagsLiveData = MutableLiveData<List<TagsDetail>>()
    private val tasksLiveData = MutableLiveData<List<Tasks>>()
    private val projectsLiveData = MutableLiveData<List<Projects>>()

    /**
     * Exposed as mutable and backed by the same object as tagsLiveData, so the screen can set the
     * chosen tags here.
     */
    val tags: MutableLiveData<List<TagsDetail>>
        get() = tagsLiveData

    val tasks: MutableLiveData<List<Tasks>>
        get() = tasksLiveData

    val projects: MutableLiveData<List<Projects>>
        get() = projectsLiveData

    /**
     * Set by this class to "loading" when a request starts, "loaded" on success and "error" on a
     * handled failure; projectsStatus follows the same rule.
     */
    val tasksStatus = MutableLiveData<String>()
    val projectsStatus = MutableLiveData<String>()

    /**
     * Cancels all four calls so that no callback updates LiveData or shows a toast after the
     * ViewModel is gone.
     */
    override fun onCleared() {
        super.onCleared()
        tasksCall?.cancel()
        tasksPageCall?.cancel()
        projectsCall?.cancel()
        projectsPageCall?.cancel()
    }

    /**
     * Marks the project list as failed and shows the message as a short toast through the
     * application context.
     */
    private fun showProjectsError(message: String) {
        projectsStatus.value = "error"
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    private fun showTasksError(message: String) {
        tasksStatus.value = "error"
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Fetches one more page of projects under the current tag filter and appends it. It cancels
     * nothing, and each call overwrites projectsPageCall, so only the latest page call can be
     * cancelled later.
     */
    fun loadProjectsPage(pageIndex: Int) {
        projectsStatus.value = "loading"

        val root = JsonObject()
        root.addProperty("index", "projects_tag")
        root.addProperty("pagination_index", pageIndex)

        val filters = JsonArray()

        // With tag ids 3 and 7 and pageIndex 2, the body becomes
        // {"index":"projects_tag","pagination_index":2,"filters":[{"field":"tags","value":[3,7]}]}.
        // If tags has no value, the filter is sent with an empty array.
        val tagsFilterIds = JsonArray()
        tagsLiveData.value?.forEach {
            tagsFilterIds.add(it.id)
        }

        val tagsFilter = JsonObject()
        tagsFilter.addProperty("field", "tags")
        tagsFilter.add("value", tagsFilterIds)

        filters.add(tagsFilter)

        root.add("filters", filters)

        Log.d("CHECK8764", root.toString())

        // The JSON travels as the text of a single form part named bulkData, not as a JSON request
        // body.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", root.toString())
            .build()

        projectsPageCall = RetrofitFactory.createRetrofit(context)
            .create(ProjectsTasksApi::class.java).filterProjects(body)
        projectsPageCall?.enqueue(object : Callback<SearchProjectsResponse> {
            override fun onSuccess(response: SearchProjectsResponse) {
                if (response.success) {

                    projectsStatus.value = "loaded"

                    // Builds a new list so observers receive a new object. The !! requires
                    // projects to already hold a list, as it does after a successful
                    // reloadProjects.
                    val newList = mutableListOf<Projects>()
                    newList.addAll(projectsLiveData.value!!)
                    newList.addAll(response.result.matchedResults)
                    projectsLiveData.value = newList

                } else {
                    // Unlike reloadProjects, this branch ignores response.error and always shows
                    // "Server Error".
                    showProjectsError("Server Error")
                }
            }

            override fun onNetworkError(e: IOException) {
                showProjectsError("Network Error")
            }

            override fun onError(errorMessage: String) {
                showProjectsError(errorMessage)
            }

            // Other failures are not handled here, so projectsStatus stays "loading".
            override fun onFailure(t: Throwable) {}

        })
    }

    /**
     * Starts the project list over. It cancels the pending reload and page calls so a late page
     * cannot append to the new list, then fetches page 0.
     */
    fun reloadProjects() {
        projectsCall?.cancel()
        projectsPageCall?.cancel()

        projectsStatus.value = "loading"

        val root = JsonObject()
        root.addProperty("index", "projects_tag")
        root.addProperty("pagination_index", 0)

        val filters = JsonArray()

        val tagsFilterIds = JsonArray()
        tagsLiveData.value?.forEach {
            tagsFilterIds.add(it.id)
        }

        val tagsFilter = JsonObject()
        tagsFilter.addProperty("field", "tags")
        tagsFilter.add("value", tagsFilterIds)

        filters.add(tagsFilter)

        root.add("filters", filters)

        Log.d("CHECK8764", root.toString())

        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", root.toString())
            .build()

        projectsCall = RetrofitFactory.createRetrofit(context)
            .create(ProjectsTasksApi::class.java).filterProjects(body)
        projectsCall?.enqueue(object : Callback<SearchProjectsResponse> {
            override fun onSuccess(response: SearchProjectsResponse) {
                if (response.success) {

                    projectsStatus.value = "loaded"
                    // Replaces the whole list, which drops any pages appended before.
                    projectsLiveData.value = response.result.matchedResults

                } else {
                    // Shows the server's error text when there is one, and "Server Error"
                    // otherwise.
                    showProjectsError(response.error ?: "Server Error")
                }
            }

            override fun onNetworkError(e: IOException) {
                showProjectsError("Network Error")
            }

            override fun onError(errorMessage: String) {
                showProjectsError(errorMessage)
            }

            override fun onFailure(t: Throwable) {}

        })
    }

    /**
     * Same flow as reloadProjects but for tasks: index tasks_tag, plus a project filter when
     * projectId is set.
     */
    fun reloadTasks() {
        tasksCall?.cancel()
        tasksPageCall?.cancel()

        tasksStatus.value = "loading"

        val root = JsonObject()
        root.addProperty("index", "tasks_tag")
        root.addProperty("pagination_index", 0)

        val filters = JsonArray()

        val tagsFilterIds = JsonArray()
        tagsLiveData.value?.forEach {
            tagsFilterIds.add(it.id)
        }

        val tagsFilter = JsonObject()
        tagsFilter.addProperty("field", "tags")
        tagsFilter.add("value", tagsFilterIds)

        filters.add(tagsFilter)

        // With projectId "p1" the filters become
        // [{"field":"tags","value":[...]},{"field":"project.id","value":"p1"}]; with null, only
        // the tags filter is sent.
        if (projectId != null) {
            val projectFilter = JsonObject()
            projectFilter.addProperty("field", "project.id")
            projectFilter.addProperty("value", projectId)

            filters.add(projectFilter)
        }

        root.add("filters", filters)

        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", root.toString())
            .build()

        tasksCall = RetrofitFactory.createRetrofit(context).create(ProjectsTasksApi::class.java)
            .filterTasks(body)
        tasksCall?.enqueue(object : Callback<SearchTasksResponse> {
            override fun onSuccess(response: SearchTasksResponse) {
                if (response.success) {

                    tasksStatus.value = "loaded"
                    // Replaces the task list with page 0.
                    tasksLiveData.value = response.result.matchedResults

                } else {
                    showTasksError(response.error ?: "Server Error")
                }
            }

            override fun onNetworkError(e: IOException) {
                showTasksError("Network Error")
            }

            override fun onError(errorMessage: String) {
                showTasksError(errorMessage)
            }

            // Unhandled failures leave tasksStatus at "loading".
            override fun onFailure(t: Throwable) {}

        })
    }

    /**
     * Fetches the next page of tasks under the same filters as reloadTasks and appends it. It
     * cancels nothing, and each call overwrites tasksPageCall.
     */
    fun loadTasksPage(pageIndex: Int) {
        tasksStatus.value = "loading"

        val root = JsonObject()
        root.addProperty("index", "tasks_tag")
        root.addProperty("pagination_index", pageIndex)

        val filters = JsonArray()

        val tagsFilterIds = JsonArray()
        tagsLiveData.value?.forEach {
            tagsFilterIds.add(it.id)
        }

        val tagsFilter = JsonObject()
        tagsFilter.addProperty("field", "tags")
        tagsFilter.add("value", tagsFilterIds)

        filters.add(tagsFilter)

        if (projectId != null) {
            val projectFilter = JsonObject()
            projectFilter.addProperty("field", "project.id")
            projectFilter.addProperty("value", projectId)

            filters.add(projectFilter)
        }

        root.add("filters", filters)

        Log.d("CHECK8764", root.toString())

        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", root.toString())
            .build()

        tasksPageCall = RetrofitFactory.createRetrofit(context)
            .create(ProjectsTasksApi::class.java).filterTasks(body)
        tasksPageCall?.enqueue(object : Callback<SearchTasksResponse> {
            override fun onSuccess(response: SearchTasksResponse) {
                if (response.success) {

                    tasksStatus.value = "loaded"

                    val newList = mutableListOf<Tasks>()
                    // Requires tasks to already hold a list from a successful reloadTasks,
                    // otherwise !! throws.
                    newList.addAll(tasksLiveData.value!!)
                    newList.addAll(response.result.matchedResults)
                    tasksLiveData.value = newList

                } else {
                    showTasksError(response.error ?: "Server Error")
                }
            }

            override fun onNetworkError(e: IOException) {
                showTasksError("Network Error")
            }

            override fun onError(errorMessage: String) {
                showTasksError(errorMessage)
            }

            override fun onFailure(t: Throwable) {}

        })
    }
}
