/*
 * Opens the mini-program code screen through its Me tab entry and checks the title, the guide's
 * name and shop line. It then waits for operator 2101's code image to be requested.
 */
package com.lanvavex.shoppingguide.Me;

import static org.junit.Assert.assertEquals;

import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;

public class XcxCodeActivityTest extends AppTest {

    @Test
    public void showsTheGuideWithTheMiniProgramCode() {
        XcxCodeActivity xcx = launch(Robolectric.buildActivity(XcxCodeActivity.class,
                MeFragmentTest.tap(MeFragmentTest.meTab(), R.id.go_xcxCode)));
        assertEquals("小程序推荐码\n", text(xcx.findViewById(R.id.text_title)));
        assertEquals("张晓梅\n", text(xcx.findViewById(R.id.tv_name)));
        assertEquals("杭州西湖店[店长]\n", text(xcx.findViewById(R.id.tv_content)));
        // Only the image request in the server log is awaited; the image itself is not checked.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path().equals("/xcx/2101.png")));
    }
}
