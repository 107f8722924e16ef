/*
 * Covers the checkout's pickers, each started directly with intent extras: member and ware search,
 * the colour and size grid, the guide list, and the code scanner in its three TYPE modes. Each
 * picker is checked through the result intent it sets, its dialogs and toasts, or the next
 * activity it starts. The barcode tests follow a ware on into ProductInfo and Cashier to check the
 * lines and totals built from it. Every test logs in first, and helpers such as row, result, next
 * and back come from SaleTest.
 */
package com.lanvavex.shoppingguide.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide_new.activities.CouponActivity;
import fc.com.zxing.core.view.FcScanView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The pickers of the checkout: member and ware search, colour and size, guides, the scanner and the scanned ware. */
public class PickersTest extends SaleTest {

    /**
     * TYPE selects the search kind as these tests use it: 0 for members, 1 for wares. The text is
     * typed and the input search triggered, so the caller reads the outcome from the returned
     * activity's result or from its dialogs.
     */
    static SearchSomething search(int type, String text) {
        SearchSomething s = open(SearchSomething.class, new Intent().putExtra("TYPE", type).putExtra("ID", "NONE"));
        ((EditText) s.findViewById(R.id.input_searchbox)).setText(text);
        s.findViewById(R.id.action_searchbyinput).performClick();
        return s;
    }

    @Test
    public void memberSearchByPhoneReturnsTheMemberAndDiscount() {
        loggedIn();
        SearchSomething s = search(0, "137 0000 1111");
        // The phone number is typed with spaces, and the request must carry it with them removed:
        // "137 0000 1111" becomes "13700001111".
        waitFor(() -> "13700001111".equals(server.last("QUERY_VIP_INFO").field("str")));
        // The list fills only after the server answers, so the test waits for an adapter with
        // exactly one row before tapping it.
        waitFor(() -> ((android.support.v7.widget.RecyclerView) s.findViewById(R.id.list_customer)).getAdapter() != null
                    && ((android.support.v7.widget.RecyclerView) s.findViewById(R.id.list_customer)).getAdapter().getItemCount() == 1);
        row(s, R.id.list_customer, 0).findViewById(R.id.root).performClick();
        Intent r = result(s);
        assertEquals("李娜", r.getStringExtra("name"));
        assertEquals("V0001", r.getStringExtra("vipid"));
        // With a default of 1, a missing discount extra fails against 0.9 instead of passing.
        assertEquals(0.9, r.getDoubleExtra("discount", 1), 0);
    }

    @Test
    public void wareSearchOfOneColourAndSizeReturnsTheLineAtOnce() {
        loggedIn();
        SearchSomething s = search(1, "B2002");
        // A style with one colour and size comes back at once, with an empty productid and the
        // ready line in DATA at amount 1. In the next test, a style with many colours returns only
        // its productid.
        Intent r = result(s);
        assertEquals("", r.getStringExtra("productid"));
        Map<String, Object> line = ((List<Map<String, Object>>) r.getSerializableExtra("DATA")).get(0);
        assertEquals("纯棉T恤", line.get("name"));
        assertEquals("C03", line.get("colorcode"));
        assertEquals(1, line.get("amount"));
    }

    @Test
    public void wareSearchOfManyColoursReturnsTheStyleAndAnUnknownOneSaysNoResult() {
        loggedIn();
        // An unknown code yields a no-result dialog and no pick.
        search(1, "Z9");
        waitFor(() -> dialogText().contains("未搜索到任何结果"));
        assertEquals("W001", result(search(1, "A1001")).getStringExtra("productid"));
    }

