/*
 * Runs a global search against the server, flattens the grouped JSON result into OtherPosts rows,
 * stores them in the local database under the "global_search" source, and exposes them as a paged
 * LiveData list read back from that database. refresh() does three steps in order: it clears the
 * cached rows on a background task, rebuilds the paged list, and then sends the request. The UI
 * observes feeds for the rows, networkState for "loading"/"loaded", and hasResults for whether the
 * last successful search returned anything. Rows reach the screen only through the database, so
 * the list updates once saveFeeds writes the parsed result.
 */
package mobi.calrono.app.newfeeds

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.feedsV2.FeedsApi
import mobi.calrono.app.feedsV2.models.Feeds
import mobi.calrono.app.feedsV2.models.OtherPosts
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.MyCall
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.app.room.CalronoDBTools
import mobi.calrono.app.room.dao.PostDao
import mobi.calrono.app.util.AsyncRunner
import mobi.calrono.app.util.TaskCallback
import okhttp3.MultipartBody
import java.io.IOException
import java.util.UUID

class NewFeedsViewModel : ViewModel() {
    /**
     * Null until buildPagedList runs. Each call replaces it with a new LiveData, so observers must
     * subscribe again after refresh().
     */
    var feeds: LiveData<PagedList<Feeds>>? = null
        private set
    /**
     * Kept so that the next fetch can call cancel on the request that is still pending.
     */
    private var currentCall: MyCall<JsonElement>? = null
    /**
     * Set to "loading" when a fetch starts and to "loaded" on every outcome, success or not.
     */
    val networkState: MutableLiveData<String> = MutableLiveData()
    /**
     * Its value is sent as the "name" search term. A null value is sent as an empty string.
     */
    val searchFilter: StringHolder = StringHolder()
    /**
     * Written only on success. It is false when parsing produced no rows.
     */
    val hasResults: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Turns a group type into its header label, e.g. "poll" becomes "Polls", while "people" stays
     * as is and becomes "People". Any unknown type gives an empty label.
     */
    private fun pluralize(type: String): String {
        if(type == "people") {
            return "people".capitalize()
        } else if(type == "poll") {
            return "polls".capitalize()
        } else if(type == "post") {
            return "posts".capitalize()
        } else if(type == "event") {
            return "events".capitalize()
        } else if(type == "group") {
            return "groups".capitalize()
        } else if(type == "channel") {
            return "channels".capitalize()
        } else {
            return ""
        }
    }

    /**
     * A random UUID gives every header a distinct id, even when two headers have the same text.
     */
    private fun buildTypeHeader(feed: JsonObject, accountId: String): OtherPosts {
        var ret = OtherPosts()
        ret.type = "title"
        var feedType = feed.get("type").asString

        ret.text = pluralize(feedType)
        ret.account_id = accountId
        ret.sourceType = "global_search"
        ret.id = UUID.randomUUID().toString()
        return ret
    }

    /**
     * The source field holds the group type that had more results than were returned.
     */
    private fun buildViewAllPost(source: String, accountId: String): OtherPosts {
        var ret = OtherPosts()
        ret.type  = "view_all"
        ret.text = "View all"
        ret.source = source
        ret.sourceType = "global_search"
        ret.account_id = accountId
        ret.id = UUID.randomUUID().toString()
        return ret
    }

    /**
     * Expects an object with a "result" array and an "accountId" string. A missing array gives an
     * empty list. Example: a post group with 2 items and has_more true, followed by a people group
     * with 1 item and has_more false, yields title, post, post, view_all, title, feeds_user, with
     * seq_id "0" to "5".
     */
    private fun parseResponse(response: JsonElement): ArrayList<OtherPosts> {
        val rawResults = ArrayList<OtherPosts>()
        val result = response.asJsonObject.getAsJsonArray("result")
        if(result != null) {
            val accountId = response.asJsonObject.get("accountId").asString

            for (i in 0..result.size() - 1) {
                val feedData = result[i].asJsonObject.getAsJsonArray("data")

                if (feedData != null && feedData.size() > 0) {
                    rawResults.add(buildTypeHeader(result[i].asJsonObject, accountId))
                    // Post, event and poll items are deserialized directly. People, group and
                    // channel items are built field by field. Any other type gets only its header
                    // (with empty text) and possibly a view-all row.
                    if (result[i].asJsonObject.get("type").asString == "post"
                        || result[i].asJsonObject.get("type").asString == "event"
                        || result[i].asJsonObject.get("type").asString == "poll"
                    ) {
                        // post, event or poll: the items are parsed as posts
                        val feedList = Gson().fromJson<List<OtherPosts>>(feedData, FeedListType().type)
                        // Stamped with the response's accountId, which buildPagedList also passes
                        // to getPostsByType.
                        feedList.forEach { it.account_id = accountId }
                        rawResults.addAll(feedList)
                    } else if (result[i].asJsonObject.get("type").asString == "people"
                        || result[i].asJsonObject.get("type").asString == "group"
                        || result[i].asJsonObject.get("type").asString == "channel"
                    ) {
                        //people, group, channel -> feeds_user
                        // loop over the data and add an item for each entry to rawResults
                        for (j in 0..feedData.size() - 1) {
                            val feedItem = OtherPosts()
                            feedItem.type = "feeds_user"
                            // Uses the server's _id as the row id. Both _id and name must be
                            // present, or the read fails.
                            feedItem.id = feedData[j].asJsonObject.get("_id").asString
                            feedItem.text = feedData[j].asJsonObject.get("name").asString
                            feedItem.source = result[i].asJsonObject.get("type").asString
                            feedItem.sourceType = "global_search"
                            feedItem.account_id = accountId
                            // The thumbnail is optional. Without it, images stays unset.
                            if (feedData[j].asJsonObject.get("profile_pic_thumbnail") != null) {
                                val profileIcons: ArrayList<String> =
                                    arrayListOf(feedData[j].asJsonObject.get("profile_pic_thumbnail").asString)
                                feedItem.images = profileIcons
                            }
                            rawResults.add(feedItem)
                        }
                    }

                    // has_more is read for every non-empty group, so the field must be present
                    // there.
                    if (result[i].asJsonObject.get("has_more").asBoolean) {
                        rawResults.add(buildViewAllPost(result[i].asJsonObject.get("type").asString, accountId))
                    }
                }
            }
        }
        // Numbers the rows by their position across the whole flattened list. It also sets
        // sourceType on the Gson-parsed items, which were not given one above.
        for (i in rawResults.indices) {
            rawResults[i].seq_id = i.toString()
            rawResults[i].sourceType = "global_search"
        }
        return rawResults
    }

