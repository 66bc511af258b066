/*
 * Pages feed items keyed by seq_id: the first page is read from the local database for the current
 * account, and the network is used only when that read yields nothing; every later page comes from
 * the network. The seqId field is the state these paths share: each load that returns items moves
 * it to the last item's seq_id, and the next network request sends it. Pages fetched from the
 * network are written back to the database in the background. When status is set, it reports
 * "loading" and "loaded".
 */
package mobi.calrono.app.feedsV2

import okhttp3.MultipartBody

import android.app.Application
import android.content.Context
import android.os.AsyncTask
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import androidx.paging.ItemKeyedDataSource
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.feedsV2.models.Feeds
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.FeedsHelper
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.app.room.CalronoDBTools
import mobi.calrono.app.util.AsyncRunner
import java.io.IOException

class FeedsDataSource: ItemKeyedDataSource<String, Feeds>() {

    /**
     * Cursor sent as seq_id in every network request; it changes only when a load returns items.
     */
    var seqId = ""
    /**
     * Optional progress channel; when null, every post is skipped because each one uses a safe
     * call.
     */
    var status: MutableLiveData<String>? = null

    private fun loadFromDatabase(callback: LoadInitialCallback<Feeds>) {
        // The database read runs in doInBackground on a worker thread, and the page decision runs
        // in onPostExecute on the main thread, so the result LiveData carries the list between
        // them.
        object : AsyncTask<Void?, Void?, Void?>() {
            private val result: MutableLiveData<List<Feeds>> =
                MutableLiveData<List<Feeds>>()
            private val feeds: java.util.ArrayList<Feeds> =
                java.util.ArrayList<Feeds>()

            override fun doInBackground(vararg params: Void?): Void? {
                try {
                    val application: Application =
                        CalronoApplication.getCalronoApp()
                    val context: Context = application.getApplicationContext()
                    val accountId: String = FeedViewUtils.getCurrentAccountId(context)
                    val dbTools: CalronoDBTools =
                        CalronoDBTools.getInstance(context)
                    // The last cached row's seq_id becomes the cursor; for example, a cached list
                    // ending at seq_id "s9" makes the next network request send seq_id "s9".
                    feeds.addAll(dbTools.getEventDao().getFeedsList(accountId))
                    if (feeds.size > 0) {
                        val lastSeqId: String? = feeds.get(feeds.size - 1).seq_id
                        if (lastSeqId != null) {
                            seqId = lastSeqId
                            result.postValue(feeds)
                        } else {
                            // A missing seq_id on the last row jumps to the catch below, so result
                            // is never posted and onPostExecute falls back to the network.
                            throw NullPointerException()
                        }
                    } else {
                        result.postValue(feeds)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(v: Void?) {
                super.onPostExecute(v)
                try {
                    // An unset or empty cached list sends the initial load to the network with
                    // initial = true.
                    val cachedFeeds = result.getValue()
                    if (cachedFeeds != null && cachedFeeds.size > 0) {
                        // The cast holds because result was posted the ArrayList filled above.
                        callback.onResult(cachedFeeds as MutableList<Feeds>)
                    } else {
                        loadFromNetwork(true, callback, null)
                    }
                } catch (e: Exception) {
                }
            }
        }.execute()
    }

    /**
     * Callers pass exactly one of initialCallback and callback. Both are called with safe calls,
     * so the initial load and loadAfter share the same success and failure paths.
     */
    private fun loadFromNetwork(initial: Boolean, initialCallback: LoadInitialCallback<Feeds>?, callback: LoadCallback<Feeds>?) {
        val json = JsonObject()
        // The cursor is wrapped in a JSON object and sent as the single form field bulkData of a
        // multipart request.
        json.addProperty("seq_id", seqId)
        val multipartBuilder = MultipartBody.Builder()
        multipartBuilder.setType(MultipartBody.FORM)
        multipartBuilder.addFormDataPart("bulkData", json.toString())
        val tempFile: MultipartBody = multipartBuilder.build()
        val application =
            CalronoApplication.getCalronoApp()
        RetrofitFactory.createRetrofit(application.applicationContext).create(
            FeedsApi::class.java
        ).getWall(tempFile)
            ?.enqueue(object : Callback<JsonElement> {
            override fun onError(errorMessage: String) {
                completeEmpty(initialCallback, callback)
            }

            override fun onSuccess(response: JsonElement) {
                if (response.getAsJsonObject() == null) {
                    completeEmpty(initialCallback, callback)
                    return
                }
                val success = response.getAsJsonObject().get("success")
                if (success.getAsBoolean()) {
                    val feeds = response.getAsJsonObject().getAsJsonArray("result")
                    // initial is passed through to the parser. It is true only when the local
                    // database had no first page.
                    val list = FeedsHelper.parseFeeds(feeds, initial)
                    if (list.size > 0) {
                        // The cursor is moved before the callbacks run, so a loadAfter triggered
                        // by onResult already sends the new seq_id.
                        val seqId1 = list[list.size - 1].seq_id
                        if (seqId1 != null) {
                            seqId = seqId1
                        } else {
                            throw NullPointerException()
                        }
                        initialCallback?.onResult(list)
                        callback?.onResult(list)

                        // Store the fetched page in the local database
                        AsyncRunner().execute(ModelSaveCallback(list))

                        // status becomes "loaded" once the request completes, whatever its outcome.
                        status?.postValue("loaded")
                    } else {
                        completeEmpty(initialCallback, callback)
                    }
                } else {
                    completeEmpty(initialCallback, callback)
                }
            }

            override fun onFailure(t: Throwable) {
                completeEmpty(initialCallback, callback)
            }

            override fun onNetworkError(e: IOException) {
                completeEmpty(initialCallback, callback)
            }
        })
    }

    /**
     * Shared by every path that ends without items: it hands the waiting callback an empty list
     * and marks status "loaded".
     */
    private fun completeEmpty(initialCallback: LoadInitialCallback<Feeds>?, callback: LoadCallback<Feeds>?) {
        initialCallback?.onResult(java.util.ArrayList<Feeds>())
        callback?.onResult(java.util.ArrayList<Feeds>())
        status?.postValue("loaded")
    }

    // Key of a feed item is its seq_id
    override fun getKey(item: Feeds): String {
        // An item without a seq_id gets an empty key.
        return item.seq_id ?: ""
    }

    // The first page comes from the local database
    override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<Feeds>) {
        loadFromDatabase(callback)
    }

    // Nothing is loaded before the first page
    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<Feeds>) {
    }

    // Following pages come from the network
    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<Feeds>) {
        // Only later pages post "loading"; loadInitial posts no status before it starts.
        status?.postValue("loading")
        // params.key is ignored; the request continues from the seqId field set by the previous
        // load.
        loadFromNetwork(false, null, callback)

    }
}
