/*
 * Tests the launch screen against the local server. It covers where the screen leads on the first
 * launch, on later launches and once logged in. It covers how it handles a newer, a forced and a
 * refused version answer, and that leaving it early opens nothing. server.setVersion and
 * MeEndpoints.forceUpdate change what the version check answers; the forced flag is reset in
 * finally so a failing assertion does not leave it set.
 */
package com.lanvavex.shoppingguide.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.standin.MeEndpoints;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SplashActivityTest extends AppTest {

    @Test
    public void firstLaunchOpensWelcomeThenLoginThenTheIndexOnceACompanyIsChosen() {
        // The first launch leads to Welcome and sends the app's version 1.0 with the check.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(WelcomeActivity.class);
        assertEquals("1.0", server.last("GET_DG_AUTHORIZATION").field("sysversion"));

        // A second launch goes straight to Login.
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(LoginActivity.class);

        // With a login in place, the splash leads to IndexActivity.
        loggedIn();
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(IndexActivity.class);
    }

    @Test
    public void newerVersionShowsChangeLogLaterGoesOnButForcedLaterFinishes() {
        server.setVersion("1.1", 2);
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> dialogText().contains("1. 会员列表加载更快\n2. 修复结算页的若干问题"));
        // The package is fetched into the app's own folder, not the shared Download folder.
        assertTrue(DB_Get.getValue("CommonInfo", "DownloadPath").startsWith(
                RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath()));
        // Declining an update that is not forced carries on to Welcome.
        ShadowDialog.getLatestDialog().findViewById(R.id.update_negative).performClick();
        next(WelcomeActivity.class);

        MeEndpoints.forceUpdate(server, true);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(() -> dialogText().contains("以后再说"));
            // Under a forced update, the same button finishes the splash and starts no other
            // screen.
            ShadowDialog.getLatestDialog().findViewById(R.id.update_negative).performClick();
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            MeEndpoints.forceUpdate(server, false);
        }
    }

    @Test
    public void refusedVersionCheckShowsTheMessageAndExitFinishes() {
        server.setVersion(null, 0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> dialogText().contains("版本授权校验失败，请联系管理员"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(splash::isFinishing);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Leaving (onPause finishes the splash) during the delay sends no check; leaving during the check opens nothing. */
    @Test
    public void leavingDuringTheDelayOrTheCheckOpensNothing() {
        // Destroyed straight after setup, during its delay, so this one sends no check.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        ActivityController<SplashActivity> checking = Robolectric.buildActivity(SplashActivity.class).setup();
        // The stand-in answers under its own lock, so holding it lets the user leave once the check is sent, before its answer.
        synchronized (server) {
            // Waits while holding the lock until the check request is recorded, then destroys the
            // screen before the answer can be handled.
            waitFor(() -> server.last("GET_DG_AUTHORIZATION") != null);
            checking.pause().stop().destroy();
        }
        // A third splash runs to the end, so the queue holds only its Welcome start; the two that
        // left added none.
        SplashActivity last = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(last::isFinishing);
        next(WelcomeActivity.class);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Two checks in all, from the second and third splashes; the first sent none.
        assertEquals(2, server.requests().stream().filter(r -> r.name().equals("GetDgAuthorization")).count());
    }
}
