/*
 * Network helpers. requestClient posts form params asynchronously using D's socket factory and a
 * 20-second timeout. isNetworkAvailable checks the active connection.
 */
package com.lanvavex.shoppingguide.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

/**
 * 网络状态与请求
 */
public class StateUtils {

    /**
     * Posts params to url the way the screens do it themselves: D's socket factory, 20 s timeout.
     */
    public static void requestClient(String url, AsyncHttpResponseHandler handler, RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(url, params, handler);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when no network is active (null info) or the active one is not yet connected.
        return info != null && info.isConnected();
    }
}
