/*
 * Pages check-in users for an item-keyed paging list by posting a form whose bulkData JSON holds
 * seq_id and _id to getTeamEventStatus. loadInitial and loadAfter both go through fetchPage, which
 * reads the success flag and the result array and passes the users to whichever callback the
 * caller supplied. After each non-empty page, seqId takes the last user's _id so the next request
 * continues from there, while lastId keeps the id given at construction. networkState is optional
 * and reports "loading" and "loaded" only when a caller assigns it.
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.MutableLiveData
import androidx.paging.ItemKeyedDataSource
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feedsV2.models.CheckinEventUserModel
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.MyCall
import mobi.calrono.app.network.RetrofitFactory
import okhttp3.MultipartBody
import java.io.IOException

class CheckinUserDataSource(id:String) :
    ItemKeyedDataSource<String?, CheckinEventUserModel>() {
    /**
     * Stays null unless a caller assigns it; every update goes through a safe call, so an
     * unassigned state is skipped.
     */
    var networkState: MutableLiveData<String>? = null
    var seqId: String=""
    var lastId: String=id

    /**
     * Items without an _id get an empty key.
     */
    override fun getKey(item: CheckinEventUserModel): String{
        return item._id?:"";
    }

    override fun loadInitial(
        params: LoadInitialParams<String?>,
        callback: LoadInitialCallback<CheckinEventUserModel>
    ) {
        networkState?.postValue("loading")
        fetchPage(true, callback, null)
    }

    override fun loadBefore(
        params: LoadParams<String?>,
        callback: LoadCallback<CheckinEventUserModel>
    ) {
    }

    override fun loadAfter(
        params: LoadParams<String?>,
        callback: LoadCallback<CheckinEventUserModel>
    ) {
        fetchPage(false, null, callback)
    }

    /**
     * pagination is true only when called from loadInitial, which selects initialCallback;
     * loadAfter passes false along with its LoadCallback.
     */
    private fun fetchPage(
        pagination: Boolean,
        initialCallback: LoadInitialCallback<CheckinEventUserModel>?,
        loadCallback: LoadCallback<CheckinEventUserModel>?
    ) {
        val bulkData = JsonObject()
        // Both cursor values travel as one JSON string in the form part bulkData; on the first
        // call seqId is still empty.
        bulkData.addProperty("seq_id", seqId)
        bulkData.addProperty("_id", lastId)

        var builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("bulkData", bulkData.toString())
        val requestBody: MultipartBody = builder.build()

        val request: MyCall<JsonElement> = RetrofitFactory.createRetrofit(
            CalronoApplication.getCalronoApp()
                .getApplicationContext()
        ).create(
            FeedsApi::class.java
        ).getTeamEventStatus(requestBody)

        request.enqueue(object : Callback<JsonElement> {
            override fun onSuccess(response: JsonElement) {
                networkState?.setValue("loaded")
                if (response.getAsJsonObject() != null) {
                    val success =
                        response.getAsJsonObject().get("success")
                    if (success.getAsBoolean()) {
                        val gson = Gson()
                        // The result array is parsed as a list through CheckinUserListTypeToken,
                        // which supplies the element type.
                        val data: List<CheckinEventUserModel>? = gson.fromJson(response.getAsJsonObject().get("result"), CheckinUserListTypeToken().type)

                        if (data != null && data.isNotEmpty()) {
                            // the last item's id is the cursor for the next page
                            seqId=data.get((data.size) - 1)._id!!
                            if (pagination) {
                                initialCallback?.onResult(data)
                            } else {
                                loadCallback?.onResult(data)
                            }
                        }
                    }
                }
            }

            // Failures end the load with an empty page and report "loaded".
            override fun onNetworkError(error: IOException) { completeEmpty(initialCallback, loadCallback) }
            override fun onFailure(t: Throwable) { completeEmpty(initialCallback, loadCallback) }
            override fun onError(errorMessage: String) { completeEmpty(initialCallback, loadCallback) }
        })
    }

    /**
     * Gives both callbacks an empty list so the paging load finishes; only the callback that is
     * not null receives it.
     */
    private fun completeEmpty(initialCallback: LoadInitialCallback<CheckinEventUserModel>?, loadCallback: LoadCallback<CheckinEventUserModel>?) {
        networkState?.setValue("loaded")
        initialCallback?.onResult(ArrayList())
        loadCallback?.onResult(ArrayList())
    }
}
