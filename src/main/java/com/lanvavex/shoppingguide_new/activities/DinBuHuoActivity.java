/*
 * Hosts one web page in a WebView, taking the start URL from an intent extra and adding a
 * cache-busting query parameter before loading it. The page's JavaScript calls back into the
 * activity through an object registered as "shangchang". Through it the page can request the user
 * info (sent only while the current page matches the start URL's scheme, host and port), open the
 * share sheet with a JSON payload, or close the activity. Each bridge call switches to the UI
 * thread before touching the WebView or fragment manager. Links with an http-prefixed scheme stay
 * inside the WebView, and Back walks the WebView history first.
 */
package com.lanvavex.shoppingguide_new.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvavex.shoppingguide_new.BaseActivity;
import com.lanvavex.shoppingguide_new.NewApp;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.bean.ShareInfo;
import com.google.gson.Gson;

public class DinBuHuoActivity extends BaseActivity {
    private WebView mWebView;
    private String mUrl;

    private static final String ARG_URL = "ARG_URL";

    /**
     * The URL travels under ARG_URL and is read back in onCreate, which calls contains on it, so
     * it must be non-null.
     */
    public static void startActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, DinBuHuoActivity.class);
        intent.putExtra(ARG_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE marks the window as secure, so its content is kept out of screenshots and
        // off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.webview);
        mWebView = findViewById(R.id.webView);
        mUrl = getIntent().getStringExtra(ARG_URL);
        // Settings, clients and the JavaScript bridge are installed before the first loadUrl so
        // they apply to the first page.
        initWebView();
        // Append a timestamp so the page is not served from cache
        if (mUrl.contains("?")) {
            mUrl += "&key=" + System.currentTimeMillis();
        } else {
            mUrl += "?key=" + System.currentTimeMillis();
        }
        mWebView.loadUrl(mUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings settings = mWebView.getSettings();
        // JavaScript must be on for the page to reach the interface object added below.
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setGeolocationEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http subresources on API 21 and
            // later.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // Page scripts reach the WebJS methods through the global name "shangchang", for example
        // shangchang.close().
        mWebView.addJavascriptInterface(new WebJS(), "shangchang");
    }

    private boolean isSameOriginAsStartPage(String url) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(mUrl)) {
            return false;
        }
        Uri start = Uri.parse(mUrl);
        Uri current = Uri.parse(url);
        String startScheme = start.getScheme();
        String startHost = start.getHost();
        return startScheme != null && startScheme.equalsIgnoreCase(current.getScheme())
                && startHost != null && startHost.equalsIgnoreCase(current.getHost())
                && start.getPort() == current.getPort();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class MyWebViewClient extends WebViewClient {
        // Only http(s) links are loaded inside the WebView; all others are ignored
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true means the WebView never navigates on its own; http-prefixed URLs are
            // reloaded through loadUrl, while other schemes such as "tel:" are dropped. The check
            // is a prefix match on the lowercased scheme.
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (!TextUtils.isEmpty(scheme) && scheme.toLowerCase().startsWith("http")) {
                    DinBuHuoActivity.this.mWebView.loadUrl(url);
                }
            }
            return true;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

    }

    // Methods callable from the page's JavaScript
    private class WebJS {
        /**
         * JavascriptInterface methods are called on a WebView background thread, so the work,
         * including mWebView.getUrl, is posted to the UI thread.
         */
        @JavascriptInterface
        public void FindUserInfo() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // evaluateJavascript needs API 19. The user info is serialized with Gson and
                    // passed as a single-quoted literal. Backslashes are doubled so the JSON
                    // escapes survive JavaScript string parsing: a \" in the JSON becomes \\" in
                    // the literal and reads back as \".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                            && isSameOriginAsStartPage(mWebView.getUrl())) {
                        String userInfoStr = new Gson().toJson(((NewApp) getApplication()).getUserInfo());
                        mWebView.evaluateJavascript("callbackFindUserInfo('" + userInfoStr.replace("\\", "\\\\") + "')", null);
                    } else {
                        // Below API 19, or when the page origin differs, the callback still fires,
                        // but with an empty string, via a javascript: URL.
                        mWebView.loadUrl("javascript:callbackFindUserInfo('')");
                    }
                }
            });
        }

        @JavascriptInterface
        public void share(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Gson gson = new Gson();
                    ShareInfo shareInfo = gson.fromJson(json, ShareInfo.class);
                    ShareBottomSheetDialogFragment shareBottomSheetDialogFragment = ShareBottomSheetDialogFragment.newInstance(shareInfo);
                    shareBottomSheetDialogFragment.show(getSupportFragmentManager(), "ShareBottomSheetDialogFragment");
                }
            });
        }

        @JavascriptInterface
        public void close() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

}
