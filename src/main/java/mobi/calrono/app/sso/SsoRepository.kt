/*
 * Handles single sign-on: the companion functions read a session token from a redirect Uri, and
 * requestEmailLogin sends an email login request and publishes its outcome through loginResult.
 * The companion functions need no instance, while the login path needs a Context to build the
 * public Retrofit client.
 */
package mobi.calrono.app.sso

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import mobi.calrono.app.network.RetrofitFactory
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SsoRepository(private val context: Context) {

    companion object {
        /**
         * False for a null Uri or for one without a "token" query parameter.
         */
        fun hasToken(uri: Uri?): Boolean {
            return uri?.getQueryParameter("token") != null
        }

        fun parseToken(uri: Uri?): SsoSessionHolder {
            val sessionHolder = SsoSessionHolder()
            // The token is copied only when a Uri is present and has no "error" parameter;
            // otherwise the holder comes back without a token.
            if (uri != null && uri.getQueryParameter("error") == null) {
                sessionHolder.setSessionToken(uri.getQueryParameter("token"))
            }

            return sessionHolder
        }
    }

    /**
     * Receives every HTTP response, including non-success status codes, or null when the call
     * itself fails.
     */
    val loginResult = MutableLiveData<Response<JsonObject>>()

    fun requestEmailLogin(email: String) {
        val jsonObject = JsonObject().apply {
            addProperty("email", email)
        }
        // The request is a multipart form with one part, "bulkData", holding the JSON text
        // {"email": <email>}.
        val requestBody = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("bulkData", jsonObject.toString())
        }.build()
        RetrofitFactory.createPublicRetrofit(context).create(SsoApi::class.java).postSsoLogin(requestBody)
            .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        loginResult.postValue(response)
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.v("", "")
                        loginResult.postValue(null)
                    }
                })
    }

}
