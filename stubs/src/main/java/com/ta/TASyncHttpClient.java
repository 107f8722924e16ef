/* Stand-in for ThinkAndroid's synchronous HTTP client (com.ta.TASyncHttpClient), not served by the
   registry: the requests of AsyncHttpClient, run on the calling thread, which also gets every callback. */
package com.ta;

import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;

import java.util.concurrent.Executor;

import okhttp3.Request;

public class TASyncHttpClient extends AsyncHttpClient {

    @Override
    protected void send(Request.Builder request, AsyncHttpResponseHandler handler) {
        handler.onStart();
        perform(newCall(request), handler, new Executor() {
            @Override
            public void execute(Runnable runnable) {
                runnable.run();
            }
        });
    }
}
