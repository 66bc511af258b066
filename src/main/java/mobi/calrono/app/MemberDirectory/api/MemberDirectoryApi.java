/*
 * Declares a Retrofit POST to the member directory landing path returning raw JSON.
 */
package mobi.calrono.app.MemberDirectory.api;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.POST;

public interface MemberDirectoryApi {

    @POST("/members-directory/landing/")
    Call<JsonElement> fetchLanding();
}
