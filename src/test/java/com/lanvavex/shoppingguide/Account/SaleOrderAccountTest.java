/*
 * Exercises the payment screen reached from the order confirmation: member balances, the
 * stored-value password, WeChat QR polling, Alipay scanning and sending the order to the cashier
 * desk. Every test enters through pay, which builds the order with SaleOrderConfirmTest.confirm
 * and waits for GET_PAYMENT_INFO. The assertions then read the fields of the GET_PAYMENT_CONFIRM
 * or TURN_CASHIER_DESK request the server recorded.
 */
package com.lanvavex.shoppingguide.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.SeekBar;
import com.lanvavex.shoppingguide.R;
import fc.com.zxing.core.view.FcScanView;
import org.junit.Test;

/** The payment (收银台) of a new order: balances, stored-value card password, WeChat/Alipay and the cashier desk. */
public class SaleOrderAccountTest extends SaleTest {

    /**
     * Goes from confirmation to payment for the T恤 order of the given member, or of no member when
     * null. It returns only once the payment info has arrived and the content layout is visible.
     */
    static SaleOrder_Account pay(String member) {
        SaleOrderConfirm s = SaleOrderConfirmTest.confirm(member);
        s.findViewById(R.id.action_account).performClick();
        SaleOrder_Account p = next(SaleOrder_Account.class);
        waitFor(() -> server.last("GET_PAYMENT_INFO") != null && p.findViewById(R.id.layout_content).isShown());
        return p;
    }

    @Test
    public void rebateAndStoredValueWithItsPasswordSettleTheOrder() {
        SaleOrder_Account p = pay("V0001");
        // V0001 pays 100.0 × 0.9 = 90.0, the same 90.0 and 0.9 that appear in str_list below.
        assertEquals("¥ 90.0", SaleOrderConfirmTest.shown(p, R.id.text_finalpay));
        p.findViewById(R.id.layout_profit).performClick();
        p.findViewById(R.id.layout_topup).performClick();
        // With the rebate balance ticked first, 50.0 of it is used and the stored-value card
        // covers the remaining 40.0, so 50 + 40 = 90 settles the order.
        assertEquals("- ¥ 40.0", SaleOrderConfirmTest.shown(p, R.id.text_topup));
        // Paying from the stored-value card is blocked until its password is typed.
        assertFalse(p.findViewById(R.id.action_pay).isEnabled());
        ((EditText) p.findViewById(R.id.input_psw)).setText("111111");
        p.findViewById(R.id.action_pay).performClick();
        // A wrong password is refused after the pay tap and leaves the screen open to retry.
        waitFor(() -> dialogText().contains("储值卡密码错误！"));
        ok();
        ((EditText) p.findViewById(R.id.input_psw)).setText("666666");
        p.findViewById(R.id.action_pay).performClick();
        waitFor(() -> dialogText().contains("您确认要结账吗？"));
        ok();
        waitFor(() -> dialogText().contains("支付成功。"));
        assertEquals("account", server.last("GET_PAYMENT_CONFIRM").field("type"));
        assertEquals("50.0", server.last("GET_PAYMENT_CONFIRM").field("rebate"));
        assertEquals("40.0", server.last("GET_PAYMENT_CONFIRM").field("ssmoney"));
        assertEquals("B2002|W002|C03|均码|1|100.0|90.0|0.9|0|0", server.last("GET_PAYMENT_CONFIRM").field("str_list"));
        ok();
        result(p);
    }

    @Test
    public void balancesWithCentsAndTheWalletForTheRestMakeTheOrderPayable() {
        SaleOrder_Account p = pay("V0002");
        p.findViewById(R.id.layout_profit).performClick();
        p.findViewById(R.id.layout_topup).performClick();
        // The rest left after both balances, including the cents, goes to WeChat, and with the
        // password entered the order becomes payable.
        p.findViewById(R.id.layout_wechat).performClick();
        ((EditText) p.findViewById(R.id.input_psw)).setText("666666");
        assertEquals("- ¥ 67.26", SaleOrderConfirmTest.shown(p, R.id.text_wechat));
        assertTrue(p.findViewById(R.id.action_pay).isEnabled());
    }

