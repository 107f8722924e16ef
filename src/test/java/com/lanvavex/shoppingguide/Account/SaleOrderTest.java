/*
 * Covers the online orders screen and its detail: state tabs with counts, the member and date
 * filter, accepting, splitting lines, shipping through Rush_Deliver and paying an order's balance.
 * The orders helper opens the list the way the settlement tab does, and the detail helper picks a
 * tab and row and waits for the lines. Each test checks the shown text together with the fields of
 * the requests the server recorded.
 */
package com.lanvavex.shoppingguide.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import com.lanvavex.shoppingguide.R;
import java.util.Calendar;
import org.junit.Test;

/** The online orders (网上订单): the four lists, the filter, accepting, the detail, splitting, shipping and the balance. */
public class SaleOrderTest extends SaleTest {

    /** The online orders as the settlement tab opens them: the last 90 days, any key. */
    static SaleOrder orders() {
        // The list is opened with the extras the settlement tab passes: an empty key, a window
        // from 90 days back to now, and can=true so that the filter key stays editable.
        loggedIn();
        Calendar begin = Calendar.getInstance();
        begin.add(Calendar.DAY_OF_MONTH, -90);
        SaleOrder o = open(SaleOrder.class, new Intent().putExtra("findkeys", "").putExtra("begindate", begin)
                .putExtra("enddate", Calendar.getInstance()).putExtra("can", true));
        // The list counts as loaded only after GET_SAL_OREDER_MANAGE has been answered and the
        // list is visible.
        waitFor(() -> server.last("GET_SAL_OREDER_MANAGE") != null && o.findViewById(R.id.list).isShown());
        return o;
    }

    /**
     * Selects the state tab first, then opens the chosen row. It waits for the order lines to load
     * and the indicator to hide.
     */
    static SaleOrderDetail detail(SaleOrder o, int tab, int row) {
        o.findViewById(tab).performClick();
        row(o, R.id.list, row).findViewById(R.id.layout_root).performClick();
        SaleOrderDetail d = next(SaleOrderDetail.class);
        waitFor(() -> server.last("GET_SAL_OREDER_MANAGE_LIST") != null && !d.findViewById(R.id.indicator).isShown());
        return d;
    }

    @Test
    public void ordersAreListedByStateAndFilteredByMember() {
        SaleOrder o = orders();
        // The four tabs show their counts, and the closed tab shows none.
        assertEquals("待接受\n1\n待发运\n2\n已发运\n1\n已关闭\n", text((android.view.View) o.findViewById(R.id.fl_1).getParent()));
        // The fourth tab must sit on the same row as the first and to its right.
        assertTrue(o.findViewById(R.id.fl_4).getTop() == o.findViewById(R.id.fl_1).getTop() && o.findViewById(R.id.fl_4).getLeft() > 0);
        o.findViewById(R.id.fl_3).performClick();
        String shown = text(row(o, R.id.list, 0));
        assertTrue(shown, shown.contains("T1004") && shown.contains("会员：王强 [V0002]") && shown.contains("应付：¥ 100.0"));
        assertFalse(o.findViewById(R.id.tv_num_4).isShown());
        o.findViewById(R.id.action_pos1).performClick();
        SaleOrderFilter f = next(SaleOrderFilter.class);
        ((EditText) f.findViewById(R.id.key)).setText("V0001");
        f.findViewById(R.id.action_pos1).performClick();
        back(o, f);
        // The filter result reloads the list with the typed member as findkeys. That member has no
        // shipped orders, so the empty message names the tab.
        waitFor(() -> "V0001".equals(server.last("GET_SAL_OREDER_MANAGE").field("findkeys")));
        waitFor(() -> o.findViewById(R.id.nodata).isShown());
        assertEquals("该时间段内没有已发运订单", SaleOrderConfirmTest.shown(o, R.id.nodata));
    }

