/* Stand-in for the ThinkAndroid HTTP client (com.ta.util.http), not served by the registry: the form
   fields of a request, sent by AsyncHttpClient as an application/x-www-form-urlencoded body. */
package com.ta.util.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

public class RequestParams {
    private final Map<String, List<String>> mParams = new LinkedHashMap<String, List<String>>();

    // A null key or value is left out, so a missing value sends no field.
    public void put(String key, String value) {
        if (key != null && value != null) {
            mParams.put(key, Collections.singletonList(value));
        }
    }

    // The list is sent as one field per value, all under the same key.
    public void put(String key, ArrayList<String> values) {
        if (key != null && values != null) {
            mParams.put(key, new ArrayList<String>(values));
        }
    }

    FormBody toFormBody() {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, List<String>> entry : mParams.entrySet()) {
            for (String value : entry.getValue()) {
                body.add(entry.getKey(), value);
            }
        }
        return body.build();
    }
}
