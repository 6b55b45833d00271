package com.quarinex.ivyapp.sugrsmartivy.util.http;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts JSON to the firmware server. The server's base URL is the system property
 * "firmware.server.url", read on every call; without it the vendor's host is used (its real
 * address is not known here, so the default is a placeholder host under .example).
 */
public class HttpManager {

    private static final String BASE_URL_PROPERTY = "firmware.server.url";
    private static final String DEFAULT_BASE_URL = "https://api.vendora.example/";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Posts json to base URL + method, for example ".../GetLastFirmware". The callback runs on
     * OkHttp's background thread. The returned call can be cancelled.
     */
    public static Call postSecurity(String method, String json, Callback callback) {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        Request request = new Request.Builder()
                .url(baseUrl + method)
                .post(RequestBody.create(JSON, json))
                .build();
        Call call = CLIENT.newCall(request);
        call.enqueue(callback);
        return call;
    }
}
