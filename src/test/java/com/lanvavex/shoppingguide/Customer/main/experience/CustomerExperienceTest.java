/*
 * Tests the card records screen, started with vipcode and type Point. It checks the points list
 * and stored value of the first card, then switches through the coupon, rebate and points tabs. It
 * then moves the card pager to the second card, whose records and points value replace the first
 * card's.
 */
package com.lanvavex.shoppingguide.Customer.main.experience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CustomerExperienceTest extends AppTest {

    @Test
    public void cardRecordsPerTabAndPerCard() {
        loggedIn();
        // As the member page's points box starts it.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomerExperience.class)
                .putExtra("vipcode", "V1001001").putExtra("type", "Point");
        CustomerExperience screen = launch(Robolectric.buildActivity(CustomerExperience.class, i));
        View list = screen.findViewById(R.id.recycler);
        waitFor(() -> text(list).contains("购物积分"));
        // The first card has two point records.
        assertEquals(2, ((android.support.v7.widget.RecyclerView) list).getAdapter().getItemCount());
        assertTrue(text(list).contains("购物积分\n2024-01-01 15:20\n+300"));
        // Records are requested by card number rather than by vipcode.
        assertEquals("880010001", server.last("VIPCOURSEINFO").field("vipcardid"));
        assertEquals("350.5", ((android.widget.TextView) screen.findViewById(R.id.stored_value)).getText().toString());

        screen.findViewById(R.id.coupon).performClick();
        waitFor(() -> text(list).contains("满200减20"));
        screen.findViewById(R.id.rebate).performClick();
        // A tab with no records shows its message in the nodata view instead of rows.
        waitFor(() -> text(screen.findViewById(R.id.nodata)).contains("没有返利记录"));
        screen.findViewById(R.id.integral).performClick();
        // Going back to points brings the first card's records back into the same list.
        waitFor(() -> text(list).contains("购物积分"));

        // The second card replaces the first card's records.
        ((ViewPager) screen.findViewById(R.id.top_card_pager)).setCurrentItem(1);
        waitFor(() -> text(list).contains("开卡积分"));
        // The adapter count drops from 2 to 1, so the list is replaced rather than added to.
        assertEquals(1, ((android.support.v7.widget.RecyclerView) list).getAdapter().getItemCount());
        assertEquals("80.0", ((android.widget.TextView) screen.findViewById(R.id.integral_value)).getText().toString());
    }
}
