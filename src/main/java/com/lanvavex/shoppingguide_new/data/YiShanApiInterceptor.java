/*
 * OkHttp interceptor that rewrites form-encoded requests: it copies out the original body, builds
 * eight fields from the app's current BaseInfo, and sends a new POST whose body is those encoded
 * fields followed by the original bytes. Any request without a form-encoded body passes through
 * unchanged. BaseInfo is fetched from NewApp on every call, so updated values apply to the next
 * request without rebuilding the client.
 */
package com.lanvavex.shoppingguide_new.data;

import android.support.annotation.Nullable;

import com.lanvavex.shoppingguide_new.NewApp;
import com.lanvavex.shoppingguide_new.bean.BaseInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class YiShanApiInterceptor implements Interceptor {
    /**
     * 重新包装post请求数据
     * Content-Type: application/x-www-form-urlencoded; charset=UTF-8
     */
    private final String PARAMS_ENCODING = "UTF-8";
    /**
     * Content type of the rebuilt body; it replaces the original body's type, which was already
     * form-encoded for every request that reaches the rewrite.
     */
    private final MediaType MEDIA_TYPE_DEFUALT = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");//表单类型

    private NewApp newApp;

    public YiShanApiInterceptor(NewApp app){
        newApp = app;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request originalRequest = chain.request();

        //获取原始表单类型请求数据
        byte[] oldParamsBytes = isFormRequest(originalRequest);
        Response response;
        // A form body with no fields yields an empty array, not null, so it is still rewritten and
        // gets the base fields.
        if (oldParamsBytes != null){
            BaseInfo baseInfo = newApp.getBaseInfo();
            Map<String, String> params = new HashMap<>();
            params.put("plcsysaotkey", baseInfo.getPlcsysaotkey());
            params.put("plctimestamp", baseInfo.getPlctimestamp());
            params.put("plcmhnmsg", baseInfo.getPlcmhnmsg());
            params.put("plcusermsg", baseInfo.getPlcusermsg());
            params.put("plcsysversion", baseInfo.getPlcsysversion());
            params.put("clientoperaterid", baseInfo.getClientoperaterid());
            params.put("deptcode", baseInfo.getDeptcode());
            params.put("clientcode", baseInfo.getClientcode());
            // Each encoded pair already ends with '&', so appending the original bytes gives a
            // well-formed body: "a=1&b=2&" plus "x=5" becomes "a=1&b=2&x=5". If the original body
            // is empty, the result simply ends in '&'. HashMap gives no fixed order for the base
            // fields.
            RequestBody newRequestBody = RequestBody.create(MEDIA_TYPE_DEFUALT, encodeParameters(params) + new String(oldParamsBytes));
            // post() forces POST and swaps in the new body while the URL and headers of the
            // original request are kept.
            Request newrequest = originalRequest
                    .newBuilder()
                    .post(newRequestBody)
                    .build();
            response = chain.proceed(newrequest);
        } else {
            // chain.request() here is the same request as originalRequest, forwarded untouched.
            response = chain.proceed(chain.request());
        }
        return response;
    }

    /**
     * 将非空参数编码为表单字符串（每项以&结尾），编码为PARAMS_ENCODING
     */
    private String encodeParameters(Map<String, String> params) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null and empty values are dropped completely, so a missing BaseInfo value leaves
                // its key out instead of sending key= with nothing.
                if (entry.getValue() == null || entry.getValue().length() == 0)
                    continue;
                encodedParams.append(URLEncoder.encode(entry.getKey(), PARAMS_ENCODING));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), PARAMS_ENCODING));
                encodedParams.append('&');
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("Encoding not supported: " + PARAMS_ENCODING, uee);
        }
    }

    /**
     * Is this an form request?
     * 若请求体为 x-www-form-urlencoded 表单，返回其字节内容，否则返回null
     */
    @Nullable
    private byte[] isFormRequest(Request request) throws IOException {
        RequestBody requestBody = request.body();
        if (requestBody != null) {
            MediaType mediaType = requestBody.contentType();
            // Only the subtype is compared, so multipart bodies, whose subtype is form-data, and
            // JSON bodies fall through to null and are not rewritten.
            if (mediaType != null && "x-www-form-urlencoded".equals(mediaType.subtype())) {
                Buffer sink = new Buffer();
                // The body is copied into an in-memory buffer so its bytes can be appended after
                // the base fields in the replacement body.
                requestBody.writeTo(sink);
                try {
                    return sink.readByteArray();
                } finally {
                    // Closing in finally releases the buffer even if reading the bytes throws.
                    sink.close();
                }
            }
        }
        return null;
    }
}
