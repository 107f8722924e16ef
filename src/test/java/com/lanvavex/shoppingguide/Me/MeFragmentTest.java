/*
 * Covers the 我 tab of the index screen and provides helpers other tests use to reach it and follow
 * its taps. meTab logs in, selects the fifth navbar item and waits until the payroll and coin
 * figures have loaded. tap clicks a view and returns the intent that started then takes from
 * Robolectric's queue of started activities. The tests check the figures shown, where each entry
 * leads and with which extras, logout, company switching, and the dialogs the index screen shows
 * for an unpaid company or a stopped account.
 */
package com.lanvavex.shoppingguide.Me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.lanvavex.shoppingguide.Account.CodeScanner;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Area.AreaDetail;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.Main.LoginActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.standin.MeEndpoints;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MeFragmentTest extends AppTest {

    /** Logs in, opens the 我 tab of the index screen, waits until it shows the stand-in's figures; returns the tab's view. */
    public static View meTab() {
        return meTab(loggedIn());
    }

    /** Opens the 我 tab of the index screen, waits until it shows the stand-in's figures; returns the tab's view. */
    static View meTab(IndexActivity index) {
        ((ViewGroup) index.findViewById(R.id.layout_navbar)).getChildAt(4).performClick();
        // Navbar child 4 is the 我 tab, and its view is taken from MeFragment.INSTANCE. The wait
        // ends only when that view is shown and both figures are non-empty, so callers see loaded
        // data.
        View me = MeFragment.INSTANCE.getView();
        waitFor(() -> me.isShown() && text(me.findViewById(R.id.text_payroll)).length() > 0
                && text(me.findViewById(R.id.text_edb)).length() > 0);
        return me;
    }

    /** Taps the view and returns the intent of the screen the app starts. */
    public static Intent tap(View in, int id) {
        // started removes the intent from the queue, so consecutive taps each see their own
        // screen.
        in.findViewById(id).performClick();
        return started();
    }

    public static Intent tap(Activity on, int id) {
        // Searching from the decor view finds ids anywhere in the activity's window.
        return tap(on.getWindow().getDecorView(), id);
    }

    /** Waits for the app to start a screen and returns its intent. */
    public static Intent started() {
        // The one-element array carries the intent out of the lambda, and the loop ends at the
        // first started activity.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void showsUserCompanyCoinsLevelWageAndBalances() {
        // text joins every string on the tab. Each expected part is checked on its own, so a
        // failure names the missing one.
        String shown = text(meTab());
        for (String part : new String[]{"张晓梅", "[店长]", "悦然服饰有限公司", "杭州西湖店", "268",
                "经验值：320/500", "距金牌导购还差180经验", "¥ 4860.5", "佣金", "268.00", "金币", "120", "小程序推荐码"}) {
            assertTrue(part + " in " + shown, shown.contains(part));
        }
        assertEquals("C1001", server.last("GET_OPERATER_INFO").field("clientcode"));
        assertEquals("2101", server.last("Check_Toll_Case").field("clientoperaterid"));
        // GET_DCHOME is asked for a single day, since its begin and end dates are equal.
        assertEquals(server.last("GET_DCHOME").field("begdate"), server.last("GET_DCHOME").field("enddate"));
    }

    @Test
    public void entriesOpenTheirScreens() {
        View me = meTab();
        Intent scan = tap(me, R.id.action_goBack);
        assertOpens(CodeScanner.class, scan);
        assertEquals(2, scan.getIntExtra("TYPE", 0));
        assertOpens(MyInfoActivity.class, tap(me, R.id.layout_myInfo));
        assertOpens(MyPayrollActivity.class, tap(me, R.id.go_myparoll));
        assertOpens(EDBDetailActivity.class, tap(me, R.id.go_edb));
        assertOpens(MyRecommendCodeActivity.class, tap(me, R.id.go_myRecommendCode));
        assertOpens(ChangePasswordActivity.class, tap(me, R.id.go_changePassword));
        assertOpens(HelpActivity.class, tap(me, R.id.go_help));
        assertOpens(FullScreenImageGalleryActivity.class, tap(me, R.id.image_avatar));
        // For this company the shop entry opens AreaDetail with TYPE 5 and the shop in DATA. After
        // a company switch it opens MyShopActivity instead, as a later test shows.
        Intent shop = tap(me, R.id.go_myshop);
        assertOpens(AreaDetail.class, shop);
        assertEquals(5, shop.getIntExtra("TYPE", 0));
        assertTrue(shop.getStringExtra("DATA").contains("杭州西湖店"));
        Intent xcx = tap(me, R.id.go_xcxCode);
        assertOpens(XcxCodeActivity.class, xcx);
        assertTrue(xcx.getStringExtra(XcxCodeActivity.ARG_CODEURL).endsWith("/xcx/2101.png"));
        // The money entry carries TITLE 佣金, and the gold entry differs from it by TYPE 1.
        Intent money = tap(me, R.id.layout_p0);
        assertOpens(BalanceInfo.class, money);
        assertEquals("佣金", money.getStringExtra("TITLE"));
        assertEquals(1, tap(me, R.id.layout_p1).getIntExtra("TYPE", 0));
    }

    @Test
    public void logoutAfterConfirmClearsTheUserAndOpensLogin() {
        View me = meTab();
        me.findViewById(R.id.go_logout).performClick();
        waitFor(() -> dialogText().contains("您确定要注销当前账号吗？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button only closes the dialog and leaves the user logged in. The positive
        // one logs out, empties SelectedCompanyInfo and goes to login.
        waitFor(() -> dialogText().isEmpty());
        assertTrue(U.isLogin());
        me.findViewById(R.id.go_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !U.isLogin());
        assertTrue(DB_Get.isEmpty("SelectedCompanyInfo"));
        next(LoginActivity.class);
    }

    @Test
    public void switchCompanyFromTheMeTabThenItsShopEntryFollowsTheNewGuide() {
        View me = meTab();
        me.findViewById(R.id.go_changeCompany).performClick();
        ChangeCompanyActivity choice = next(ChangeCompanyActivity.class);
        // ACTION ChangeCompany marks a switch started from the tab. The unpaid case below gets
        // ChangeCompanyNoBack instead.
        assertEquals("ChangeCompany", choice.getIntent().getStringExtra("ACTION"));
        assertEquals("10001", server.last("GET_PERSON_CLIENTINFO").field("operaterid"));
        // Row 1 is the second company, C2002. Its tab shows another wage and shop, hides the code
        // entry and sends the shop entry to MyShopActivity.
        choose(choice, 1);
        IndexActivity index = next(IndexActivity.class);
        assertEquals("C2002", DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
        ((ViewGroup) index.findViewById(R.id.layout_navbar)).getChildAt(4).performClick();
        View other = MeFragment.INSTANCE.getView();
        waitFor(() -> text(other).contains("¥ 3200.0"));
        assertTrue(text(other).contains("上海南京路店"));
        assertFalse(other.findViewById(R.id.go_xcxCode).isShown());
        assertOpens(MyShopActivity.class, tap(other, R.id.go_myshop));
    }

    @Test
    public void unpaidCompanyForcesTheCompanyChoiceWithoutWayBack() {
        loggedIn();
        // Turning the company unpaid after login makes the next index launch fail its service
        // check.
        server.setPaid(false);
        launch(Robolectric.buildActivity(IndexActivity.class));
        waitFor(() -> dialogText().contains("贵公司尚未开通服务，请联系管理员"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChangeCompanyActivity choice = next(ChangeCompanyActivity.class);
        assertEquals("ChangeCompanyNoBack", choice.getIntent().getStringExtra("ACTION"));
    }

    @Test
    public void stoppedAccountIsLoggedOutAfterTheServersMessage() {
        loggedIn();
        // Marks operator 2101 as stopped. The finally block restores it so other tests can still
        // log in.
        MeEndpoints.stopOperator(server, "2101", true);
        try {
            launch(Robolectric.buildActivity(IndexActivity.class));
            waitFor(() -> dialogText().contains("您的账号已被停用，请联系管理员"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            next(LoginActivity.class);
            assertFalse(U.isLogin());
        } finally {
            MeEndpoints.stopOperator(server, "2101", false);
        }
    }
}
