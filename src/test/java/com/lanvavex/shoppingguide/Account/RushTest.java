/*
 * Drives the SSP order screens through the user interface against the test server. It covers
 * grabbing an order from the list, picking its wares by barcode, shipping it through Rush_Deliver,
 * handing it to a colleague, and the shop's own and published order lists, ending with courier
 * tracking. The shared helpers come from AccountTest and AppTest: open, pick, press, waitFor, text
 * and next. Each test checks both what the screen shows and the fields of the last matching
 * request recorded by the server.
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
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide_new.activities.logisticstracking.LogisticsTrackingActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SSP orders: grab one, pick its wares, hand it on, ship it; my and the shop's order lists. */
public class RushTest extends AppTest {

    /**
     * Opens the detail screen directly from an intent carrying TID, TYPE and ARGS, skipping the
     * list. It blocks until text_id shows the tid, which is the sign that the order has loaded.
     * The tests here pass 0 for both numbers, and in that state the confirm button still reads 接单.
     */
    private static Rush_List_Detail detail(String tid, int type, int args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Rush_List_Detail.class)
                .putExtra("TID", tid).putExtra("TYPE", type).putExtra("ARGS", args);
        Rush_List_Detail detail = launch(Robolectric.buildActivity(Rush_List_Detail.class, intent));
        waitFor(() -> ((TextView) detail.findViewById(R.id.text_id)).getText().toString().equals(tid));
        return detail;
    }

    /**
     * Fills the input of the latest dialog and confirms it, so it must be called while the
     * code-entry dialog opened by action_hand is the newest dialog.
     */
    private static void typeCode(String code) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_saysomething)).setText(code);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void grabsAnOrderFromTheList() {
        // Opens the grab list from the account screen through its go_rush entry.
        Rush_List list = open(R.id.go_rush, Rush_List.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.list);
        // The rows load asynchronously, so the test waits for a known address before reading any
        // row.
        waitFor(() -> text(rows).contains("浙江省杭州市西湖区文三路100号"));
        String shown = text(rows.getChildAt(0));
        // The first row must carry the price, the discount rate and the grab label. The order in
        // 拱墅区 must not be listed at all.
        assertTrue(shown, shown.contains("¥ 598.0") && shown.contains("9.0折") && shown.contains("点击抢单"));
        assertTrue(!text(rows).contains("拱墅区"));
        rows.getChildAt(0).findViewById(R.id.root).performClick();
        Rush_List_Detail detail = next(Rush_List_Detail.class);
        waitFor(() -> text(detail.findViewById(R.id.content)).contains("陈女士"));
        // Before the order is accepted only a masked phone number is shown; after acceptance,
        // checked on the line that reads the phone again, the full number appears.
        assertEquals("137****5678", ((TextView) detail.findViewById(R.id.text_customerphone)).getText().toString());
        Button confirm = (Button) detail.findViewById(R.id.action_confirm);
        assertEquals("接单", confirm.getText().toString());
        // Accepting sends SAV_ACCEPT for this tid and moves the button on to the barcode-picking
        // step.
        confirm.performClick();
        waitFor(() -> confirm.getText().toString().equals("扫码配货"));
        assertEquals("SSP1001", server.last("SAV_ACCEPT").field("tid"));
        assertEquals("13712345678", ((TextView) detail.findViewById(R.id.text_customerphone)).getText().toString());
        // Leaving with goBack hands RESULT_OK back to the list, which the list can use to reload.
        detail.findViewById(R.id.action_goBack).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Back on the list: the grabbed order not yet picked is opened again until it is.
        launch(Robolectric.buildActivity(Rush_List.class));
        // The list opens this detail by itself. TYPE 1 is what it passes for a grabbed order,
        // while the shipped order in the my-orders test arrives with TYPE 3.
        Rush_List_Detail again = next(Rush_List_Detail.class);
        assertEquals("SSP1001", again.getIntent().getStringExtra("TID"));
        assertEquals(1, again.getIntent().getIntExtra("TYPE", 0));
    }

    @Test
    public void wrongCodesAreRefusedAndPickedOrdersShip() {
        loggedIn();
        Rush_List_Detail detail = detail("SSP1002", 0, 0);
        // Only the middle four digits of the member's phone are hidden before the order is taken.
        assertEquals("138****1138", ((TextView) detail.findViewById(R.id.text_customerphone)).getText().toString());
        detail.findViewById(R.id.action_confirm).performClick();
        waitFor(() -> detail.findViewById(R.id.action_hand).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.action_hand).performClick();
        // A well-formed barcode that is not among the order's wares gets its own message. The
        // negative button closes it, so action_hand can be tapped again.
        typeCode("6900000000000");
        waitFor(() -> dialogText().contains("条码不属于本订单"));
        press(DialogInterface.BUTTON_NEGATIVE);
        detail.findViewById(R.id.action_hand).performClick();
        // An empty code gets a different message from a foreign one, so the screen tells the two
        // cases apart.
        typeCode("");
        waitFor(() -> dialogText().contains("条码无效"));
        // Once picking has begun, confirm starts the scanner with TYPE 1. The scan is answered as
        // RESULT_OK with the barcode in DATA, which is the same path a real camera scan takes.
        detail.findViewById(R.id.action_confirm).performClick();
        Intent scan = AccountTest.started();
        assertEquals(1, scan.getIntExtra("TYPE", 0));
        shadowOf(detail).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("DATA", "6901234567892"));
        waitFor(() -> text(detail.findViewById(R.id.iteminfo)).contains("已配货"));
        // After every ware is picked, action_hand is relabelled 发运 and leads to shipping instead
        // of code entry.
        assertEquals("发运", ((TextView) detail.findViewById(R.id.action_hand)).getText().toString());
        detail.findViewById(R.id.action_hand).performClick();
        waitFor(() -> dialogText().contains("请选择合并发运的订单"));
        // Declining the merge prompt ships this order alone and opens Rush_Deliver for its TID.
        press(DialogInterface.BUTTON_NEGATIVE);
        Rush_Deliver deliver = next(Rush_Deliver.class);
        assertEquals("SSP1002", deliver.getIntent().getStringExtra("TID"));
        // The deliver screen checks the courier company first and the waybill number second, each
        // with a toast, so three taps are needed before it finishes.
        deliver.findViewById(R.id.rd_confirm).performClick();
        assertEquals("请选择快递公司", ShadowToast.getTextOfLatestToast());
        deliver.findViewById(R.id.rd_company).performClick();
        pick(0);
        deliver.findViewById(R.id.rd_confirm).performClick();
        assertEquals("请输入快递单号", ShadowToast.getTextOfLatestToast());
        ((EditText) deliver.findViewById(R.id.rd_code)).setText("SF2026121600");
        deliver.findViewById(R.id.rd_confirm).performClick();
        waitFor(deliver::isFinishing);
        // The first company in the picker is sent as SFEXPRESS. The call field is 0 on this path,
        // while online orders open Rush_Deliver with CALL 1.
        assertEquals("SFEXPRESS", server.last("SavDeliver").field("companycode"));
        assertEquals("0", server.last("SavDeliver").field("call"));
        // The result from Rush_Deliver is fed back by hand, and the detail then reloads to show
        // the shipped state.
        shadowOf(detail).receiveResult(new Intent(detail, Rush_Deliver.class), Activity.RESULT_OK, null);
        waitFor(() -> text(detail.findViewById(R.id.iteminfo)).contains("已发运"));
    }

    @Test
    public void anOrderTakenMeanwhileCannotBeGrabbed() {
        loggedIn();
        // SSP0901 has already been taken by another shop, so acceptance is refused with a dialog.
        // The button keeps its 接单 label because no state changed.
        Rush_List_Detail detail = detail("SSP0901", 0, 0);
        detail.findViewById(R.id.action_confirm).performClick();
        waitFor(() -> dialogText().contains("订单已被其他店铺抢走"));
        assertEquals("接单", ((Button) detail.findViewById(R.id.action_confirm)).getText().toString());
    }

    @Test
    public void grabbedOrderIsHandedToAColleague() {
        loggedIn();
        Rush_List_Detail detail = detail("SSP1003", 0, 0);
        detail.findViewById(R.id.action_confirm).performClick();
        waitFor(() -> detail.findViewById(R.id.action_pos1).getVisibility() == View.VISIBLE);
        // action_pos1 lists colleagues. pick(1) chooses the second of them, whose operid 2103 is
        // sent in SAV_DEPT_SHIFT.
        detail.findViewById(R.id.action_pos1).performClick();
        waitFor(() -> dialogText().contains("陈晨"));
        pick(1);
        waitFor(() -> dialogText().contains("订单已成功转给同事！"));
        assertEquals("2103", server.last("SAV_DEPT_SHIFT").field("operid"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Only after the success dialog is confirmed does the detail set RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void myOrdersListTheShippedOneAndItsTracking() {
        // The rush-records entry on the settlement tab offers a choice: pick(0) opens the shop's
        // own orders here, and pick(1) opens the published ones in the test below.
        View tab = AccountTest.settlement();
        tab.findViewById(R.id.go_rushrec).performClick();
        pick(0);
        Rush_Mine mine = next(Rush_Mine.class);
        View pager = mine.findViewById(R.id.container);
        ((TabLayout) mine.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor(() -> text(pager).contains("SSP0901"));
        assertTrue(text(pager).contains("待收货") && text(pager).contains("¥ 350.0"));
        RecyclerView rows = (RecyclerView) ((ViewGroup) pager).getChildAt(1).findViewById(R.id.list);
        rows.getChildAt(0).findViewById(R.id.root).performClick();
        Rush_List_Detail detail = next(Rush_List_Detail.class);
        waitFor(() -> text(detail.findViewById(R.id.content)).contains("SF1234567890"));
        assertEquals(3, detail.getIntent().getIntExtra("TYPE", 0));
        detail.findViewById(R.id.text_track).performClick();
        // Robolectric does not start the tracking screen by itself, so it is launched from the
        // intent the detail started.
        LogisticsTrackingActivity track = launch(Robolectric.buildActivity(LogisticsTrackingActivity.class, AccountTest.started()));
        waitFor(() -> ((RecyclerView) track.findViewById(R.id.recyclerView)).getChildCount() == 2);
        assertEquals("SFEXPRESS", server.last("basic/courier/query").field("com"));
        // text() joins every shown line with newlines. The route lists two steps, the newest
        // first, after the status, the company and the waybill number.
        assertEquals("在途中\n顺丰速运\nSF1234567890\n●\n|\n快件已到达杭州滨江营业点\n2026-12-11 09:30:00\n"
                + "●\n|\n顺丰速运已收取快件\n2026-12-10 18:00:00\n", text(track.findViewById(R.id.layout_content)));
    }

    @Test
    public void shopsPublishedOrdersWaitingForAShop() {
        View tab = AccountTest.settlement();
        tab.findViewById(R.id.go_rushrec).performClick();
        pick(1);
        Rush_Pub pub = next(Rush_Pub.class);
        View pager = pub.findViewById(R.id.container);
        waitFor(() -> text(pager).contains("SSP0950"));
        assertTrue(text(pager).contains("待接单") && text(pager).contains("暂无店铺接单"));
        // The published list is requested by the logged-in shop's department code.
        assertEquals("D0101", server.last("GET_MY_RELEASE_SSP").field("deptcode"));
        RecyclerView rows = (RecyclerView) ((ViewGroup) pager).getChildAt(0).findViewById(R.id.list);
        rows.getChildAt(0).findViewById(R.id.root).performClick();
        Rush_List_Detail detail = next(Rush_List_Detail.class);
        waitFor(() -> text(detail.findViewById(R.id.iteminfo)).contains("待接单"));
        assertEquals("SSP0950", server.last("GET_MY_RELEASE_SSP_DETAILED").field("tid"));
        // On the shop's own published order the confirm button is not shown, so the shop cannot
        // grab its own order.
        assertFalse(detail.findViewById(R.id.action_confirm).isShown());
    }

    @Test
    public void courierRouteOfAWaybill() {
        loggedIn();
        // The tracker takes the waybill number from its CODE extra and queries express/query with
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpressTracker.class).putExtra("CODE", "SF1234567890");
        ExpressTracker tracker = launch(Robolectric.buildActivity(ExpressTracker.class, intent));
        waitFor(() -> text(tracker.findViewById(R.id.content)).contains("快件已签收"));
        String shown = text(tracker.findViewById(R.id.content));
        assertTrue(shown, shown.contains("顺丰速运") && shown.contains("95338") && shown.contains("已签收，签收人：本人"));
        assertEquals("SF1234567890", server.last("express/query").field("number"));
        // The same intent is reused with a waybill the server does not know, which must show the
        // nodata view instead of a route.
        intent.putExtra("CODE", "YT0000000000");
        ExpressTracker none = launch(Robolectric.buildActivity(ExpressTracker.class, intent));
        waitFor(() -> none.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertTrue(text(none.findViewById(R.id.nodata)).contains("未找到物流信息"));
    }
}
