/*
 * Turns a page's request into an OkHttp call on one shared client and hands the outcome to a
 * RequestExecutor built from the context, cache key, callback id and bridge. Every path ends at
 * that executor: the asynchronous success or failure callbacks, or the catch block when building
 * the request throws. buildResult, readBody and deliver are static helpers for turning a response
 * into the text reply and passing it through CallbackInvoker.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs the HTTP request a hybrid page asked for (getRequest): GET with the params as query, POST
 * with them as a JSON body. RequestExecutor stores the result in the flow context under
 * "hybrid_web_request_" + cacheKey and answers the page's callback.
 */
public abstract class WebRequestDispatcher {

    /**
     * All dispatches share this client, its 10-second connect and read limits, and OkHttp's
     * connection pool and worker threads.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    public static void dispatch(String cacheKey, String url, HybridJsBridge channel, String httpMethod,
                                String paramsJson, String callbackId, ComponentContext context) {
        // The executor is created before the try, so the catch block can report a failure through
        // the same object the network callbacks use.
        final RequestExecutor executor = new RequestExecutor(context, cacheKey, callbackId, channel);
        try {
            // A null or empty string gives an empty object. Malformed JSON throws here and is
            // reported through the catch block as a failure.
            JSONObject params = TextUtils.isEmpty(paramsJson) ? new JSONObject() : new JSONObject(paramsJson);
            Request.Builder builder = new Request.Builder();
            // Only POST, in any letter case, sends a body. Every other value, including null or
            // "PUT", falls through to GET; for example "post" becomes POST.
            if ("POST".equalsIgnoreCase(httpMethod)) {
                builder.url(url).post(RequestBody.create(params.toString(), MediaType.get("application/json; charset=utf-8")));
            } else {
                // HttpUrl.get throws on a malformed URL, which is caught below. A query already in
                // the URL is kept, and the params are appended after it.
                HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // optString turns non-string values into text, so 5 becomes "5" and a nested
                    // object becomes its JSON text.
                    urlBuilder.addQueryParameter(key, params.optString(key));
                }
                builder.url(urlBuilder.build()).get();
            }
            // enqueue returns at once. Both callbacks run later on an OkHttp background thread,
            // not on the caller's thread.
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    executor.onFailure(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        executor.onResponse(response);
                    } finally {
                        // The response is closed as soon as executor.onResponse returns, so the
                        // executor must read the body synchronously inside that call.
                        response.close();
                    }
                }
            });
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge] getRequest failed: " + t);
            // Wrapping the throwable in an IOException lets setup errors reach the executor
            // through the same onFailure method as network errors.
            executor.onFailure(new IOException(t.getMessage(), t));
        }
    }

    /** {"success", "status", "cacheKey", "data" (the body, if any), "error" (if any)} as text. */
    public static String buildResult(boolean success, int status, String body, String cacheKey, String error) {
        try {
            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("status", status);
            result.put("cacheKey", cacheKey);
            // A null body leaves out "data", but an empty body is kept as "". Example: (true, 200,
            // "ok", "k", null) gives success true, status 200, cacheKey "k" and data "ok", with no
            // error key.
            if (body != null) {
                result.put("data", body);
            }
            if (!TextUtils.isEmpty(error)) {
                result.put("error", error);
            }
            return result.toString();
        } catch (Throwable t) {
            // If building the object fails, the caller still gets a fixed failure JSON, never
            // null.
            return "{\"success\":false,\"error\":\"build_result_failed\"}";
        }
    }

    public static void deliver(HybridJsBridge bridge, String callbackId, String result) {
        // Forwards unchanged: the result text is passed to CallbackInvoker for the given callback
        // id.
        CallbackInvoker.invoke(bridge, callbackId, result);
    }

    /** The response body as text, or null when there is none or it cannot be read. */
    public static String readBody(Response response) {
        try {
            ResponseBody body = response.body();
            // string() reads the whole body into memory and consumes it, so a second read of the
            // same response fails and returns null here.
            return body == null ? null : body.string();
        } catch (Throwable t) {
            return null;
        }
    }
}
