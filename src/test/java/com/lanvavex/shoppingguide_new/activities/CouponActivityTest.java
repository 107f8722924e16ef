/*
 * Scans coupons by typing their code into the scanner's manual-entry dialog, then checks how
 * CouponActivity shows each coupon and writes it off. The scanned text is four fields split by |,
 * and the first two are sent as poscardid and pwd. Server data is reset before and after each
 * test, so a coupon written off in one test is unused in the next. Within a test the state
 * persists, which the used-coupon and double-write-off cases rely on.
 */
package com.lanvavex.shoppingguide_new.activities;

import static com.lanvavex.shoppingguide.Taps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.lanvavex.shoppingguide.Account.CodeScanner;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.standin.NewAppEndpoints;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CouponActivityTest extends AppTest {

    @Before
    @After
    public void resetData() {
        NewAppEndpoints.reset(server);
    }

    /** Types the coupon's code into the scanner's input dialog, as staff do without a camera. */
    private static CouponActivity scan(String code) {
        CodeScanner scanner = launch(Robolectric.buildActivity(CodeScanner.class,
                new Intent().putExtra("TYPE", 2)));
        scanner.findViewById(R.id.input_code_btn).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_code)).setText(code);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        CouponActivity coupon = next(CouponActivity.class);
        // Both conditions are needed: the detail request must be logged and the loading indicator
        // gone, so the reply is drawn before any assertion runs.
        waitFor(() -> server.last("scan/coupondetaile/get") != null
                && coupon.findViewById(R.id.indicator).getVisibility() == View.GONE);
        return coupon;
    }

    @Test
    public void storedValueCouponIsShownAndWrittenOffForTheShop() {
        loggedIn();
        CouponActivity coupon = scan("Q1001|8866|C1001|coupon");
        assertEquals("Q1001", server.last("scan/coupondetaile/get").field("poscardid"));
        assertEquals("8866", server.last("scan/coupondetaile/get").field("pwd"));
        // Title, value, validity and the button label must appear in this order, each ending in a
        // newline.
        assertEquals("春季储值券\n价值: ¥ 100.0\n有效期: 2024-01-01 00:00:00 至 2030-12-31 23:59:59\n确认核销\n",
                text(coupon.findViewById(R.id.layout_content)));

        coupon.findViewById(R.id.btn_done).performClick();
        waitFor(() -> dialogText().contains("优惠券核销已完成,点击'确定'返回"));
        // The write-off sends the coupon as one JSON string in coupon_json. Fields are checked by
        // substring, so key order does not matter.
        String sent = server.last("scan/coupon/writeoff").field("coupon_json");
        for (String field : new String[]{"\"poscardid\":\"Q1001\"", "\"usetype\":\"1\"", "\"deptcode\":\"D0101\"",
                "\"deptname\":\"杭州西湖店\"", "\"valmoney\":\"100.0\"", "\"factmoney\":\"80.00\"",
                "\"virtualmoney\":\"20.00\"", "\"remark\":\"E店主核销\""}) {
            assertTrue(sent, sent.contains(field));
        }
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(coupon.isFinishing());

        // Written off: the same coupon now shows as used.
        coupon = scan("Q1001|8866|C1001|coupon");
        assertEquals("已使用", text(coupon.findViewById(R.id.tv_hint)).trim());
        assertEquals(View.GONE, coupon.findViewById(R.id.btn_done).getVisibility());
    }

    @Test
    public void unusableCouponsSayWhyAndAWrongPasswordOffersReload() {
        loggedIn();
        // Each case gives the coupon id, the value line it must show and the hint that replaces
        // the write-off button. The value is shown as a discount, as points or as money depending
        // on the coupon.
        String[][] cases = {{"Q1002", "价值: 8.8折", "未激活"}, {"Q1003", "价值: 200.0 积分", "已使用"},
                {"Q1004", "价值: ¥ 50.0", "不在有效期内"}, {"Q1005", "价值: ¥ 0.0", "余额不足"}};
        for (String[] c : cases) {
            CouponActivity coupon = scan(c[0] + "|1234|C1001|coupon");
            assertTrue(text(coupon.findViewById(R.id.layout_content)).contains(c[1] + "\n"));
            assertEquals(c[2], text(coupon.findViewById(R.id.tv_hint)).trim());
            assertEquals(View.GONE, coupon.findViewById(R.id.btn_done).getVisibility());
        }

        // Two tills show the same coupon; the second write-off is refused by the server.
        CouponActivity first = scan("Q1001|8866|C1001|coupon");
        CouponActivity second = scan("Q1001|8866|C1001|coupon");
        first.findViewById(R.id.btn_done).performClick();
        waitFor(() -> dialogText().contains("核销成功"));
        second.findViewById(R.id.btn_done).performClick();
        // The server refuses the second write-off; the screen shows a toast and stays open.
        waitFor(() -> "优惠券不可核销".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!second.isFinishing());

        // A wrong password yields an error toast and hides the coupon content.
        CouponActivity coupon = scan("Q1001|0000|C1001|coupon");
        assertEquals("券号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, coupon.findViewById(R.id.layout_content).getVisibility());
        // Clearing the log lets the wait below see only the reload's request, which must resend
        // the same password.
        server.clearLog();
        coupon.findViewById(R.id.btn_reload).performClick();
        waitFor(() -> server.last("scan/coupondetaile/get") != null);
        assertEquals("0000", server.last("scan/coupondetaile/get").field("pwd"));
    }
}
