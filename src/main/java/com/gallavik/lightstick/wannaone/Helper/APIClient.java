package com.gallavik.lightstick.wannaone.Helper;

import android.content.Context;
import android.util.Log;

import com.gallavik.lightstick.wannaone.Base.Constants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The app server's API, called with android-async-http.
 */
public class APIClient {

    private static final String TAG = "APIClient";

    private static AsyncHttpClient sClient = new AsyncHttpClient() {
        // Each request gets its own context over the shared one: requests running at once (the skin
        // check and the check after connecting) would otherwise read each other's connection from it.
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

    public static void skinVersion(AsyncHttpResponseHandler handler) {
        get(Constants.URL + "skin/version", handler);
    }

    public static void firmwareVersion(AsyncHttpResponseHandler handler) {
        get(Constants.URL + "firmware/version", handler);
    }

    public static void appSettingVersion(AsyncHttpResponseHandler handler) {
        get(Constants.URL + "app/setting", handler);
    }

    public static void firmwareStatistics(AsyncHttpResponseHandler handler, String oldVersion, String newVersion, boolean result) {
        RequestParams params = new RequestParams();
        params.put("oldVersion", oldVersion);
        params.put("newVersion", newVersion);
        params.put("result", result ? "success" : "fail");
        Log.d(TAG, "POST " + Constants.FIRMWARE_STATISTICS_URL + " " + params);
        sClient.post(Constants.FIRMWARE_STATISTICS_URL, params, handler);
    }

    private static void get(String url, AsyncHttpResponseHandler handler) {
        Log.d(TAG, "GET " + url);
        sClient.get(url, handler);
    }
}