    @Test
    public void filterDatesArePickedButAStartAfterTheEndIsRefused() {
        loggedIn();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, -1);
        // The begin date is today and the end is yesterday, so the first confirm is refused.
        // can=false makes the given key read-only.
        SaleOrderFilter f = open(SaleOrderFilter.class, new Intent().putExtra("findkeys", "V0002")
                .putExtra("begindate", Calendar.getInstance()).putExtra("enddate", end).putExtra("can", false));
        assertEquals("V0002", ((EditText) f.findViewById(R.id.key)).getText().toString());
        assertFalse(f.findViewById(R.id.key).isEnabled());
        f.findViewById(R.id.action_pos1).performClick();
        assertTrue(dialogText().contains("开始日期不能大于结束日期！"));
        ok();
        f.findViewById(R.id.layout_begin).performClick();
        ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).updateDate(2026, 0, 5);
        ok();
        assertEquals("2026-01-05", SaleOrderConfirmTest.shown(f, R.id.begin));
        f.findViewById(R.id.action_pos1).performClick();
        // The picked begin date is returned in the result as a Calendar under begindate.
        assertEquals(5, ((Calendar) result(f).getSerializableExtra("begindate")).get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void anOrderIsAcceptedAndMovesOnToBeShipped() {
        SaleOrder o = orders();
        assertTrue(text(row(o, R.id.list, 0)).contains("T1001"));
        // Accepting asks first, then sends UP_SAL_OREDER_MANAGE. The order leaves the pending tab
        // and shows up under to-ship.
        row(o, R.id.list, 0).findViewById(R.id.ll_pos1).performClick();
        assertTrue(dialogText().contains("您确定要接受本订单吗？"));
        ok();
        waitFor(() -> o.findViewById(R.id.nodata).isShown());
        assertEquals("T1001", server.last("UP_SAL_OREDER_MANAGE").field("tid"));
        assertEquals("该时间段内没有待接受订单", SaleOrderConfirmTest.shown(o, R.id.nodata));
        o.findViewById(R.id.fl_2).performClick();
        waitFor(() -> text(o.findViewById(R.id.list)).contains("T1001"));
    }

    @Test
    public void anOrderToShipShowsItsLinesAndGoesToShipping() {
        SaleOrderDetail d = detail(orders(), R.id.fl_2, 0);
        // The summary shows the piece count and the total, here 2 pieces worth 500.0.
        assertEquals("2件    ¥ 500.0", SaleOrderConfirmTest.shown(d, R.id.text_total));
        assertTrue(text(d.findViewById(R.id.list_product)).contains("纯棉T恤"));
        assertEquals("发运", SaleOrderConfirmTest.shown(d, R.id.count_btn));
        d.findViewById(R.id.count_btn).performClick();
        // item(1) chooses shipping, which opens Rush_Deliver with TYPE 1 and CALL 1 for this tid.
        item(1);
        Rush_Deliver ship = next(Rush_Deliver.class);
        assertEquals("T1002", ship.getIntent().getStringExtra("TID"));
        assertEquals(1, ship.getIntent().getIntExtra("TYPE", 0));
        assertEquals(1, ship.getIntent().getIntExtra("CALL", 0));
    }

    @Test
    public void aShippedOrderShowsItsDeliveryAndTracksIt() {
        SaleOrderDetail d = detail(orders(), R.id.fl_3, 0);
        assertEquals("上海市浦东新区世纪大道1号", SaleOrderConfirmTest.shown(d, R.id.text_address));
        // A shipped order has no action button, only its address and tracking.
        assertFalse(d.findViewById(R.id.count_btn).isShown());
        d.findViewById(R.id.text_track).performClick();
        Intent track = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(track.getComponent().getClassName().endsWith("LogisticsTrackingActivity"));
    }

    @Test
    public void checkedLinesAreSplitOffTheOrder() {
        SaleOrderDetail d = detail(orders(), R.id.fl_2, 0);
        // The first tap switches to selection mode and relabels the button 取消. With a line
        // checked, the second tap splits it off.
        d.findViewById(R.id.text_pos1).performClick();
        assertEquals("取消", SaleOrderConfirmTest.shown(d, R.id.text_pos1));
        ((CheckBox) row(d, R.id.list_product, 0).findViewById(R.id.checkbox)).setChecked(true);
        d.findViewById(R.id.text_pos1).performClick();
        waitFor(() -> dialogText().contains("拆单成功!"));
        // Each split line is sent as a |-prefixed ware:colour:size triple.
        assertEquals("|W001:C02:M", server.last("SAV_SPLIT_TRADE").field("orderList"));
        button(android.content.DialogInterface.BUTTON_NEGATIVE);
        result(d);
    }

    @Test
    public void theBalanceOfAnOrderIsPaidFromTheMembersBalances() {
        SaleOrderDetail d = detail(orders(), R.id.fl_2, 1);
        // The 300.0 balance of this order is covered by 50.0 rebate plus 250.0 stored value, as
        // the str field shows.
        assertEquals("结算： 300.0", SaleOrderConfirmTest.shown(d, R.id.count_num));
        d.findViewById(R.id.count_btn).performClick();
        SaleOrder_Account p = next(SaleOrder_Account.class);
        waitFor(() -> p.findViewById(R.id.layout_content).isShown());
        // Sending to the cashier desk is hidden when paying an order's balance.
        assertFalse(p.findViewById(R.id.action_turn).isShown());
        p.findViewById(R.id.layout_profit).performClick();
        p.findViewById(R.id.layout_topup).performClick();
        ((EditText) p.findViewById(R.id.input_psw)).setText("666666");
        p.findViewById(R.id.action_pay).performClick();
        waitFor(() -> dialogText().contains("您确认要结账吗？"));
        ok();
        waitFor(() -> dialogText().contains("支付成功。"));
        assertEquals("tid:T1003|ssmoney:250.0|rebate:50.0|vipcardid:V0001|inputman:2101", server.last("GET_PAY_TAIL_MONEY").field("str"));
        ok();
        back(d, p);
        // Returning to the detail reloads its lines, which is the second GetSalOrederManageList
        // request.
        waitFor(() -> server.requests().stream().filter(r -> r.name().equals("GetSalOrederManageList")).count() == 2);
    }

    @Test
    public void aClosedOrderWithoutLinesStillShows() {
        loggedIn();
        // A closed order with no lines still opens. The product layout hides, and the split button
        // is not shown.
        SaleOrderDetail d = open(SaleOrderDetail.class, new Intent().putExtra("isDFY", false).putExtra("id", "T1005").putExtra("vipcard", "V0001"));
        waitFor(() -> !d.findViewById(R.id.layout_product).isShown());
        assertFalse(d.findViewById(R.id.text_pos1).isShown());
    }
}
