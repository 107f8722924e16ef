/*
 * Builds and sends signed GET requests. httpGet collects headers in a name-sorted map with a fresh
 * key, timestamp, nonce and signature-method entry. It then builds the URL and a canonical
 * resource string from key-sorted query pairs and assembles the text to sign. isSigned picks which
 * headers take part, sign returns the Base64 HmacSHA256 signature, and the request is enqueued on
 * the one OkHttpClient the singleton holds.
 */
package com.lanvavex.shoppingguide.Utils.client;

import android.util.Base64;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Utils.client.constant.HttpMethod;
import com.lanvavex.shoppingguide.Utils.client.constant.HttpSchema;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 云市场 API 网关的客户端（快递查询用）：请求发往 AppConfiguration.APP_HOST，按网关的摘要签名
 * 规则用 APP_KEY/APP_SECRET 签名（HmacSHA256），OkHttp 异步执行，结果交给 callback。
 */
public class HttpUtil {
    private static HttpUtil instance;
    /**
     * One client serves every call, using the same configured number of seconds for the connect
     * and read timeouts.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(AppConfiguration.APP_CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(AppConfiguration.APP_CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .build();

    public static synchronized HttpUtil getInstance() {
        if (instance == null) instance = new HttpUtil();
        return instance;
    }

    /**
     * GET path?querys。headers 为附加的请求头；signHeaderPrefixList 为另外参与签名的请求头前缀
     * （X-Ca- 开头的总参与签名）。
     */
    public void httpGet(String path, Map<String, String> headers, Map<String, String> querys,
                        List<String> signHeaderPrefixList, Callback callback) {
        String accept = "application/json";
        TreeMap<String, String> allHeaders = new TreeMap<>();
        if (headers != null) allHeaders.putAll(headers);
        // These four entries are put after the caller's headers, so they replace any caller values
        // with the same names. The timestamp and nonce are new on each call.
        allHeaders.put("X-Ca-Key", AppConfiguration.APP_KEY);
        allHeaders.put("X-Ca-Timestamp", String.valueOf(System.currentTimeMillis()));
        allHeaders.put("X-Ca-Nonce", UUID.randomUUID().toString());
        allHeaders.put("X-Ca-Signature-Method", "HmacSHA256");

        String base = API.server((AppConfiguration.IS_HTTPS ? HttpSchema.CLOUDAPI_HTTPS : HttpSchema.CLOUDAPI_HTTP)
                + AppConfiguration.APP_HOST + "/");
        // The last character of base is cut before path is appended, so path supplies the
        // separating slash.
        HttpUrl.Builder url = HttpUrl.parse(base.substring(0, base.length() - 1) + path).newBuilder();
        StringBuilder resource = new StringBuilder(path);
        if (querys != null && !querys.isEmpty()) {
            String sep = "?";
            // Copying into a TreeMap puts the pairs in key order. For example, path "/q" with
            // type="" and no="7" gives "/q?no=7&type", where the empty value is written as the
            // bare key.
            for (Map.Entry<String, String> q : new TreeMap<>(querys).entrySet()) {
                url.addQueryParameter(q.getKey(), q.getValue());
                resource.append(sep).append(q.getKey());
                if (q.getValue() != null && !q.getValue().isEmpty()) resource.append('=').append(q.getValue());
                sep = "&";
            }
        }

        // Method, Accept, Content-MD5, Content-Type, Date; then the signed headers; then the resource.
        StringBuilder toSign = new StringBuilder(HttpMethod.CLOUDAPI_GET).append('\n').append(accept).append("\n\n\n\n");
        StringBuilder signedNames = new StringBuilder();
        // Iterating the sorted allHeaders keeps the signed header lines and the
        // X-Ca-Signature-Headers list in the same name order.
        for (Map.Entry<String, String> h : allHeaders.entrySet()) {
            if (isSigned(h.getKey(), signHeaderPrefixList)) {
                toSign.append(h.getKey()).append(':').append(h.getValue()).append('\n');
                signedNames.append(signedNames.length() == 0 ? "" : ",").append(h.getKey());
            }
        }
        toSign.append(resource);

        Request.Builder request = new Request.Builder().url(url.build()).get().header("Accept", accept);
        for (Map.Entry<String, String> h : allHeaders.entrySet()) request.header(h.getKey(), h.getValue());
        request.header("X-Ca-Signature-Headers", signedNames.toString());
        request.header("X-Ca-Signature", sign(toSign.toString()));
        // enqueue returns at once, and the callback runs on an OkHttp worker thread, not the main
        // thread.
        client.newCall(request.build()).enqueue(callback);
    }

    private static boolean isSigned(String name, List<String> prefixes) {
        // Every X-Ca- header is signed, including the four httpGet adds, so the signature always
        // covers key, timestamp and nonce.
        if (name.startsWith("X-Ca-")) return true;
        if (prefixes != null) {
            for (String prefix : prefixes) {
                if (name.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(AppConfiguration.APP_SECRET.getBytes("UTF-8"), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // A missing algorithm or encoding is not expected here, so it surfaces as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
