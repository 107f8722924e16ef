/* Stand-in for the ThinkAndroid HTTP client (com.ta.util.http), not served by the registry: form POSTs,
   GET, DELETE and file downloads over the served OkHttp. Each call runs on a background thread; the
   handler's callbacks (onStart, onSuccess/onFailure, onFinish) are posted to the main thread. */
package com.ta.util.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AsyncHttpClient {
    // One connection pool for every client; the threads are daemons so they never keep the process alive.
    private static final OkHttpClient OK_HTTP = new OkHttpClient();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AsyncHttpClient");
            thread.setDaemon(true);
            return thread;
        }
    });

    private int mTimeout = 10000;
    private SSLSocketFactory mSslSocketFactory;
    private X509TrustManager mTrustManager;
    private final Headers.Builder mHeaders = new Headers.Builder();
    private final List<Call> mCalls = new ArrayList<Call>();

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    // Used for https. OkHttp wants a trust manager beside the factory: the platform's default one.
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        mSslSocketFactory = factory;
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init((KeyStore) null);
            mTrustManager = (X509TrustManager) trust.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addHeader(String name, String value) {
        mHeaders.add(name, value);
    }

    public void get(String url, AsyncHttpResponseHandler handler) {
        send(new Request.Builder().url(url), handler);
    }

    public void delete(String url, AsyncHttpResponseHandler handler) {
        send(new Request.Builder().url(url).delete(), handler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        send(new Request.Builder().url(url).post(params.toFormBody()), handler);
    }

    /**
     * The context is dropped here, so requests are not grouped by it.
     */
    public void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        post(url, params, handler);
    }

    public void download(String url, FileHttpResponseHandler handler) {
        send(new Request.Builder().url(url), handler);
    }

    // Cancels every request of this client still under way; a cancelled request gets no more callbacks.
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        // The context and mayInterruptIfRunning are ignored here, and every call this client still
        // has under way is cancelled. The library's cancelRequests cancels only the requests that
        // were started with that context.
        synchronized (mCalls) {
            for (Call call : mCalls) {
                call.cancel();
            }
            mCalls.clear();
        }
    }

    protected void send(Request.Builder request, final AsyncHttpResponseHandler handler) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Executor toMain = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                main.post(runnable);
            }
        };
        final Call call = newCall(request);
        toMain.execute(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    handler.onStart();
                }
            }
        });
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                perform(call, handler, toMain);
            }
        });
    }

    protected Call newCall(Request.Builder request) {
        OkHttpClient.Builder client = OK_HTTP.newBuilder()
                .connectTimeout(mTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(mTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(mTimeout, TimeUnit.MILLISECONDS);
        if (mSslSocketFactory != null) {
            client.sslSocketFactory(mSslSocketFactory, mTrustManager);
        }
        Call call = client.build().newCall(request.headers(mHeaders.build()).build());
        synchronized (mCalls) {
            mCalls.add(call);
        }
        return call;
    }

    // Runs the call on the current thread and hands the outcome to delivery.
    protected void perform(final Call call, final AsyncHttpResponseHandler handler, Executor delivery) {
        int status = 0;
        String content = null;
        Throwable error = null;
        try {
            Response response = call.execute();
            try {
                status = response.code();
                content = handler.readBody(response, delivery);
                if (!response.isSuccessful()) {
                    error = new IOException("HTTP " + status + " " + response.message());
                }
            } finally {
                response.close();
            }
        } catch (IOException e) {
            error = e;
        }
        synchronized (mCalls) {
            mCalls.remove(call);
        }
        final int statusCode = status;
        final String body = content;
        final Throwable failure = error;
        delivery.execute(new Runnable() {
            @Override
            public void run() {
                if (call.isCanceled()) {
                    return;
                }
                if (failure == null) {
                    handler.onSuccess(statusCode, body);
                } else {
                    handler.onFailure(failure, body);
                }
                handler.onFinish();
            }
        });
    }
}
