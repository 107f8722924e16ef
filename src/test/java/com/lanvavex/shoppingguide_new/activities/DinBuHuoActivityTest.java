/*
 * Drives the page activity under Robolectric by playing the part of its web page. open starts the
 * activity on a server URL. call invokes, through reflection, the methods of the object the
 * activity registered on its WebView under "shangchang". Answers are read from the shadow
 * WebView's last loaded URL or last evaluated script. The single test depends on its order: user
 * data is asked for on the starting site and again after a link to another site, then a share and
 * a close follow.
 */
package com.lanvavex.shoppingguide_new.activities;

import static com.lanvavex.shoppingguide.Taps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide_new.R;
import java.lang.reflect.Method;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class DinBuHuoActivityTest extends AppTest {
    /**
     * Set by open; call reads web, so open must run before call.
     */
    private DinBuHuoActivity page;
    private ShadowWebView web;

    /** Opens the platform page at the address the settlement tab got from the server. */
    private void open(String url) {
        DinBuHuoActivity.startActivity(loggedIn(), url);
        page = next(DinBuHuoActivity.class);
        web = shadowOf((WebView) page.findViewById(R.id.webView));
    }

    /** The page's script calls the app's "shangchang" bridge. */
    private void call(String method, Object... args) throws Exception {
        // This is null if the activity registered no object under this name, and getClass then
        // throws a NullPointerException.
        Object bridge = web.getJavascriptInterface("shangchang");
        // Only methods declared on the bridge's own class are searched. Every method with a
        // matching name is invoked with the same arguments, and a name that matches none does
        // nothing.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                // Lets the call go through even when the bridge class or method is not public.
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        waitFor(() -> true);
    }

    @Test
    public void pageGetsTheUserOnlyOnItsOwnSiteAndCanShareAndClose() throws Exception {
        // If the shoppingguide.server property is unset, string concatenation makes this URL start
        // with "null".
        String start = System.getProperty("shoppingguide.server") + "dbhpt/index.html?shop=D0101";
        open(start);
        // The activity loads the given URL with "&key=" and a value appended, so only the prefix
        // is checked.
        assertTrue(web.getLastLoadedUrl().startsWith(start + "&key="));
        call("FindUserInfo");
        // The user info arrives as a JSON string in single quotes inside the script; the checks
        // below look for the signed-in account's shop code and operator ID.
        assertTrue(web.getLastEvaluatedJavascript().startsWith("callbackFindUserInfo('{"));
        assertTrue(web.getLastEvaluatedJavascript().contains("\"ClienCode\":\"C1001\""));
        assertTrue(web.getLastEvaluatedJavascript().contains("\"ClientOperaterID\":\"2101\""));

        // Links: only http(s) are followed; another site gets no user data.
        web.getWebViewClient().shouldOverrideUrlLoading((WebView) page.findViewById(R.id.webView), "tel:13800138000");
        // A tel: link is not loaded, so the last loaded URL is still the starting page.
        assertTrue(web.getLastLoadedUrl().startsWith(start));
        web.getWebViewClient().shouldOverrideUrlLoading((WebView) page.findViewById(R.id.webView), "https://other.example/x");
        call("FindUserInfo");
        // Off the starting site the callback gets an empty string, and it comes through loadUrl as
        // a javascript: URL rather than through the evaluated script read earlier.
        assertEquals("javascript:callbackFindUserInfo('')", web.getLastLoadedUrl());

        call("share", "{\"url\":\"https://shop.example/p/1\",\"title\":\"春季新品\",\"message\":\"新品上市，快来看看\",\"imgUrl\":\"\"}");
        // The share opens a dialog; its SMS button starts the intent that started() returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_msg).performClick();
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS body is the message followed directly by the link, with no separator.
        assertEquals("新品上市，快来看看https://shop.example/p/1", sms.getStringExtra("sms_body"));

        call("close");
        assertTrue(page.isFinishing());
    }
}
