/*
 * Tests the password-reset screen against the local server. askCode types a phone number and asks
 * for an SMS code; submit types a code and a new password and confirms. The tests then read back
 * what the server received through server.last.
 */
package com.lanvavex.shoppingguide.Main;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FindPasswordActivityTest extends AppTest {

    /**
     * Returns the launched screen, so submit can act on the same instance once the code is sent.
     */
    private static FindPasswordActivity askCode(String phone) {
        FindPasswordActivity find = launch(Robolectric.buildActivity(FindPasswordActivity.class));
        ((EditText) find.findViewById(R.id.input_phoneNumber)).setText(phone);
        find.findViewById(R.id.action_getSmsCode).performClick();
        return find;
    }

    private static void submit(FindPasswordActivity find, String code, String password) {
        ((EditText) find.findViewById(R.id.input_smsCode)).setText(code);
        ((EditText) find.findViewById(R.id.input_newPassword)).setText(password);
        find.findViewById(R.id.action_confirm).performClick();
    }

    @Test
    public void smsCodeResetsThePasswordThenLoginOpens() {
        FindPasswordActivity find = askCode("13900139000");
        waitFor(() -> text(find.findViewById(R.id.action_getSmsCode)).contains("秒后重新发送"));
        // The SMS request for a reset carries state 2; RegActivityTest checks 1 for registration.
        assertEquals("2", server.last("SEND_DG_SMS_YZM").field("state"));
        submit(find, "135790", "abc123");
        waitFor(() -> dialogText().contains("您的密码已成功找回！"));
        assertEquals("abc123", server.last("BACK_DG_PASSWORD").field("password"));
        assertEquals("135790", server.last("BACK_DG_PASSWORD").field("yzm"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class);
    }

    @Test
    public void unknownUserOffersRegistrationAndWrongCodeIsRefused() {
        askCode("13500135000");
        // An unknown phone gets a dialog whose negative button leads to registration.
        waitFor(() -> dialogText().contains("该用户不存在请重新输入!"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        next(RegActivity.class);

        FindPasswordActivity find = askCode("13900139000");
        // Waits until the SMS request reached the server and the sending dialog's text is gone, so
        // the code is typed only after the send finished.
        waitFor(() -> server.last("SEND_DG_SMS_YZM") != null && !dialogText().contains("正在发送"));
        submit(find, "111111", "abc123");
        // 135790 succeeds in the first test; 111111 is refused here.
        waitFor(() -> dialogText().contains("请输入正确的验证码！"));
    }
}
