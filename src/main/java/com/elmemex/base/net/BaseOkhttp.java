/*
 * Singleton that issues GET requests on one shared OkHttpClient and reports each outcome once
 * through RequestCallback. A malformed URL fails synchronously on the caller's thread. Network
 * errors, body read errors and HTTP results arrive later on OkHttp's background threads, so
 * callers must switch to the main thread before touching views.
 */
package com.elmemex.base.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BaseOkhttp {

    private static final String WEATHER_API_ORIGIN = "https://api.caiyunapp.com";

    private static final BaseOkhttp INSTANCE = new BaseOkhttp();

    private final OkHttpClient client = new OkHttpClient();

    private BaseOkhttp() {
    }

    public static BaseOkhttp getInstance() {
        return INSTANCE;
    }

    public void getJson(String url, String params, final RequestCallback callback) {
        String target = url;
        String weatherApiUrl = System.getProperty("weather.api.url");
        // When the weather.api.url system property is set, only the origin of a matching URL is
        // replaced. For example, origin + "/v2/x" becomes override + "/v2/x". Other URLs pass
        // through unchanged.
        if (weatherApiUrl != null && !weatherApiUrl.isEmpty() && target.startsWith(WEATHER_API_ORIGIN)) {
            target = weatherApiUrl + target.substring(WEATHER_API_ORIGIN.length());
        }
        Request request;
        try {
            // params is appended after "?" as given, without encoding. An empty params still adds
            // the "?".
            request = new Request.Builder().url(target + "?" + params).get().build();
        } catch (IllegalArgumentException e) {
            // Builder.url throws IllegalArgumentException for an unparsable URL. That error is
            // reported here, before any call is made.
            callback.onFailure(e.getMessage(), e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    ResponseBody responseBody = response.body();
                    // The body is read fully even on error codes, and string() closes it. A null
                    // body reaches onSuccess as null.
                    body = responseBody == null ? null : responseBody.string();
                } catch (IOException e) {
                    callback.onFailure(e.getMessage(), e);
                    return;
                }
                if (response.isSuccessful()) {
                    callback.onSuccess(body);
                } else {
                    // A non-2xx status becomes a message such as "HTTP 404 Not Found", and the
                    // body is discarded.
                    String message = "HTTP " + response.code() + " " + response.message();
                    callback.onFailure(message, new IOException(message));
                }
            }
        });
    }

    public interface RequestCallback {
        void onSuccess(String response);

        void onFailure(String msg, Exception e);
    }
}
