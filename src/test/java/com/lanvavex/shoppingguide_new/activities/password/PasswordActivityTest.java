/*
 * Tests the screen that sets a six-digit password in two steps: an SMS code sent to the phone it
 * was given, then the password typed twice and saved on the server. type uses the same view id in
 * both steps. The step is told apart by which views exist: btn_send_code only in step one,
 * tv_hint_last in step two. The first test comes in from the withdrawal screen and hands the
 * result back to it; the others start the screen directly, one through an ActivityController so it
 * can be recreated. Server data is reset before and after each test.
 */
package com.lanvavex.shoppingguide_new.activities.password;

import static com.lanvavex.shoppingguide.Taps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.standin.NewAppEndpoints;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.activities.tixian.TiXianActivity;
import com.lanvavex.shoppingguide_new.activities.tixian.TiXianActivityTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PasswordActivityTest extends AppTest {

    /**
     * Runs both before and after each test, so data a test saved, such as a password, does not
     * reach the next one.
     */
    @Before
    @After
    public void resetData() {
        NewAppEndpoints.reset(server);
    }

    /** Types six digits into the step's code / password cells. */
    private static void type(PasswordActivity p, String digits) {
        ((EditText) p.findViewById(R.id.input_password_view)).setText(digits);
        waitFor(() -> true);
    }

    private static void sendCode(PasswordActivity p) {
        p.findViewById(R.id.btn_send_code).performClick();
        // Waits for both the logged request and a toast, which is the screen's sign that the send
        // was answered.
        waitFor(() -> server.last("sendDgSmsYZM") != null && ShadowToast.shownToastCount() > 0);
    }

    /** Step two once the SMS code matched. */
    private static void waitForStepTwo(PasswordActivity p) {
        // findViewById gives null for views not in the hierarchy. Step two is therefore reached
        // when the step-one button has gone and the step-two hint exists.
        waitFor(() -> p.findViewById(R.id.tv_hint_last) != null && p.findViewById(R.id.btn_send_code) == null);
    }

    @Test
    public void smsCodeThenTheSamePasswordTwiceSavesIt() {
        TiXianActivity t = TiXianActivityTest.open();
        ((EditText) t.findViewById(R.id.edt_money)).setText("50");
        t.findViewById(R.id.btn_done).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        PasswordActivity p = next(PasswordActivity.class);
        // The phone passed on is shown with its middle four digits masked: 13800138000 becomes
        // 138****8000.
        assertEquals("您的手机号:138****8000\n", text(p.findViewById(R.id.tv_tel)));

        sendCode(p);
        assertEquals("验证码发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13800138000", server.last("sendDgSmsYZM").field("movephone"));
        assertEquals("3", server.last("sendDgSmsYZM").field("state"));
        // 135790 is the code the server accepts in these tests; the next test shows 111111 being
        // refused.
        type(p, "135790");
        waitForStepTwo(p);
        type(p, "246810");
        // After the first entry the hint to enter it again shows; the identical second entry saves
        // and finishes the screen.
        assertEquals(View.VISIBLE, p.findViewById(R.id.tv_hint_last).getVisibility());
        type(p, "246810");
        waitFor(p::isFinishing);
        assertEquals("246810", server.last("ShopInfo/SavOperWdPassword").field("wdpasword"));
        assertEquals("提现密码保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

        // Back in the withdrawal, which reloads and now asks for the new password.
        server.clearLog();
        // Delivers the password screen's result to the withdrawal activity as if it had returned
        // from it.
        shadowOf(t).receiveResult(p.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> server.last("GetOperaterInfo") != null && t.findViewById(R.id.layout_main).getVisibility() == View.VISIBLE);
        ((EditText) t.findViewById(R.id.edt_money)).setText("50");
        t.findViewById(R.id.btn_done).performClick();
        assertTrue(dialogText().contains("¥50"));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_password_view)).setText("246810");
        waitFor(() -> "提现成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("50", server.last("ShopInfo/SavOpreCashApplyInfo").field("money"));
        assertTrue(t.isFinishing());
    }

    @Test
    public void wrongCodeAndADifferentSecondEntryAreRefused() {
        PasswordActivity.startActivityForResult(loggedIn(), "13800138000");
        PasswordActivity p = next(PasswordActivity.class);
        // The code typed before it was sent is checked when it comes.
        type(p, "111111");
        sendCode(p);
        // The early code is checked once the code is sent; 111111 is refused and the screen stays
        // in step one.
        waitFor(() -> "验证码输入错误".equals(ShadowToast.getTextOfLatestToast()));
        type(p, "135790");
        waitForStepTwo(p);

        // Two different entries show the error, hide the hint again and send nothing.
        type(p, "246810");
        type(p, "135799");
        assertEquals(View.VISIBLE, p.findViewById(R.id.tv_error).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.tv_hint_last).getVisibility());
        assertNull(server.last("ShopInfo/SavOperWdPassword"));

        // Entered afresh, a password the server refuses: the retry dialog; retrying sends it again.
        type(p, "111111");
        // After the mismatch, a fresh first entry brings the hint back.
        assertEquals(View.VISIBLE, p.findViewById(R.id.tv_hint_last).getVisibility());
        type(p, "111111");
        waitFor(() -> dialogText().contains("保存密码失败\n保存密码时发生错误，请重试\n"));
        // Cleared so the request awaited below can only be the one the retry sends.
        server.clearLog();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> server.last("ShopInfo/SavOperWdPassword") != null);
        assertEquals("111111", server.last("ShopInfo/SavOperWdPassword").field("wdpasword"));
    }

    @Test
    public void aCodeTheServerDidNotSendIsSaidAndCanBeAskedAgain() {
        // A guide without a phone on record: the server sends no code.
        PasswordActivity.startActivityForResult(loggedIn(), "");
        PasswordActivity p = next(PasswordActivity.class);
        p.findViewById(R.id.btn_send_code).performClick();
        waitFor(() -> "验证码发送失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the button is enabled again and keeps its first label, so the code can
        // be asked for again.
        assertTrue(p.findViewById(R.id.btn_send_code).isEnabled());
        assertEquals("发送验证码\n", text(p.findViewById(R.id.btn_send_code)));
    }

    @Test
    public void turningTheScreenKeepsTheStep() {
        ActivityController<PasswordActivity> c = Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra("ARG_TEL", "13800138000"));
        // loggedIn runs after the controller is built but before launch creates the activity, so
        // its effects are in place when the screen starts.
        loggedIn();
        PasswordActivity p = launch(c);
        sendCode(p);
        type(p, "135790");
        waitForStepTwo(p);
        // recreate destroys the activity and builds a new one from its saved state; get returns
        // the new instance, so p is reassigned.
        p = c.recreate().get();
        waitFor(() -> true);
        // Only one fragment exists: the restored step two, not step two on top of a new step one.
        // The missing send button confirms step one is gone.
        assertEquals(1, p.getSupportFragmentManager().getFragments().size());
        assertNull(p.findViewById(R.id.btn_send_code));
    }
}
