/*
 * Loads pages of email threads from the server for a paging list, converting each thread's JSON
 * into a CustomerEmail built from its latest message. Both loadInitial and loadAfter call
 * fetchThreads. That method builds a request from the SearchFilter set through setEmailMethod,
 * adds the current offset, and sends it with HttpRequestTask. On a successful reply it parses the
 * threads, stores next_offset for the following page and hands the list to the paging callback.
 * The loadingState and emptyState LiveData let observers follow the progress of each request.
 */
package mobi.calrono.appsv2

import androidx.lifecycle.MutableLiveData
import androidx.paging.ItemKeyedDataSource
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.email.models.CustomerEmail
import mobi.calrono.app.feeds.HttpRequestTask
import mobi.calrono.app.feeds.PostCallback
import mobi.calrono.app.feedsV2.SearchFilter
import mobi.calrono.app.helpers.AppConstants
import mobi.calrono.app.helpers.CalronoHelper
import org.json.JSONObject

class CustomerEmailDataSource : ItemKeyedDataSource<String, CustomerEmail>() {
  /**
   * Set to "loading" when a page request starts, and to "loaded" when its response arrives,
   * whether or not the request succeeded.
   */
  var loadingState: MutableLiveData<String>? = null
  /**
   * Posted only after the first successful response, carrying the result of threads.isNotEmpty().
   */
  var emptyState: MutableLiveData<Boolean>? = null
  private var emailMethod: SearchFilter? = null
  /**
   * A value of -1 means no page has loaded yet. After that it holds the latest next_offset; for
   * example, a reply with next_offset 20 makes the next request send offset 20.
   */
  private var offset = -1

  /**
   * Must be called before the first load, because buildRequestData dereferences emailMethod with
   * !! and would throw.
   */
  fun setEmailMethod(emailMethodObj: SearchFilter) {
    emailMethod = emailMethodObj
  }

  /**
   * The key in params is ignored; paging follows the offset field instead.
   */
  override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<CustomerEmail>) {
    loadingState?.postValue("loading")
    fetchThreads(callback)
  }

  override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<CustomerEmail>) {
    loadingState?.postValue("loading")
    fetchThreads(callback)
  }

  override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<CustomerEmail>) {

  }

  /**
   * Retrieves conversations from the server and passes the parsed threads to the callback.
   * Nothing is delivered when the request fails.
   *
   * @param callback to be invoked with the loaded data
   */
  fun fetchThreads(callback: LoadCallback<CustomerEmail>) {
    // Send the request to the server
    val feedsPostTask = JSONObject()

    val post = buildRequestData()
    // The first request leaves out offset, so the server returns its first page.
    if (offset != -1) CalronoHelper.putSafe(post, "offset", offset)

    CalronoHelper.putSafe(feedsPostTask, "url", AppConstants.baseUrl + "integrations/google/device/threads/get/")
    CalronoHelper.putSafe(feedsPostTask, "data", post)

    val application = CalronoApplication.getCalronoApp()
    val applicationContext = application.applicationContext
    // On a non-200 code or success false, no page is delivered and callback.onResult is never
    // called.
    val httpRequestTask = HttpRequestTask(applicationContext, PostCallback { returnStr, returnCode ->
      if (returnCode == 200) {
        val response = Gson().fromJson(returnStr, JsonObject::class.java)
        val success = response.asJsonObject["success"].asBoolean
        if (success) {
          val threadsResult = response.asJsonObject["result"]
          // parse raw data
          val threads = parseThreads(threadsResult.asJsonArray)

          // set empty state if it's the initial load
          if (offset == -1) {
            emptyState?.postValue(threads.isNotEmpty())
          }

          // Update offset before sending result
          val nextOffset = response.asJsonObject["next_offset"]
          // Updated before onResult, so any loadAfter started by delivering this page already
          // sends the new offset.
          offset = nextOffset.asInt

          // deliver the page
          callback.onResult(threads)
        }
      }

      // Runs on both the success path and the failure path.
      loadingState?.value = "loaded"
    }, 2, emailMethod?.title)

    httpRequestTask.execute(feedsPostTask)
  }

  /**
   * A thread with no _id gets the empty string as its key.
   */
  override fun getKey(item: CustomerEmail): String {
    return item._id ?: ""
  }

  /**
   * Parse JsonArray into List<CustomerEmail>
   *
   * @param threads JsonArray
   * @return List of CustomerEmail
   */
  private fun parseThreads(threads: JsonArray?): List<CustomerEmail> {
    // A null or empty array yields an empty list, and threads rejected by toCustomerEmail are left
    // out.
    val result: MutableList<CustomerEmail> = ArrayList()

    threads?.let {
      if (it.size() > 0) {
        for (i in 0..(it.size() - 1)) {
          val thread = it[i].asJsonObject
          val customerEmail = toCustomerEmail(thread)

          customerEmail?.let { email ->
            result.add(email)
          }
        }
      }
    }

    return result
  }

  /**
   * Convert thread from JsonObject into CustomerEmail.
   *
   * @param thread JsonObject
   * @return CustomerEmail
   */
  private fun toCustomerEmail(thread: JsonObject): CustomerEmail? {
    // A thread whose thread_messages is missing or empty returns null, so parseThreads drops it.
    val threadMessages = thread.getAsJsonArray("thread_messages")

    if (threadMessages != null && threadMessages.size() > 0) {
      // parse latest thread message
      val latestThreadMessage = threadMessages[threadMessages.size() - 1].asJsonObject
      val sender = latestThreadMessage["sender"]?.asJsonObject

      var senderName = ""
      var senderImg = ""
      val currentDate = Calendar.getInstance()

      // parse message date
      val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US)
      val date = latestThreadMessage["date"]

      // If date is missing or does not match the pattern, this line throws instead of returning a
      // value.
      currentDate.time = simpleDateFormat.parse(date.asString)

      if (sender != null) {
        if (sender.has("profile_pic_thumbnail")) {
          senderImg = sender["profile_pic_thumbnail"].asString
        }

        // When a sender object exists, its name is read without a check, while the thumbnail is
        // optional and defaults to an empty string.
        senderName = sender["name"].asString
      }

      // The thread _id fills both the first and third arguments, the count is the number of
      // messages, and the full thread JSON is kept as a string.
      return CustomerEmail(
          thread["_id"].asString,
          thread["Subject"]?.asString,
          thread["_id"]?.asString,
          latestThreadMessage["snippet"]?.asString,
          currentDate.timeInMillis,
          senderImg,
          senderName,
          latestThreadMessage["from"]?.asString,
          latestThreadMessage["message-id"]?.asString,
          threadMessages.size(),
          thread["account_id"]?.asString,
          thread.toString()
      )
    }

    return null
  }

  private fun buildRequestData(): JSONObject {
    val object_ = JSONObject()

    if (emailMethod!!.description != null) {
      CalronoHelper.putSafe(object_, "search_key", emailMethod!!.description)
    }

    // When selected, the whole users array is sent as app_ids. Otherwise the request names the
    // app, the filter id and only the first user.
    if (emailMethod!!.isSelected) {
      CalronoHelper.putSafe(object_, "app_ids", emailMethod!!.users)
    } else {
      CalronoHelper.putSafe(object_, "app_code", emailMethod!!.name)
      CalronoHelper.putSafe(object_, "_id", emailMethod!!.subtitle)

      val users = emailMethod!!.users
      if (users != null) {
        if (users.length() > 0) {
          // An empty users array sends no app_id at all.
          val credId = users.optString(0)
          CalronoHelper.putSafe(object_, "app_id", credId)
        }
      }
    }

    return object_
  }
}
