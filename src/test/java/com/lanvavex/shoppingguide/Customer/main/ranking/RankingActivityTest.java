/*
 * Opens the sales ranking from the header row on the members tab, then checks the shop ranking and
 * its four lists, the switch to the area ranking, and a month reload that keeps the area ranking
 * shown.
 */
package com.lanvavex.shoppingguide.Customer.main.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.CustomerMainFragmentTest;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RankingActivityTest extends AppTest {

    @Test
    public void salesHeaderOpensShopAndAreaRankings() {
        IndexActivity index = loggedIn();
        View pager = CustomerMainFragmentTest.membersTab(index);
        waitFor(() -> text(pager).contains("第3名"));
        // The header is found from a text view inside it. The loop climbs parents until it reaches
        // the view whose parent is the RecyclerView, which is the whole row that takes the click.
        View header = index.findViewById(R.id.tv_remark1);
        while (!(header.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            header = (View) header.getParent();
        }
        header.performClick();
        RankingActivity ranking = next(RankingActivity.class);
        View content = ranking.findViewById(R.id.scrollview);
        waitFor(() -> text(content).contains("张晓梅占领了封面"));
        // The month field is today's date formatted as yyyyMMdd, so this check follows the clock
        // at run time.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), server.last("GETSALERANKING").field("month"));
        String shown = text(content);
        assertTrue(shown, shown.contains("张晓梅占领了封面") && shown.contains("￥12800") && shown.contains("成交量魁榜\n李文"));
        // The four lists (sales, volume, related rate, guest price) hold the shop's ranks.
        android.support.v4.view.ViewPager lists = (android.support.v4.view.ViewPager) ranking.findViewById(R.id.viewPager);
        assertEquals(4, lists.getAdapter().getCount());
        // The first list holds four ranks.
        assertEquals(4, ((android.support.v7.widget.RecyclerView) lists.getChildAt(0)).getAdapter().getItemCount());
        ranking.findViewById(R.id.area_item).performClick();
        // The area ranking is checked straight after the tap, with no wait.
        assertTrue(text(content).contains("刘洋占领了封面"));
        // Confirming the month again reloads it; the area ranking stays shown under its checked button.
        ranking.findViewById(R.id.calendar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the reload run before the test waits for the content to show
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        assertTrue(text(content), text(content).contains("刘洋占领了封面"));
    }
}
