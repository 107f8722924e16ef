/*
 * Robolectric tests of the checkout screen: its line pricing, its member and guide choice, and the
 * orders held on the server and in the local database. cashier() logs in, opens the screen and
 * waits for the configuration request and its loading dialog to finish. search, addCoat and total
 * then drive the screen as a user would, and each child screen is handed back to the checkout
 * before the next step. Assertions compare the shown text and totals, the request strings logged
 * by the test server, and the rows left in the local held-order tables.
 */
package com.lanvavex.shoppingguide.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Insert;
import fc.com.zxing.core.view.FcScanView;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The checkout (销售收银) and its held orders. */
public class CashierTest extends SaleTest {

    static Cashier cashier() {
        loggedIn();
        Cashier c = open(Cashier.class, new Intent());
        // Both conditions are needed: the request shows the shop configuration was asked for, and
        // the vanished dialog text shows its reply was applied before wares are added.
        waitFor(() -> server.last("GET_DISBOOK_INFO") != null && !dialogText().contains("正在获取店铺配置"));
        return c;
    }

    /** Taps the row, types into the search it opens, searches and hands the result back. */
    static void search(Cashier c, int rowId, String text) {
        c.findViewById(rowId).performClick();
        SearchSomething s = next(SearchSomething.class);
        ((EditText) s.findViewById(R.id.input_searchbox)).setText(text);
        s.findViewById(R.id.action_searchbyinput).performClick();
        // Only the customer search needs extra steps. The member list loads from the server, so
        // the helper waits for a query carrying exactly this text and a one-row result, then taps
        // that row to pick the member.
        if (rowId == R.id.layout_choosecustomer) {
            waitFor(() -> server.last("QUERY_VIP_INFO") != null && text.equals(server.last("QUERY_VIP_INFO").field("str")));
            waitFor(() -> ((android.support.v7.widget.RecyclerView) s.findViewById(R.id.list_customer)).getAdapter() != null
                    && ((android.support.v7.widget.RecyclerView) s.findViewById(R.id.list_customer)).getAdapter().getItemCount() == 1);
            row(s, R.id.list_customer, 0).findViewById(R.id.root).performClick();
        }
        back(c, s);
    }

    /** Adds one 大衣 A1001 of the colour and size in row i of its colour and size choice (0 红色/M, 1 红色/L). */
    static void addCoat(Cashier c, int i) {
        search(c, R.id.layout_additem, "A1001");
        ChooseColorAndSize cs = next(ChooseColorAndSize.class);
        // One tap of plus sets a quantity of one for that colour and size before the confirm
        // button is pressed.
        row(cs, R.id.list, i).findViewById(R.id.action_plus).performClick();
        cs.findViewById(R.id.action_pos1).performClick();
        back(c, cs);
    }

    static String total(Cashier c) {
        return ((TextView) c.findViewById(R.id.text_totalpay)).getText().toString();
    }

    @Test
    public void waresAddedBySearchAndColourAreHeldOnTheServerAndLocally() {
        Cashier c = cashier();
        addCoat(c, 0);
        String line = text(c.findViewById(R.id.list));
        // The coat lists at 500 but is sold at 400, and the held-order string below carries both
        // prices.
        assertTrue(line, line.contains("羊毛大衣") && line.contains("折扣价：¥ 400.0") && line.contains("颜色/尺码：红色/M"));
        assertEquals("1 件    ¥ 400.0", total(c));
        c.findViewById(R.id.action_saveorget).performClick();
        ok();
        item(1);
        waitFor(() -> "挂单成功".equals(ShadowToast.getTextOfLatestToast()));
        // Fields are joined by | and the line ends with {|}. Here they include quantity 1, list
        // price 500.0, sale price 400.0 and the logged-in operator 2101.
        assertEquals("A1001|W001|C01|M|1|500.0|400.0|2101{|}", server.last("SAV_SALE_CHECKSTAND").field("str"));
        // Holding an order also stores it in the local table, so exactly one saved order is
        // expected.
        assertEquals(1, DB_Get.getSaleOrderSavedList().size());
        // Once an order is held, the button switches to fetching and reads 提单.
        assertEquals("提单", ((TextView) c.findViewById(R.id.action_saveorget)).getText().toString());
    }

