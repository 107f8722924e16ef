/*
 * Walks through binding a company the account is not yet bound to. The account logs in and picks
 * the company from the unbound list, asks for an SMS code, is refused with a wrong code, confirms
 * with the accepted one, then logs in again using the intent the app starts. The bind helper
 * returns the final index screen so other tests, such as BalanceInfoTest, can work inside the
 * newly bound company. Each test then checks which codes reached the server and what was stored in
 * SelectedCompanyInfo.
 */
package com.lanvavex.shoppingguide.Me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.Main.LoginActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BindCompanyActivityTest extends AppTest {

    /** Binds the account's first unbound company (company, shop) with the SMS code, then logs in again with it chosen; returns the index screen. */
    static IndexActivity bind(String phone, String password, String company, String shop) {
        ChangeCompanyActivity choice = login(phone, password);
        RecyclerView list = (RecyclerView) choice.findViewById(R.id.list_bindless);
        // The unbound list fills after a server reply, so its rows exist only after this wait.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(company + "\n" + shop + "\n", text(list.getChildAt(0)));
        list.getChildAt(0).findViewById(R.id.layout_content).performClick();
        BindCompanyActivity bind = next(BindCompanyActivity.class);
        assertEquals(phone + "\n", text(bind.findViewById(R.id.text_bindUserPhoneNumber)));
        bind.findViewById(R.id.action_getBindSmsCode).performClick();
        // Waits for the request and also for the sending dialog to close, so later dialog checks
        // do not read its text. The request carries state 3.
        waitFor(() -> server.last("SEND_DG_SMS_YZM") != null && !dialogText().contains("正在发送"));
        assertEquals("3", server.last("SEND_DG_SMS_YZM").field("state"));

        EditText code = (EditText) bind.findViewById(R.id.input_bindSmsCode);
        // 000000 is refused with a dialog, which is cancelled before the second try. 135790 is the
        // code the server accepts.
        code.setText("000000");
        bind.findViewById(R.id.action_bindConfirm).performClick();
        waitFor(() -> dialogText().contains("请输入正确的验证码！"));
        ShadowDialog.getLatestDialog().cancel();
        code.setText("135790");
        bind.findViewById(R.id.action_bindConfirm).performClick();
        waitFor(() -> dialogText().contains("您已成功绑定" + company + "！"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog starts LoginActivity with AutoChange 1 and the shop in
        // deptname, and finishes the bind screen.
        Intent relogin = MeFragmentTest.started();
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        assertEquals(1, relogin.getIntExtra("AutoChange", 0));
        assertEquals(shop, relogin.getStringExtra("deptname"));
        assertTrue(bind.isFinishing());

        // Marking the company as paid lets the relogin pass the service check instead of meeting
        // the refusal shown in ChangeCompanyActivityTest.
        server.setPaid(true);
        launch(Robolectric.buildActivity(LoginActivity.class, relogin));
        // The relogin goes through IndexActivity, ChangeCompanyActivity and then a fresh
        // IndexActivity. Each next call takes one started screen in that order.
        next(IndexActivity.class);
        next(ChangeCompanyActivity.class);
        return next(IndexActivity.class);
    }

    @Test
    public void bindAnUnboundCompanyWithTheSmsCodeThenLogInAgainWithItChosen() {
        bind("13900139000", "abc123", "悦然服饰有限公司", "杭州湖滨店");
        assertEquals("C1001", server.last("SEND_DG_SMS_YZM").field("clincode"));
        assertEquals("D0102", server.last("BINDING_DG_CLIENT_INFO").field("deptcode"));
        // The bound company's shop and operator become the selected company in the local table.
        assertEquals("D0102", DB_Get.getValue("SelectedCompanyInfo", "DeptCode"));
        assertEquals("2102", DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"));
    }

    @Test
    public void theSampleAccountBindsItsThirdCompanyAndWorksInIt() {
        bind("13800138000", "123456", "青禾家居有限公司", "苏州观前店");
        assertEquals("C3003", server.last("SEND_DG_SMS_YZM").field("clincode"));
        assertEquals("D0301", DB_Get.getValue("SelectedCompanyInfo", "DeptCode"));
        assertEquals("4107", DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"));
        assertEquals("4107", server.last("GET_OPERATER_INFO").field("clientoperaterid"));
    }
}
