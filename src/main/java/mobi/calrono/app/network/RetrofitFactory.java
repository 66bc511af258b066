/*
 * Builds Retrofit clients for the app's API on one base URL, with 60-second timeouts, Gson
 * conversion and two call adapters, MyCall first and then RxJava 2. createRetrofit adds an
 * interceptor that signs each request with the current account's token and common headers.
 * createPublicRetrofit adds only the JSON and network headers and logs full bodies. Each call
 * builds a fresh OkHttpClient and Retrofit, and nothing is cached between calls.
 */
package mobi.calrono.app.network;

import android.content.Context;
import android.util.Base64;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.util.concurrent.TimeUnit;

import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.NetworkRequestHeaders;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {

    /**
     * Despite the name, no instance is kept, and every call builds a new client through
     * createRetrofit.
     */
    public static Retrofit getInstance(Context context) {
        return createRetrofit(context);
    }

    public static Retrofit createRetrofit(Context context) {

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Headers are not logged: they carry the user's token
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);
        // This runs for every request, so the token is read from the cache at send time and
        // follows account switches without rebuilding the client.
        builder.addInterceptor(chain -> {
            Request.Builder requestBuilder = chain.request().newBuilder();
            requestBuilder.addHeader("Accept", "application/json");
            requestBuilder.addHeader("Content-Type", "application/json");
            // The user record is stored under a key built from the current account id, for example
            // userDetails_42 when currentAccountId is 42.
            JSONObject userObject = CacheStore.getJsonObject(context, "userDetails_" + CacheStore.getString(context, "currentAccountId"));
            String accessToken = userObject.optString("mtoken");
            // NO_WRAP keeps the Base64 text on one line, because a wrapping line break would make
            // the header value invalid.
            requestBuilder.addHeader("Authorization", "Basic " + new String(Base64.encode(accessToken.getBytes(), Base64.NO_WRAP)));
            CalronoHelper.addCommonHeaders(requestBuilder, context);
            try {
                // Failures here are only printed, so the request still goes out with the headers
                // added so far.
                NetworkRequestHeaders.addNetworkHeaders(context, requestBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return chain.proceed(requestBuilder.build());
        });
        builder.addInterceptor(httpLoggingInterceptor);
        OkHttpClient okClient = builder.build();
// Create Retrofit

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // Retrofit requires this base URL to end in a slash, and relative service paths are
        // appended to it.
        retrofitBuilder.baseUrl(AppConstants.baseUrl);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        // MyCallAdapterFactory is asked first and returns null for any type but MyCall, which
        // leaves Single to the RxJava adapter and Call to Retrofit's built-in adapter.
        retrofitBuilder.addCallAdapterFactory(new MyCallAdapterFactory());
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        retrofitBuilder.client(okClient);
        return retrofitBuilder.build();
    }

    public static Retrofit createPublicRetrofit(Context context) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs headers as well as bodies, though this client sends no Authorization
        // header.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);
        builder.addInterceptor(chain -> {
            Request.Builder requestBuilder = chain.request().newBuilder();
            requestBuilder.addHeader("Accept", "application/json");
            requestBuilder.addHeader("Content-Type", "application/json");
            try {
                NetworkRequestHeaders.addNetworkHeaders(context, requestBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return chain.proceed(requestBuilder.build());
        });
        builder.addInterceptor(httpLoggingInterceptor);
        OkHttpClient okClient = builder.build();
// Create Retrofit

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(AppConstants.baseUrl);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
        retrofitBuilder.addCallAdapterFactory(new MyCallAdapterFactory());
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        retrofitBuilder.client(okClient);
        return retrofitBuilder.build();
    }
}