    @Test
    public void memberDiscountAndGuidesGoToTheOrderConfirmation() {
        Cashier c = cashier();
        search(c, R.id.layout_additem, "B2002");
        assertEquals("1 件    ¥ 100.0", total(c));
        search(c, R.id.layout_choosecustomer, "13700001111");
        assertEquals("李娜", ((TextView) c.findViewById(R.id.text_name)).getText().toString());
        // The member's 0.9 discount turns the 100 T-shirt into 90.
        assertEquals("1 件    ¥ 90.0", total(c));
        c.findViewById(R.id.l1).performClick();
        // Guide rows are tapped through the parent of their name view. Row 2 is added to the guide
        // already chosen, giving two names and the codes 2101,2103.
        ChooseGuide g = next(ChooseGuide.class);
        ((View) row(g, R.id.guidelist, 2).findViewById(R.id.text_name).getParent()).performClick();
        g.findViewById(R.id.action_pos1).performClick();
        back(c, g);
        assertEquals("张晓梅,陈晨", ((TextView) c.findViewById(R.id.text_guidename)).getText().toString());
        c.findViewById(R.id.action_account).performClick();
        SaleOrderConfirm confirm = next(SaleOrderConfirm.class);
        Intent in = confirm.getIntent();
        assertEquals("V0001", in.getStringExtra("vipcardid"));
        assertEquals("2101,2103", in.getStringExtra("guideList"));
        assertTrue(in.getBooleanExtra("isCustomerChosen", false));
        // The confirmation receives each line as a map, with the member price 90.0 as cashprice.
        assertEquals(90.0, ((List<Map<String, Object>>) in.getSerializableExtra("productList")).get(0).get("cashprice"));
        // A RESULT_OK return clears the order and the member, so a new search prices the T-shirt
        // at the full 100 again.
        shadowOf(c).receiveResult(in, android.app.Activity.RESULT_OK, null);
        assertFalse(c.findViewById(R.id.layout_total).isShown());
        assertFalse(c.findViewById(R.id.layout_customerinfo).isShown());
        search(c, R.id.layout_additem, "B2002");
        assertEquals("1 件    ¥ 100.0", total(c));
    }

