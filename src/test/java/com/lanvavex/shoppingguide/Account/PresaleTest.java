/*
 * Runs presale orders through PresaleCreator. A helper opens the presale list, taps an activity
 * row and waits for its payment info. Other helpers fill the order by driving the member search
 * and the colour and size picker, handing each result back to the creator. The tests then send the
 * order to the cashier desk, pay it by a shown code, a scanned code or points, or hold it locally
 * and fetch it back. Checks read the shown totals, the fields of recorded requests, and the local
 * store through DB_Get.
 */
package com.lanvavex.shoppingguide.Account;

import static com.lanvavex.shoppingguide.Account.AccountTest.open;
import static com.lanvavex.shoppingguide.Account.AccountTest.pick;
import static com.lanvavex.shoppingguide.Account.AccountTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class PresaleTest extends AppTest {

    /** Opens the presale list from the 结算 tab and taps the first activity of the company. */
    private static PresaleCreator creator() {
        return creator(0);
    }

    private static PresaleCreator creator(int row) {
        PresaleList list = open(R.id.go_presale, PresaleList.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.list);
        // Both rows must be bound before indexing. Row 0 is the activity paid with money, and row
        // 1 the points-only one used by pointsOnlyPresaleIsPaidWithPoints.
        waitFor(() -> rows.getChildCount() == 2);
        assertTrue(text(rows).contains("积分换购预订"));
        rows.getChildAt(row).findViewById(R.id.layout_content).performClick();
        PresaleCreator creator = next(PresaleCreator.class);
        // Once the payment info request is seen, a further 500 ms of wall-clock time passes before
        // the creator is handed back.
        waitFor(() -> server.last("GET_PRE_PAYMENT_INFO") != null);
        long answered = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > answered);
        return creator;
    }

    /** Types the text into the search the entry opens; a member search's first row is tapped; its pick goes back to the creator. */
    private static void search(PresaleCreator creator, int entry, String text) {
        creator.findViewById(entry).performClick();
        SearchSomething s = next(SearchSomething.class);
        ((EditText) s.findViewById(R.id.input_searchbox)).setText(text);
        s.findViewById(R.id.action_searchbyinput).performClick();
        // Only the member search needs a row tapped. A ware search instead goes on to the colour
        // and size picker or returns at once, and back then delivers the pick to the creator.
        if (entry == R.id.layout_choosecustomer) {
            SaleTest.row(s, R.id.list_customer, 0).findViewById(R.id.root).performClick();
        }
        SaleTest.back(creator, s);
    }

    /** Finds the activity's coat and takes 2 pieces of 驼色 M. */
    private static void addCoat(PresaleCreator creator) {
        // YR2026A is the code searched for; the line it yields carries ware W2026A, as prestr_list
        // shows.
        search(creator, R.id.layout_additem, "YR2026A");
        ChooseColorAndSize c = next(ChooseColorAndSize.class);
        View row = SaleTest.row(c, R.id.list, 0);
        row.findViewById(R.id.action_plus).performClick();
        row.findViewById(R.id.action_plus).performClick();
        c.findViewById(R.id.action_pos1).performClick();
        SaleTest.back(creator, c);
    }

    /** Picks the member 李娜 and 2 coats through the member and ware search of the activity. */
    private static void fill(PresaleCreator creator) {
        search(creator, R.id.layout_choosecustomer, "V0001");
        addCoat(creator);
    }

    @Test
    public void presaleOrderIsSentToTheCashierDesk() {
        PresaleCreator creator = creator();
        assertEquals("冬季大衣预售", ((TextView) creator.findViewById(R.id.text_title)).getText().toString());
        // Sending to the desk is disabled until the order has lines.
        assertFalse(creator.findViewById(R.id.account_turnfront).isEnabled());
        fill(creator);
        // Per piece: 50 prepaid and 20 off, so 2 pieces of 1198 leave 1058 to pay later.
        String shown = text(creator.getWindow().getDecorView());
        assertTrue(shown, shown.contains("¥ 1198.0") && shown.contains("¥ 140.0") && shown.contains("¥ 1058.0")
                && shown.contains("2 件    ¥ 100.0"));
        // The ware search and the colour and size grid are both requested for this activity, PA01.
        assertEquals("YR2026A", server.last("GET_PRE_ACT_WARE").field("str"));
        assertEquals("PA01", server.last("GET_PREACT_WARE_COLOR_SIZE").field("actid"));
        // The same colour and size added again is one line of 4.
        addCoat(creator);
        assertEquals(1, ((RecyclerView) creator.findViewById(R.id.list)).getAdapter().getItemCount());
        assertTrue(text(creator.findViewById(R.id.layout_total)).contains("4 件    ¥ 200.0"));
        // A second guide shares the order.
        creator.findViewById(R.id.l1).performClick();
        // The guide picker is only started here, not run. The test checks that it receives the
        // current operator 2101 as SELECTED, then returns two guides by hand; the creator joins
        // their names with a comma.
        Intent guides = shadowOf(creator).getNextStartedActivity();
        assertEquals("[2101]", guides.getStringArrayListExtra("SELECTED").toString());
        ArrayList<Map<String, String>> chosen = new ArrayList<>();
        for (String[] g : new String[][]{{"张晓梅", "2101"}, {"李文", "2102"}}) {
            Map<String, String> guide = new HashMap<>();
            guide.put("name", g[0]);
            guide.put("code", g[1]);
            chosen.add(guide);
        }
        shadowOf(creator).receiveResult(guides, Activity.RESULT_OK, new Intent().putExtra("DATA", chosen));
        assertEquals("张晓梅,李文", ((TextView) creator.findViewById(R.id.text_guidename)).getText().toString());
        creator.findViewById(R.id.account_turnfront).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogText().contains("转入收银台成功，请提醒收银员及时处理！"));
        // With 4 pieces at 599.0, the totals are 4 × 599 = 2396.0, prepaid 4 × 50 = 200.0, and off
        // 4 × 20 = 80.0, each followed by a 0.0 field. prestr_list has the line with its per-piece
        // figures, closed by "{|}". After a successful send the list is emptied.
        String prestr = server.last("PRE_PASS_CHECK_STAND").field("prestr");
        assertTrue(prestr, prestr.startsWith("PA01|amount|V0001|2101,2102|张晓梅,李文|4|2396.0|0.0|200.0|0.0|80.0|0.0|"));
        assertEquals("W2026A|01|M|4|599.0|0.0|50.0|0.0|20.0|0.0{|}", server.last("PRE_PASS_CHECK_STAND").field("prestr_list"));
        assertEquals(0, ((RecyclerView) creator.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void customerPaysByScanningTheShownCodeOnceThePaymentIsMade() {
        PresaleCreator creator = creator();
        fill(creator);
        creator.findViewById(R.id.action_account).performClick();
        PresaleAccount pay = next(PresaleAccount.class);
        // Two coats leave 100.0 to pay now, which is 2 × 50 prepaid.
        assertEquals("100.0", ((TextView) pay.findViewById(R.id.text_finalpay)).getText().toString());
        pay.findViewById(R.id.layout_wechat).performClick();
        pay.findViewById(R.id.action_pay).performClick();
        // pick(1) chooses paying by a shown code. The screen keeps checking the payment, and
        // success appears only after the server is told the payment is made.
        pick(1);
        waitFor(() -> server.last("CHECK_PAYMENT_CASE") != null);
        assertEquals("wechatQRCode", server.last("GET_PAYMENT_PRE").field("type"));
        assertEquals("100.0", server.last("GET_PAYMENT_PRE").field("zmoney"));
        assertFalse(dialogText().contains("支付成功。"));
        server.setPaymentPaid(true);
        waitFor(() -> dialogText().contains("支付成功。"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog sets RESULT_OK and finishes the payment screen.
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void scannedPayCodeThatIsNotChargedShowsTheFailure() {
        PresaleCreator creator = creator();
        fill(creator);
        creator.findViewById(R.id.action_account).performClick();
        PresaleAccount pay = next(PresaleAccount.class);
        pay.findViewById(R.id.layout_alipay).performClick();
        pay.findViewById(R.id.action_pay).performClick();
        // pick(0) chooses scanning. The scanner is only started, so its result carrying the
        // customer's code is delivered by hand.
        pick(0);
        Intent scan = shadowOf(pay).getNextStartedActivity();
        assertEquals(CodeScanner.class.getName(), scan.getComponent().getClassName());
        shadowOf(pay).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("DATA", "281234567890123456"));
        // The charge is not confirmed here, so a dialog asks to check the customer's payment and
        // the screen stays open.
        waitFor(() -> dialogText().contains("检查顾客是否扣款成功"));
        assertEquals("alipayscan", server.last("GET_PAYMENT_PRE").field("type"));
        assertEquals("281234567890123456", server.last("GET_PAYMENT_PRE").field("auth_code"));
        assertFalse(pay.isFinishing());
    }

    @Test
    public void heldOrderIsKeptOnThePhoneAndFetchedBack() {
        PresaleCreator creator = creator();
        fill(creator);
        // Backing out with unsaved lines asks for confirmation, and the negative button stays on
        // the screen.
        creator.onBackPressed();
        assertTrue(dialogText(), dialogText().contains("您有数据未保存，确定要退出吗？"));
        press(DialogInterface.BUTTON_NEGATIVE);
        Button hold = (Button) creator.findViewById(R.id.action_saveorget);
        assertEquals("挂单", hold.getText().toString());
        // Holding stores the order under PA01 and relabels the button. While an order is held, the
        // same button opens the saved list.
        hold.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, DB_Get.getPresaleList("PA01").size());
        assertEquals("提单", hold.getText().toString());
        hold.performClick();
        SavedOrderList saved = next(SavedOrderList.class);
        RecyclerView rows = (RecyclerView) saved.findViewById(R.id.list);
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.layout_content).performClick();
        // The saved list's result intent is fed to the creator by hand. This restores the member
        // and the 2 coats, and removes the held copy from the store.
        shadowOf(creator).receiveResult(new Intent(creator, SavedOrderList.class), Activity.RESULT_OK, shadowOf(saved).getResultIntent());
        assertEquals("李娜", ((TextView) creator.findViewById(R.id.text_name)).getText().toString());
        assertTrue(text(creator.findViewById(R.id.layout_total)).contains("2 件    ¥ 100.0"));
        assertTrue(DB_Get.getPresaleList("PA01").isEmpty());
        // action_pos1, confirmed with the positive button, clears the lines.
        creator.findViewById(R.id.action_pos1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((RecyclerView) creator.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals("提单", hold.getText().toString());
    }

    @Test
    public void pointsOnlyPresaleIsPaidWithPoints() {
        // For row 1 the member and YR2026S are enough. The layout_wechat option is hidden, and
        // paying sends type "point" with zmoney "0" without any pay method being chosen.
        PresaleCreator creator = creator(1);
        search(creator, R.id.layout_choosecustomer, "V0001");
        search(creator, R.id.layout_additem, "YR2026S");
        creator.findViewById(R.id.action_account).performClick();
        PresaleAccount pay = next(PresaleAccount.class);
        assertTrue(text(pay.getWindow().getDecorView()).contains("应收总积分"));
        assertEquals(View.GONE, pay.findViewById(R.id.layout_wechat).getVisibility());
        pay.findViewById(R.id.action_pay).performClick();
        waitFor(() -> dialogText().contains("支付成功。"));
        assertEquals("point", server.last("GET_PAYMENT_PRE").field("type"));
        assertEquals("0", server.last("GET_PAYMENT_PRE").field("zmoney"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Returning RESULT_OK with no data from PresaleAccount clears the creator's lines.
        shadowOf(creator).receiveResult(new Intent(creator, PresaleAccount.class), Activity.RESULT_OK, null);
        assertEquals(0, ((RecyclerView) creator.findViewById(R.id.list)).getAdapter().getItemCount());
    }
}
