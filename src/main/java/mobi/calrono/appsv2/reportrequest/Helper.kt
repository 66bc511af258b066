package mobi.calrono.appsv2.reportrequest

import android.content.Context
import android.os.AsyncTask

import mobi.calrono.app.feeds.HttpRequestTask
import mobi.calrono.app.feeds.PostCallback
import mobi.calrono.app.helpers.AppConstants
import mobi.calrono.app.helpers.CalronoHelper

import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts a report request for one app, API and report id, with its nodes, to baseUrl +
 * "calrono/api-call/".
 */
class Helper {
    lateinit var request: HttpRequestTask
    fun sendRequest(
        context: Context,
        appid: String,
        api_id: String,
        reportId: String,
        nodes: JSONArray,
        responseHandler: PostCallback
    ) {
        val dataObj = JSONObject()
        val requestJson = JSONObject()
        CalronoHelper.putSafe(dataObj, "appId", appid)
        CalronoHelper.putSafe(dataObj, "apiId", api_id)
        CalronoHelper.putSafe(dataObj, "_id", reportId)
        CalronoHelper.putSafe(dataObj, "nodes", nodes)

        val apiPath = "calrono/api-call/"

        CalronoHelper.putSafe(requestJson, "url", AppConstants.baseUrl + apiPath)
        CalronoHelper.putSafe(requestJson, "data", dataObj)

        // Cancel a request that is still running before starting a new one
        if (::request.isInitialized)
            request.cancel(true)

        // Each Helper keeps one task, so a new call always replaces the one stored before it.
        request = HttpRequestTask(context, responseHandler, 2)

        // Runs on the shared pool so it doesn't queue behind other AsyncTasks on the default
        // serial executor.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestJson)
    }


}
