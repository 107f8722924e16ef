/*
 * URL scheme prefixes for cloud API addresses, plain HTTP or HTTPS.
 */
package com.lanvavex.shoppingguide.Utils.client.constant;

public class HttpSchema {
    public static final String CLOUDAPI_HTTP = "http://";
    public static final String CLOUDAPI_HTTPS = "https://";
}
