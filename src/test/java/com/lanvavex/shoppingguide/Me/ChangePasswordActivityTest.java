/*
 * Tests the change-password screen. A valid change is made and then reversed with the new
 * password. Empty or unequal new entries are refused locally and never reach the server. A wrong
 * old password is refused by the server, leaving the screen open.
 */
package com.lanvavex.shoppingguide.Me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.standin.MeEndpoints;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordActivityTest extends AppTest {

    private static void change(ChangePasswordActivity screen, String old, String new1, String new2) {
        // Clearing the toast record first means each assertion reads only this attempt's toast,
        // since two attempts can show the same text.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.input_oldpw)).setText(old);
        ((EditText) screen.findViewById(R.id.input_newpw1)).setText(new1);
        ((EditText) screen.findViewById(R.id.input_newpw2)).setText(new2);
        screen.findViewById(R.id.action_confirm).performClick();
    }

    @Test
    public void changeThePasswordThenChangeItBackWithTheNewOne() {
        ChangePasswordActivity screen = launch(Robolectric.buildActivity(ChangePasswordActivity.class,
                MeFragmentTest.tap(MeFragmentTest.meTab(), R.id.go_changePassword)));
        // The password really changes on the server, so the finally block restores it even when an
        // assertion fails. Later logins with 123456 keep working that way.
        try {
            change(screen, "123456", "654321", "654321");
            waitFor(screen::isFinishing);
            assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
            assertEquals("13800138000", server.last("CHANGE_DG_PASSWORD").field("userid"));

            // A second screen, launched without the tab's intent, changes it back using the new
            // password as the old one.
            ChangePasswordActivity again = launch(Robolectric.buildActivity(ChangePasswordActivity.class));
            change(again, "654321", "123456", "123456");
            waitFor(again::isFinishing);
            assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        } finally {
            MeEndpoints.setPassword(server, "13800138000", "123456");
        }
    }

    @Test
    public void missingOrUnequalEntriesAndAWrongOldPasswordAreRefused() {
        // meTab is called only to log in, and the screen itself is launched with no extras.
        MeFragmentTest.meTab();
        ChangePasswordActivity screen = launch(Robolectric.buildActivity(ChangePasswordActivity.class));
        // An empty new password and unequal entries are refused by toast, and the assertNull
        // confirms no CHANGE_DG_PASSWORD request went out.
        change(screen, "123456", "", "");
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
        change(screen, "123456", "654321", "654320");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertNull(server.last("CHANGE_DG_PASSWORD"));
        // A wrong old password needs a server reply, hence waitFor. Afterwards the screen stays
        // open and focus returns to the old-password field.
        change(screen, "111111", "654321", "654321");
        waitFor(() -> "原密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.input_oldpw).hasFocus());
    }
}
