package com.lanvavex.shoppingguide.wxapi;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import com.lanvavex.shoppingguide.AppTest;
import com.tencent.mm.opensdk.modelpay.PayResp;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WXPayEntryActivityTest extends AppTest {

    @Test
    public void takesWeChatsReturnAndItsPayResult() {
        loggedIn();
        // WeChat returns to the app's wxapi entry; without the WeChat app the SDK finds nothing to hand on.
        WXPayEntryActivity entry = launch(Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent().setClassName("com.lanvavex.shoppingguide", WXPayEntryActivity.class.getName())));
        PayResp resp = new PayResp();
        resp.errCode = 0;
        entry.onResp(resp);
        assertFalse(entry.isFinishing());
    }
}
