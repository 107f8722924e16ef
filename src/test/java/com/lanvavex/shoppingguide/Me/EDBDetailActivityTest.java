/*
 * Opens the E店币 coin ledger from the 我 tab and checks its two entries, a credit of 300 and a debit
 * of 32. It checks that the request names operator 2101, then opens the help page through
 * action_pos1 and checks its title.
 */
package com.lanvavex.shoppingguide.Me;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EDBDetailActivityTest extends AppTest {

    @Test
    public void coinLedgerListsInAndOutAndHelpExplainsTheCoins() {
        EDBDetailActivity edb = launch(Robolectric.buildActivity(EDBDetailActivity.class,
                MeFragmentTest.tap(MeFragmentTest.meTab(), R.id.go_edb)));
        RecyclerView list = (RecyclerView) edb.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("2026-11-30\n开通服务赠送\n+ 300\n2026-12-05\n群发消息\n- 32\n", text(list));
        assertEquals("2101", server.last("GET_TOLLDETAIL").field("clientoperaterid"));
        EDBIntro intro = launch(Robolectric.buildActivity(EDBIntro.class, MeFragmentTest.tap(edb, R.id.action_pos1)));
        assertEquals("E店币说明\n", text(intro.findViewById(R.id.text_title)));
    }
}
