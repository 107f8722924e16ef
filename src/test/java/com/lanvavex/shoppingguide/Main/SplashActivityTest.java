package com.lanvavex.shoppingguide.Main;

import static org.junit.Assert.assertEquals;

import com.lanvavex.shoppingguide.AppTest;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTest {

    @Test
    public void firstLaunchOpensWelcomeThenLaterLaunchesOpenLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(WelcomeActivity.class);
        assertEquals("1.0", server.last("GET_DG_AUTHORIZATION").field("sysversion"));

        Robolectric.buildActivity(SplashActivity.class).setup();
        next(LoginActivity.class);
    }
}
