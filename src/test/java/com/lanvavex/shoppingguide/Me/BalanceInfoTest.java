/*
 * Exercises the balance screens reached from the 我 tab: the money (佣金) and gold (金币) totals, their
 * ledgers, withdrawal through TiXianActivity, and buying or converting between the two currencies.
 * Screens are launched from the intents that MeFragmentTest.tap captures, so each test follows the
 * app's own navigation and extras. Results of finished screens are handed back with receiveResult
 * so the balance reloads. Requests are checked through server.last, which yields the most recent
 * recorded call of a given name with its fields.
 */
package com.lanvavex.shoppingguide.Me;

import static com.lanvavex.shoppingguide.Me.MeFragmentTest.meTab;
import static com.lanvavex.shoppingguide.Me.MeFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import android.view.View;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide_new.activities.tixian.TiXianActivity;
import com.lanvavex.shoppingguide_new.activities.tixian.TiXianActivityTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BalanceInfoTest extends AppTest {

    @Test
    public void moneyShowsTotalAndFrozenAndTheLedger() {
        // layout_p0 on the 我 tab opens the money balance. The total 268.0 and the frozen 20.0 come
        // from the GET_OPERA_BALANCE reply, which was requested with type money.
        BalanceInfo info = launch(Robolectric.buildActivity(BalanceInfo.class, tap(meTab(), R.id.layout_p0)));
        waitFor(() -> text(info.findViewById(R.id.value_total)).equals("268.0\n"));
        assertEquals("20.0\n", text(info.findViewById(R.id.value_unsuable)));
        assertEquals("佣金\n", text(info.findViewById(R.id.text_title)));
        assertEquals("money", server.last("GET_OPERA_BALANCE").field("type"));

        // Tapping the total opens its ledger, and the list request then carries flag 1. The frozen
        // entry sends flag 0 instead, as the third test shows.
        BalanceDetail detail = launch(Robolectric.buildActivity(BalanceDetail.class, tap(info, R.id.layout_total)));
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.list);
        // The list has two rows, an income of +288.0 and a withdrawal of -20.0. text joins every
        // string in the rows with newlines.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("2026-12-01 10:20\n销售佣金\n+288.0\n2026-12-08 16:05\n提现\n-20.0\n", text(list));
        assertEquals("1", server.last("GET_OPERA_BALANCE_LIST").field("flag"));
    }

    @Test
    public void realNamedGuideWithdrawsMoneyAndTheBalanceReloadsAfterwards() {
        BalanceInfo money = launch(Robolectric.buildActivity(BalanceInfo.class, tap(meTab(), R.id.layout_p0)));
        // The first load reports 268.0. After withdrawing 100, the reload has to show 268.0 - 100
        // = 168.0.
        waitFor(() -> server.last("GET_OPERA_BALANCE") != null);
        Intent withdraw = tap(money, R.id.withdraw);
        assertEquals(TiXianActivity.class.getName(), withdraw.getComponent().getClassName());
        // Sets the withdrawal password on the record that TiXianActivityTest.me() returns before
        // the screen opens, so the password typed later matches it.
        TiXianActivityTest.me().addProperty("wdpasword", "246810");
        TiXianActivity t = launch(Robolectric.buildActivity(TiXianActivity.class, withdraw));
        waitFor(() -> t.findViewById(R.id.layout_main).isShown());
        TiXianActivityTest.withdraw(t, "100");
        TiXianActivityTest.password("246810");
        waitFor(t::isFinishing);
        // The finished withdraw screen's result code and intent are passed to the balance screen
        // by hand. That is what makes it reload to 168.0.
        shadowOf(money).receiveResult(withdraw, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        waitFor(() -> text(money.findViewById(R.id.value_total)).equals("168.0\n"));

        // The sample account's guide at 青禾家居 may withdraw but has not bound WeChat: the withdrawal refuses.
        BalanceInfo other = launch(Robolectric.buildActivity(BalanceInfo.class,
                tap(MeFragmentTest.meTab(BindCompanyActivityTest.bind("13800138000", "123456", "青禾家居有限公司", "苏州观前店")), R.id.layout_p0)));
        waitFor(() -> text(other.findViewById(R.id.value_total)).equals("0.0\n"));
        TiXianActivity unbound = launch(Robolectric.buildActivity(TiXianActivity.class, tap(other, R.id.withdraw)));
        waitFor(() -> unbound.findViewById(R.id.layout_main).isShown());
        // The refusal comes as a toast on the first tap of btn_done, before any amount is entered.
        unbound.findViewById(R.id.btn_done).performClick();
        assertEquals("未绑定微信不能提现", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moneyTopUpAndWithdrawWithoutRealNameInfoAreNotOpenAndAnEmptyLedgerSaysSo() {
        View me = meTab();
        BalanceInfo money = launch(Robolectric.buildActivity(BalanceInfo.class, tap(me, R.id.layout_p0)));
        // Top-up on the money balance is not offered and only toasts.
        money.findViewById(R.id.topup).performClick();
        assertEquals("此功能尚未开放～", ShadowToast.getTextOfLatestToast());
        // Resets the toast record so the next assertion can only pass from the withdraw tap, not
        // from the top-up toast, which has the same text.
        ShadowToast.reset();
        // the operator helper's link opens the balance without the real-name info
        BalanceInfo fromHelper = launch(Robolectric.buildActivity(BalanceInfo.class,
                new Intent().putExtra("TYPE", 0).putExtra("TITLE", "佣金")));
        fromHelper.findViewById(R.id.withdraw).performClick();
        assertEquals("此功能尚未开放～", ShadowToast.getTextOfLatestToast());

        // layout_p1 opens the gold balance. layout_unusable then opens its frozen ledger, whose
        // request carries type gold and flag 0. The empty reply makes the nodata view appear.
        BalanceInfo gold = launch(Robolectric.buildActivity(BalanceInfo.class, tap(me, R.id.layout_p1)));
        BalanceDetail frozen = launch(Robolectric.buildActivity(BalanceDetail.class, tap(gold, R.id.layout_unusable)));
        waitFor(() -> frozen.findViewById(R.id.nodata).isShown());
        assertEquals("gold", server.last("GET_OPERA_BALANCE_LIST").field("type"));
        assertEquals("0", server.last("GET_OPERA_BALANCE_LIST").field("flag"));
    }

    /**
     * Launches BuyOrConvert and waits until hint_msg shows the expected rate line, so the later
     * checks run on a loaded screen.
     */
    private static BuyOrConvert open(Intent intent, String hint) {
        BuyOrConvert screen = launch(Robolectric.buildActivity(BuyOrConvert.class, intent));
        waitFor(() -> text(screen.findViewById(R.id.hint_msg)).equals(hint + "\n"));
        return screen;
    }

    /**
     * Types the amount and returns the text of the doBoc button, which carries the validation
     * message or the cost summary for that amount.
     */
    private static String enter(BuyOrConvert screen, String amount) {
        ((EditText) screen.findViewById(R.id.value_boc)).setText(amount);
        return text(screen.findViewById(R.id.doBoc));
    }

    @Test
    public void buyGoldWithMoneyThenConvertItBack() {
        View me = meTab();
        BalanceInfo gold = launch(Robolectric.buildActivity(BalanceInfo.class, tap(me, R.id.layout_p1)));
        waitFor(() -> text(gold.findViewById(R.id.value_total)).equals("120.0\n"));
        Intent buyIntent = tap(gold, R.id.topup);
        // The buy screen states a rate of 1 money to 10 gold. The balance it shows, 248.0, equals
        // the 268.0 total less the 20.0 frozen seen in the first test.
        BuyOrConvert buy = open(buyIntent, "1佣金可购买10金币");
        assertEquals("248.0\n", text(buy.findViewById(R.id.value_balance)));
        // 25 is refused as not a multiple of 10. 2490 gold would cost 249 money, above 248, so the
        // button reports the shortfall and is disabled.
        assertEquals("购买数量必须为10的整数倍\n", enter(buy, "25"));
        assertEquals("佣金余额不足\n", enter(buy, "2490"));
        assertFalse(buy.findViewById(R.id.doBoc).isEnabled());
        // 50 gold at 10 per money costs 5, and 5 is also the val that SAV_OPERA_BALANCE_EX_CHANGE
        // receives.
        assertTrue(enter(buy, "50").contains("即将花费5佣金购买50金币"));
        buy.findViewById(R.id.doBoc).performClick();
        waitFor(buy::isFinishing);
        assertEquals("金币购买成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
        assertEquals("5", server.last("SAV_OPERA_BALANCE_EX_CHANGE").field("val"));
        // Passing RESULT_OK back reloads the gold total, 120 + 50 = 170.0.
        shadowOf(gold).receiveResult(buyIntent, Activity.RESULT_OK, null);
        waitFor(() -> text(gold.findViewById(R.id.value_total)).equals("170.0\n"));

        // On the gold screen, withdraw opens the same screen in convert mode at 10 gold to 1
        // money.
        BuyOrConvert convert = open(tap(gold, R.id.withdraw), "10金币可兑换1佣金");
        // 18 money would need 180 gold, more than the 170 now held. 5 money costs 50 gold, and the
        // request carries type 2 with val 50, counted in gold rather than in money as the purchase
        // was.
        assertEquals("金币余额不足\n", enter(convert, "18"));
        assertTrue(enter(convert, "5").contains("即将花费50金币兑换5佣金"));
        convert.findViewById(R.id.doBoc).performClick();
        waitFor(convert::isFinishing);
        assertEquals("2", server.last("SAV_OPERA_BALANCE_EX_CHANGE").field("type"));
        assertEquals("50", server.last("SAV_OPERA_BALANCE_EX_CHANGE").field("val"));
    }
}
