/*
 * Checks the day's figure screens against the test server: personal and shop performance, the
 * settlement detail by category and payment, and the presale report with its order lists and order
 * lines. Each screen first loads for the current day, compared as TODAY. The tests then pick other
 * days through the latest DatePickerDialog and check the day sent with the request and what the
 * screen shows. Days without figures are checked through the screens' error or no-data views.
 */
package com.lanvavex.shoppingguide.Account;

import static com.lanvavex.shoppingguide.Account.AccountTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The day's figures: performance, settlement detail and the presale report with its orders. */
public class ReportsTest extends AppTest {

    /**
     * Formatted once from the device clock when the class loads, to match the day field the
     * screens send by default.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /**
     * DatePicker months are zero-based, so a month argument of 11 selects the twelfth month. The
     * positive button then confirms the choice as a user would.
     */
    private static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void performanceOfTheDayThenOfAnotherDay() {
        PerformanceDetail detail = open(R.id.layout_view, PerformanceDetail.class);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        String shown = text(list);
        // Each row shows its own amount alongside the order's total performance.
        assertTrue(shown, shown.contains("XS20261216007") && shown.contains("¥ 450") && shown.contains("单总业绩 ¥ 900"));
        assertEquals(TODAY, server.last("GET_SALE_OPER_YJ").field("day"));
        detail.findViewById(R.id.action_pos1).performClick();
        pickDate(2026, 11, 1);
        waitFor(() -> text(list).contains("XS20261201002"));
        assertEquals("20261201", server.last("GET_SALE_OPER_YJ").field("day"));
        detail.findViewById(R.id.action_pos1).performClick();
        // For this day the server has no rows, so the error view appears and the adapter is
        // emptied rather than left holding the earlier rows.
        pickDate(2026, 10, 30);
        waitFor(() -> detail.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void shopPerformanceShowsEachOrderOnce() {
        View tab = AccountTest.settlement();
        // action_change switches the tab to shop figures, sent as type "shop". The shop list shows
        // one row per order, with no per-order total line.
        tab.findViewById(R.id.action_change).performClick();
        tab.findViewById(R.id.layout_view).performClick();
        PerformanceDetail detail = next(PerformanceDetail.class);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("shop", server.last("GET_SALE_OPER_YJ").field("type"));
        assertTrue(text(list).contains("¥ 1200") && !text(list).contains("单总业绩"));
    }

    @Test
    public void settlementDetailOfTheDayByCategoryAndPayment() {
        loggedIn();
        // The screen is built directly from the intent: TYPE true and DATE give the operator's
        // figures for that day, sent as type "oper".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Account_Info.class)
                .putExtra("TYPE", true).putExtra("DATE", TODAY);
        Account_Info info = launch(Robolectric.buildActivity(Account_Info.class, intent));
        waitFor(() -> text(info.findViewById(R.id.list_type)).contains("现金"));
        String shown = text(info.findViewById(R.id.root));
        assertTrue(shown, shown.contains("¥ 3260.5") && shown.contains("上装") && shown.contains("¥ 1160.5")
                && shown.contains("微信") && shown.contains("¥ 2000.0"));
        assertEquals("oper", server.last("GET_GATHERING_INFO").field("type"));
        // A day without figures.
        info.findViewById(R.id.action_pos1).performClick();
        // Month 0 is the first month. A day without figures shows both no-data views, the
        // formatted date and a total of ¥ 0.00.
        pickDate(2026, 0, 5);
        waitFor(() -> "20260105".equals(server.last("GET_GATHERING_INFO").field("day")) && info.findViewById(R.id.nodata1).isShown());
        assertEquals("2026年01月05日\n¥ 0.00\n", text(info.findViewById(R.id.text_date)) + text(info.findViewById(R.id.text_all)));
        assertTrue(info.findViewById(R.id.nodata0).isShown());
    }

    @Test
    public void presaleReportOfTheDayOpensItsUnsettledOrders() {
        AccountStatement statement = open(R.id.go_accountlist, AccountStatement.class);
        statement.findViewById(R.id.go_presalestatement).performClick();
        PresaleStatment report = next(PresaleStatment.class);
        // The header's 4单7件 is the sum of the three states below it: orders 3 + 1 + 0 = 4 and
        // pieces 5 + 2 + 0 = 7. Waiting for it ensures the report has loaded.
        waitFor(() -> text(report.findViewById(R.id.layout_content)).contains("4单7件"));
        String shown = text(report.findViewById(R.id.layout_content));
        assertTrue(shown, shown.contains("3单5件") && shown.contains("1单2件") && shown.contains("0单0件"));
        report.findViewById(R.id.layout_unfinish).performClick();
        StatementDetail orders = next(StatementDetail.class);
        RecyclerView list = (RecyclerView) orders.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        // The unsettled list is requested as type "notfinish" for TODAY, and its row shows the
        // amount due in points.
        assertEquals("notfinish", server.last("GET_PRE_SALE_LIST").field("type"));
        assertEquals(TODAY, server.last("GET_PRE_SALE_LIST").field("date"));
        assertTrue(text(orders.getWindow().getDecorView()).contains("未结算订单"));
        assertTrue(text(list).contains("会员：王芳") && text(list).contains("应付：200.0 积分"));
        list.getChildAt(0).findViewById(R.id.layout_content).performClick();
        OrderDetail lines = next(OrderDetail.class);
        RecyclerView items = (RecyclerView) lines.findViewById(R.id.list);
        waitFor(() -> items.getChildCount() == 1);
        shown = text(items);
        assertTrue(shown, shown.contains("积分围巾") && shown.contains("零售价：800.0 积分") && shown.contains("预订价：100.0 积分")
                && shown.contains("颜色/尺码：灰/F") && shown.contains("2件"));
        // The report is still reachable after the opened screens and is clicked directly. The
        // deleted-orders list loads type "delete" and shows its no-data hint.
        report.findViewById(R.id.layout_delete).performClick();
        StatementDetail none = next(StatementDetail.class);
        waitFor(() -> none.findViewById(R.id.hint_nodata).getVisibility() == View.VISIBLE);
        assertEquals("delete", server.last("GET_PRE_SALE_LIST").field("type"));
    }
}
