/*
 * Sends a burst of concurrent POST requests to one fixed endpoint with fixed operator and client
 * parameters. start runs one Task per requested count on a thread pool of the same size and blocks
 * the caller until the pool has terminated. Each Task creates its own outer ServerTest so it can
 * call getTestData, whose response handler does nothing with the returned content.
 */
package com.lanvavex.shoppingguide.Utils;

import com.ta.TASyncHttpClient;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @desc :服务器压力测试
 **/

public class ServerTest {

    private void getTestData() {
        String capitalServiceURL = "https://www.server.example:6677/api_wss/dg/GetTollDetail.aspx";
        RequestParams params = new RequestParams();
        params.put("operaterid", "p00000000000000001");
        params.put("clientcode", "CLIENT_CODE");
        params.put("clientoperaterid", "CLIENT_OPERATOR_ID");
        AsyncHttpClient client = new TASyncHttpClient();
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
            }
        };
        client.post(capitalServiceURL, params, handler);
    }

    public static void start(int times) {
        // times must be positive, because Executors.newFixedThreadPool throws
        // IllegalArgumentException for zero or less.
        ExecutorService pool = Executors.newFixedThreadPool(times);
        for (int i = 0; i < times; i++) {
            Task task = new ServerTest().new Task();
            pool.execute(task);
        }
        pool.shutdown();
        // Polls every 10 ms; termination only means that each Task's run method has returned.
        while (true) {
            if (pool.isTerminated()) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    public class Task implements Runnable {
        @Override
        public void run() {
            try {
                getTestData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
