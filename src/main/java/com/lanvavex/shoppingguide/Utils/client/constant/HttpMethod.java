/*
 * String names of the four HTTP methods, kept as constants for building cloud API requests.
 */
package com.lanvavex.shoppingguide.Utils.client.constant;

public class HttpMethod {
    public static final String CLOUDAPI_POST = "POST";
    public static final String CLOUDAPI_GET = "GET";
    public static final String CLOUDAPI_PUT = "PUT";
    public static final String CLOUDAPI_DELETE = "DELETE";
}