    /**
     * Returns immediately. The deletion finishes later on the background task.
     */
    fun clearSearchCache() {
        AsyncRunner().execute(ClearSearchCacheTask())
    }

    /**
     * Calls insertPosts on the calling thread, so here that is the callback thread.
     */
    fun saveFeeds(feeds:List<OtherPosts>) {
        val dao: PostDao = CalronoDBTools.getInstance(CalronoApplication.getCalronoApp().applicationContext).groupDao
        dao.insertPosts(feeds, "global_search")
    }

    /**
     * Reads pages of 20 rows without placeholders, straight from the database for the current
     * account, so cached rows show even while offline.
     */
    fun buildPagedList() {
        val dao: PostDao = CalronoDBTools.getInstance(CalronoApplication.getCalronoApp().applicationContext).groupDao

        val accountId = FeedViewUtils.getCurrentAccountId(CalronoApplication.getCalronoApp().applicationContext)
        val dataSource: DataSource.Factory<Int, Feeds> = dao.getPostsByType(accountId, "global_search")

        // paged list is returned regardless of the network status
        val collectionConfig = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(20)
            .build()
        val pagedListBuilder = LivePagedListBuilder<Int, Feeds>(dataSource, collectionConfig)

        feeds = pagedListBuilder.build()
    }

    /**
     * The cache is cleared and the list rebuilt before the new request is sent.
     */
    fun refresh() {
        clearSearchCache()
        buildPagedList()
        fetchFromNetwork()
    }

    /**
     * networkState and hasResults use setValue, so this method and its callbacks must run on the
     * main thread.
     */
    fun fetchFromNetwork() {
        this.networkState.setValue("loading")


        val bulkData = JsonObject()
        bulkData.addProperty("search", "all")
        if (searchFilter.value != null) {
            bulkData.addProperty("name", searchFilter.value)
        } else {
            bulkData.addProperty("name", "")
        }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", bulkData.toString())
            .build()

        // Cancels any pending search before starting a new one.
        currentCall?.cancel()
        currentCall = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext)
            .create(FeedsApi::class.java)
            .searchFeeds(body)

        // A local copy lets the call be used without a null-safe read of the mutable field, and
        // enqueues exactly the call that was just created.
        val tmpCall = currentCall
        tmpCall?.enqueue(object: Callback<JsonElement> {
            // The failure paths only end the loading state. They leave hasResults and the cached
            // rows unchanged.
            override fun onNetworkError(e: IOException) {
                Log.v("", "")
                networkState.setValue("loaded")
            }

            override fun onFailure(t: Throwable) {
                Log.v("", "")
                networkState.setValue("loaded")
            }

            override fun onError(errorMessage: String) {
                Log.v("", "")
                networkState.setValue("loaded")
            }

            // The rows are saved before networkState changes, and hasResults is set last.
            override fun onSuccess(response: JsonElement) {
                val feedList = parseResponse(response)
                saveFeeds(feedList)
                networkState.setValue("loaded")
                hasResults.setValue(feedList.size != 0)

            }
        })

    }

    /**
     * Calls deletePosts with "global_search" for the current account on a background task;
     * its result and errors are ignored.
     */
    class ClearSearchCacheTask: TaskCallback<Boolean, Void> {

        /**
         * Deletes every "global_search" row of the current account and then reports true.
         */
        override fun runInBackground(vararg params: Void) : Boolean {
            val dao: PostDao = CalronoDBTools.getInstance(CalronoApplication.getCalronoApp().applicationContext).groupDao

            val accountId = FeedViewUtils.getCurrentAccountId(CalronoApplication.getCalronoApp().applicationContext)

            dao.deletePosts("global_search", accountId)
            return true
        }

        override fun onResult(result: Boolean) {

        }

        override fun onError(t: Throwable) {

        }
    }

    /**
     * A TypeToken subclass keeps the generic List<OtherPosts> type available to Gson at runtime.
     */
    class FeedListType : TypeToken<List<OtherPosts>>()
}
