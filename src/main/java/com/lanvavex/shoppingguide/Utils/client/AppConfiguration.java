package com.lanvavex.shoppingguide.Utils.client;

/**
 * APP_KEY           : 应用key
 * APP_SECRET        : 应用密钥
 * APP_HOST          : 应用域名
 * IS_HTTPS          : 是否使用HTTPS
 * APP_CONNECTION_TIMEOUT : 连接超时时间
 */

public class AppConfiguration {
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String APP_SECRET = "YOUR_APP_SECRET";
    /**
     * Host name only, with no scheme; a HttpSchema prefix is expected in front of it.
     */
    public static final String APP_HOST = "jisukdcx.market.alicloudapi.com";
    public static final boolean IS_HTTPS = false;
    public static final int APP_CONNECTION_TIMEOUT = 20;
}