    @Test
    public void aLineIsRepricedByDiscountButAControlledWareNotBelowItsPrice() {
        Cashier c = cashier();
        search(c, R.id.layout_additem, "B2002");
        addCoat(c, 0);
        // The same coat added again is one line of two.
        addCoat(c, 0);
        // Rows are repriced from last to first. Row 1 is the coat line of two at 500, so 0.7 gives
        // 350; row 0 is the T-shirt at 100, so 0.7 gives 70.
        for (int i = 1; i >= 0; i--) {
            row(c, R.id.list, i).findViewById(R.id.content).performLongClick();
            View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((TextView) d.findViewById(R.id.val_dis)).setText("0.7");
            assertEquals(i == 1 ? "350.0" : "70.0", ((TextView) d.findViewById(R.id.val_price)).getText().toString());
            d.findViewById(R.id.alert_confirm).performClick();
        }
        String lines = text(c.findViewById(R.id.list));
        // The T-shirt stays at 100 because it is a controlled ware, so 2 × 350 + 100 = 800.
        assertTrue(lines, lines.contains("折扣价：¥ 100.0") && lines.contains("折扣价：¥ 350.0"));
        assertEquals("3 件    ¥ 800.0", total(c));
        // A typed price below the shop's least discount (0.5) is raised to it.
        row(c, R.id.list, 1).findViewById(R.id.content).performLongClick();
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) d.findViewById(R.id.val_price)).setText("100");
        d.findViewById(R.id.alert_confirm).performClick();
        // 100 is below 500 × 0.5 = 250, so each coat becomes 250 and the total 2 × 250 + 100 =
        // 600.
        waitFor(() -> text(c.findViewById(R.id.list)).contains("折扣价：¥ 250.0"));
        assertEquals("3 件    ¥ 600.0", total(c));
    }

    @Test
    public void aDiscountForAllLinesKeepsAControlledWareAtItsPrice() {
        Cashier c = cashier();
        search(c, R.id.layout_additem, "B2002");
        addCoat(c, 0);
        row(c, R.id.list, 1).findViewById(R.id.content).performLongClick();
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((android.widget.RadioGroup) d.findViewById(R.id.radio_type)).check(R.id.type_all);
        ((TextView) d.findViewById(R.id.val_dis)).setText("0.6");
        d.findViewById(R.id.alert_confirm).performClick();
        // 0.6 of each line puts the coat at 300, while the T-shirt keeps its 100, so the total is
        // 300 + 100 = 400.
        assertEquals("2 件    ¥ 400.0", total(c));
    }

    @Test
    public void anOrderIsSentToTheCashierDeskUnlessAWareIsDeliveredBySsp() {
        Cashier c = cashier();
        search(c, R.id.layout_additem, "B2002");
        c.findViewById(R.id.account_turnfront).performClick();
        ok();
        waitFor(() -> dialogText().contains("转入收银台成功，请提醒收银员及时处理！"));
        // The cashier-desk string has the same field layout as a held line, but without the
        // trailing separator.
        assertEquals("B2002|W002|C03|均码|1|100.0|100.0|2101", server.last("TURN_CASHIER_DESK").field("str"));
        ok();
        assertFalse(c.findViewById(R.id.layout_total).isShown());
        search(c, R.id.layout_choosecustomer, "V0002");
        // This member and coat make an order the checkout refuses to transfer while SSP is on.
        addCoat(c, 1);
        // Clearing the log lets the next assertion prove that the refused transfer sent no request
        // at all.
        server.clearLog();
        c.findViewById(R.id.account_turnfront).performClick();
        assertTrue(dialogText().contains("由于SSP已开启，该订单不允许转入收银台！"));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void clearingTheOrderAndLeavingWithDataAskFirst() {
        Cashier c = cashier();
        // An empty order closes at once, without asking.
        c.onBackPressed();
        assertTrue(c.isFinishing());
        c = cashier();
        search(c, R.id.layout_additem, "B2002");
        search(c, R.id.layout_choosecustomer, "13700001111");
        c.onBackPressed();
        assertTrue(dialogText().contains("您有数据未保存，确定要退出吗？"));
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(c.isFinishing());
        c.findViewById(R.id.action_pos1).performClick();
        assertTrue(dialogText().contains("您确定清空本订单吗？"));
        ok();
        assertFalse(c.findViewById(R.id.layout_total).isShown());
        // Clearing disables the checkout button until wares are added again.
        assertFalse(c.findViewById(R.id.action_account).isEnabled());
        search(c, R.id.layout_additem, "B2002");
        assertEquals("1 件    ¥ 100.0", total(c));
    }

    @Test
    public void aHeldOrderIsFetchedBackWithItsMember() {
        Cashier c = cashier();
        search(c, R.id.layout_additem, "B2002");
        search(c, R.id.layout_choosecustomer, "V0001");
        c.findViewById(R.id.action_saveorget).performClick();
        ok();
        // Answering the follow-up with the negative button still ends in a held order, as the
        // toast confirms.
        button(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> "挂单成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("V0001", server.last("SAV_SALE_CHECKSTAND").field("vipcardid"));
        // Holding empties the screen, so the member panel is hidden.
        assertFalse(c.findViewById(R.id.layout_customerinfo).isShown());
        // The product screen adds a coat (红色/L, 400) to her held order.
        CodeScanner scanner = open(CodeScanner.class, new Intent().putExtra("TYPE", 2));
        ((FcScanView) scanner.findViewById(R.id.scaner)).decode("6901002");
        // The decoded barcode opens the product screen for the coat. There, plus and save add it
        // to a held order chosen from the saved list.
        ProductInfo p = next(ProductInfo.class);
        p.findViewById(R.id.action_plus).performClick();
        p.findViewById(R.id.action_save).performClick();
        item(1);
        SaleOrderSaved mine = next(SaleOrderSaved.class);
        row(mine, R.id.list, 0).findViewById(R.id.layout_content).performClick();
        // The saved list was opened from the product screen, so it hands its choice back there.
        back(p, mine);
        assertTrue(dialogText().contains("挂单成功！"));
        c.findViewById(R.id.action_saveorget).performClick();
        SaleOrderSaved saved = next(SaleOrderSaved.class);
        String shown = text(row(saved, R.id.list, 0));
        // The held order now has the T-shirt at the member price 90 and the coat at 400: 2 wares,
        // 490.
        assertTrue(shown, shown.contains("会员：李娜\n件数：2\n应付：¥ 490.0"));
        row(saved, R.id.list, 0).findViewById(R.id.layout_content).performClick();
        back(c, saved);
        // Fetching an order removes it from the local table.
        assertTrue(DB_Get.getSaleOrderSavedList().isEmpty());
        assertEquals("李娜", ((TextView) c.findViewById(R.id.text_name)).getText().toString());
        assertEquals("2 件    ¥ 490.0", total(c));
        // Her discount 0.9 comes back with the order: the new T恤 costs 90 (the coats keep 400, below 500 × 0.9).
        search(c, R.id.layout_additem, "B2002");
        addCoat(c, 0);
        // Adding a 90 T-shirt and a 400 coat to 490 gives 4 wares and 490 + 90 + 400 = 980.
        assertEquals("4 件    ¥ 980.0", total(c));
        // Cleared, her name is not held with an order that has no member.
        c.findViewById(R.id.action_pos1).performClick();
        ok();
        search(c, R.id.layout_additem, "B2002");
        c.findViewById(R.id.action_saveorget).performClick();
        ok();
        button(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> DB_Get.getSaleOrderSavedList().size() == 1);
        c.findViewById(R.id.action_saveorget).performClick();
        saved = next(SaleOrderSaved.class);
        shown = text(row(saved, R.id.list, 0));
        // No member was chosen after clearing, so the held order shows 未选择, and fetching it leaves
        // the member panel hidden.
        assertTrue(shown, shown.contains("会员：未选择"));
        row(saved, R.id.list, 0).findViewById(R.id.layout_content).performClick();
        back(c, saved);
        assertFalse(c.findViewById(R.id.layout_customerinfo).isShown());
    }

    @Test
    public void heldOrdersAreDeletedOneByOneOrAll() {
        loggedIn();
        // Two held orders are written straight into the table in the JSON shape the saved list
        // reads, with empty guide and ware lists.
        for (String time : new String[]{"2026-12-01 10:00:00", "2026-12-02 11:00:00"}) {
            ContentValues v = new ContentValues();
            v.put("orderinfo", "{\"time\":\"" + time + "\",\"vipid\":\"\",\"tag\":-1,\"customername\":\"\",\"customerimg\":\"\",\"orderamount\":1,\"ordercash\":100.0}");
            v.put("guideinfo", "[]");
            v.put("productinfo", "[]");
            v.put("time", time);
            DB_Insert.insertValue("SaleOrderSavedList", v);
        }
        SaleOrderSaved saved = open(SaleOrderSaved.class, new Intent());
        assertTrue(text(row(saved, R.id.list, 0)).contains("会员：未选择"));
        // A long press deletes one order; the clear button later removes every order left.
        row(saved, R.id.list, 0).findViewById(R.id.layout_content).performLongClick();
        ok();
        assertEquals(1, DB_Get.getSaleOrderSavedList().size());
        saved.findViewById(R.id.action_pos1).performClick();
        assertTrue(dialogText().contains("您确定要清空所有订单吗？"));
        ok();
        assertTrue(DB_Get.getSaleOrderSavedList().isEmpty());
    }

    @Test
    public void aHeldPresaleOrderIsHandedBackAndRemoved() {
        loggedIn();
        ContentValues v = new ContentValues();
        // This presale order is priced in points: ordercash is 0 and orderpoint 300, which the
        // list shows as 300.0 积分.
        v.put("orderinfo", "{\"time\":\"2026-12-03 09:30:00\",\"vipid\":\"V0001\",\"customername\":\"李娜\",\"customerimg\":\"\",\"orderamount\":2,\"ordercash\":0.0,\"orderpoint\":300.0}");
        v.put("guideinfo", "[{\"name\":\"张晓梅\",\"code\":\"2101\"}]");
        v.put("productinfo", "[{\"code\":\"A1001\",\"amount\":2}]");
        v.put("time", "2026-12-03 09:30:00");
        v.put("id", "P01");
        DB_Insert.insertValue("PresaleList", v);
        // The list shows only the orders of the presale id passed in the intent.
        SavedOrderList list = open(SavedOrderList.class, new Intent().putExtra("id", "P01"));
        assertTrue(text(row(list, R.id.list, 0)).contains("会员：李娜\n件数：2\n应付：300.0 积分"));
        row(list, R.id.list, 0).findViewById(R.id.layout_content).performClick();
        // Tapping the row returns the order to the caller as the activity result and deletes it
        // from the local table.
        Intent r = result(list);
        assertEquals("V0001", r.getStringExtra("vipid"));
        assertEquals(2, ((List<Map<String, Object>>) r.getSerializableExtra("productinfo")).get(0).get("amount"));
        assertTrue(DB_Get.getPresaleList("P01").isEmpty());
    }
}
