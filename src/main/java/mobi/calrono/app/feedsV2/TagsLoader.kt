/*
 * Fetches pinned posts for a channel in pages of up to 50 by posting a bulkData form to
 * getPinnedPosts, then hands the returned list of strings to a PinsListener. page holds the offset
 * sent with each request and moves to the server's next_offset, so repeated load calls walk
 * forward through the results. Each load cancels any request still held before starting a new one.
 * networkState shows "loading" until a reply or a failure sets it to "loaded".
 */
package mobi.calrono.app.feedsV2

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.MyCall
import mobi.calrono.app.network.RetrofitFactory
import okhttp3.MultipartBody
import java.io.IOException

class TagsLoader() {
    private var request: MyCall<JsonElement>? = null
    /**
     * Offset for the next request; it starts at 0 and is replaced by next_offset, for example 0
     * then 50 if the server returns 50.
     */
    var page: Int = 0
    lateinit var networkState: MutableLiveData<String>
    lateinit var callBack: PinsListener


    /**
     * The no-argument constructor leaves both lateinit fields unset; both must be assigned before
     * load.
     */
    constructor(networkState: MutableLiveData<String>, callBack: PinsListener) : this() {
        this.networkState = networkState
        this.callBack = callBack
    }


    fun load(tagsMethodObj: ChannelRef) {
        val bulkData = JsonObject()
        // The ChannelRef's name is sent as type and its id as search_key.
        bulkData.addProperty("type", tagsMethodObj.name)
        bulkData.addProperty("search_key", tagsMethodObj.id)
        bulkData.addProperty("offset", page)
        bulkData.addProperty("limit", 50)

        var builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("bulkData", bulkData.toString())
        val requestBody: MultipartBody = builder.build()

        // Any call still held is cancelled before the field is overwritten with the new one.
        if (request != null) {
            request!!.cancel()
        }
        request = RetrofitFactory.createRetrofit(
            CalronoApplication.getCalronoApp()
                .getApplicationContext()
        ).create(
            FeedsApi::class.java
        ).getPinnedPosts(requestBody)
        networkState.value = ("loading")



        request!!.enqueue(object : Callback<JsonElement> {
            override fun onSuccess(response: JsonElement) {
                networkState.value = ("loaded")
                if (response.getAsJsonObject() != null) {
                    val success =
                        response.getAsJsonObject().get("success")
                    if (success.getAsBoolean()) {
                        val offsetNumber =
                            response.getAsJsonObject().get("next_offset")

                        // page is updated even when the result list is empty; the listener hears
                        // only about a non-empty list.
                        page = offsetNumber.getAsInt()
                        val gson = Gson()
                        val data: List<String?>? = gson.fromJson(
                            response.getAsJsonObject().get("result"),
                            object : TypeToken<List<String?>?>() {}.type
                        )

                        if (data != null && data.isNotEmpty()) {
                            callBack.onPinsChanged(data)
                        }
                    }
                }
            }

            // Failures set networkState to "loaded" and leave the offset unchanged.
            override fun onNetworkError(error: IOException) { networkState.value = ("loaded") }
            override fun onFailure(t: Throwable) { networkState.value = ("loaded") }
            override fun onError(errorMessage: String) { networkState.value = ("loaded") }
        })
    }
}
