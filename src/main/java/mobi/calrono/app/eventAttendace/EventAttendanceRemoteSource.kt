/*
 * Builds the attendance requests and sends them through ApiService on a Retrofit instance created
 * for each call. Every body is multipart form data with one "bulkData" field holding a JSON object
 * tied to the event through params.id. Listing goes through fetchUsers, which cancels any list
 * call still running. Status updates only log their outcome, while adding a user reports to the
 * caller's callback.
 */
package mobi.calrono.app.eventAttendace

import android.content.Context
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import mobi.calrono.app.eventAttendace.models.AttendanceUser
import mobi.calrono.app.eventAttendace.models.AttendanceUserListResponse
import mobi.calrono.app.eventAttendace.models.AttendanceUserParams
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.MyCall
import mobi.calrono.app.network.RetrofitFactory
import okhttp3.MultipartBody
import okhttp3.ResponseBody

class EventAttendanceRemoteSource constructor(private val context: Context, private val params: AttendanceUserParams) {


    /**
     * Names the member by its _id and type within event params.id; clearing a box sends an empty
     * status string.
     */
    fun buildStatusBody(attendanceUser: AttendanceUser, status: String?): MultipartBody {
        val bulkData = JsonObject()
        bulkData.addProperty("_id", attendanceUser._id)
        bulkData.addProperty("status", status)
        bulkData.addProperty("event_id", params.id)
        bulkData.addProperty("type", attendanceUser.type)

        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("bulkData", bulkData.toString())
        return builder.build()
    }

    fun updateStatus(attendanceUser: AttendanceUser, status: String) {

        val body = buildStatusBody(attendanceUser, status)

        val apiService = RetrofitFactory.createRetrofit(context).create(ApiService::class.java)

        val call = apiService.eventAttendanceAction(body)

        // The outcome is only logged by StatusUpdateCallback, so the caller never learns of a
        // failure even though the adapter has already changed the user's status locally.
        call?.enqueue(StatusUpdateCallback())
    }


    /**
     * Only the name is sent and the locally generated _id is left out, so the id the repository
     * records comes from the server's reply.
     */
    fun buildAddUserBody(newUser: AttendanceUser): MultipartBody {
        val bulkData = JsonObject()
        bulkData.addProperty("_id", params.id)
        bulkData.addProperty("type", "event")
        bulkData.addProperty("action", "participants")
        val members = JsonArray()
        val user = JsonObject()
        user.addProperty("name", newUser.name)

        members.add(user)
        bulkData.add("members", members)

        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("bulkData", bulkData.toString())
        return builder.build()
    }


    /**
     * sub_type is the repository's cache key, and a null search_key or seq_id is sent as JSON null
     * for unfiltered or first-page loads.
     */
    fun buildListBody(search_key: String?, seq_id: String?): MultipartBody {
        val bulkData = JsonObject()
        bulkData.addProperty("_id", params.id)
        bulkData.addProperty("type", "event")
        bulkData.addProperty("sub_type", EventAttendanceRepository.cacheKey)
        bulkData.addProperty("search_key", search_key)
        bulkData.addProperty("seq_id", seq_id)
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("bulkData", bulkData.toString())
        return builder.build()
    }

    /**
     * Holds the latest list request so that a newer page or search can cancel it.
     */
    private var currentCall: MyCall<AttendanceUserListResponse>? = null

    fun fetchUsers(seq_id: String?, searchString: String?, callback: Callback<AttendanceUserListResponse>) {

        val body = buildListBody(searchString, seq_id)

        // Cancelling first keeps an earlier, slower search from delivering after a newer one.
        if (currentCall != null)
            currentCall?.cancel()

        val apiService = RetrofitFactory.createRetrofit(context).create(ApiService::class.java)

        currentCall = apiService.getFeedMembers(body)
        currentCall?.enqueue(callback)
    }

    fun addUser(newUser: AttendanceUser, callback: Callback<AttendanceUserListResponse>) {
        val body = buildAddUserBody(newUser)
        RetrofitFactory.createRetrofit(context).create(ApiService::class.java)
            .addMembersWithList(body).enqueue(callback)
    }

    class StatusUpdateCallback : Callback<ResponseBody> {

        override fun onSuccess(response: ResponseBody) {
            Log.v("", "" + "")
        }

        override fun onNetworkError(e: IOException) {

        }

        override fun onFailure(t: Throwable) {

        }

        override fun onError(errorMessage: String) {
            Log.v("", "" + errorMessage)
        }

    }
}
