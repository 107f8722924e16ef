package com.lanvavex.shoppingguide_new;

import android.content.Context;

import com.lanvavex.shoppingguide.API;

import java.io.File;

/**
 * Base URLs of the Retrofit APIs (each ends with '/', the API paths have none) and the folder of
 * the real-name (实名) images. The server setting, when set, replaces the hosts.
 */
public class NewConfig {
    // dg/*.aspx
    public static final String YISHAN_OLD_URL = API.server("https://www.server.example:6677/") + "api_wss/";
    // ShopInfo/*
    public static final String YISHAN_URL = API.server("https://www.server.example:6677/");
    // scan/*, basic/*
    public static final String NEW_YISHAN_URL = API.server("https://www.shop-service.example:6677/");
    // upload/*
    public static final String XCX_URL = API.server("https://www.xcx-service.example:6677/");

    /**
     * A new file name on each call, under cache/realname/ (shared through NewFileProvider's
     * cache-path entry).
     */
    public static File getNewRealNameFile(Context context) {
        File dir = new File(context.getCacheDir(), "realname");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "realname_" + System.currentTimeMillis() + ".jpg");
    }
}