    @Test
    public void theCustomersWechatQrCodeIsPaidOnlyWhenThePaymentServiceSaysSo() {
        SaleOrder_Account p = pay(null);
        p.findViewById(R.id.layout_wechat).performClick();
        p.findViewById(R.id.action_pay).performClick();
        // item(1) chooses the customer's QR code. The screen then polls CHECK_PAYMENT_CASE for the
        // generated VID while the server reports unpaid.
        item(1);
        waitFor(() -> server.last("CHECK_PAYMENT_CASE") != null);
        assertEquals("wechatQRCode", server.last("GET_PAYMENT_CONFIRM").field("type"));
        assertEquals("100.0", server.last("GET_PAYMENT_CONFIRM").field("wechat"));
        String vid = server.last("CHECK_PAYMENT_CASE").field("vid");
        assertTrue(vid.startsWith("VID"));
        // At least three polls are awaited to show that polling repeats. Back is ignored
        // meanwhile, and no success appears until the server is switched to paid.
        waitFor(() -> server.requests().stream().filter(r -> r.name().equals("CheckPaymentCase")).count() >= 3);
        p.onBackPressed();
        assertFalse(p.isFinishing());
        assertFalse(dialogText().contains("支付成功"));
        server.setPaymentPaid(true);
        waitFor(() -> dialogText().contains("支付成功。"));
        ok();
        result(p);
    }

    @Test
    public void aScannedPayCodeThatIsNotPaidShowsTheFailureChecks() {
        SaleOrder_Account p = pay(null);
        p.findViewById(R.id.layout_alipay).performClick();
        p.findViewById(R.id.action_pay).performClick();
        // item(0) opens the scanner for the customer's pay code. Its decoded value is sent as
        // auth_code with type alipayscan.
        item(0);
        CodeScanner scanner = next(CodeScanner.class);
        ((FcScanView) scanner.findViewById(R.id.scaner)).decode("280000000000000001");
        back(p, scanner);
        // An unpaid scan result leaves the screen open with a prompt to check whether the customer
        // was charged.
        waitFor(() -> dialogText().contains("检查顾客是否扣款成功"));
        assertEquals("alipayscan", server.last("GET_PAYMENT_CONFIRM").field("type"));
        assertEquals("280000000000000001", server.last("GET_PAYMENT_CONFIRM").field("auth_code"));
        assertFalse(p.isFinishing());
    }

    @Test
    public void anUnpaidOrderIsSentToTheCashierDesk() {
        SaleOrder_Account p = pay(null);
        assertTrue(p.findViewById(R.id.action_turn).isEnabled());
        p.findViewById(R.id.action_turn).performClick();
        ok();
        waitFor(() -> dialogText().contains("转入收银台成功"));
        // Without a member the line goes to the cashier at full price: 100.0 paid at rate 1.0,
        // against 90.0 at 0.9 for V0001.
        assertEquals("B2002|W002|C03|均码|1|100.0|100.0|1.0|0|0", server.last("TURN_CASHIER_DESK").field("str_list"));
        ok();
        result(p);
    }

    @Test
    public void theDiscountSentWithADeliveredOrderLeavesTheFreightOut() {
        SaleOrderConfirm s = SaleOrderConfirmTest.confirm("V0001", "L");
        ((SeekBar) s.findViewById(R.id.seek)).setProgress(20);
        s.findViewById(R.id.action_account).performClick();
        SaleOrder_Account p = next(SaleOrder_Account.class);
        waitFor(() -> p.findViewById(R.id.layout_content).isShown());
        p.findViewById(R.id.action_turn).performClick();
        ok();
        waitFor(() -> server.last("TURN_CASHIER_DESK") != null);
        // The str summary carries 2 pieces, 600.0 tag price, 490.0 goods total and 110.0 off,
        // where 600 − 490 = 110. The freight stays out of this summary and is sent on its own.
        assertTrue(server.last("TURN_CASHIER_DESK").field("str").contains("|2|600.0|490.0|110.0|"));
        assertEquals("20.0", server.last("TURN_CASHIER_DESK").field("freight"));
    }
}
