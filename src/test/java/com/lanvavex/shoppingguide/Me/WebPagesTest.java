/*
 * Checks that the help, payroll and shop screens each load a web page from the configured server,
 * chosen by a typeitem value and carrying the logged-in operator and company codes as query
 * parameters. Help and payroll are started with the intents produced by tapping their entries on
 * the Me tab. The shop screen is built from a plain intent.
 */
package com.lanvavex.shoppingguide.Me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import com.lanvavex.shoppingguide.AppTest;
import android.view.View;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Help, my payroll and my shop: web pages of the chosen company and guide. */
public class WebPagesTest extends AppTest {

    /**
     * Reads, through Robolectric's WebView shadow, the URL the screen last asked the WebView with
     * this id to load.
     */
    private static String page(Activity screen, int web) {
        return shadowOf((WebView) screen.findViewById(web)).getLastLoadedUrl();
    }

    @Test
    public void helpPayrollAndShopOpenTheChosenCompanysPages() {
        View me = MeFragmentTest.meTab();
        // The server address comes from a system property. All three expected URLs share this
        // prefix and differ only in typeitem.
        String base = System.getProperty("shoppingguide.server") + "DgappRedi.aspx?typeitem=";
        HelpActivity help = launch(Robolectric.buildActivity(HelpActivity.class, MeFragmentTest.tap(me, R.id.go_help)));
        assertEquals(base + "giudeweb&clientoperaterid=2101&clientcode=C1001", page(help, R.id.web_help));
        MyPayrollActivity payroll = launch(Robolectric.buildActivity(MyPayrollActivity.class,
                MeFragmentTest.tap(me, R.id.go_myparoll)));
        assertEquals(base + "mymayrollweb&clientoperaterid=2101&clientcode=C1001", page(payroll, R.id.web_payroll));
        MyShopActivity shop = launch(Robolectric.buildActivity(MyShopActivity.class));
        assertEquals("我的店铺\n", text(shop.findViewById(R.id.text_title)));
        assertEquals(base + "mydeptinfoweb&clientoperaterid=2101&clientcode=C1001", page(shop, R.id.web_myShop));
    }
}