    @Test
    public void colourAndSizeReturnsTheChosenAmountsAndRefusesNoneOrAStyleWithout() {
        loggedIn();
        ChooseColorAndSize c = open(ChooseColorAndSize.class, new Intent().putExtra("actid", "").putExtra("warecode", "W001"));
        // Binding row 2 is enough to check the colour text. Confirming with nothing chosen is
        // refused with a dialog, which ok() closes.
        row(c, R.id.list, 2);
        assertTrue(text(c.findViewById(R.id.list)).contains("黑色"));
        c.findViewById(R.id.action_pos1).performClick();
        assertTrue(dialogText().contains("请选择至少一种款式。"));
        ok();
        // Two plus clicks on row 1 make one line of size L with amount 2. cashprice stays the
        // per-piece 400.0, not 800.0 for both pieces.
        row(c, R.id.list, 1).findViewById(R.id.action_plus).performClick();
        row(c, R.id.list, 1).findViewById(R.id.action_plus).performClick();
        c.findViewById(R.id.action_pos1).performClick();
        List<Map<String, Object>> data = (List<Map<String, Object>>) result(c).getSerializableExtra("DATA");
        assertEquals(1, data.size());
        assertEquals("L", data.get(0).get("size"));
        assertEquals(2, data.get(0).get("amount"));
        assertEquals(400.0, data.get(0).get("cashprice"));
        // For W003 the screen shows its setup error dialog and finishes once the dialog is
        // acknowledged.
        ChooseColorAndSize none = open(ChooseColorAndSize.class, new Intent().putExtra("actid", "").putExtra("warecode", "W003"));
        waitFor(() -> dialogText().contains("活动设置有误，请使用其它款号。"));
        ok();
        assertTrue(none.isFinishing());
    }

    @Test
    public void guidesAddAColleagueButKeepTheCurrentOperator() {
        loggedIn();
        // 2101 comes in already selected and sits at row 0, so tapping its row is refused. Tapping
        // row 1 adds the second guide, and the result keeps both in list order.
        ChooseGuide g = open(ChooseGuide.class, new Intent().putStringArrayListExtra("SELECTED", new ArrayList<>(Arrays.asList("2101"))));
        ((View) row(g, R.id.guidelist, 0).findViewById(R.id.text_name).getParent()).performClick();
        assertTrue(dialogText().contains("不允许取消当前导购员！"));
        ok();
        ((View) row(g, R.id.guidelist, 1).findViewById(R.id.text_name).getParent()).performClick();
        g.findViewById(R.id.action_pos1).performClick();
        List<Map<String, String>> data = (List<Map<String, String>>) result(g).getSerializableExtra("DATA");
        assertEquals("[张晓梅, 李文]", Arrays.toString(data.stream().map(m -> m.get("name")).toArray()));
    }

