/*
 * Pages a profile's images from the server into the paging library, keyed by each image's seq_id.
 * Both loadInitial and loadAfter go through requestPage. It posts a multipart form holding the
 * cursor and the profile fields, flattens each returned post into one entry per image with
 * convertResponse, parses the entries into ImageModel objects and passes them to whichever
 * callback was supplied. The seqId field is the shared cursor: each successful non-empty page
 * moves it to the last item's seq_id, so the next append continues from there.
 * setProfilePostMethodObj should be called before the first load, or the profile fields go out as
 * null.
 */
package mobi.calrono.app.feedsV2

import androidx.paging.ItemKeyedDataSource
import androidx.paging.ItemKeyedDataSource.LoadCallback
import androidx.paging.ItemKeyedDataSource.LoadInitialCallback
import androidx.paging.ItemKeyedDataSource.LoadInitialParams
import androidx.paging.ItemKeyedDataSource.LoadParams
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feedsV2.models.ImageModel
import mobi.calrono.app.network.RetrofitFactory
import okhttp3.MultipartBody
import java.io.IOException

class ImageFeedDataSource : ItemKeyedDataSource<String, ImageModel>() {
    /**
     * Paging cursor sent as "seq_id". It is empty before the first page and is only replaced by a
     * successful, non-empty page.
     */
    var seqId: String = ""
    private var profile: FeedRequestParams? = null
    /**
     * params.key is not read here; the cursor comes from seqId, which the previous page set.
     */
    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<ImageModel>) {
        requestPage(false, null, callback)
    }

    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<ImageModel>) {
        // ignored, since we only ever append to our initial load
    }

    override fun loadInitial(
        params: LoadInitialParams<String>,
        callback: LoadInitialCallback<ImageModel>
    ) {
        requestPage(true, callback, null)
    }

    /**
     * Falls back to "" when seq_id is null. convertResponse copies a post's _id into every image
     * of that post, so all images from one post share a key.
     */
    override fun getKey(item: ImageModel): String {
        return item.seq_id ?: ""
    }

    fun setProfilePostMethodObj(profilePostMethodObj: FeedRequestParams) {
        profile = profilePostMethodObj
    }

    private fun requestPage(
        initial: Boolean,
        initialCb: LoadInitialCallback<ImageModel>?,
        cb: LoadCallback<ImageModel>?
    ) {
        // The request payload is one JSON object, for example {"seq_id":"", "_id":..., "type":...}
        // on the first page.
        val bulkData = JsonObject()
        bulkData.addProperty("seq_id", seqId)
        bulkData.addProperty("_id", profile?.value)
        bulkData.addProperty("type", profile?.type)
        // Builds a form with a single part named "bulkData" whose value is the JSON text.
        val builder: MultipartBody.Builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("bulkData", bulkData.toString())
        val body = builder.build()
        // A Retrofit instance is built on every request from the application context.
        val reTroFit = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext)
        reTroFit.create(FeedsApi::class.java)
            .getProfileImages(body)
            .enqueue(object : mobi.calrono.app.network.Callback<JsonElement> {
                override fun onSuccess(response: JsonElement) {
                    if (response.asJsonObject == null) {
                        return
                    }

                    // A page reaches a callback only when "success" is true and the flattened list
                    // is non-empty.
                    if (response.asJsonObject["success"].asBoolean) {
                        // Each post is flattened into separate image objects before Gson parses
                        // them, because ImageModel describes one image.
                        val result: JsonArray =
                            convertResponse(response.asJsonObject.getAsJsonArray("result"))
                        val imageModels =
                            Gson().fromJson<List<ImageModel>>(
                                result,
                                ImageListTypeToken().type
                            )
                        if (imageModels?.isEmpty() == false) {
                            // Moves the cursor to the last entry's seq_id, which is the _id of the
                            // last post in this page.
                            seqId = imageModels[imageModels.size - 1].seq_id
                            if (initial) {
                                initialCb?.onResult(imageModels)
                            } else {
                                cb?.onResult(imageModels)
                            }
                        }
                    }
                }

                // Failures end the load with an empty page, so the pager is not left waiting.
                override fun onError(errorMessage: String) {
                    completeEmpty(initialCb, cb)
                }

                override fun onNetworkError(exception: IOException) {
                    completeEmpty(initialCb, cb)
                }

                override fun onFailure(throwable: Throwable) {
                    completeEmpty(initialCb, cb)
                }

            })
    }

    /**
     * requestPage always passes one of the two callbacks as null, so only the callback of the
     * current load gets the empty list.
     */
    private fun completeEmpty(initialCb: LoadInitialCallback<ImageModel>?, cb: LoadCallback<ImageModel>?) {
        initialCb?.onResult(ArrayList())
        cb?.onResult(ArrayList())
    }

    /**
     * Flattens posts into per-image objects. For example,
     * [{"_id":"a","pic_color":"c","images":["x","y"]}] becomes
     * [{"image":"x","pic_color":"c","seq_id":"a"},{"image":"y","pic_color":"c","seq_id":"a"}].
     * Every image copies its post's pic_color, and the post's _id becomes seq_id.
     */
    fun convertResponse(resp: JsonArray): JsonArray {
        val result = JsonArray()
        try {
            for (img in resp) {
                val imgSize: Int = img.asJsonObject.getAsJsonArray("images").size()
                for (i in 0 until imgSize) {
                    val imageEntry = JsonObject()
                    imageEntry.addProperty(
                        "image",
                        img.asJsonObject.getAsJsonArray("images").get(i).asString
                    )
                    imageEntry.addProperty("pic_color", img.asJsonObject["pic_color"].asString)
                    imageEntry.addProperty("seq_id", img.asJsonObject["_id"].asString)
                    result.add(imageEntry)
                }
            }
        } catch (e: Exception) {
            // Any malformed post, such as one with a missing field or a wrong type, stops the
            // loop. The entries built before it are still returned.
            e.printStackTrace()
        }
        return result
    }
}
