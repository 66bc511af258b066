package mobi.calrono.app.feedsV2

import android.app.Application
import android.content.Context
import android.os.AsyncTask
import androidx.lifecycle.r
import com.google.gson.k
import com.google.gson.m
import e.r.e_2
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.feedsV2.models.Feeds
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.FeedsHelper
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.app.room.CalronoDBTools
import mobi.calrono.app.util.AsyncRunner
import okhttp3.z
import java.io.IOException

/**
 * Feeds for the current account. The first page is read from the local database and later pages
 * come from the network. seqId is the cursor sent with each network request.
 */
class FeedsDataSource: e_2<String, Feeds>() {

    /**
     * Stays empty until a page is loaded. After that it always holds the seq_id of the last item
     * of the newest page.
     */
    var seqId = ""
    var status: r<String>? = null

    private fun loadFromDatabase(callback: c<Feeds>) {
        object : AsyncTask<Void?, Void?, Void?>() {
            private val result: r<List<Feeds>> =
                r<List<Feeds>>()
            private val feeds: java.util.ArrayList<Feeds> =
                java.util.ArrayList<Feeds>()

            /**
             * Database reads run here, off the main thread. Any exception is printed and
             * swallowed, so callback is never reached from this method.
             */
            override fun doInBackground(vararg params: Void?): Void? {
                try {
                    val application: Application =
                        CalronoApplication.getCalronoApp()
                    val context: Context = application.getApplicationContext()
                    val accountId: String = FeedViewUtils.getCurrentAccountId(context)
                    val dbTools: CalronoDBTools =
                        CalronoDBTools.getInstance(context)
                    feeds.addAll(dbTools.getEventDao().getFeedsList(accountId))
                    if (feeds.size > 0) {
                        // The last cached item sets seqId, so the first network request continues
                        // after the cached feeds.
                        val lastSeqId: String? = feeds.get(feeds.size - 1).getSeq_id()
                        if (lastSeqId != null) {
                            seqId = lastSeqId
                            result.m(feeds)
                        } else {
                            throw NullPointerException()
                        }
                    } else {
                        // An empty table still sets result, and seqId keeps its value, which is ""
                        // on a fresh source.
                        result.m(feeds)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(v: Void?) {
                super.onPostExecute(v)
                try {
                    val o = result.f()
                    if (o != null) {
                        callback.a(o as MutableList<Feeds>)
                    } else {
                        throw NullPointerException()
                    }
                } catch (e: Exception) {
                }
            }
        }.execute()
    }

    private fun loadFromNetwork(initial: Boolean, initialCallback: c<Feeds>?, callback: a<Feeds>?) {
        // The body is a single "bulkData" part holding JSON with the current seqId as the cursor.
        val json = m()
        json.v("seq_id", seqId)
        val multipartBuilder = z.a()
        multipartBuilder.e(z.h)
        multipartBuilder.a("bulkData", json.toString())
        val tempFile: z = multipartBuilder.d()
        val application =
            CalronoApplication.getCalronoApp()
        RetrofitFactory.createRetrofit(application.applicationContext).b(
            FeedsApi::class.java
        ).getWall(tempFile)
            ?.enqueue(object : Callback<k>() {
            override fun onError(errorMessage: String) {
            }

            override fun onSuccess(response: k) {
                if (response.e() == null) {
                    return
                }
                val success = response.e().x("success")
                if (success.b()) {
                    val feeds = response.e().y("result")
                    // initial is passed through to the parser. The only caller in this class
                    // passes false.
                    val list = FeedsHelper.parseFeeds(feeds, initial)
                    if (list.size > 0) {
                        // Only a non-empty page moves seqId forward. After an empty page, the next
                        // call sends the same cursor again.
                        val seqId1 = list[list.size - 1].getSeq_id()
                        if (seqId1 != null) {
                            seqId = seqId1
                        } else {
                            throw NullPointerException()
                        }
                        callback?.a(list)

                        // Store the fetched page in the local database
                        AsyncRunner().execute(ModelSaveCallback(list))

                        // status becomes "loaded" only after a non-empty page. Errors and empty
                        // pages leave it as "loading".
                        status?.m("loaded")
                    }
                }
            }

            override fun onFailure(t: Throwable) {
            }

            override fun onNetworkError(e: IOException) {
            }
        })
    }

    // Key of a feed item is its seq_id
    override fun j(item: Feeds): String {
        // A feed without a seq_id gets the empty string as its key.
        return item.getSeq_id() ?: ""
    }

    // The first page comes from the local database
    override fun m(params: e_3<String>, callback: c<Feeds>) {
        loadFromDatabase(callback)
    }

    // Nothing is loaded before the first page
    override fun l(params: f_2<String>, callback: a<Feeds>) {
    }

    // Following pages come from the network
    override fun k(params: f_2<String>, callback: a<Feeds>) {
        // Set before the request starts. See loadFromNetwork for when it changes again.
        status?.m("loading")
        loadFromNetwork(false, null, callback)

    }
}