    @Test
    public void aCodeScannedOrTypedForTheCallerIsReturned() {
        loggedIn();
        // TYPE 0 and TYPE 1 return the scanned or typed text unchanged as DATA. TYPE 2, used in
        // the later tests, opens the ware or coupon behind the code instead.
        CodeScanner c = open(CodeScanner.class, new Intent().putExtra("TYPE", 0));
        ((FcScanView) c.findViewById(R.id.scaner)).decode("134567890123456789");
        assertEquals("134567890123456789", result(c).getStringExtra("DATA"));
        CodeScanner typed = open(CodeScanner.class, new Intent().putExtra("TYPE", 1));
        typed.findViewById(R.id.input_code_btn).performClick();
        // The typed code goes into the form of the latest dialog, reached through that dialog's
        // decor view.
        android.view.View form = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.ed_code)).setText("6902001");
        form.findViewById(R.id.tv_confirm).performClick();
        assertEquals("6902001", result(typed).getStringExtra("DATA"));
    }

    @Test
    public void scannedBarcodeOpensTheWareAndItsLinesGoToTheCashier() {
        loggedIn();
        CodeScanner c = open(CodeScanner.class, new Intent().putExtra("TYPE", 2));
        ((FcScanView) c.findViewById(R.id.scaner)).decode("6901002");
        ProductInfo p = next(ProductInfo.class);
        assertTrue(text(p.findViewById(R.id.layout_info0)).contains("羊毛大衣\n款号：A1001\n吊牌价：¥ 500.0\n折扣价：¥ 400.0"));
        assertTrue(text(p.findViewById(R.id.layout_item0)).contains("红色\nL\n1 / 4"));
        // Going to the cashier with no pieces chosen is refused. One plus click makes one piece,
        // which Cashier shows as 1 piece at 400.0.
        p.findViewById(R.id.action_cashier).performClick();
        assertTrue(dialogText().contains("您必须选择至少1件商品"));
        ok();
        p.findViewById(R.id.action_plus).performClick();
        p.findViewById(R.id.action_cashier).performClick();
        Cashier cashier = next(Cashier.class);
        waitFor(() -> text(cashier.findViewById(R.id.list)).contains("颜色/尺码：红色/L"));
        assertTrue(text(cashier.findViewById(R.id.layout_total)).contains("1 件    ¥ 400.0"));
    }

    @Test
    public void aWareScannedFromTheSearchIsLookedUpByItsBarcode() {
        loggedIn();
        SearchSomething s = open(SearchSomething.class, new Intent().putExtra("TYPE", 1).putExtra("ID", "NONE"));
        // CodeScanner is opened from the ware search, and back hands its code to the search. The
        // search looks the ware up by barcode, as the str field of GET_CECK_STAND_WARE, and
        // returns style B2002.
        s.findViewById(R.id.action_searchbyqrcode).performClick();
        CodeScanner c = next(CodeScanner.class);
        ((FcScanView) c.findViewById(R.id.scaner)).decode("6902001");
        back(s, c);
        assertEquals("B2002", ((List<Map<String, Object>>) result(s).getSerializableExtra("DATA")).get(0).get("code"));
        assertEquals("6902001", server.last("GET_CECK_STAND_WARE").field("str"));
    }

    @Test
    public void aTypedBarcodeMustNotBeEmptyAndOpensTheWare() {
        loggedIn();
        CodeScanner c = open(CodeScanner.class, new Intent().putExtra("TYPE", 2));
        c.findViewById(R.id.input_code_btn).performClick();
        android.view.View form = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Confirming an empty form shows a toast and keeps the form open, so the same form is
        // filled and confirmed again.
        form.findViewById(R.id.tv_confirm).performClick();
        assertEquals("条码为空！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.ed_code)).setText("6902001");
        form.findViewById(R.id.tv_confirm).performClick();
        ProductInfo p = next(ProductInfo.class);
        assertTrue(text(p.findViewById(R.id.layout_item0)).contains("白色\n均码\n20 / 30"));
        // Its line and the same T恤 added in the checkout are one line.
        p.findViewById(R.id.action_plus).performClick();
        p.findViewById(R.id.action_cashier).performClick();
        Cashier cashier = next(Cashier.class);
        waitFor(() -> text(cashier.findViewById(R.id.list)).contains("颜色/尺码：白色/均码"));
        CashierTest.search(cashier, R.id.layout_additem, "B2002");
        assertEquals("2 件    ¥ 200.0", CashierTest.total(cashier));
        assertEquals(1, ((RecyclerView) cashier.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void unknownBarcodeIsRefusedAndACouponCodeOpensTheCoupon() {
        loggedIn();
        CodeScanner c = open(CodeScanner.class, new Intent().putExtra("TYPE", 2));
        FcScanView scanner = (FcScanView) c.findViewById(R.id.scaner);
        // An unknown barcode is answered with a dialog. A text of four "|"-separated parts starts
        // CouponActivity instead.
        scanner.decode("0000");
        waitFor(() -> dialogText().contains("未找到该条码的商品"));
        ok();
        scanner.decode("Q88|C1001|D0101|coupon");
        assertEquals(CouponActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreColoursOfAScannedWareAreHeldAsANewOrder() {
        loggedIn();
        CodeScanner c = open(CodeScanner.class, new Intent().putExtra("TYPE", 2));
        ((FcScanView) c.findViewById(R.id.scaner)).decode("6901001");
        ProductInfo p = next(ProductInfo.class);
        // One of the scanned 红色/M is counted, then all colours are listed: the list's own 红色/M row counts instead.
        p.findViewById(R.id.action_plus).performClick();
        p.findViewById(R.id.more).performClick();
        row(p, R.id.list, 1).findViewById(R.id.action_plus).performClick();
        // After the save and item(0) and item(3), the held order is read back from the local
        // store. Its productinfo must hold only the row-1 line of size L with amount 1 and no M
        // line, so the earlier scanned count is not carried over.
        p.findViewById(R.id.action_save).performClick();
        item(0);
        item(3);
        assertTrue(dialogText().contains("挂单成功！"));
        String held = com.lanvavex.shoppingguide.Utils.DB_Get.getSaleOrderSavedList().get(0).get("productinfo");
        assertTrue(held, held.contains("\"size\":\"L\"") && held.contains("\"amount\":1") && !held.contains("\"size\":\"M\""));
    }
}
