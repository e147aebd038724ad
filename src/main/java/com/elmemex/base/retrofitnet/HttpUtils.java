/*
 * Builds Retrofit services with Gson conversion and RxJava2 call adapters on one shared
 * OkHttpClient. The base URL comes from the setting.link.url system property, or else from the
 * origin of Constants.URL.
 */
package com.elmemex.base.retrofitnet;

import com.elmemex.quangu.xl.Constants;

import java.net.URI;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpUtils {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static <T> T setServiceForADConfig(Class<T> service) {
        // Builds a new Retrofit on each call. Only the OkHttp client, with its connection pool, is
        // shared.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("setting.link.url", defaultBaseUrl()))
                .client(CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        return retrofit.create(service);
    }

    private static String defaultBaseUrl() {
        URI uri = URI.create(Constants.URL);
        return uri.getScheme() + "://" + uri.getRawAuthority() + "/";
    }
}
