/*
 * Builds a request to send one text message to one recipient, records it as a pending conversation
 * in the local database, then hands the same request to a SendMessageTask. The recipient comes
 * from the "_id" of a user JSON string, while the sender and account ids come from the account
 * JSON. The database write finishes before the send task is created.
 */
package mobi.calrono.app.myday.utils

import android.content.Context
import java.util.ArrayList
import java.util.Calendar
import mobi.calrono.app.database.AppDatabase
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.helpers.AppConstants
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.app.systemapps.messaging.PendingMessageSender
import mobi.calrono.app.systemapps.messaging.ResponseListener
import mobi.calrono.app.systemapps.messaging.SendMessageTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MessageSender {
  @JvmStatic
  fun sendMessage(
    type: String, msgToSend: String, accountDetailsDTOJson: JSONObject, userString: String,
    messageReqHandler: ResponseListener, context: Context
  ) {
    // If userString is not valid JSON, userDTO stays null and the !! further down throws a
    // NullPointerException out of sendMessage.
    var userDTO: JSONObject? = null
    try {
      userDTO = JSONObject(userString)
    } catch (e: JSONException) {
      e.printStackTrace()
    }

    // messsage
    val tempSuffix = "" + Calendar.getInstance().timeInMillis
    val messageArray = JSONArray()
    val jsonObject = JSONObject()
    CalronoHelper.putSafe(jsonObject, "text", msgToSend)
    CalronoHelper.putSafe(jsonObject, "temp_id", tempSuffix)
    messageArray.put(jsonObject)
    val sendMessageUrl: String = PendingMessageSender.SEND_URL
    val timezone: String = FeedViewUtils.getTimeZoneId()

    val requestParams = JSONObject()
    // optString returns an empty string when a key is absent, so a missing userId or accountId is
    // sent as empty rather than raising an error.
    CalronoHelper.putSafe(requestParams, AppConstants.userIdKey, accountDetailsDTOJson.optString("userId"))
    val destinations = ArrayList<String>()
    destinations.add(userDTO!!.optString("_id"))
    val destinationArray = JSONArray(destinations)
    CalronoHelper.putSafe(requestParams, "to", destinationArray)
    CalronoHelper.putSafe(requestParams, "time_zone", timezone)
    CalronoHelper.putSafe(requestParams, "messages", messageArray)
    CalronoHelper.putSafe(requestParams, "type", type)
    // The pending record is written from requestParams before the send task receives that same
    // object.
    syncAccountInBackground(requestParams, accountDetailsDTOJson, context)
    val sendMessageTask: SendMessageTask = SendMessageTask(
      context,
      sendMessageUrl,
      requestParams,
      "send message request",
      messageReqHandler,
      true,
      accountDetailsDTOJson.optString("accountId")
    )
    sendMessageTask.execute()
  }

  private fun syncAccountInBackground(
    params: JSONObject,
    accountJson: JSONObject,
    context: Context
  ) {
    val appDatabase: AppDatabase = AppDatabase.getInstance(context.applicationContext)
    // The insert is wrapped in a Runnable, but the way it is started below makes it synchronous,
    // so sendMessage waits for the insert and any exception it throws reaches the caller.
    val runnable = Runnable {
      appDatabase.insertPendingConversation(
        params, accountJson.optString("accountId")
      )
    }
    // run() executes on the calling thread
    Thread(runnable).run()
  }
}
