/*
 * Retrofit service definition that posts a raw request body to the SSO login path and returns the
 * reply as JSON.
 */
package mobi.calrono.app.sso;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SsoApi {

    @POST("calrono/login/sso/")
    Call<JsonObject> postSsoLogin(@Body RequestBody data);


}
