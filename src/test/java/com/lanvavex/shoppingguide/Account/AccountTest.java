/*
 * Robolectric tests of the settlement tab and the screens it opens. The static helpers log in,
 * switch to the tab and wait for its figures, then tap entries, dialog items or dialog buttons and
 * read the next started intent. Each test drives the views by clicks and checks the shown text,
 * the request fields logged by the test server and the intents that were started.
 */
package com.lanvavex.shoppingguide.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /** Logs in, taps the 结算 tab and waits for the personal figures; returns the tab's view. */
    public static View settlement() {
        return settlement(loggedIn(), "今日个人指标");
    }

    /**
     * Taps the fourth child of the navigation bar and takes the view of the last Account fragment
     * found. It then waits until the goal text starts with loaded, so the caller chooses which
     * user's figures to expect.
     */
    private static View settlement(IndexActivity index, String loaded) {
        ((ViewGroup) index.findViewById(R.id.layout_navbar)).getChildAt(3).performClick();
        View tab = null;
        for (Fragment f : index.getSupportFragmentManager().getFragments()) {
            if (f instanceof Account) {
                tab = f.getView();
            }
        }
        TextView goal = (TextView) tab.findViewById(R.id.text_goal);
        // The goal text is filled asynchronously, so waiting for the prefix ensures the figures
        // have arrived before a test reads them.
        waitFor(() -> goal.getText().toString().startsWith(loaded));
        return tab;
    }

    /** Logs in, opens the 结算 tab, taps the entry and launches the screen the tab starts. */
    public static <T extends Activity> T open(int entry, Class<T> type) {
        settlement().findViewById(entry).performClick();
        return next(type);
    }

    /** Taps an item of the list in the dialog shown last. */
    public static void pick(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so the adapter builds one for the index, which is
        // also passed as both position and id.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    /** Taps a button of the dialog shown last. */
    public static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent started() {
        // Each call takes the next intent from the queue of started activities, so consecutive
        // calls see screens in the order they were started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsTheDaysPersonalFiguresThenTheShopsForAManager() {
        View tab = settlement();
        String shown = text(tab);
        // 3260.5 of a 5000 goal is 65.21%, shown with one decimal as 65.2%.
        assertEquals("65.2%", ((TextView) tab.findViewById(R.id.text_val)).getText().toString());
        assertTrue(shown, shown.contains("今日个人指标 ¥ 5000") && shown.contains("¥ 3260.5")
                && shown.contains("3单待处理") && shown.contains("已发放5件") && !shown.contains("SSP未授权"));
        assertEquals("2101", server.last("GET_SETTLEMENT_INFO").field("clientoperaterid"));
        TextView change = (TextView) tab.findViewById(R.id.action_change);
        assertEquals("查看店铺", change.getText().toString());
        change.performClick();
        shown = text(tab);
        assertTrue(shown, shown.contains("今日店铺指标 ¥ 30000") && shown.contains("已发放12件") && !shown.contains("单待处理"));
        assertEquals("62%", ((TextView) tab.findViewById(R.id.text_val)).getText().toString());
        assertEquals("查看个人", change.getText().toString());
        tab.findViewById(R.id.layout_view).performClick();
        // The detail screen opens for the view currently shown, so after the switch it gets TYPE
        // shop instead of oper.
        assertEquals("shop", started().getStringExtra("TYPE"));
        tab.findViewById(R.id.layout_shop).performClick();
        waitFor(() -> dialogText().contains("杭州湖滨店"));
        assertTrue(dialogText().contains("¥ 25000"));
    }

    @Test
    public void personalRankingsShowInADialog() {
        View tab = settlement();
        tab.findViewById(R.id.layout_pk).performClick();
        waitFor(() -> dialogText().contains("赵敏"));
        assertTrue(dialogText(), dialogText().contains("¥ 3500") && dialogText().contains("知道了"));
    }

    @Test
    public void entriesOpenTheirScreens() {
        View tab = settlement();
        // The detail screen is expected to open on today's date, formatted the same yyyyMMdd way
        // for the comparison.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        tab.findViewById(R.id.layout_view).performClick();
        Intent i = started();
        assertEquals(PerformanceDetail.class.getName(), i.getComponent().getClassName());
        assertEquals("oper", i.getStringExtra("TYPE"));
        assertEquals(today, i.getStringExtra("DATE"));
        int[] entries = {R.id.go_gift, R.id.go_presale, R.id.go_accountlist, R.id.go_rush};
        Class<?>[] screens = {Gift.class, PresaleList.class, AccountStatement.class, Rush_List.class};
        for (int n = 0; n < entries.length; n++) {
            tab.findViewById(entries[n]).performClick();
            i = started();
            assertEquals(screens[n].getName(), i.getComponent().getClassName());
        }
        // sendbill 1: the SSP list itself, not the authorisation page.
        assertNull(i.getStringExtra("LINK"));
        tab.findViewById(R.id.go_rushrec).performClick();
        waitFor(() -> dialogText().contains("我发布的"));
        // Item 1 of the records dialog leads to the published list.
        pick(1);
        assertEquals(Rush_Pub.class.getName(), started().getComponent().getClassName());
        tab.findViewById(R.id.go_dbhpt).performClick();
        assertTrue(started().toString().contains("DinBuHuo"));
        tab.findViewById(R.id.action_goBack).performClick();
        i = started();
        assertEquals(CodeScanner.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("TYPE", 0));
    }

    @Test
    public void staffOfACompanyWithoutSspSeeOnlyTheirFiguresAndTheAuthorisationPage() {
        // This user logs in through the choice dialog, picking item 1, and has a personal goal of
        // 3000, so the wait uses that longer prefix.
        server.setPaid(true);
        choose(login("13800138000", "123456"), 1);
        View tab = settlement(next(IndexActivity.class), "今日个人指标 ¥ 3000");
        assertTrue(text(tab).contains("SSP未授权"));
        assertEquals(View.GONE, tab.findViewById(R.id.action_change).getVisibility());
        tab.findViewById(R.id.go_dbhpt).performClick();
        // For this user the platform address is not loaded, so the entry shows a toast and starts
        // no screen.
        assertEquals("平台地址未加载完成", ShadowToast.getTextOfLatestToast());
        tab.findViewById(R.id.go_rush).performClick();
        Rush_List list = next(Rush_List.class);
        assertEquals("https://ssp.example/authorize?client=C2002", list.getIntent().getStringExtra("LINK"));
        // Without authorisation the list hides its swipe area and sends no grab request.
        assertEquals(View.GONE, list.findViewById(R.id.swipe).getVisibility());
        assertNull(server.last("GET_GRAB_INFO"));
    }
}
