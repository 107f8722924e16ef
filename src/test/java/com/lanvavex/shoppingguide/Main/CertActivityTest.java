/*
 * Checks the account warning screen: the back key does not leave it, and its login button logs out
 * and opens LoginActivity while finishing itself. Pausing the screen also logs out.
 */
package com.lanvavex.shoppingguide.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.U;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CertActivityTest extends AppTest {

    @Test
    public void loginButtonLogsOutAndOpensLogin() {
        loggedIn();
        CertActivity cert = launch(Robolectric.buildActivity(CertActivity.class));
        assertEquals("账号安全提醒\n", text(cert.findViewById(R.id.text_title)));
        // A back press must keep the warning up, so isFinishing stays false.
        cert.onBackPressed();
        assertFalse(cert.isFinishing());
        cert.findViewById(R.id.login).performClick();
        assertFalse(U.isLogin());
        assertFalse(U.isCompanyChosen());
        next(LoginActivity.class);
        assertTrue(cert.isFinishing());
    }

    @Test
    public void leavingTheWarningAlsoLogsOut() {
        loggedIn();
        ActivityController<CertActivity> cert = Robolectric.buildActivity(CertActivity.class);
        launch(cert);
        assertTrue(U.isLogin());
        // Pausing alone, without touching the button, ends the login.
        cert.pause();
        assertFalse(U.isLogin());
    }
}
