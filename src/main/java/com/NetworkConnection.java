/*
 * Builds one HTTP request from a URL, a method (POST unless set) and form parameters, then Connect
 * enqueues it on a client shared by every instance. Both outcomes go through a posted onSuccess or
 * one of the failed overloads, so the listener only ever runs on the main looper taken at
 * construction. A 401 status maps to AUTHENTICATION_ERROR and any other non-2xx status to
 * WRONG_STATUS. An unparseable body gives JSON_ERROR, a socket timeout TIMED_OUT, and any other
 * I/O failure UNKNOWN_ERROR.
 */
package com;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the CRM server, callback style. The request runs on OkHttp's threads; the
 * listener is called later on the main thread with the whole JSON reply, or with the reason it
 * failed. The URL may carry raw GraphQL text in its query: OkHttp encodes it when it is sent.
 */
public class NetworkConnection {

    public interface Listener {
        void onSuccess(JSONObject jsonObject);

        void onFailed(String errorDescription, ConnectionErrorCode errorCode);
    }

    /**
     * One client serves all requests, so they share its connection pool. Connecting and reading
     * each give up after 30 seconds, which then arrives as TIMED_OUT.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final Request request;
    private final Listener listener;
    private final Handler mainHandler;

    private NetworkConnection(Builder builder) {
        // OkHttp rejects a body on GET, so only GET goes without one. Any other method sends the
        // form body, which is empty if no parameter was added.
        RequestBody body = builder.method.equals("GET") ? null : builder.body.build();
        request = new Request.Builder().url(builder.url).method(builder.method, body).build();
        listener = builder.listener;
        // The main looper is captured here, so the listener runs on the main thread whichever
        // thread calls Connect.
        mainHandler = new Handler(builder.context.getMainLooper());
    }

    public void Connect() {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Reading the body can throw IOException, which is handled below like a
                    // network failure.
                    String text = response.body().string();
                    if (!response.isSuccessful()) {
                        failed("Server answered " + response.code(), response.code() == 401
                                ? ConnectionErrorCode.AUTHENTICATION_ERROR : ConnectionErrorCode.WRONG_STATUS);
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(text);
                    // The JSON is parsed on OkHttp's thread; only the listener call is posted.
                    mainHandler.post(() -> listener.onSuccess(jsonObject));
                } catch (JSONException e) {
                    failed("Reply is not JSON: " + e.getMessage(), ConnectionErrorCode.JSON_ERROR);
                } catch (IOException e) {
                    failed(e);
                } finally {
                    // This runs on every path, including the early return for a bad status, so the
                    // response is always released.
                    response.close();
                }
            }
        });
    }

    /** A timeout, or a server that can't be reached or breaks off. */
    private void failed(IOException e) {
        e.printStackTrace();
        failed(e.toString(), e instanceof SocketTimeoutException
                ? ConnectionErrorCode.TIMED_OUT : ConnectionErrorCode.UNKNOWN_ERROR);
    }

    private void failed(String errorDescription, ConnectionErrorCode errorCode) {
        mainHandler.post(() -> listener.onFailed(errorDescription, errorCode));
    }

    public static class Builder {
        private final URL url;
        private final Listener listener;
        private final Context context;
        private final FormBody.Builder body = new FormBody.Builder();
        private String method = "POST";

        public Builder(URL url, Listener listener, Context context) {
            this.url = url;
            this.listener = listener;
            this.context = context;
        }

        public Builder setMethod(String method) {
            // The method is upper-cased so that a caller's "get" still matches the GET check in
            // the constructor.
            this.method = method.toUpperCase();
            return this;
        }

        public Builder addBodyParam(String name, String value) {
            body.add(name, value);
            return this;
        }

        public NetworkConnection build() {
            return new NetworkConnection(this);
        }
    }
}
