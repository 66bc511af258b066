/*
 * Pages member records from the members grid endpoint for the paging library, using the last
 * received item's sequence as the cursor for the next request. loadInitial and loadAfter both go
 * through loadData, which posts a form request built from sequence and the injected
 * memberMethodObj. It then reports progress through the shared networkState LiveData as error,
 * loaded, all_loaded or search_result_empty. The factory sets networkState and memberMethodObj
 * before loading; while they are null, the request carries null type and id and no state is
 * posted.
 */
package mobi.calrono.app.MemberDirectory

import androidx.lifecycle.MutableLiveData
import androidx.paging.ItemKeyedDataSource
import androidx.paging.ItemKeyedDataSource.LoadCallback
import androidx.paging.ItemKeyedDataSource.LoadInitialCallback
import androidx.paging.ItemKeyedDataSource.LoadInitialParams
import androidx.paging.ItemKeyedDataSource.LoadParams
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj
import mobi.calrono.app.MemberDirectory.MemberModels.MemberListObj
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.network.RetrofitFactory
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MemberListDataSource : ItemKeyedDataSource<String, MemberListObj>() {

    var networkState: MutableLiveData<String>? = null
    var memberMethodObj: MemberDirMethodObj? = null
    /**
     * Cursor sent as sequence in each request; it starts empty for the first page and advances to
     * the last item's sequence after each non-empty page.
     */
    var sequence = ""


    private fun loadData(
            initial: Boolean,
            callbackInitial: LoadInitialCallback<MemberListObj>?,
            callbackAfter: LoadCallback<MemberListObj>?
    ) {
        // All request parameters are packed as one JSON string in the bulkData form field.
        val jsonInput = JsonObject()
        jsonInput.addProperty("sequence", sequence)
        jsonInput.addProperty("type", memberMethodObj?.type)
        jsonInput.addProperty("_id", memberMethodObj?.id)
        // A null or empty searchKey leaves the field out, so the request carries no search filter.
        if (memberMethodObj?.searchKey != null && memberMethodObj?.searchKey != "") {
            jsonInput.addProperty("searchKey", memberMethodObj?.searchKey)
        }
        val requestBody =
                MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("bulkData", jsonInput.toString())
                        .build()
        val context = CalronoApplication.getCalronoApp()
        RetrofitFactory.createRetrofit(context.applicationContext).create(ApiService::class.java).getMembersGridDetails(requestBody).enqueue(object : Callback<JsonElement> {
            // A transport failure only posts error, and no paging callback is called.
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                networkState?.postValue("error")
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // With no body, "error" is posted to networkState and no paging callback runs.
                val jsonElement = response.body() ?: run {
                    networkState?.postValue("error")
                    return
                }
                if (jsonElement.asJsonObject != null) {
                    val success = jsonElement.asJsonObject.get("success")
                    if (success.asBoolean) {
                        val list = Gson().fromJson<List<MemberListObj>>(
                                jsonElement.asJsonObject.get("result"),
                                object : TypeToken<List<MemberListObj>>() {

                                }.type
                        )
                        // On the first page, loaded is posted first and may be followed by a more
                        // specific state. Because postValue coalesces values posted before the
                        // main thread runs, observers may see only the last one. With searchKey
                        // abc and no results, the final state is search_result_empty; with an
                        // empty searchKey and no results, it is all_loaded.
                        if (initial) {
                            networkState?.postValue("loaded")
                            if (memberMethodObj?.searchKey != null) {
                                if (list.isEmpty()) {
                                    if (memberMethodObj?.searchKey != "") {
                                        networkState?.postValue("search_result_empty")
                                    } else {
                                        networkState?.postValue("all_loaded")
                                    }
                                }
                                setHasMore(list.size < 7)
                            }
                        } else {
                            // A later page with no items signals the end of the list as
                            // all_loaded.
                            if (list.size == 0) {
                                networkState?.postValue("all_loaded")
                            } else {
                                networkState?.postValue("loaded")

                            }
                        }
                        // Paging callbacks receive only non-empty pages; an empty page changes
                        // only networkState.
                        if (list != null && list.isNotEmpty()) {
                            sequence = list[list.size - 1].sequence
                            if (initial) {
                                callbackInitial?.onResult(list)
                            } else {
                                callbackAfter?.onResult(list)
                            }
                        }
                    } else {
                        networkState?.postValue("error")
                    }
                }
            }
        })
    }

    override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<MemberListObj>) {
        loadData(true, callback, null)
    }

    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<MemberListObj>) {
        loadData(false, null, callback)
    }

    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<MemberListObj>) {
    }

    override fun getKey(item: MemberListObj): String {
        return ""
    }

    fun setHasMore(more: Boolean){

    }
}
