package mobi.calrono.app.network;

import android.content.Context;
import android.util.Base64;

import com.jakewharton.retrofit2.adapter.rxjava2.f_2;

import java.util.concurrent.TimeUnit;

import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.NetworkRequestHeaders;

import okhttp3.a0;
import okhttp3.b0;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.q;
import retrofit2.v.a.a;

/**
 * Two clients share the base URL, timeouts, converter and adapters. Only the authenticated one
 * sends the Authorization header and user headers.
 */
public class RetrofitFactory {

    public static q createRetrofit(Context context) {

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Headers are not logged: they carry the user's token
        httpLoggingInterceptor.d(HttpLoggingInterceptor.Level.BASIC);
        a0.a builder = new a0.a();
        // Connect, read and write timeouts are each 60 seconds.
        builder.d(60, TimeUnit.SECONDS)
                .I(60, TimeUnit.SECONDS)
                .J(60, TimeUnit.SECONDS);
        // Runs on every request, so the token is read from CacheStore each time. An account switch
        // applies on the next request without rebuilding the client.
        builder.a(chain -> {
            b0.a requestBuilder = chain.l().i();
            requestBuilder.a("Accept", "application/json");
            requestBuilder.a("Content-Type", "application/json");
            JSONObject userObject = CacheStore.getJsonObject(context, "userDetails_" + CacheStore.getString(context, "currentAccountId"));
            // A missing "mtoken" gives an empty string, and the header is still sent.
            String accessToken = userObject.optString("mtoken");
            // For example, token "abc" becomes "Basic YWJj". NO_WRAP keeps line breaks out of the
            // header value.
            requestBuilder.a("Authorization", "Basic " + new String(Base64.encode(accessToken.getBytes(), Base64.NO_WRAP)));
            CalronoHelper.addRequestHeaders(requestBuilder, context);
            // Failures here are swallowed so the request still goes out without those headers.
            try {
                NetworkRequestHeaders.addNetworkHeaders(context, requestBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return chain.a(requestBuilder.b());
        });
        // Added after the header interceptor, so it logs the request as modified.
        builder.a(httpLoggingInterceptor);
        a0 okClient = builder.b();
// Create Retrofit

        q.b retrofitBuilder = new q.b();
        retrofitBuilder.c(AppConstants.baseUrl);
        retrofitBuilder.b(a.f());
        // MyCall types are claimed here and everything else falls through to the Rx adapter. The
        // first factory to return non-null wins.
        retrofitBuilder.a(new MyCallAdapterFactory());
        retrofitBuilder.a(f_2.d());
        retrofitBuilder.g(okClient);
        return retrofitBuilder.e();
    }

    public static q createPublicRetrofit(Context context) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs headers and full request and response bodies.
        httpLoggingInterceptor.d(HttpLoggingInterceptor.Level.BODY);
        a0.a builder = new a0.a();
        builder.d(60, TimeUnit.SECONDS)
                .I(60, TimeUnit.SECONDS)
                .J(60, TimeUnit.SECONDS);
        // No Authorization or user headers on this client.
        builder.a(chain -> {
            b0.a requestBuilder = chain.l().i();
            requestBuilder.a("Accept", "application/json");
            requestBuilder.a("Content-Type", "application/json");
            try {
                NetworkRequestHeaders.addNetworkHeaders(context, requestBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return chain.a(requestBuilder.b());
        });
        builder.a(httpLoggingInterceptor);
        a0 okClient = builder.b();
// Create Retrofit

        q.b retrofitBuilder = new q.b();
        retrofitBuilder.c(AppConstants.baseUrl);
        retrofitBuilder.b(a.f());
        retrofitBuilder.a(new MyCallAdapterFactory());
        retrofitBuilder.a(f_2.d());
        retrofitBuilder.g(okClient);
        return retrofitBuilder.e();
    }
}
