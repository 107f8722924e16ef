/*
 * Drives the order confirmation screen between the cashier and payment. It covers the delivery
 * address list, birthday discount, promotional activity with gifts, and coupons, and it checks the
 * totals each choice produces. The confirm helper builds the order through CashierTest, and the
 * other payment and order tests reuse confirm, shown and tap. Each child list returns its choice
 * through an activity result that back or receiveResult feeds to the confirmation screen.
 */
package com.lanvavex.shoppingguide.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.lanvavex.shoppingguide.R;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The order confirmation (订单确认) and its address, birthday, activity, gift and coupon lists. */
public class SaleOrderConfirmTest extends SaleTest {

    /** The checkout of T恤 (taken now) and, with "L", 大衣 size L (short in stock, so delivered), for the member. */
    static SaleOrderConfirm confirm(String member, String... sizes) {
        // T恤 B2002 is always added. Each size then adds one 大衣, where "M" picks coat option 0 and
        // any other string picks option 1.
        Cashier c = CashierTest.cashier();
        CashierTest.search(c, R.id.layout_additem, "B2002");
        for (String size : sizes) {
            CashierTest.addCoat(c, size.equals("M") ? 0 : 1);
        }
        // With no member the customer search is skipped, and GET_PROMOTION is sent with an empty
        // vipcardid.
        if (member != null) {
            CashierTest.search(c, R.id.layout_choosecustomer, member);
        }
        c.findViewById(R.id.action_account).performClick();
        SaleOrderConfirm s = next(SaleOrderConfirm.class);
        // The screen is ready only when the promotion request has been answered and its content is
        // shown.
        waitFor(() -> server.last("GET_PROMOTION") != null && s.findViewById(R.id.layout_content).isShown());
        return s;
    }

    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the shown view whose text this is (a button of a picker). */
    static boolean tap(View v, String label) {
        // A Button is a TextView, so buttons match here. The first match in depth-first order is
        // clicked and the result of performClick is returned.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        // A plain TextView never enters this loop, because the ViewGroup check fails. The search
        // returns false when no view in the tree carries the label.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anOrderWithoutMemberShowsItsTotalAndGoesToPayment() {
        SaleOrderConfirm s = confirm(null);
        assertEquals("", server.last("GET_PROMOTION").field("vipcardid"));
        assertEquals("B2002", server.last("GET_PROMOTION").field("spenums"));
        assertEquals("数量合计：1", shown(s, R.id.text_outer_amount));
        assertEquals("¥ 100.0", shown(s, R.id.text_finalprice));
        // layout_enter, the block for delivered wares, stays hidden when every ware is taken now.
        assertFalse(s.findViewById(R.id.layout_enter).isShown());
        s.findViewById(R.id.layout_birthday).performClick();
        // Without a member, birthday discount and coupons are refused with toasts instead of
        // opening their lists.
        assertEquals("生日折扣暂不可用", ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.layout_discount).performClick();
        assertEquals("优惠券暂不可用", ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.action_account).performClick();
        SaleOrder_Account pay = next(SaleOrder_Account.class);
        // The payable total passes to payment as total_fnl. When payment returns RESULT_OK, the
        // confirmation finishes with RESULT_OK too.
        assertEquals(100.0, pay.getIntent().getDoubleExtra("total_fnl", 0), 0);
        shadowOf(s).receiveResult(pay.getIntent(), Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
    }

    @Test
    public void deliveredWaresNeedAnAddressWhichIsAddedAndChosen() {
        SaleOrderConfirm s = confirm("V0002", "L");
        assertEquals("数量合计：1", shown(s, R.id.text_enter_amount));
        assertEquals("地址：未填写", shown(s, R.id.text_address));
        // A delivered ware without an address blocks the move to payment.
        s.findViewById(R.id.action_account).performClick();
        assertTrue(dialogText().contains("请设置正确的收货地址！"));
        ok();
        s.findViewById(R.id.layout_exprs).performClick();
        SaleOrder_ExprsList list = next(SaleOrder_ExprsList.class);
        list.findViewById(R.id.action_pos1).performClick();
        // The address list first shows a dialog whose 确定 button must be found by its label before
        // the entry form appears.
        assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.input_name)).setText("王强");
        ((EditText) form.findViewById(R.id.input_phone)).setText("13700002222");
        // Name and phone without the address are refused as incomplete, so the form is opened a
        // second time.
        ok();
        assertTrue(dialogText().contains("请输入完整数据！"));
        ok();
        list.findViewById(R.id.action_pos1).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.input_name)).setText("王强");
        ((EditText) form.findViewById(R.id.input_phone)).setText("13700002222");
        ((EditText) form.findViewById(R.id.input_address)).setText("南京路1号");
        ok();
        // Choosing the saved row sends SAVE_VIP_ADDRESS for the member and returns the address to
        // the confirmation.
        row(list, R.id.list, 0).findViewById(R.id.content).performClick();
        assertEquals("V0002", server.last("SAVE_VIP_ADDRESS").field("vipcardid"));
        back(s, list);
        assertTrue(shown(s, R.id.text_address).endsWith("南京路1号"));
        s.findViewById(R.id.action_account).performClick();
        // ETC_ADDNO defaults to 10086 here only as a sentinel. A value above 100 shows that the
        // saved address number was passed on.
        assertTrue(next(SaleOrder_Account.class).getIntent().getIntExtra("ETC_ADDNO", 10086) > 100);
    }

    @Test
    public void freightIsAddedToThePayableAmount() {
        SaleOrderConfirm s = confirm("V0001", "L");
        // V0001 already has an address, so no entry is needed.
        assertTrue(shown(s, R.id.text_address).contains("文三路88号"));
        ((SeekBar) s.findViewById(R.id.seek)).setProgress(20);
        // T恤 90.0 plus the L coat 400.0 makes 490.0, and a freight progress of 20 raises it to
        // 510.0.
        assertEquals("¥ 510.0", shown(s, R.id.text_finalprice));
    }

    @Test
    public void birthdayDiscountRepricesTheTickedLinesWithinItsLimits() {
        SaleOrderConfirm s = confirm("V0001", "M", "L");
        s.findViewById(R.id.layout_birthday).performClick();
        SaleOrder_BirthdayList b = next(SaleOrder_BirthdayList.class);
        // The tip states the limits: at most 2 pieces with a discounted total of at most 600.0.
        assertTrue(shown(b, R.id.tip).contains("最多可以选择2件折后总金额不超过¥600.0的商品"));
        row(b, R.id.list, 0).findViewById(R.id.content).performClick();
        row(b, R.id.list, 1).findViewById(R.id.content).performClick();
        row(b, R.id.list, 2).findViewById(R.id.content).performClick();
        // Ticking a third line breaks the piece limit and is refused with a toast.
        assertEquals("数量或金额超限", ShadowToast.getTextOfLatestToast());
        b.findViewById(R.id.action_pos1).performClick();
        Intent r = result(b);
        assertEquals("2件 * 8.0折", r.getStringExtra("NAME"));
        // Each ticked line comes back in DATA with discount 0.8. The row at index 1 is checked
        // here.
        assertEquals(0.8, ((List<Map<String, Object>>) r.getSerializableExtra("DATA")).get(1).get("discount"));
        shadowOf(s).receiveResult(b.getIntent(), Activity.RESULT_OK, r);
        assertEquals("2件 * 8.0折", shown(s, R.id.text_birthname));
        s.findViewById(R.id.layout_activity).performClick();
        assertEquals("优惠活动暂不可用", ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.action_account).performClick();
        SaleOrder_Account p = next(SaleOrder_Account.class);
        waitFor(() -> server.last("GET_PAYMENT_INFO") != null && p.findViewById(R.id.layout_content).isShown());
        // Two lines at 0.8 give 80.0 + 400.0, plus the other coat at 400.0, so 880.0 is due.
        assertEquals("¥ 880.0", shown(p, R.id.text_finalpay));
        p.findViewById(R.id.action_turn).performClick();
        ok();
        waitFor(() -> server.last("TURN_CASHIER_DESK") != null);
        // Lines are joined by {|}. Only the two lines ticked in the birthday list have 1 in the
        // second-to-last field, while the L coat has 1 in the last field.
        assertEquals("B2002|W002|C03|均码|1|100.0|80.0|0.8|1|0{|}A1001|W001|C01|M|1|500.0|400.0|0.8|1|0{|}"
                + "A1001|W001|C01|L|1|500.0|400.0|0.8|0|1", server.last("TURN_CASHIER_DESK").field("str_list"));
    }

    @Test
    public void aReopenedBirthdayListKeepsItsMoneyTotal() {
        SaleOrderConfirm s = confirm("V0001", "M", "L");
        // The birthday list is opened twice, ticking a different row each time. The second pick is
        // refused because the total already chosen is kept across reopening, so one piece remains.
        for (int i = 1; i <= 2; i++) {
            s.findViewById(R.id.layout_birthday).performClick();
            SaleOrder_BirthdayList b = next(SaleOrder_BirthdayList.class);
            row(b, R.id.list, i).findViewById(R.id.content).performClick();
            b.findViewById(R.id.action_pos1).performClick();
            back(s, b);
        }
        assertEquals("数量或金额超限", ShadowToast.getTextOfLatestToast());
        assertEquals("1件 * 8.0折", shown(s, R.id.text_birthname));
    }

    @Test
    public void cancellingTheActivityOrCouponRestoresThePriceAndLeavingAsksFirst() {
        SaleOrderConfirm s = confirm("V0001");
        s.findViewById(R.id.layout_activity).performClick();
        SaleOrder_ActivityList a = next(SaleOrder_ActivityList.class);
        // Cancelling asks for confirmation. Afterwards the activity name is cleared and the price
        // falls back to the member's 90.0.
        a.findViewById(R.id.action_pos1).performClick();
        ok();
        back(s, a);
        assertEquals("", shown(s, R.id.text_actname));
        s.findViewById(R.id.layout_discount).performClick();
        SaleOrder_DiscountList d = next(SaleOrder_DiscountList.class);
        d.findViewById(R.id.action_pos1).performClick();
        ok();
        back(s, d);
        assertEquals("¥ 90.0", shown(s, R.id.text_finalprice));
        s.findViewById(R.id.action_goBack).performClick();
        // Leaving the confirmation asks first, because the choices made would be lost.
        assertTrue(dialogText().contains("未保存的数据将会丢失，您确定要退出吗？"));
        ok();
        assertTrue(s.isFinishing());
    }

    @Test
    public void anActivityRepricesTheOrderAndAddsAChosenGift() {
        // Without a member the order is 100.0 for the T恤 plus 500.0 for the M coat, which is 600.0
        // before the activity.
        SaleOrderConfirm s = confirm(null, "M");
        s.findViewById(R.id.layout_activity).performClick();
        SaleOrder_ActivityList a = next(SaleOrder_ActivityList.class);
        row(a, R.id.list, 0).findViewById(R.id.content).performClick();
        SaleOrder_ActivityList_Gift g = next(SaleOrder_ActivityList_Gift.class);
        // Choosing activity A01 loads its gifts with GET_ACTIVE_MSG. The gift list allows one
        // gift, so a second pick is refused.
        assertEquals("A01", server.last("GET_ACTIVE_MSG").field("acid"));
        assertEquals("该订单最多允许选择1件赠品", shown(g, R.id.tip));
        assertTrue(text(row(g, R.id.list, 0)).contains("灰色/均码"));
        row(g, R.id.list, 0).findViewById(R.id.content).performClick();
        row(g, R.id.list, 1).findViewById(R.id.content).performClick();
        assertEquals("赠品数量以达到上限", ShadowToast.getTextOfLatestToast());
        g.findViewById(R.id.action_pos1).performClick();
        back(a, g);
        back(s, a);
        assertEquals("冬季满送", shown(s, R.id.text_actname));
        // The activity reprices 600.0 to 480.0. The gift's 199.0 tag price is discounted in full,
        // so it adds 0.0.
        assertEquals("¥ 480.0", shown(s, R.id.text_finalprice));
        assertTrue(s.findViewById(R.id.layout_gifts).isShown());
        assertEquals("赠品\n数量合计：1\n吊牌总价：¥ 199.0\n优惠金额：¥ 199.0\n¥ 0.0\n", text(s.findViewById(R.id.layout_gifts)));
        s.findViewById(R.id.action_account).performClick();
        Intent in = next(SaleOrder_Account.class).getIntent();
        assertEquals("A01", in.getStringExtra("ACT_ACTID"));
        // Payment receives the activity id in ACT_ACTID and the chosen gifts in DAT_GIFTS.
        assertEquals("G3001", ((List<Map<String, Object>>) in.getSerializableExtra("DAT_GIFTS")).get(0).get("Specification"));
    }

    @Test
    public void anAmountCouponIsTakenOffAndARateCouponIsRefusedWithAnActivity() {
        SaleOrderConfirm s = confirm("V0001", "L");
        s.findViewById(R.id.layout_discount).performClick();
        SaleOrder_DiscountList d = next(SaleOrder_DiscountList.class);
        row(d, R.id.list, 1).findViewById(R.id.content).performClick();
        back(s, d);
        assertEquals("五十元代金券", shown(s, R.id.text_disname));
        // The fifty-yuan coupon takes 50.0 off 490.0, leaving 440.0.
        assertEquals("¥ 440.0", shown(s, R.id.text_finalprice));
        // ALL=false reopens the coupon list as if an activity applied. A rate coupon is then
        // refused with a toast and the list stays open.
        Intent withActivity = new Intent(d.getIntent()).putExtra("ALL", false);
        SaleOrder_DiscountList d2 = open(SaleOrder_DiscountList.class, withActivity);
        row(d2, R.id.list, 0).findViewById(R.id.content).performClick();
        assertEquals("该订单不允许使用此类型的优惠券", ShadowToast.getTextOfLatestToast());
        assertFalse(d2.isFinishing());
    }
}
