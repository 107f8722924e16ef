/*
 * Tests RegActivity against the local server. A new number gets an SMS code and creates an account
 * that then logs in. A malformed number, an existing user and a wrong code are each refused before
 * the next request is sent.
 */
package com.lanvavex.shoppingguide.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RegActivityTest extends AppTest {

    private static void type(RegActivity reg, int id, String text) {
        ((EditText) reg.findViewById(id)).setText(text);
    }

    @Test
    public void newPhoneGetsSmsCodeAndCreatesAnAccountThatLogsIn() {
        RegActivity reg = launch(Robolectric.buildActivity(RegActivity.class));
        type(reg, R.id.input_regPhoneNumber, "13700137000");
        reg.findViewById(R.id.action_regGetSmsCode).performClick();
        waitFor(() -> text(reg.findViewById(R.id.action_regGetSmsCode)).contains("秒后重新发送"));
        // Registration sends state 1 with the SMS request; FindPasswordActivityTest checks 2 for a
        // reset.
        assertEquals("1", server.last("SEND_DG_SMS_YZM").field("state"));
        type(reg, R.id.input_regSmsCode, "135790");
        type(reg, R.id.input_regPassword, "pw1234");
        reg.findViewById(R.id.action_regConfirm).performClick();
        waitFor(() -> dialogText().contains("您的账号已创建成功！"));
        assertEquals("pw1234", server.last("CHECK_DG_USER_ENROLL").field("password"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class);
        // Logging in with the new credentials shows the server stored the enrollment.
        login("13700137000", "pw1234");
    }

    @Test
    public void badPhoneExistingUserAndWrongCodeAreRefused() {
        RegActivity reg = launch(Robolectric.buildActivity(RegActivity.class));
        // A number starting with 2 fails the format check in the app, so no CHECK_PERSON request
        // is made.
        type(reg, R.id.input_regPhoneNumber, "23800138000");
        reg.findViewById(R.id.action_regGetSmsCode).performClick();
        waitFor(() -> dialogText().contains("您输入的手机号码格式不正确！"));
        assertNull(server.last("CHECK_PERSON"));

        // 13800138000 is the account LoginActivityTest logs in with, so it already exists and no
        // SMS is sent.
        type(reg, R.id.input_regPhoneNumber, "13800138000");
        reg.findViewById(R.id.action_regGetSmsCode).performClick();
        waitFor(() -> dialogText().contains("该用户已存在请输入新的手机号码!"));
        assertNull(server.last("SEND_DG_SMS_YZM"));

        // Closes the error dialog before trying the next number.
        ShadowDialog.getLatestDialog().cancel();
        type(reg, R.id.input_regPhoneNumber, "13600136000");
        reg.findViewById(R.id.action_regGetSmsCode).performClick();
        waitFor(() -> server.last("SEND_DG_SMS_YZM") != null && !dialogText().contains("正在发送"));
        type(reg, R.id.input_regSmsCode, "000000");
        type(reg, R.id.input_regPassword, "pw1234");
        reg.findViewById(R.id.action_regConfirm).performClick();
        waitFor(() -> dialogText().contains("请输入正确的验证码！"));
        // The wrong code stops the flow before any enrollment request reaches the server.
        assertNull(server.last("CHECK_DG_USER_ENROLL"));
    }
}
