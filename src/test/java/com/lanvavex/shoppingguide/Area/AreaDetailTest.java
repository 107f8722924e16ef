/*
 * Exercises the AreaDetail screen and the screens it opens, for a whole shop and for a single
 * guide, against the sample data of the test server. shopIntent logs in, waits for the Me tab to
 * load, taps its shop entry and keeps the intent the app started instead of launching it; shop
 * launches it unchanged, and guide first swaps its TYPE and DATA extras. Each test finds a tab's
 * fragment by class, waits until its fields show the server's figures, checks fields of the
 * request the server logged last, and then taps through to sub-screens. A sub-screen is either
 * launched with next or only checked through the next started intent. AreaRulesTest imports shop,
 * tab, row and shown statically.
 */
package com.lanvavex.shoppingguide.Area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Me.MeFragment;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.AttendanceDetail;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class AreaDetailTest extends AppTest {

    /** The intent the Me tab's data-centre entry starts AreaDetail with (the sample user opens her first shop). */
    static Intent shopIntent() {
        // loggedIn marks the company paid on the server, goes through login and the company
        // choice, and returns the index screen that hosts the Me tab.
        FragmentActivity index = loggedIn();
        View me = fragment(index, MeFragment.class).getView();
        // The payroll text becoming non-empty is the sign that the Me tab has received its data,
        // so the shop entry is tapped only after that.
        waitFor(() -> ((TextView) me.findViewById(R.id.text_payroll)).getText().length() > 0);
        me.findViewById(R.id.go_myshop).performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda store the popped intent, because a lambda can only
        // capture effectively final locals; the intent is returned rather than launched, so
        // callers can change its extras first.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(AreaDetail.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    static AreaDetail shop() {
        // launch creates the activity, and starts and resumes it unless it finished itself in
        // onCreate.
        return launch(Robolectric.buildActivity(AreaDetail.class, shopIntent()));
    }

    /** MeFragment's intent for a guide's own detail: TYPE 6, DATA {code, name, dept} of the operator. */
    static AreaDetail guide() {
        Intent intent = shopIntent();
        // The extras replace the shop's TYPE and DATA on the same captured intent, so the login
        // and session set up by shopIntent still apply.
        intent.putExtra("TYPE", 6);
        intent.putExtra("DATA", "{\"code\":\"2101\",\"name\":\"张晓梅\",\"dept\":\"D0101\"}");
        return launch(Robolectric.buildActivity(AreaDetail.class, intent));
    }

    static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> type) {
        // Only fragments already added to the activity are searched, and the first instance of the
        // type wins. An AssertionError ends the test at once if the tab is not attached, rather
        // than leaving a waitFor to time out.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static View tab(FragmentActivity activity, Class<? extends Fragment> type) {
        // The tab's root view, on which the tests look up ids.
        return fragment(activity, type).getView();
    }

    /** The first row of a list, once shown. */
    static View row(View list, int i) {
        // The cast requires list to be a RecyclerView. i counts laid-out children, not adapter
        // positions, so row(list, 3) waits until at least four rows are on screen, and a row
        // scrolled out of view is never reached.
        RecyclerView l = (RecyclerView) list;
        waitFor(() -> l.getChildCount() > i);
        return l.getChildAt(i);
    }

    /** The text of the view's TextView with the id, "?" when it has none (yet). */
    static String shown(View v, int id) {
        TextView t = v.findViewById(id);
        // "?" never equals an expected figure, so a waitFor built on shown keeps polling until the
        // view exists and shows the value.
        return t == null ? "?" : t.getText().toString();
    }

    /** Types the query into a search view's field and presses the keyboard's search key. */
    static void submit(View searchView, String query) {
        EditText field = edit(searchView);
        field.setText(query);
        // Calling onEditorAction with IME_ACTION_SEARCH runs the field's editor-action listener,
        // just as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static EditText edit(View v) {
        // The search is depth-first, in child order, and returns the first EditText found. It
        // returns null when there is none, and submit would then throw a NullPointerException on
        // setText.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void shopDetailShowsSalesStockStaffAndMembers() {
        AreaDetail shop = shop();
        assertEquals("杭州西湖店", shown(shop.getWindow().getDecorView(), R.id.text_title));
        View achieve = tab(shop, AreaDetail_Achieve.class);
        // The total reaching 12680.00 shows that the sales tab has loaded. Only after that is the
        // last GET_DC_HOME_DEPT_FILTER request checked for the shop's department code.
        waitFor(() -> shown(achieve, R.id.total).equals("12680.00"));
        assertEquals("D0101", server.last("GET_DC_HOME_DEPT_FILTER").field("code"));
        View stock = row(tab(shop, AreaDetail_Product.class).findViewById(R.id.recyclerView), 0);
        // The stock tab's first row is fetched first, because its figure only appears once the
        // list is laid out.
        waitFor(() -> shown(stock, R.id.v1).equals("1268"));
        assertEquals("dept", server.last("GET_DC_COMMODITY").field("type"));
        View staff = tab(shop, AreaDetail_Stuff_Dept.class);
        waitFor(() -> shown(staff, R.id.n2).equals("3"));
        waitFor(() -> shown(staff, R.id.vv3).equals("1"));
        View vip = tab(shop, AreaDetail_Vip.class);
        waitFor(() -> text(vip).contains("陈静"));
    }

    /**
     * The tall-screen qualifier lets the ranking list lay out enough children for row(..., 1) to
     * reach the second ranked guide.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void shopRankingOpensTheGuidesDetail() {
        AreaDetail shop = shop();
        View ranked = row(tab(shop, AreaDetail_Achieve.class).findViewById(R.id.rangeList), 1);
        assertTrue(text(ranked).contains("陈晨"));
        ranked.findViewById(R.id.root).performClick();
        // next checks that the app started AreaDetail again, then launches it with the intent
        // built from the ranked row.
        AreaDetail guide = next(AreaDetail.class);
        assertEquals("陈晨", shown(guide.getWindow().getDecorView(), R.id.text_title));
        // The new screen carries TYPE 6 and the department of the ranked row in its parsed DATA.
        assertEquals(6, guide.TYPE_WHICH);
        assertEquals("D0101", guide.DATA.get("dept").getAsString());
        waitFor(() -> shown(tab(guide, AreaDetail_Achieve.class), R.id.total).equals("5000.00"));
    }

    @Test
    public void guideDetailShowsOwnSalesAndAttendance() {
        AreaDetail guide = guide();
        View achieve = tab(guide, AreaDetail_Achieve.class);
        waitFor(() -> shown(achieve, R.id.total).equals("7680.00"));
        assertEquals("2101", server.last("GET_DC_HOME_OPER").field("code"));
        View staff = tab(guide, AreaDetail_Stuff_Guid.class);
        waitFor(() -> shown(staff, R.id.nm_normal).equals("19天"));
        assertEquals("1次", shown(staff, R.id.nm_lost));
        row(staff.findViewById(R.id.list), 0).performClick();
        // The click starts the attendance detail synchronously, so the intent is read at once
        // without waiting and is never launched.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AttendanceDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("2101", detail.getStringExtra("CODE"));
        View vip = tab(guide, AreaDetail_Vip.class);
        waitFor(() -> text(vip).contains("陈静"));
        vip.findViewById(R.id.birthday).performClick();
        Intent birthdays = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.lanvavex.shoppingguide.Customer.CustomerTypeList", birthdays.getComponent().getClassName());
        assertEquals("BIR", birthdays.getStringExtra("MODE"));
        assertEquals("2101", birthdays.getStringExtra("CODE"));
        // 王丽 has no reports, so her tabs fail; a retry answered after the screen is left changes nothing
        ActivityController<AreaDetail> none = Robolectric.buildActivity(AreaDetail.class,
                new Intent(guide.getIntent()).putExtra("DATA", "{\"code\":\"2109\",\"name\":\"王丽\",\"dept\":\"D0101\"}"));
        // A second AreaDetail is built for code 2109, which has no reports on the server, so its
        // attendance tab ends in the error view.
        View error = tab(launch(none), AreaDetail_Stuff_Guid.class).findViewById(R.id.error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // The log is cleared so that the following last(...) can only match the retry sent by the
        // error tap.
        server.clearLog();
        error.performClick();
        // The screen is destroyed before the retry is answered. The later waits check that the
        // late answer is handled without a crash and leaves the error view showing.
        none.pause().stop().destroy();
        waitFor(() -> server.last("GetSigninInfoReport") != null);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
    }

    @Test
    public void totalOpensPaymentBreakdown() {
        AreaDetail shop = shop();
        View achieve = tab(shop, AreaDetail_Achieve.class);
        waitFor(() -> shown(achieve, R.id.total).equals("12680.00"));
        achieve.findViewById(R.id.total).performClick();
        ShopAchieveActivity pay = next(ShopAchieveActivity.class);
        com.github.mikephil.charting.charts.PieChart pie = pay.findViewById(R.id.pieChart);
        // The three payment slices add up to the shop's total: 8600 + 3080 + 1000 = 12680.
        assertEquals("[微信 | 8600.0, 支付宝 | 3080.0, 现金 | 1000.0]", String.valueOf(pie.getData().getXVals()));
    }

    @Test
    public void staffTabOpensDailyRecordsTopListUnreadAndAttendList() {
        AreaDetail shop = shop();
        View staff = tab(shop, AreaDetail_Stuff_Dept.class);
        waitFor(() -> shown(staff, R.id.vv3).equals("1"));
        staff.findViewById(R.id.first).performClick();
        // The first tile's intent targets the monthly attendance screen for guide 2103 and is not
        // launched.
        Intent month = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.lanvavex.shoppingguide.Stuff.Attendance.class.getName(), month.getComponent().getClassName());
        assertEquals("2103", month.getStringExtra("CODE"));
        staff.findViewById(R.id.check).performClick();
        CheckDailyRecord records = next(CheckDailyRecord.class);
        View first = row(records.findViewById(R.id.content_list), 0);
        assertEquals("D0101", server.last("GET_DC_SHOP_TASK_DEPT_DAY_KNOT").field("code"));
        assertTrue(text(first).contains("张晓梅"));
        staff.findViewById(R.id.viewall).performClick();
        TopList top = next(TopList.class);
        // Waiting for the fourth row makes sure the top list has loaded before its text is
        // searched.
        row(top.findViewById(R.id.list), 3);
        assertTrue(text(top.findViewById(R.id.list)).contains("孙悦"));
        staff.findViewById(R.id.notice).performClick();
        UnreadList unread = next(UnreadList.class);
        row(unread.findViewById(R.id.list), 1);
        assertEquals("公司公告未读", shown(unread.getWindow().getDecorView(), R.id.text_title));
        assertTrue(text(unread.findViewById(R.id.list)).contains("1条未读"));
        staff.findViewById(R.id.p3).performClick();
        // Each tile opens its own list on top, while the shop's staff tab stays usable for the
        // next tap.
        AttendList late = next(AttendList.class);
        View lateRow = row(late.findViewById(R.id.list), 0);
        assertTrue(text(lateRow).contains("迟到12分钟"));
        lateRow.performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("2103", detail.getStringExtra("CODE"));
        // A late-arrival row passes both the guide's code and the shop's department to the
        // attendance detail.
        assertEquals("D0101", detail.getStringExtra("DEPT"));
    }

    @Test
    public void memberTabOpensRecentAndRankedCustomers() {
        AreaDetail shop = shop();
        View vip = tab(shop, AreaDetail_Vip.class);
        waitFor(() -> text(vip).contains("陈静"));
        vip.findViewById(R.id.hint_con).performClick();
        AreaCustomerList recent = next(AreaCustomerList.class);
        assertTrue(text(row(recent.findViewById(R.id.list), 0)).contains("陈静"));
        assertEquals("最近消费", shown(recent.getWindow().getDecorView(), R.id.text_title));
        // The recent-purchase list holds exactly three customers in the sample data.
        assertEquals(3, ((RecyclerView) recent.findViewById(R.id.list)).getAdapter().getItemCount());
        row(recent.findViewById(R.id.list), 0).findViewById(R.id.root).performClick();
        assertEquals("V1001001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("VIPCODE"));
        vip.findViewById(R.id.hint_top).performClick();
        AreaCustomerList ranked = next(AreaCustomerList.class);
        row(ranked.findViewById(R.id.list), 0);
        ranked.findViewById(R.id.mode2).performClick();
        // After switching to the second ranking mode, the main looper is idled once, and then the
        // list text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(text(ranked.findViewById(R.id.list)).contains("赵磊"));
        assertEquals("D0101", server.last("GET_DC_RANKING_SALE").field("code"));
    }

    @Test
    public void owedStockListsStylesSearchAndLedger() {
        AreaDetail shop = shop();
        View top = row(tab(shop, AreaDetail_Product.class).findViewById(R.id.recyclerView), 0);
        waitFor(() -> shown(top, R.id.v1).equals("1268"));
        top.findViewById(R.id.ll3).performClick();
        Stock stock = next(Stock.class);
        row(stock.findViewById(R.id.list), 0);
        // The owed-stock entry asks for stock sorted by "owe", and rows with negative quantities,
        // such as -1, appear.
        assertEquals("owe", server.last("GET_DC_COMMODITY_STOCK").field("sort"));
        assertTrue(text(stock.findViewById(R.id.list)).contains("款号[LY2301]"));
        assertTrue(text(stock.findViewById(R.id.list)).contains("数量：-1"));
        // the size row L of colour 藏青 opens its in/out ledger
        View sizes = ((RecyclerView) row(stock.findViewById(R.id.list), 0).findViewById(R.id.list)).getChildAt(0).findViewById(R.id.list);
        row(sizes, 1).performClick();
        CRM crm = next(CRM.class);
        assertTrue(text(crm.getWindow().getDecorView()).contains("藏青/L/-1"));
        row(crm.findViewById(R.id.list), 1);
        // The ledger request carries the ware code of the tapped style.
        assertEquals("W2301", server.last("GET_DC_COMMODITY_INVOICING").field("warecode"));
        assertTrue(text(crm.findViewById(R.id.list)).contains("LS20261209015"));
        // searching a style: one hit comes back at once and the stock list shows that style
        submit(stock.findViewById(R.id.searchView), "CS1808");
        StockSearch search = next(StockSearch.class);
        waitFor(search::isFinishing);
        // Robolectric does not deliver results between screens, so the search's result code and
        // intent are handed to the stock screen by hand. The request intent names StockSearch, as
        // the stock screen's own start did.
        shadowOf(stock).receiveResult(new Intent(stock, StockSearch.class), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        waitFor(() -> text(stock.findViewById(R.id.list)).contains("款号[CS1808]"));
        // After a single-hit search, the stock request's sort field carries the picked style's
        // ware code instead of "owe".
        assertEquals("W1808", server.last("GET_DC_COMMODITY_STOCK").field("sort"));
    }
}
