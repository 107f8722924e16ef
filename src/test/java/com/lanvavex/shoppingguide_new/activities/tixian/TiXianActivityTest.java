/*
 * Tests the withdrawal screen: the balance shown, amount checks, the password dialog and the
 * request sent to the server. open starts the screen for a result and waits until layout_main is
 * visible; PasswordActivityTest uses it too. password clears the server log before typing, so the
 * check it waits for is the new one. Server data is reset before and after each test, so a
 * password added through me() or a lowered balance does not carry over.
 */
package com.lanvavex.shoppingguide_new.activities.tixian;

import static com.lanvavex.shoppingguide.Taps.press;
import static com.lanvavex.shoppingguide.Taps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import com.google.gson.JsonObject;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.standin.NewAppEndpoints;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.activities.password.PasswordActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TiXianActivityTest extends AppTest {

    @Before
    @After
    public void resetData() {
        NewAppEndpoints.reset(server);
    }

    /** The signed-in operator's record on the server (C1001 / 2101). */
    public static JsonObject me() {
        // Tests add properties to this object, such as wdpasword, before opening the screen to
        // give the operator a password.
        return NewAppEndpoints.operator(server, "C1001", "2101");
    }

    /** Opens the withdrawal as the balance screen does (for its result) and waits for the data; the guide at C1001 has bound WeChat. */
    public static TiXianActivity open() {
        return open(loggedIn());
    }

    private static TiXianActivity open(IndexActivity index) {
        TiXianActivity.startActivityForResult(index);
        TiXianActivity t = next(TiXianActivity.class);
        waitFor(() -> t.findViewById(R.id.layout_main).getVisibility() == View.VISIBLE);
        return t;
    }

    /** Types the amount and taps withdraw. */
    public static void withdraw(TiXianActivity t, String amount) {
        ((EditText) t.findViewById(R.id.edt_money)).setText(amount);
        t.findViewById(R.id.btn_done).performClick();
    }

    /** Types the password into the password dialog; the check is sent. */
    public static void password(String password) {
        server.clearLog();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_password_view)).setText(password);
        // Typing the digits alone sends the check; no button is pressed.
        waitFor(() -> server.last("ShopInfo/CheckOperWdPassword") != null);
    }

    @Test
    public void withdrawsToTheBoundWeChatAfterThePasswordCheck() {
        me().addProperty("wdpasword", "246810");
        TiXianActivity t = open();
        // Each view's text is on its own line: name, label, balance line, the all button and
        // withdraw.
        assertEquals("晓梅\n提现金额\n账户余额¥268.00，\n全部提现\n提现\n", text(t.findViewById(R.id.layout_main)));

        t.findViewById(R.id.btn_ti_all).performClick();
        // The whole balance is filled in with two decimals.
        assertEquals("268.00", ((EditText) t.findViewById(R.id.edt_money)).getText().toString());
        withdraw(t, "100");
        password("246810");
        waitFor(() -> "提现成功".equals(ShadowToast.getTextOfLatestToast()));
        // The amount is sent as typed, with the bound WeChat openid and the operator's full name.
        assertEquals("100", server.last("ShopInfo/SavOpreCashApplyInfo").field("money"));
        assertEquals("o_zhangxm", server.last("ShopInfo/SavOpreCashApplyInfo").field("wxopenid"));
        assertEquals("张晓梅", server.last("ShopInfo/SavOpreCashApplyInfo").field("name"));
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        assertTrue(t.isFinishing());
        // The amount has left the balance.
        TiXianActivity again = launch(Robolectric.buildActivity(TiXianActivity.class));
        waitFor(() -> again.findViewById(R.id.layout_main).isShown());
        assertEquals("账户余额¥168.00，\n全部提现\n", text(again.findViewById(R.id.layout_money)));
    }

    @Test
    public void unboundWeChatShowsTheGuideAndAmountsAreChecked() {
        // The sample account's guide at C2002 has not bound WeChat.
        server.setPaid(true);
        choose(login("13800138000", "123456"), 1);
        TiXianActivity t = open(next(IndexActivity.class));
        // With no WeChat bound, the main layout shows the guide link and a message in place of the
        // balance.
        assertEquals("您还没有绑定微信\n如何绑定微信？\n提现金额\n未绑定微信不能提现\n提现\n", text(t.findViewById(R.id.layout_main)));
        t.findViewById(R.id.btn_guide).performClick();
        BindWxGuideActivity guide = launch(Robolectric.buildActivity(BindWxGuideActivity.class, started()));
        // The guide's image URL is the server address plus img/bindwx.png.
        assertEquals(System.getProperty("shoppingguide.server") + "img/bindwx.png", guide.getIntent().getStringExtra(BindWxGuideActivity.ARG_URL));
        waitFor(() -> ((ImageView) guide.findViewById(R.id.img)).getDrawable() != null);
        t.findViewById(R.id.btn_done).performClick();
        assertEquals("未绑定微信不能提现", ShadowToast.getTextOfLatestToast());

        // Opens again as the operator at C1001, whose balance is 268.00.
        t = open();
        withdraw(t, "300");
        // 300 is above the 268.00 balance; the inline error and the toast differ in wording.
        assertEquals("输入金额大于账户余额", ((android.widget.TextView) t.findViewById(R.id.tv_error)).getText().toString());
        assertEquals("提现金额大于账户余额", ShadowToast.getTextOfLatestToast());
        // Cleared, the amount no longer exceeds the balance: the error goes, the balance line is back.
        EditText money = t.findViewById(R.id.edt_money);
        money.setText("");
        assertEquals(View.GONE, t.findViewById(R.id.tv_error).getVisibility());
        assertEquals(View.VISIBLE, t.findViewById(R.id.layout_money).getVisibility());
        // Two decimals typed, the integer part can still be edited.
        money.setText("12.34");
        money.getText().insert(0, "5");
        // The two-decimal limit does not stop a digit being added before the dot.
        assertEquals("512.34", money.getText().toString());
        // A lone dot left after deleting the digit before it is no amount.
        money.setText("1.");
        // Deleting "1" from "1." leaves ".", which the screen treats as no amount.
        money.getText().delete(0, 1);
        t.findViewById(R.id.btn_done).performClick();
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        withdraw(t, "0.5");
        // 0.5 is under the minimum of 1.
        assertEquals("最小提现金额为1元", ShadowToast.getTextOfLatestToast());
        withdraw(t, "");
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        withdraw(t, "50");
        // After the reset this operator has no password, so the screen offers to set one instead
        // of showing the password dialog. Confirming starts PasswordActivity and nothing is sent.
        assertTrue(dialogText().contains("需要先设置提现密码才能提现，点击确定去设置"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PasswordActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(null, server.last("ShopInfo/SavOpreCashApplyInfo"));
    }

    @Test
    public void wrongPasswordsCountDownThenAskForAReset() {
        me().addProperty("wdpasword", "246810");
        TiXianActivity t = open();
        withdraw(t, "10");
        password("111111");
        // shownToastCount counts every toast in the test, so 1 and then 2 mark each wrong try's
        // toast.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("提现密码不正确", ShadowToast.getTextOfLatestToast());
        withdraw(t, "10");
        // Each later attempt's dialog shows the tries left: 2 after one wrong entry, 1 after two.
        // The third wrong entry asks for a reset instead.
        assertTrue(dialogText().contains("提现密码不正确，你还可以输入2次"));
        password("222222");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        withdraw(t, "10");
        assertTrue(dialogText().contains("你还可以输入1次"));
        password("333333");
        waitFor(() -> dialogText().contains("密码错误次数过多，请先重置提现密码"));
        press(DialogInterface.BUTTON_POSITIVE);
        // The reset screen gets the operator's phone under ARG_TEL.
        assertEquals("13800138000", started().getStringExtra("ARG_TEL"));
        assertEquals(null, server.last("ShopInfo/SavOpreCashApplyInfo"));
    }
}
