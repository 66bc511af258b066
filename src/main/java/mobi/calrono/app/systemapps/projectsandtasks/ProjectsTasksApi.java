/*
 * Retrofit declarations for projects-and-tasks search, filter and project cloning. Each method
 * posts a prebuilt OkHttp RequestBody and returns a MyCall typed to the expected response.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import mobi.calrono.app.systemapps.projectsandtasks.models.DuplicateResponse;
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchPeopleResponse;
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchProjectsResponse;
import mobi.calrono.app.systemapps.projectsandtasks.models.SearchTasksResponse;
import mobi.calrono.app.systemapps.projectsandtasks.models.TopResultResponse;
import mobi.calrono.app.network.MyCall;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ProjectsTasksApi {

    /**
     * Four methods share this search path and two share the filter path, so only the request body
     * tells the server what to return. The caller must pair it with the method whose response type
     * matches. The leading slash makes the path resolve from the host root.
     */
    @POST("/projects-tasks/mobile/search/")
    MyCall<SearchTasksResponse> searchTasks(@Body RequestBody tasks);

    @POST("/projects-tasks/mobile/search/")
    MyCall<SearchProjectsResponse> searchProjects(@Body RequestBody projects);

    @POST("/projects-tasks/mobile/search/")
    MyCall<SearchPeopleResponse> searchPeople(@Body RequestBody people);

    @POST("/projects-tasks/mobile/filter/")
    MyCall<SearchTasksResponse> filterTasks(@Body RequestBody tasks);

    @POST("/projects-tasks/mobile/filter/")
    MyCall<SearchProjectsResponse> filterProjects(@Body RequestBody projects);

    @POST("/projects-tasks/mobile/search/")
    MyCall<TopResultResponse> searchTopResults(@Body RequestBody result);

    @POST("/projects-tasks/clone-mobile/")
    MyCall<DuplicateResponse> cloneProject(@Body RequestBody projects);
}
