/*
 * Drives the welcome pager under Robolectric. The start button stays hidden until the third page
 * is current. Tapping it must lead to the login screen, which the shared next helper checks.
 */
package com.lanvavex.shoppingguide.Main;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends AppTest {

    @Test
    public void lastPageOffersStartWhichOpensLogin() {
        WelcomeActivity welcome = launch(Robolectric.buildActivity(WelcomeActivity.class));
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager_welcome);
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.btn_start).getVisibility());
        // Index 2 is the third page, and the start button becomes visible only once the pager is
        // on it.
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.btn_start).getVisibility());
        welcome.findViewById(R.id.btn_start).performClick();
        next(LoginActivity.class);
    }
}
