/*
 * Holds the search query and a page index in LiveData and runs four kinds of search request (top
 * results, projects, tasks and people), publishing for each kind a status string of "loading",
 * "loaded" or "error" plus the results for observers. Every load method follows the same path:
 * read searchKey, pack the parameters into a multipart form, enqueue the call on a freshly built
 * API proxy, then write the state and results from the callback or pass the message to the
 * matching show*Error. Each loadX sends pagination_index 0 and replaces its list. Each loadMoreX
 * sends a caller-given index and appends to that list, so loadX must have delivered a list first.
 * The call handles are kept so that newer loads and onCleared can cancel them.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import java.io.IOException
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.MyCall
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsTasksApi
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchPeopleResponse
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchProjectsResponse
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchTasksResponse
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks
import mobi.calrono.app.systemapps.projectsandtasks.models.TopResultResponse
import mobi.calrono.app.systemapps.projectsandtasks.models.UserNew
import okhttp3.MultipartBody

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The Application context, which lives as long as this view model; it is used both to build
     * Retrofit and to show toasts.
     */
    private val appContext: Context = application
    /**
     * Read by every request at the moment it is built, so a request uses whatever query is set
     * when its load method runs; changing it starts no request by itself.
     */
    private val searchKey = MutableLiveData<String>()
    /**
     * Only stored and exposed; no request in this class reads it.
     */
    private val pageIndex = MutableLiveData<Int>()

    /**
     * One handle per request kind. loadX cancels its category's first-page and page handles,
     * loadMoreX overwrites only the page handle, and onCleared cancels all of them.
     */
    private var projectsCall: MyCall<SearchProjectsResponse>? = null
    private var projectsPageCall: MyCall<SearchProjectsResponse>? = null
    private var tasksCall: MyCall<SearchTasksResponse>? = null
    private var tasksPageCall: MyCall<SearchTasksResponse>? = null
    private var peopleCall: MyCall<SearchPeopleResponse>? = null
    private var peoplePageCall: MyCall<SearchPeopleResponse>? = null
    private var topResultCall: MyCall<TopResultResponse>? = null

    /**
     * Each *State field holds "loading", "loaded" or "error", written by the load methods and the
     * show*Error helpers.
     */
    private val topResultsState = MutableLiveData<String>()
    /**
     * Holds the whole top-results response, not a list extracted from it.
     */
    private var topResult = MutableLiveData<TopResultResponse>()

    private val projectsState = MutableLiveData<String>()
    private val projectsList = MutableLiveData<List<Projects>>()

    private val tasksState = MutableLiveData<String>()
    private val tasksList = MutableLiveData<List<Tasks>>()

    private val peopleState = MutableLiveData<String>()
    private val peopleList = MutableLiveData<List<UserNew>>()


    /**
     * Cancels any earlier top-result call and sets "loading" before the new request is built;
     * state is written with setValue, so the callbacks must arrive on the main thread.
     */
    fun loadTopResults() {
        topResultCall?.cancel()
        topResultsState.setValue("loading")

        // All search parameters go to the server as one JSON string in the form field "bulkData",
        // e.g. {"search_key":"abc","top_results":true}. If searchKey.value gives null, Gson stores a
        // JSON null for search_key.
        val bulkData = JsonObject().apply {
            addProperty("search_key", searchKey.value)
            addProperty("top_results", true)
        }

        val body = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("bulkData", bulkData.toString())
        }.build()

        // A new Retrofit instance and API proxy are created for every request.
        topResultCall = RetrofitFactory.createRetrofit(appContext)
            .create(ProjectsTasksApi::class.java).searchTopResults(body)

        topResultCall?.enqueue(object : Callback<TopResultResponse> {
            override fun onSuccess(response: TopResultResponse) {
                // A response can arrive without a transport error but with success false; its
                // error text is shown, or "Server Error" when that text is null.
                if (response.success) {
                    topResultsState.setValue("loaded")
                    topResult.setValue(response)
                } else {
                    showTopResultError(response.error ?: "Server Error")
                }
            }

            override fun onError(errorMessage: String) {
                showTopResultError(errorMessage)
            }

            override fun onNetworkError(e: IOException) {
                showTopResultError(e.message ?: "Network Error")
            }
            override fun onFailure(t: Throwable) {
                showTopResultError(t.message ?: "Server Error")
            }
        })
    }


    /**
     * Starts a fresh project search: both the first-page call and any page call are cancelled so
     * that neither can write into the list that this call replaces.
     */
    fun loadProjects() {
        projectsCall?.cancel()
        projectsPageCall?.cancel()
        projectsState.setValue("loading")

        val bulkData = JsonObject().apply {
            addProperty("search_key", searchKey.value)
            // The "index" value selects the collection searched on the server: "projects", "tasks"
            // or "users" in this class.
            addProperty("index", "projects")
            addProperty("pagination_index", 0)
        }
        val body = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("bulkData", bulkData.toString())
        }.build()

        projectsCall = RetrofitFactory.createRetrofit(appContext)
            .create(ProjectsTasksApi::class.java).searchProjects(body)
        projectsCall?.enqueue(object : Callback<SearchProjectsResponse> {
            override fun onSuccess(response: SearchProjectsResponse) {
                if (response.success) {
                    projectsState.setValue("loaded")
                    // Replaces the whole list, which drops every page that loadMoreProjects
                    // appended for an earlier query.
                    projectsList.setValue(response.result.matchedResults)
                } else {
                    showProjectsError(response.error ?: "Server Error")
                }
            }

            override fun onError(errorMessage: String) {
                showProjectsError(errorMessage)
            }

            override fun onNetworkError(e: IOException) {
                showProjectsError(e.message ?: "Network Error")
            }
            override fun onFailure(t: Throwable) {
                showProjectsError(t.message ?: "Server Error")
            }
        })
    }

    /**
     * index is sent unchanged as pagination_index; this class does not count pages itself, so the
     * caller decides which page comes next.
     */
    fun loadMoreProjects(index: Int) {
        projectsState.setValue("loading")

        val bulkData = JsonObject().apply {
            addProperty("search_key", searchKey.value)
            addProperty("index", "projects")
            addProperty("pagination_index", index)
        }
        val body = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("bulkData", bulkData.toString())
        }.build()

        projectsPageCall = RetrofitFactory.createRetrofit(appContext)
            .create(ProjectsTasksApi::class.java).searchProjects(body)
        projectsPageCall?.enqueue(object : Callback<SearchProjectsResponse> {
            override fun onSuccess(response: SearchProjectsResponse) {
                if (response.success) {
                    projectsState.setValue("loaded")
                    // Builds a new list instead of mutating the current one, so observers receive
                    // a different object: for example, 20 held projects plus 20 returned gives 40
                    // in the order old then new.
                    val combined = ArrayList<Projects>()
                    // The !! throws NullPointerException if projectsList.value is null at this
                    // point.
                    combined.addAll(projectsList.value!!)
                    combined.addAll(response.result.matchedResults)
                    projectsList.setValue(combined)
                } else {
                    showProjectsError(response.error ?: "Server Error")
                }
            }

            override fun onError(errorMessage: String) {
                showProjectsError(errorMessage)
            }

            override fun onNetworkError(e: IOException) {}
            override fun onFailure(t: Throwable) {}
        })
    }

    /**
     * Same flow as loadProjects, but for the "tasks" collection, tasksList and tasksState.
     */
    fun loadTasks() {
        tasksCall?.cancel()
        tasksPageCall?.cancel()
        tasksState.setValue("loading")

        val bulkData = JsonObject().apply {
            addProperty("search_key", searchKey.value)
            addProperty("index", "tasks")
            addProperty("pagination_index", 0)
        }

        val body = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("bulkData", bulkData.toString())
        }.build()

        tasksCall = RetrofitFactory.createRetrofit(appContext)
            .create(ProjectsTasksApi::class.java).searchTasks(body)
        tasksCall?.enqueue(object : Callback<SearchTasksResponse> {
            override fun onSuccess(response: SearchTasksResponse) {
                if (response.success) {
                    tasksState.setValue("loaded")
                    // Replaces tasksList, discarding any pages appended earlier.
                    tasksList.setValue(response.result.matchedResults)
                } else {
                    showTasksError(response.error ?: "Server Error")
                }
            }

            override fun onError(errorMessage: String) {
                showTasksError(errorMessage)
            }

            override fun onNetworkError(e: IOException) {
                showTasksError(e.message ?: "Network Error")
            }
            override fun onFailure(t: Throwable) {
                showTasksError(t.message ?: "Server Error")
            }
        })
    }

    /**
     * Appends the page at the given pagination_index to tasksList; it uses the same search key, so
     * it only matches earlier pages if the key has not changed since loadTasks.
     */
    fun loadMoreTasks(index: Int) {
        tasksState.setValue("loading")

        val bulkData = JsonObject().apply {
            addProperty("search_key", searchKey.value)
            addProperty("index", "tasks")
            addProperty("pagination_index", index)
        }

        val body = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("bulkData", bulkData.toString())
        }.build()

        tasksPageCall = RetrofitFactory.createRetrofit(appContext)
            .create(ProjectsTasksApi::class.java).searchTasks(body)

        tasksPageCall?.enqueue(object : Callback<SearchTasksResponse> {
            override fun onSuccess(response: SearchTasksResponse) {
                if (response.success) {
                    tasksState.setValue("loaded")
                    // For example, 10 held tasks plus 5 returned gives a list of 15 with the new
                    // ones at the end.
                    val combined = ArrayList<Tasks>()
                    // The !! throws NullPointerException if tasksList.value is null, so a page must
                    // not be appended before any list value exists.
                    combined.addAll(tasksList.value!!)
                    combined.addAll(response.result.matchedResults)
                    tasksList.setValue(combined)
                } else {
                    showTasksError(response.error ?: "Server Error")
                }
            }

            override fun onError(errorMessage: String) {
                showTasksError(errorMessage)
            }

            override fun onNetworkError(e: IOException) {}
            override fun onFailure(t: Throwable) {}
        })
    }

    /**
     * Same flow as loadProjects, but the server collection is named "users" while the results fill
     * peopleList.
     */
    fun loadPeople() {
        peopleCall?.cancel()
        peoplePageCall?.cancel()
        peopleState.setValue("loading")

        val bulkData = JsonObject().apply {
            addProperty("search_key", searchKey.value)
            addProperty("index", "users")
            addProperty("pagination_index", 0)
        }

        val body = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("bulkData", bulkData.toString())
        }.build()

        peopleCall = RetrofitFactory.createRetrofit(appContext)
            .create(ProjectsTasksApi::class.java).searchPeople(body)
        peopleCall?.enqueue(object : Callback<SearchPeopleResponse> {
            override fun onSuccess(response: SearchPeopleResponse) {
                if (response.success) {
                    peopleState.setValue("loaded")
                    // Replaces peopleList, discarding any pages appended earlier.
                    peopleList.setValue(response.result.matchedResults)
                } else {
                    showPeopleError(response.error ?: "Server Error")
                }
            }

            override fun onError(errorMessage: String) {
                showPeopleError(errorMessage)
            }

            override fun onNetworkError(e: IOException) {
                showPeopleError(e.message ?: "Network Error")
            }
            override fun onFailure(t: Throwable) {
                showPeopleError(t.message ?: "Server Error")
            }
        })
    }

    /**
     * Appends the page at the given pagination_index to peopleList, under the same rules as
     * loadMoreProjects.
     */
    fun loadMorePeople(index: Int) {
        peopleState.setValue("loading")

        val bulkData = JsonObject().apply {
            addProperty("search_key", searchKey.value)
            addProperty("index", "users")
            addProperty("pagination_index", index)
        }

        val body = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("bulkData", bulkData.toString())
        }.build()

        peoplePageCall = RetrofitFactory.createRetrofit(appContext)
            .create(ProjectsTasksApi::class.java).searchPeople(body)

        peoplePageCall?.enqueue(object : Callback<SearchPeopleResponse> {
            override fun onSuccess(response: SearchPeopleResponse) {
                if (response.success) {
                    peopleState.setValue("loaded")
                    // Existing people come first and the new page follows, so the adapter's order
                    // matches the order of the pages.
                    val combined = ArrayList<UserNew>()
                    // The !! throws NullPointerException if peopleList.value is null at this point.
                    combined.addAll(peopleList.value!!)
                    combined.addAll(response.result.matchedResults)
                    peopleList.setValue(combined)
                } else {
                    showPeopleError(response.error ?: "Server Error")
                }
            }

            override fun onError(errorMessage: String) {
                showPeopleError(errorMessage)
            }

            override fun onNetworkError(e: IOException) {}
            override fun onFailure(t: Throwable) {}
        })
    }

    /**
     * The getters return the mutable LiveData objects themselves, so callers can observe them and
     * also write to them directly.
     */
    fun getPeopleState(): MutableLiveData<String> = peopleState
    fun getPeopleList(): MutableLiveData<List<UserNew>> = peopleList

    fun getPageIndex(): MutableLiveData<Int> = pageIndex
    fun getProjectsState(): MutableLiveData<String> = projectsState
    fun getProjectsList(): MutableLiveData<List<Projects>> = projectsList

    /**
     * The search key that every load method reads; setting it through this object has the same
     * effect as setSearchKey.
     */
    fun getSearchKey(): MutableLiveData<String> = searchKey
    fun getTasksState(): MutableLiveData<String> = tasksState
    fun getTasksList(): MutableLiveData<List<Tasks>> = tasksList

    fun getTopResultsState(): MutableLiveData<String> = topResultsState
    fun getTopResult(): MutableLiveData<TopResultResponse> = topResult

    /**
     * Sets the state before showing the toast, so observers see "error" even though the message
     * only appears in the toast; toasts for different categories can overlap.
     */
    private fun showPeopleError(errorMessage: String) {
        peopleState.setValue("error")
        Toast.makeText(appContext, errorMessage, Toast.LENGTH_SHORT).show()
    }

    private fun showProjectsError(errorMessage: String) {
        projectsState.setValue("error")
        Toast.makeText(appContext, errorMessage, Toast.LENGTH_SHORT).show()
    }

    private fun showTasksError(errorMessage: String) {
        tasksState.setValue("error")
        Toast.makeText(appContext, errorMessage, Toast.LENGTH_SHORT).show()
    }

    private fun showTopResultError(errorMessage: String) {
        topResultsState.setValue("error")
        Toast.makeText(appContext, errorMessage, Toast.LENGTH_SHORT).show()
    }


    /**
     * Only stores the value; the page index is not applied to any request here.
     */
    fun setPageIndex(i: Int) {
        pageIndex.setValue(i)
    }

    /**
     * Does not start a search, so callers must call the load methods after setting the key.
     */
    fun setSearchKey(qry: String) {
        searchKey.setValue(qry)
    }

    /**
     * Cancels all seven handles when the view model is destroyed; a handle that was never assigned
     * is null and is skipped by the safe call.
     */
    override fun onCleared() {
        super.onCleared()
        projectsCall?.cancel()
        projectsPageCall?.cancel()
        tasksCall?.cancel()
        tasksPageCall?.cancel()
        peopleCall?.cancel()
        peoplePageCall?.cancel()
        topResultCall?.cancel()
    }
}
