/* Stand-in for the ThinkAndroid HTTP client (com.ta.util.http), not served by the registry: the
   callbacks of one request. AsyncHttpClient calls onStart, then onSuccess(int, String) or
   onFailure(Throwable, String) (network error or HTTP error status), then onFinish; the two-argument
   forms pass on to the one-argument ones by default. */
package com.ta.util.http;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Response;

public class AsyncHttpResponseHandler {

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onSuccess(String content) {
    }

    public void onSuccess(int statusCode, String content) {
        onSuccess(content);
    }

    public void onFailure(Throwable error) {
    }

    public void onFailure(Throwable error, String content) {
        onFailure(error);
    }

    // Runs on the network thread: what it returns is the content given to the callbacks.
    String readBody(Response response, Executor delivery) throws IOException {
        return response.body().string();
    }
}
