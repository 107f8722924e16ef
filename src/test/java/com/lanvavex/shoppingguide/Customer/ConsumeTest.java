/*
 * Tests for a member's purchase list Consume and the order screen ConsumeDetail it opens. Both
 * tests start Consume with a member code, as the member details screen does, and read the list
 * request from the fake server log. A member with orders gets a clickable list, a new period from
 * the menu reloads it, and a member with none gets the empty hint.
 */
package com.lanvavex.shoppingguide.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ConsumeTest extends AppTest {

    /** Opens a member's purchases as the member details screen does: extra vipcode. */
    private static Consume open(String vipcode) {
        loggedIn();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Consume.class).putExtra("vipcode", vipcode);
        return launch(Robolectric.buildActivity(Consume.class, i));
    }

    @Test
    public void purchasesListOpensTheOrdersItems() {
        Consume consume = open("V1001001");
        RecyclerView list = (RecyclerView) consume.findViewById(R.id.consumelist);
        // This member has two orders in the default period.
        waitFor(() -> list.getChildCount() == 2);
        // The first load asks for period type 2.
        assertEquals("2", server.last("GET_VIP_SALELIST").field("type"));
        // Each order row shows its number and shop on separate lines.
        assertTrue(text(list).contains("单号：XS20240101001\n店铺：杭州西湖店"));
        // Tapping an order opens ConsumeDetail with the order number as its title.
        list.getChildAt(0).findViewById(R.id.layout_consumelist).performClick();
        ConsumeDetail detail = next(ConsumeDetail.class);
        assertEquals("XS20240101001", text(detail.findViewById(R.id.text_title)).trim());
        RecyclerView items = (RecyclerView) detail.findViewById(R.id.consumedetaillist);
        waitFor(() -> items.getChildCount() == 2);
        // Only the tapped order's items are listed; the ZZ2312 item from the other order is
        // absent.
        assertTrue(text(items).contains("品类：连衣裙") && text(items).contains("款号：SJ0108") && !text(items).contains("ZZ2312"));
    }

    @Test
    public void periodChoiceReloadsAndNoPurchasesShowsTheHint() {
        Consume consume = open("V1001001");
        waitFor(() -> ((RecyclerView) consume.findViewById(R.id.consumelist)).getChildCount() == 2);
        // The right action opens the period menu.
        consume.findViewById(R.id.action_pos1).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        // Picking position 3 reloads the list with type 4.
        waitFor(() -> "4".equals(server.last("GET_VIP_SALELIST").field("type")));

        Consume none = open("V1001002");
        // A member with no purchases gets the empty hint made visible instead of rows.
        waitFor(() -> none.findViewById(R.id.hint_nothing).getVisibility() == View.VISIBLE);
    }
}
