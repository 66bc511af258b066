package mobi.calrono.app.sso;

import com.google.gson.m;

import okhttp3.c0;

import retrofit2.w.o;

public interface SsoApi {

    /**
     * Relative path for the SSO login request; the body is passed through as given.
     */
    @o("calrono/login/sso/")
    retrofit2.b<m> postSsoLogin(@retrofit2.w.a c0 data);


}
