/*
 * Checks the rules and edge cases of AreaDetail's tabs and of the smaller screens around it:
 * date-mode changes, ranges that end before they begin, unknown codes, empty lists and retries
 * after errors. It reuses AreaDetailTest's shop, tab, row and shown. It adds pick for date
 * dialogs, rank for the product list's ranking row, find for locating a view by type and text, and
 * started for reading the next started intent without launching it. Several tests call loggedIn
 * first and then launch a screen straight from hand-built extras, so that screen runs with a
 * session and a chosen company. Every test begins from the state AppTest resets.
 */
package com.lanvavex.shoppingguide.Area;

import static com.lanvavex.shoppingguide.Area.AreaDetailTest.row;
import static com.lanvavex.shoppingguide.Area.AreaDetailTest.shop;
import static com.lanvavex.shoppingguide.Area.AreaDetailTest.shown;
import static com.lanvavex.shoppingguide.Area.AreaDetailTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.Appointment;
import com.lanvavex.shoppingguide.Stuff.DailyRecord;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AreaRulesTest extends AppTest {

    /** Sets the date picker shown last to the day and presses OK. */
    static void pick(int year, int month, int day) {
        // The cast fails if the dialog shown last is not a DatePickerDialog. month is zero-based,
        // as in Calendar: pick(2026, 10, 1) is 1 November 2026, and it later appears as begdate
        // 20261101.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitFor(() -> true) does not poll. It only runs the main looper until idle, so the
        // screen handles the picked date before the test goes on.
        waitFor(() -> true);
    }

    /** The first ranking row (with the tabs and the search box), or an empty view while it is not laid out. */
    static View rank(RecyclerView products) {
        // The ranking row sits at adapter position 1. findViewHolderForAdapterPosition returns
        // null until that position is laid out, and then a bare TextView is returned: it matches
        // no id, so shown gives "?" and the waits keep polling.
        RecyclerView.ViewHolder h = products.findViewHolderForAdapterPosition(1);
        return h == null ? new android.widget.TextView(products.getContext()) : h.itemView;
    }

    static Intent started() {
        // Each call pops one intent from the application's started-activity queue and returns null
        // when the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void salesDateModesAskOnceAndCustomRangeMustNotEndBeforeItBegins() {
        AreaDetail shop = shop();
        View achieve = tab(shop, AreaDetail_Achieve.class);
        waitFor(() -> shown(achieve, R.id.total).equals("12680.00"));
        // The first load asks with type "1". A tap on month mode asks again with type "3",
        // starting on the first day of the current month.
        assertEquals("1", server.last("GET_DC_HOME_DEPT_FILTER").field("type"));
        achieve.findViewById(R.id.mode_month).performClick();
        waitFor(() -> "3".equals(server.last("GET_DC_HOME_DEPT_FILTER").field("type")));
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(first.getTime()), server.last("GET_DC_HOME_DEPT_FILTER").field("begdate"));
        // The request count is noted so the check after the day-mode tap can show that the tap
        // sent no new request.
        int asked = server.requests().size();
        achieve.findViewById(R.id.mode_day).performClick();
        waitFor(() -> true);
        assertEquals(asked, server.requests().size());
        achieve.findViewById(R.id.mode_customize).performClick();
        pick(2026, 10, 20);
        // The end date, 10 November, falls before the begin date, 20 November, so a toast refuses
        // the range. MODE_CURRENT stays at 0.
        pick(2026, 10, 10);
        assertEquals("结束日期不能早于开始日期", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shop.MODE_CURRENT);
        achieve.findViewById(R.id.mode_customize).performClick();
        pick(2026, 10, 1);
        pick(2026, 10, 30);
        // A valid custom range, 1 to 30 November 2026, is sent with type "5" and those two dates
        // as yyyyMMdd.
        waitFor(() -> "5".equals(server.last("GET_DC_HOME_DEPT_FILTER").field("type")));
        assertEquals("20261101", server.last("GET_DC_HOME_DEPT_FILTER").field("begdate"));
        assertEquals("20261130", server.last("GET_DC_HOME_DEPT_FILTER").field("enddate"));
    }

    @Test
    public void unknownGuideShowsErrorsAndRetries() {
        Intent intent = AreaDetailTest.shopIntent();
        intent.putExtra("TYPE", 6);
        intent.putExtra("DATA", "{\"code\":\"2199\",\"name\":\"离职导购\",\"dept\":\"D0101\"}");
        // Code 2199 is unknown to the server, so both the sales tab and the member tab end in
        // their error views.
        AreaDetail guide = launch(Robolectric.buildActivity(AreaDetail.class, intent));
        View achieve = tab(guide, AreaDetail_Achieve.class);
        waitFor(() -> achieve.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        View vip = tab(guide, AreaDetail_Vip.class);
        waitFor(() -> vip.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        // The log is cleared so that the later last(...) can only see the request sent by the
        // error tap.
        server.clearLog();
        achieve.findViewById(R.id.error).performClick();
        waitFor(() -> server.last("GET_DC_HOME_OPER") != null);
        assertEquals("2199", server.last("GET_DC_HOME_OPER").field("code"));
    }

    /** The first view under v of the type (and with the text, when given). */
    static <T extends View> T find(View v, Class<T> type, String text) {
        // When text is given, the view is read as a TextView, so type must then be a TextView
        // subtype; with null text, any instance of type matches. The search is depth-first in
        // child order and returns null when nothing matches.
        if (type.isInstance(v) && (text == null || text.equals(((android.widget.TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void guideAttendanceReloadsForThePickedMonth() {
        AreaDetail guide = AreaDetailTest.guide();
        View staff = tab(guide, AreaDetail_Stuff_Guid.class);
        waitFor(() -> shown(staff, R.id.nm_normal).equals("19天"));
        staff.findViewById(R.id.cv_date).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The first NumberPicker in the dialog is set to 1, and the OK button is then found by its
        // text.
        find(picker, android.widget.NumberPicker.class, null).setValue(1);
        find(picker, android.widget.TextView.class, "确定").performClick();
        Calendar last = Calendar.getInstance();
        last.set(Calendar.DAY_OF_MONTH, 1);
        last.add(Calendar.MONTH, -1);
        // The expected value is the previous month as yyyyMM. In December 2026 it is 202611.
        String month = new SimpleDateFormat("yyyyMM").format(last.getTime());
        waitFor(() -> month.equals(server.last("GET_SIGNIN_INFO_REPORT").field("month")));
        // substring(4) keeps the two month digits with any leading zero, so 202603 becomes "03"
        // followed by the month sign.
        assertEquals(month.substring(4) + "月", shown(staff, R.id.tv_month));
        assertEquals("2101", server.last("GET_SIGNIN_INFO_REPORT").field("clientoperaterid"));
    }

    @Test
    public void staffTabTilesWithoutRecordsOpenNothingAndDayChangeReloads() {
        AreaDetail shop = shop();
        View staff = tab(shop, AreaDetail_Stuff_Dept.class);
        waitFor(() -> shown(staff, R.id.vv4).equals("0"));
        // Intents left in the queue are drained first, so the null check after the p4 tap can only
        // reflect what that tap started.
        started();
        staff.findViewById(R.id.p4).performClick();
        // The p4 tile, whose count shows 0, starts no screen.
        assertNull(started());
        staff.findViewById(R.id.changedate).performClick();
        pick(2026, 11, 1);
        // pick(2026, 11, 1) is 1 December 2026: the daily request carries 20261201, and the header
        // shows it dashed between angle brackets.
        waitFor(() -> "20261201".equals(server.last("GET_DC_SHOP_TASK_DEPT_DAY").field("day")));
        waitFor(() -> "< 2026-12-01 >".equals(shown(staff, R.id.h_date)));
        staff.findViewById(R.id.p5).performClick();
        Intent missed = started();
        // The p5 tile passes TYPE 4 and the dashed day. Launching AttendList with that intent
        // gives the title checked below.
        assertEquals(4, missed.getIntExtra("TYPE", -1));
        assertEquals("2026-12-01", missed.getStringExtra("DATE"));
        AttendList list = launch(Robolectric.buildActivity(AttendList.class, missed));
        assertEquals("缺卡记录", shown(list.getWindow().getDecorView(), R.id.text_title));
    }

    @Test
    public void memberTilesOpenTheMatchingCustomerLists() {
        AreaDetail shop = shop();
        View vip = tab(shop, AreaDetail_Vip.class);
        waitFor(() -> text(vip).contains("陈静"));
        vip.findViewById(R.id.appoint).performClick();
        Intent appoint = started();
        assertEquals(Appointment.class.getName(), appoint.getComponent().getClassName());
        // The appointment screen opens read-only, with TYPE 5 and the shop's department.
        assertFalse(appoint.getBooleanExtra("EDIT", true));
        assertEquals(5, appoint.getIntExtra("TYPE", 0));
        assertEquals("D0101", appoint.getStringExtra("DEPT"));
        vip.findViewById(R.id.drain).performClick();
        Intent drain = started();
        // The class is compared by name, so the test does not depend on that class.
        assertEquals("com.lanvavex.shoppingguide.Customer.List_Common_Dept", drain.getComponent().getClassName());
        assertEquals("MNS", drain.getStringExtra("MODE"));
        vip.findViewById(R.id.con1).performClick();
        // A customer row on the member tab passes that customer's VIPCODE.
        assertEquals("V1001001", started().getStringExtra("VIPCODE"));
    }

    @Test
    public void rankTabsAndStyleSearchFilterTheProductRanking() {
        AreaDetail shop = shop();
        RecyclerView products = tab(shop, AreaDetail_Product.class).findViewById(R.id.recyclerView);
        // The scroll only takes place once the adapter holds at least two items, so position 1
        // exists.
        waitFor(() -> products.getAdapter().getItemCount() > 1);
        products.scrollToPosition(1);
        waitFor(() -> shown(rank(products), R.id.hh2).equals("LY2301/藏青"));
        ((ViewGroup) rank(products).findViewById(R.id.radio)).getChildAt(2).performClick();
        // The third tab (child 2 of the radio group) reloads the ranking with a different first
        // style.
        waitFor(() -> shown(rank(products), R.id.hh2).equals("WT0702/驼色"));
        EditText search = rank(products).findViewById(R.id.ed_search_range);
        // The lowercase query "kz" still brings up style KZ1115.
        search.setText("kz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shown(rank(products), R.id.hh2).equals("KZ1115/黑色"));
        // The ranking row is looked up again before each search, since the row view from before
        // the reload may no longer be the one on screen.
        EditText again = rank(products).findViewById(R.id.ed_search_range);
        again.setText("XX99");
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shown(rank(products), R.id.hh2).isEmpty());
        // With no hit, the first style cell shows nothing, and the adapter keeps just its two
        // leading positions.
        assertEquals(2, products.getAdapter().getItemCount());
    }

    @Test
    public void staffListsShowNoDataAndRefusalsOfferRetry() {
        loggedIn();
        // Department D0102 has no unread items of TYPE 2, so the empty-state view shows under the
        // matching title.
        Intent none = new Intent(RuntimeEnvironment.getApplication(), UnreadList.class).putExtra("CODE", "D0102").putExtra("TYPE", 2);
        UnreadList unread = launch(Robolectric.buildActivity(UnreadList.class, none));
        waitFor(() -> unread.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertEquals("陈列指南未读", shown(unread.getWindow().getDecorView(), R.id.text_title));
        Intent ranked = new Intent(RuntimeEnvironment.getApplication(), AreaCustomerList.class).putExtra("CODE", "2101").putExtra("TYPE", "oper").putExtra("MODE", 1);
        AreaCustomerList customers = launch(Robolectric.buildActivity(AreaCustomerList.class, ranked));
        // The first row is awaited so that the mode switch comes after the first load. The second
        // mode then returns nothing and empties the adapter.
        row(customers.findViewById(R.id.list), 0);
        customers.findViewById(R.id.mode2).performClick();
        waitFor(() -> customers.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) customers.findViewById(R.id.list)).getAdapter().getItemCount());
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), TopList.class).putExtra("CODE", "D0999");
        TopList top = launch(Robolectric.buildActivity(TopList.class, unknown));
        // For the unknown D0999, the top list shows a dialog instead of rows. Its positive button
        // sends the same request again.
        waitFor(() -> dialogText().contains("暂无数据"));
        server.clearLog();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.last("GET_DC_SHOP_TASK_DEPT_TOP") != null);
        assertEquals("D0999", server.last("GET_DC_SHOP_TASK_DEPT_TOP").field("code"));
    }

    @Test
    public void workLogsOpenPerStaffAndDay() {
        loggedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckDailyRecord.class).putExtra("CODE", "D0101");
        CheckDailyRecord records = launch(Robolectric.buildActivity(CheckDailyRecord.class, intent));
        // The second log row opens DailyRecord with its own day, guide code and name.
        row(records.findViewById(R.id.content_list), 1).findViewById(R.id.wrap_layout).performClick();
        Intent log = started();
        assertEquals(DailyRecord.class.getName(), log.getComponent().getClassName());
        assertEquals("2026-12-15", log.getStringExtra("day"));
        assertEquals("2103", log.getStringExtra("operid"));
        assertEquals("陈晨", log.getStringExtra("name"));
    }

    @Test
    public void styleSearchListsSeveralHitsAndKeepsNoHitOpen() {
        loggedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockSearch.class).putExtra("query", "cs18");
        StockSearch search = launch(Robolectric.buildActivity(StockSearch.class, intent));
        // "cs18" matches several styles, so the list stays open. Tapping row 1 sets the second
        // hit's ware code as the result.
        row(search.findViewById(R.id.list), 1).performClick();
        assertEquals("W1809", shadowOf(search).getResultIntent().getStringExtra("warecode"));
        // putExtra changes the same intent, which is reused here with a query that matches
        // nothing.
        StockSearch none = launch(Robolectric.buildActivity(StockSearch.class, intent.putExtra("query", "XX99")));
        waitFor(() -> "XX99".equals(server.last("GET_CECK_STAND_WARE").field("str")));
        waitFor(() -> true);
        // Once the no-hit answer has been handled, the screen stays open with an empty list,
        // unlike a single hit, which finishes it.
        assertFalse(none.isFinishing());
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void rankSettingsRefuseABeginAfterTheEnd() {
        loggedIn();
        Calendar begin = Calendar.getInstance();
        begin.add(Calendar.MONTH, -3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AreaRankSettings.class)
                .putExtra("begin", begin).putExtra("end", Calendar.getInstance()).putExtra("max", 15);
        AreaRankSettings settings = launch(Robolectric.buildActivity(AreaRankSettings.class, intent));
        settings.findViewById(R.id.lbeg).performClick();
        // The new begin date is 1 January 2030 (month 0), which falls after the end date.
        // Confirming then brings up a refusal dialog, and the screen stays open.
        pick(2030, 0, 1);
        assertEquals("20300101", shown(settings.getWindow().getDecorView(), R.id.begdate));
        settings.findViewById(R.id.action_pos1).performClick();
        assertTrue(dialogText().contains("开始日期不能大于结束日期！"));
        assertFalse(settings.isFinishing());
        // A range of one day, begin and end alike, is taken.
        Calendar day = Calendar.getInstance();
        AreaRankSettings oneDay = launch(Robolectric.buildActivity(AreaRankSettings.class,
                new Intent(intent).putExtra("begin", day).putExtra("end", (Calendar) day.clone())));
        // Confirming waits until the l1 list has loaded at least one item.
        waitFor(() -> ((RecyclerView) oneDay.findViewById(R.id.l1)).getAdapter().getItemCount() > 0);
        oneDay.findViewById(R.id.action_pos1).performClick();
        assertTrue(oneDay.isFinishing());
    }

    @Test
    public void emptyGroupsCannotBePickedAndOnlyUserGroupsHaveMenus() {
        loggedIn();
        AreaGroup groups = launch(Robolectric.buildActivity(AreaGroup.class));
        RecyclerView list = groups.findViewById(R.id.list);
        // Waiting for the third row makes sure the first three groups are laid out.
        row(list, 2);
        list.getChildAt(1).findViewById(R.id.layout_group).performClick();
        // Tapping the group in row 1 does not finish the screen, so nothing is picked.
        assertFalse(groups.isFinishing());
        // performLongClick returns false for row 0, so that group has no menu. Row 1's menu holds
        // a single item.
        assertFalse(list.getChildAt(0).findViewById(R.id.layout_group).performLongClick());
        list.getChildAt(1).findViewById(R.id.layout_group).performLongClick();
        assertEquals(1, ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AreaGroupEditor editor = next(AreaGroupEditor.class);
        // The editor opened from that menu shows the group's name in a disabled field.
        assertFalse(editor.findViewById(R.id.input).isEnabled());
        assertEquals("重点关注", ((EditText) editor.findViewById(R.id.input)).getText().toString());
    }
}
