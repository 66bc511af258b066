/*
 * Pages through team members from ApiService.getTeamUsers as an ItemKeyedDataSource, using the
 * sequence field of the last received profile as the cursor. loadInitial and loadAfter both go
 * through loadData, which differ only in which callback gets the page and which states are posted.
 * Each request sends one multipart form field, bulkData, holding JSON with seq_id, search_key and
 * type. Progress is reported as plain strings on networkState: loading, loaded, initialLoading or
 * empty_response. loadBefore does nothing, so paging runs only forward.
 */
package mobi.calrono.app.leavemanagement.Adapter

import androidx.lifecycle.MutableLiveData
import androidx.paging.ItemKeyedDataSource
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.leavemanagement.model.UserProfile
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.network.RetrofitFactory
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserDataSource : ItemKeyedDataSource<String, UserProfile>() {

    /**
     * Cursor kept in this instance: empty for the first page, then the last item's sequence; a new
     * source from the factory starts again from the first page.
     */
    var seqId: String? = ""
    var type: String = ""
    var networkState: MutableLiveData<String>? = null
    val listType: Type = object : TypeToken<List<UserProfile>>() {}.type
    var searchKey: String = ""


    private fun loadData(initial: Boolean, initialCallback: LoadInitialCallback<UserProfile>?, callback: LoadCallback<UserProfile>?) {
        val postParam = JsonObject()
        // seq_id is left out while the cursor is null or empty, which requests the first page.
        if (seqId != null && seqId != "") {
            postParam.addProperty("seq_id", seqId)
        }
        // "loading" is posted only for later pages; the first page's progress is reported only
        // when it returns.
        if (!initial) {
            networkState?.postValue("loading");
        }
        if (searchKey != "") {
            postParam.addProperty("search_key", searchKey)
        }
        postParam.addProperty("type", type)
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("bulkData", postParam.toString())
        val requestBody: MultipartBody = builder.build()

        // A new Retrofit instance and service are built on every load.
        var objectInstance = CalronoApplication.getCalronoApp()
        val retrofit = RetrofitFactory.createRetrofit(objectInstance.applicationContext)
        val apiService = retrofit.create(ApiService::class.java)
        val resultCall: Call<JsonElement> = apiService.getTeamUsers(requestBody)
        resultCall.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                System.out.println("Error occurred " + t.localizedMessage)
                // As the on-leave list's source does on a failure: "loaded" ends the spinner and the
                // bottom progress bar.
                networkState?.postValue("loaded");
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // A refusal (success false) or an empty body ends the spinners as a failure does.
                if (response.body()?.asJsonObject?.get("success")?.asBoolean != true) {
                    networkState?.postValue("loaded");
                }
                response.body()?.let {
                    if (it.asJsonObject != null) {
                        val bulkCallStatus = it.asJsonObject["success"]
                        if (bulkCallStatus.asBoolean) {
                            var totalCount: Int? = null
                            response.body()?.asJsonObject?.let {
                                totalCount = it.get("total_count")?.asInt
                            }
                            val userList = Gson().fromJson<List<UserProfile>>(it.asJsonObject.get("result"), listType)
                            // A search with a total_count of 0 posts "empty_response"; otherwise
                            // the first page posts "initialLoading" and later pages post "loaded".
                            if (totalCount == 0 && searchKey != "") {
                                networkState?.postValue("empty_response");
                            } else {
                                if (initial) {
                                    networkState?.postValue("initialLoading");
                                } else if (!initial) {
                                    networkState?.postValue("loaded");
                                } else if (userList?.isEmpty() == true || userList!!.size <= 6) {
                                    networkState?.postValue("all_loaded");
                                }
                            }
                            if (userList != null) {
                                if (!userList.isEmpty()) {
                                    // An empty page leaves seqId unchanged, so the next loadAfter
                                    // asks for the same cursor.
                                    seqId = userList[userList.size - 1].sequence
                                }
                            }

                            if (initial) {
                                initialCallback?.onResult(userList)
                            } else {
                                callback?.onResult(userList)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Params are ignored here; loadData reads the cursor from seqId instead of from any key.
     */
    override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<UserProfile>) {
        loadData(true, callback, null)
    }

    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<UserProfile>) {
        loadData(false, null, callback)
    }

    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<UserProfile>) {
    }

    /**
     * Keys are never used, since loadAfter ignores params.key and pages by seqId.
     */
    override fun getKey(item: UserProfile): String {
        return ""
    }

}
